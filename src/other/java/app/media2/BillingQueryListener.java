/*
 * Runs a product-details lookup once a billing connection reports that setup has finished. The
 * setup result is checked first. On success, the requested product maps are grouped by productType
 * in first-seen order, and queryProductDetailsRecursive issues the query for one group at a time,
 * each with a ProductQueryListener built from the same arguments. Every outcome (completion, build
 * failure, setup failure, disconnect) ends in MainActivity.reportPlayBillingError with a numeric
 * code. The callbacks cast the Object fields to the types the seven-argument constructor takes.
 * The shared AtomicBoolean stops further work once set.
 */
package app.media2;

import android.content.Context;
import android.os.Handler;

import app.async.PendingResult;
import app.billing.BillingConnection;
import app.billing.BillingSetupListener;
import app.billing.ListenerRegistration;
import app.billing.PurchaseCallback;
import app.billing.SetupResult;
import app.channels.ProductQueryListener;
import app.collections.Iterables;
import app.collections.Lists;
import app.collections.Maps;
import app.common.ResultCallback;
import app.common.ValueRef;
import app.handlers.DispatchHandler;
import app.products.ProductBuilder;
import app.products.QueryBuilder;
import app.query.ProductQuery;
import com.alsazo.cleartok.MainActivity;
import com.google.android.gms.internal.ads.XO;
import com.google.android.gms.internal.ads.lm;
import com.google.android.gms.internal.ads.n3_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BillingQueryListener implements BillingSetupListener
{
    public final Object cancelled;
    public final Object productList;
    public Object handler;
    public Object resultCallback;
    public Object billingClient;
    public Object continuation;
    /**
     * When set, setup ends by reporting the raw response code and debug message instead of
     * querying products.
     */
    public boolean debugMode;

    /**
     * Stores the context and purchases in the Object fields and keeps two ListenerRegistration
     * wrappers of this listener, built with true and false, in billingClient and continuation;
     * debugMode stays false.
     */
    public BillingQueryListener(Context context, PurchaseCallback purchases, DispatchHandler dispatchHandler, lm adsComponent)
    {
        this.cancelled = context;
        this.productList = purchases;
        this.handler = dispatchHandler;
        this.resultCallback = adsComponent;
        billingClient = new ListenerRegistration(this, true);
        continuation = new ListenerRegistration(this, false);
    }

    /**
     * Queries product details for one group of products after another, then reports the results.
     */
    public static final void queryProductDetailsRecursive(int index, BillingConnection billingClient, ValueRef responseRef,
            ResultCallback resultCallback, Handler handler, ArrayList results, List productGroups,
            AtomicBoolean cancelled, PendingResult continuation)
    {
        // Each step checks the shared flag first, so a cancelled lookup neither queries nor
        // reports.
        if (cancelled.get()) {
            return;
        }
        // Past the last group, the collected results and the response value are reported with code
        // 896; an empty group list reaches this at index 0 and reports an empty results list.
        if (index == productGroups.size()) {
            MainActivity.reportPlayBillingError(cancelled, handler, resultCallback, billingClient, continuation, responseRef.value,
                    results, null, null, null, 896);
            return;
        }
        ProductQuery query;
        try {
            // Each group must be an Iterable of Maps read for productId and productType; a cast
            // failure is a RuntimeException and lands in the catch below.
            Iterable group = (Iterable) productGroups.get(index);
            ArrayList products = new ArrayList<>(Iterables.sizeOrDefault(group));
            for (Map map : (Iterable<Map>) group) {
                ProductBuilder builder = new ProductBuilder(2);
                builder.productId = (String) Maps.getValue("productId", map);
                builder.productType = (String) Maps.getValue("productType", map);
                products.add(builder.build());
            }
            QueryBuilder queryBuilder = new QueryBuilder(3, false);
            queryBuilder.setProductList(products);
            // Raised inside the try, so a missing product list is reported like any other build
            // failure.
            if (queryBuilder.productList == null) {
                throw new IllegalArgumentException("Product list must be set to a non empty list.");
            }
            query = new ProductQuery(queryBuilder);
        } catch (RuntimeException e) {
            // Any failure while building the query reports PLAY_DIAGNOSTIC_QUERY_ERROR with code
            // 864 and ends the chain.
            MainActivity.reportPlayBillingError(cancelled, handler, resultCallback, billingClient, continuation, null,
                    null, "PLAY_DIAGNOSTIC_QUERY_ERROR", null, null, 864);
            return;
        }
        ProductQueryListener listener;
        try {
            // The listener receives this method's own arguments, including the current index, the
            // shared results list and the response holder.
            listener = new ProductQueryListener(index, billingClient, responseRef, resultCallback, handler, results,
                    productGroups, cancelled, continuation);
        } catch (RuntimeException e) {
            MainActivity.reportPlayBillingError(cancelled, handler, resultCallback, billingClient, continuation, null,
                    null, "PLAY_DIAGNOSTIC_QUERY_ERROR", null, null, 864);
            return;
        }
        try {
            // On a successful call this method returns and leaves further progress to the
            // listener; only an exception falls through to the error report.
            billingClient.queryProductDetails(query, listener);
            return;
        } catch (RuntimeException e) {
        }
        MainActivity.reportPlayBillingError(cancelled, handler, resultCallback, billingClient, continuation, null,
                null, "PLAY_DIAGNOSTIC_QUERY_ERROR", null, null, 864);
    }

    @Override
    public void onBillingSetupFinished(SetupResult billingResult) {

        // Casts assume the types that the seven-argument constructor supplies.
        PendingResult continuation = (PendingResult) this.continuation;
        BillingConnection billingClient = (BillingConnection) this.billingClient;
        ResultCallback resultCallback = (ResultCallback) this.resultCallback;
        Handler handler = (Handler) this.handler;

        AtomicBoolean cancelled = (AtomicBoolean) this.cancelled;
        // A cancelled lookup ignores the setup result entirely.
        if (cancelled.get())
            return;

        // In debug mode the setup outcome is reported as is, with code 448, and no products are
        // queried even on success.
        if (debugMode) {
            Integer responseCode = billingResult.responseCode;
            String debugMessage = billingResult.debugMessage;
            MainActivity.reportPlayBillingError(cancelled, handler, resultCallback, billingClient, continuation, responseCode,
                    null, null, null, debugMessage, 448);
            return;
        }
        int responseCode = billingResult.responseCode;
        // Any nonzero response code is treated as a failure and reported as
        // PLAY_DIAGNOSTIC_SETUP_FAILED with code 608.
        if (responseCode != 0) {
            MainActivity.reportPlayBillingError(cancelled, handler, resultCallback, billingClient, continuation, null,
                    null, "PLAY_DIAGNOSTIC_SETUP_FAILED", n3_2.m(responseCode, "Billing setup response code "), null, 608);
            return;
        }
        // Group the products by their type.
        LinkedHashMap linkedHashMap = new LinkedHashMap<>();
        // LinkedHashMap keeps types in first-seen order: products A (type X), B (type Y), C (type
        // X) give groups [A, C] then [B].
        Iterator it = ((Iterable) this.productList).iterator();
        while (it.hasNext()) {
            Object next = it.next();
            String productType = (String) Maps.getValue("productType", (Map) next);
            Object group = linkedHashMap.get(productType);
            if (group == null) {
                group = new ArrayList<>();
                linkedHashMap.put(productType, group);
            }
            ((List) group).add(next);
        }
        List groups = Lists.toList(linkedHashMap.values());
        // The chain starts at the first group with a fresh response holder and an empty results
        // list shared by every step.
        queryProductDetailsRecursive(0, billingClient, new ValueRef(), resultCallback, handler, new ArrayList<>(), groups, cancelled, continuation);
    }

    @Override
    public void onBillingServiceDisconnected()
    {
        // Reported without a cancelled check at this point, with PLAY_DIAGNOSTIC_DISCONNECTED and
        // code 864.
        MainActivity.reportPlayBillingError((AtomicBoolean) cancelled, (Handler) handler, (ResultCallback) resultCallback,
                (BillingConnection) billingClient, (PendingResult) continuation, null, null,
                "PLAY_DIAGNOSTIC_DISCONNECTED", null, null, 864);
    }

    /**
     * Supplies every field with the types the callbacks cast to.
     */
    public BillingQueryListener(AtomicBoolean cancelled, boolean debugMode, List productList, Handler handler,
            ResultCallback resultCallback, BillingConnection billingClient, PendingResult continuation)
    {
        this.cancelled = cancelled;
        this.debugMode = debugMode;
        this.productList = productList;
        this.handler = handler;
        this.resultCallback = resultCallback;
        this.billingClient = billingClient;
        this.continuation = continuation;
    }

    /**
     * Sets only cancelled and productList, using XO.f for kind 3 and DefaultProvider.INSTANCE
     * otherwise; the other fields stay null and debugMode stays false.
     */
    public BillingQueryListener(Context context, int kind)
    {
        switch (kind) {
            case 3:
                this.cancelled = context;
                productList = XO.f;
                return;
            default:
                this.cancelled = context;
                productList = DefaultProvider.INSTANCE;
                return;
        }
    }
}
