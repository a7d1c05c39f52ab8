/*
 * Receives one page of a billing product query. It converts each unfetched product to a map,
 * appends the maps to a list shared across pages, and then asks ProductQueries.queryPage for the
 * next attempt. The finished flag, response holder, product list, timeout holder and reply are
 * passed unchanged from page to page, so every listener in a chain sees the same state.
 */
package app.channels;

import android.os.Handler;

import collect.CollectionSizes;
import collect.MapFactory;

import com.google.android.gms.internal.ads.lm;

import core.ValuePair;

import diagnostics.ProductQueries;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import play.BillingConnection;
import play.ProductQueryCallback;
import play.QueryResult;
import play.UnfetchedProduct;

import reply.ResultReply;

import runtime.Checks;
import runtime.IntHolder;
import runtime.ObjectHolder;

public final class ProductQueryListener implements ProductQueryCallback {
    public final AtomicBoolean finished;
    public final IntHolder responseHolder;
    public final ArrayList allProducts;
    public final int attempt;
    public final List productIds;
    public final BillingConnection billingClient;
    public final Handler handler;
    public final ObjectHolder timeoutHolder;
    public final ResultReply result;

    public ProductQueryListener(int attempt, BillingConnection billingClient, IntHolder responseHolder, ObjectHolder timeoutHolder, Handler handler, ArrayList allProducts, List productIds, AtomicBoolean finished, ResultReply result) {
        this.finished = finished;
        this.responseHolder = responseHolder;
        this.allProducts = allProducts;
        this.attempt = attempt;
        this.productIds = productIds;
        this.billingClient = billingClient;
        this.handler = handler;
        this.timeoutHolder = timeoutHolder;
        this.result = result;
    }

    @Override
    public final void onProductsQueried(QueryResult queryResult, lm productList) {
        Checks.checkParameter(queryResult, "queryResult");
        // Once the shared flag is set, any later page is dropped, so nothing is appended or
        // requeried after the reply.
        if (this.finished.get()) {
            return;
        }
        IntHolder holder = this.responseHolder;
        // The code is written only while the holder is 0. For example, pages returning 0 then 6
        // leave 6, and pages returning 6 then 2 leave 6.
        if (holder.value == 0) {
            holder.value = queryResult.responseCode;
        }
        Iterable iterable = (List) productList.v;
        Checks.checkValue(iterable, "getUnfetchedProductList(...)");
        // Each product becomes a map with productId, productType and statusCode, in the list's
        // order.
        ArrayList arrayList = new ArrayList(CollectionSizes.sizeOrDefault(iterable));
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            UnfetchedProduct product = (UnfetchedProduct) it.next();
            arrayList.add(MapFactory.mapOf(new ValuePair("productId", product.productId), new ValuePair("productType", product.productType), new ValuePair("statusCode", product.statusCode)));
        }
        this.allProducts.addAll(arrayList);
        // The chain continues with attempt incremented by one, and queryPage decides when it
        // stops.
        ProductQueries.queryPage(this.attempt + 1, this.billingClient, this.responseHolder, this.timeoutHolder, this.handler, this.allProducts, this.productIds, this.finished, this.result);
    }
}
