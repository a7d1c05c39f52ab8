// Stand-in for Play Billing's QueryProductDetailsResult (Play Billing is not served here).
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<UnfetchedProduct> unfetchedProducts;

    QueryProductDetailsResult(List<UnfetchedProduct> unfetchedProducts) {
        this.unfetchedProducts = unfetchedProducts;
    }

    public List<UnfetchedProduct> getUnfetchedProductList() {
        return unfetchedProducts;
    }
}
