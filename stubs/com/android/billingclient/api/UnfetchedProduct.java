// Stand-in for Play Billing's UnfetchedProduct (Play Billing is not served here).
package com.android.billingclient.api;

public final class UnfetchedProduct {
    /** The stand-in's own status code for a product its store does not hold. */
    public static final int STATUS_NOT_FOUND = 2;

    private final String productId;
    private final String productType;
    private final int statusCode;

    UnfetchedProduct(String productId, String productType, int statusCode) {
        this.productId = productId;
        this.productType = productType;
        this.statusCode = statusCode;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
