/*
 * Finishes a billing diagnostic on run. It cancels the pending timeout callback, ends the billing
 * connection, and then replies to Flutter with an error when errorCode is set, or otherwise with a
 * success map.
 */
package app.channels;

import android.os.Handler;

import collect.MapFactory;

import com.alsazo.cleartok.MainActivity;

import core.ValuePair;

import java.util.List;

import play.BillingConnection;

import reply.ResultReply;

import runtime.Checks;
import runtime.ObjectHolder;

public final class QueryTimeoutTask implements Runnable {
    public final Handler handler;
    public final ObjectHolder timeoutHolder;
    public final BillingConnection billingClient;
    public final String errorCode;
    public final ResultReply result;
    public final String errorMessage;
    public final Integer responseCode;
    public final String debugMessage;
    public final List unfetchedProducts;

    public QueryTimeoutTask(Handler handler, ObjectHolder timeoutHolder, BillingConnection billingClient, String errorCode, ResultReply result, String errorMessage, Integer responseCode, String debugMessage, List unfetchedProducts) {
        this.handler = handler;
        this.timeoutHolder = timeoutHolder;
        this.billingClient = billingClient;
        this.errorCode = errorCode;
        this.result = result;
        this.errorMessage = errorMessage;
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
        this.unfetchedProducts = unfetchedProducts;
    }

    @Override
    public final void run() {
        int i = MainActivity.NONE;
        Object obj = this.timeoutHolder.value;
        // The timeout holder must already hold the runnable; if it is null, throwUninitialized
        // raises instead of replying.
        if (obj != null) {
            // Removing the timeout runnable keeps it from firing again after this reply.
            this.handler.removeCallbacks((Runnable) obj);
            // The connection is ended before either reply is sent.
            this.billingClient.endConnection();
            String str = this.errorCode;
            ResultReply result = this.result;
            // A non-null errorCode takes precedence, and the response code, debug message and
            // products are then not sent.
            if (str != null) {
                result.error(str, errorMessage, null);
                return;
            }
            // The success map has three keys: queryResponseCode, debugMessage and
            // unfetchedProducts.
            result.success(MapFactory.mapOf(new ValuePair("queryResponseCode", this.responseCode), new ValuePair("debugMessage", this.debugMessage), new ValuePair("unfetchedProducts", this.unfetchedProducts)));
            return;
        }
        Checks.throwUninitialized("timeout");
        throw null;
    }
}
