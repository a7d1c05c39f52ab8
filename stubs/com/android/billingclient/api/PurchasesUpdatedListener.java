// Stand-in for Play Billing's PurchasesUpdatedListener (Play Billing is not served here); the
// stand-in store sells nothing, so it is never called.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<?> purchases);
}
