/*
 * Hosts the engine activity and runs a Play Billing diagnostic for a channel call.
 * runBillingDiagnostic deduplicates the product list and, unless z is set, validates it. It then
 * builds a billing connection, posts a ten-second timeout task and connects with a
 * BillingQueryListener. The timeout task, the listener and reportPlayBillingError all receive the
 * same AtomicBoolean, and reportPlayBillingError posts its QueryTimeoutTask only if it is first to
 * set that flag. shouldDestroyEngine keeps the engine alive while BackgroundRunRegistry holds one.
 */
package com.alsazo.cleartok;

import app.media2.BillingCallback;
import app.media2.BillingQueryListener;

import support.BillingClientBuilder;
import support.BillingOptions;
import support.PlayBillingConnection;

import app.channels.BackgroundRunRegistry;
import app.channels.QueryTimeoutTask;
import app.channels.WebViewCallbackTask;

import collections.EmptyList;

import runtime.Checks;
import runtime.ValueHolder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import host.EngineHostActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import channel.MethodResult;

public final class MainActivity extends EngineHostActivity {

    public static final int NONE = 0;
    /**
     * When true, shouldDestroyEngine returns true unless a background run holds an engine.
     */
    public boolean flagDestroyed;

    /**
     * Mask bits replace arguments with defaults: 32 nulls num, 64 empties the list, 128 nulls
     * code, 256 sets the default message and 512 empties details. For example, 864 = 512 + 256 +
     * 64 + 32 keeps the passed code and resets the rest.
     */
    public static void reportPlayBillingError(AtomicBoolean atomicBoolean, Handler handler, ValueHolder service, PlayBillingConnection response, MethodResult execution, Integer num, ArrayList list, String code, String message, String details, int mask) {
        Integer num2;
        List products;
        if ((mask & 32) != 0) {
            num2 = null;
        } else {
            num2 = num;
        }
        if ((mask & 64) != 0) {
            products = EmptyList.INSTANCE;
        } else {
            products = list;
        }
        if ((mask & 128) != 0) {
            code = null;
        }
        if ((mask & 256) != 0) {
            message = "Play Billing diagnostic query failed";
        }
        if ((mask & 512) != 0) {
            details = "";
        }
        // Only the first caller to flip the flag posts the error; later calls return without
        // effect.
        if (!atomicBoolean.compareAndSet(false, true)) {
            return;
        }
        handler.post(new QueryTimeoutTask(handler, service, response, code, execution, message, num2, details, products));
    }

    /**
     * Validation runs only when z is false: the deduplicated list must hold 1 to 20 entries, each
     * with an id matching the pattern and a type of subs or inapp. Any failure answers
     * INVALID_PLAY_PRODUCTS before a connection is built.
     */
    public final void runBillingDiagnostic(List list, MethodResult execution, boolean z) {
        // Ids must be 1 to 80 letters, digits, underscores, dots or hyphens.
        Pattern status = Pattern.compile("[A-Za-z0-9_.-]{1,80}");
        List products;
        if (list != null) {
            // Keep the first entry for each product id.
            HashSet seen = new HashSet<>();
            ArrayList distinct = new ArrayList<>();
            products = distinct;
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Object item = iterator.next();
                // A null productId is also a set key, so only the first item without an id is
                // kept.
                if (seen.add((String) ((Map) item).get("productId"))) {
                    distinct.add(item);
                }
            }
        } else {
            products = EmptyList.INSTANCE;
        }
        if (!z) {
            // The limits apply after deduplication; for example, 21 entries with two repeated ids
            // become 19 and pass.
            if (products.isEmpty() || products.size() > 20) {
                execution.error("INVALID_PLAY_PRODUCTS", "Invalid Play Billing diagnostic products", null);
                return;
            }
            for (Map map : (List<Map>) products) {
                String productId = (String) map.get("productId");
                String productType = (String) map.get("productType");
                if (productId != null && status.matcher(productId).matches() && (Checks.areEqual(productType, "subs") || Checks.areEqual(productType, "inapp"))) {
                    continue;
                }
                execution.error("INVALID_PLAY_PRODUCTS", "Invalid Play Billing diagnostic products", null);
                return;
            }
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        Context context = getApplicationContext();
        BillingClientBuilder builder = new BillingClientBuilder(context);
        builder.listener = new BillingCallback(15);
        builder.status = new BillingOptions(false);
        final PlayBillingConnection response = builder.build();
        // The holder is created before its runnable, so the runnable can receive the holder that
        // refers to it.
        final ValueHolder scoped = new ValueHolder();
        scoped.value = new WebViewCallbackTask(atomicBoolean, handler, scoped, response, execution, 0);
        handler.postDelayed((Runnable) scoped.value, 10000L);
        try {
            response.connect(new BillingQueryListener(atomicBoolean, z, products, handler, scoped, response, execution));
        } catch (RuntimeException unused) {
            // A RuntimeException from connect goes through the same once-only path, with the code
            // PLAY_DIAGNOSTIC_SETUP_ERROR.
            reportPlayBillingError(atomicBoolean, handler, scoped, response, execution, null, null, "PLAY_DIAGNOSTIC_SETUP_ERROR", null, null, 864);
        }
    }

    /**
     * Unless flagDestroyed is set, the destroy_engine_with_activity extra decides. It defaults to
     * true for an engine that is neither cached nor from the host, and to false otherwise; for
     * example, a cached engine with no extra is kept.
     */
    public final boolean shouldDestroyEngine() {
        // An engine held by a background run is never destroyed with the activity.
        if (BackgroundRunRegistry.flutterEngine == null) {
            if (!this.flagDestroyed) {
                boolean booleanExtra = getIntent().getBooleanExtra("destroy_engine_with_activity", false);
                if (getCachedEngineId() == null && !delegate.engineFromHost ? !getIntent().getBooleanExtra("destroy_engine_with_activity", true) : !booleanExtra) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
