// Stand-in for Play Billing's BillingClient (Play Billing is not served here): a reachable store
// that holds no products for this app and sells nothing. Setup answers with setupResponseCode
// (OK unless a test sets another), or the service disconnects when a test sets
// serviceDisconnects. Every callback runs on the main thread after the call that starts it.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;

        private BillingResponseCode() {
        }
    }

    public static int setupResponseCode = BillingResponseCode.OK;
    public static boolean serviceDisconnects;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        int code = setupResponseCode;
        boolean disconnects = serviceDisconnects;
        handler.post(() -> {
            if (disconnects) {
                listener.onBillingServiceDisconnected();
                return;
            }
            connected = code == BillingResponseCode.OK;
            listener.onBillingSetupFinished(new BillingResult(code, code == BillingResponseCode.OK ? "" : "Billing setup response code " + code));
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        handler.post(() -> {
            List<UnfetchedProduct> unfetched = new ArrayList<>();
            if (!connected) {
                listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not connected"), new QueryProductDetailsResult(unfetched));
                return;
            }
            for (QueryProductDetailsParams.Product product : params.products) {
                unfetched.add(new UnfetchedProduct(product.productId, product.productType, UnfetchedProduct.STATUS_NOT_FOUND));
            }
            listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(unfetched));
        });
    }

    public void endConnection() {
        connected = false;
    }
}
