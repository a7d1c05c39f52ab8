/*
 * Checks the cleartok/play_billing_diagnostics channel. queryUnfetchedProducts validates the
 * product list and reports the products Play Billing did not fetch, and checkBillingAvailability
 * reports the setup response code. The static setupResponseCode and serviceDisconnects on
 * BillingClient choose between setup failure, a disconnect and a normal query.
 * setupFailureAndDisconnectAreReported sets both fields itself before each of its calls.
 */
package com.alsazo.cleartok;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingDiagnosticsChannelTest {
    private static final String CHANNEL = "cleartok/play_billing_diagnostics";
    private static final String INVALID = "error INVALID_PLAY_PRODUCTS: Invalid Play Billing diagnostic products";

    /**
     * A HashMap lets a test pass a null productId, which Map.of would reject.
     */
    private static Map<String, Object> product(String productId, String productType) {
        Map<String, Object> product = new HashMap<>();
        product.put("productId", productId);
        product.put("productType", productType);
        return product;
    }

    private static String query(DartHarness dart, Object products) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("products", products);
        return dart.call(CHANNEL, "queryUnfetchedProducts", arguments).only();
    }

    @Test
    public void queryUnfetchedProductsListsEachProductOnceInBatchesByType() {
        DartHarness dart = new DartHarness();

        // premium appears twice, as subs and as inapp. Only its first entry is reported. The subs
        // batch (premium, yearly) comes before the inapp batch (no_ads), and every product has
        // statusCode 2.
        assertEquals("success {queryResponseCode=0, debugMessage=, unfetchedProducts=["
                + "{productId=premium, productType=subs, statusCode=2}, {productId=yearly, productType=subs, statusCode=2}, "
                + "{productId=no_ads, productType=inapp, statusCode=2}]}",
            query(dart, List.of(product("premium", "subs"), product("no_ads", "inapp"),
                product("premium", "inapp"), product("yearly", "subs"))));
    }

    @Test
    public void checkBillingAvailabilityReportsTheSetupCode() {
        DartHarness dart = new DartHarness();

        assertEquals("success {queryResponseCode=0, debugMessage=, unfetchedProducts=[]}",
            dart.call(CHANNEL, "checkBillingAvailability", null).only());
    }

    @Test
    public void productListsAreValidated() {
        DartHarness dart = new DartHarness();
        // Null arguments and an empty list are both invalid.
        assertEquals(INVALID, dart.call(CHANNEL, "queryUnfetchedProducts", null).only());
        assertEquals(INVALID, query(dart, List.of()));
        // The list has twenty distinct ids plus a repeat of p0 and is accepted. Adding p20 makes
        // twenty-one distinct ids and is rejected, so the limit counts distinct ids.
        List<Map<String, Object>> products = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            products.add(product("p" + i, "inapp"));
        }
        products.add(product("p0", "subs"));
        assertEquals("success", query(dart, products).substring(0, 7));
        products.add(product("p20", "inapp"));
        assertEquals(INVALID, query(dart, products));
        // Ids with a space, ids of 81 characters and null ids are rejected, and so is any type
        // other than subs or inapp.
        assertEquals(INVALID, query(dart, List.of(product("premium monthly", "subs"))));
        assertEquals(INVALID, query(dart, List.of(product("p".repeat(81), "subs"))));
        assertEquals(INVALID, query(dart, List.of(product(null, "subs"))));
        assertEquals(INVALID, query(dart, List.of(product("premium", "consumable"))));
        assertEquals("notImplemented", dart.call(CHANNEL, "launchBillingFlow", null).only());
    }

    @Test
    public void setupFailureAndDisconnectAreReported() {
        DartHarness dart = new DartHarness();
        // With setup code 3, a query fails with PLAY_DIAGNOSTIC_SETUP_FAILED.
        // checkBillingAvailability still succeeds and reports code 3 with the same message.
        BillingClient.setupResponseCode = 3;
        assertEquals("error PLAY_DIAGNOSTIC_SETUP_FAILED: Billing setup response code 3",
            query(dart, List.of(product("premium", "subs"))));
        assertEquals("success {queryResponseCode=3, debugMessage=Billing setup response code 3, unfetchedProducts=[]}",
            dart.call(CHANNEL, "checkBillingAvailability", null).only());

        // Once setup succeeds again, a service disconnect during the query gives
        // PLAY_DIAGNOSTIC_DISCONNECTED.
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.OK;
        BillingClient.serviceDisconnects = true;
        assertEquals("error PLAY_DIAGNOSTIC_DISCONNECTED: Play Billing diagnostic query failed",
            query(dart, List.of(product("premium", "subs"))));
    }
}
