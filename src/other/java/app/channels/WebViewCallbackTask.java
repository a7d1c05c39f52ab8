/*
 * Runs one deferred callback whose five untyped arguments mean different things for each kind.
 * Kind 0 reports a PLAY_DIAGNOSTIC_TIMEOUT billing error through MainActivity. Kind 1 forwards a
 * WebView login request to Dart over the pigeon WebViewClient channel. Any other kind forwards an
 * HTTP auth request the same way. Both forwarding kinds first check that the client proxy is
 * registered in the instance manager, and they send nothing if it is not.
 */
package app.channels;

import android.os.Handler;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import bridge.Registrar;

import collect.ListFactory;

import com.alsazo.cleartok.MainActivity;

import failures.ErrorFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import messages.ApiChannel;

import methods.MessageCoder;
import methods.MessageSender;

import play.BillingConnection;

import reply.ResultReply;

import results.ResultCallback;

import runtime.Checks;
import runtime.ObjectHolder;

import webbridge.ClientApi;
import webbridge.ClientProxy;
import webbridge.InstanceRegistry;
import webbridge.ReplyCallback;

public final class WebViewCallbackTask implements Runnable {
    /**
     * Selects the branch in run: 0 for the billing timeout, 1 for the login request, and anything
     * else for the HTTP auth request.
     */
    public final int kind;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final Object arg4;
    public final Object arg5;

    public WebViewCallbackTask(Object obj, Object obj2, Object obj3, Object obj4, Object obj5, int i) {
        this.kind = i;
        this.arg1 = obj;
        this.arg2 = obj2;
        this.arg3 = obj3;
        this.arg4 = obj4;
        this.arg5 = obj5;
    }

    @Override
    public final void run() {
        int i = this.kind;
        // The arguments are read in reverse: obj5 is arg1 and obj is arg5, so the casts below map
        // arg1 to the first typed value.
        Object obj = this.arg5;
        Object obj2 = this.arg4;
        Object obj3 = this.arg3;
        Object obj4 = this.arg2;
        Object obj5 = this.arg1;
        switch (i) {
            case 0:
                // arg1 through arg5 are the finished flag, handler, timeout holder, billing
                // connection and reply, passed in that order.
                MainActivity.reportPlayBillingError((AtomicBoolean) obj5, (Handler) obj4, (ObjectHolder) obj3, (BillingConnection) obj2, (ResultReply) obj, null, null, "PLAY_DIAGNOSTIC_TIMEOUT", null, null, 864);
                return;
            case 1:
                ClientProxy client = (ClientProxy) obj5;
                WebView webView = (WebView) obj4;
                String str = (String) obj3;
                String str2 = (String) obj2;
                String str3 = (String) obj;
                ClientApi api = client.api;
                // The reply from Dart goes to this callback through ReplyCallback.
                ResultCallback callback = new ResultCallback(5);
                // Only the view, realm and args strings are checked, so arg4 may be null.
                Checks.checkParameter(webView, "viewArg");
                Checks.checkParameter(str, "realmArg");
                Checks.checkParameter(str3, "argsArg");
                Registrar registrar = api.registrar;
                // When the client is not registered, an error is built and the method returns
                // without sending any message.
                if (!((InstanceRegistry) registrar.instances).containsInstance(client)) {
                    ErrorFactory.createError("missing-instance-error", "Callback to `WebViewClient.onReceivedLoginRequest` failed because native instance was not in the instance manager.", "");
                    return;
                }
                MessageSender messenger = (MessageSender) registrar.messenger;
                MessageCoder codec = registrar.codec();
                // The message carries its values by position: client, view, then arg3, arg4 and
                // arg5.
                new ApiChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedLoginRequest", codec, null).send(ListFactory.listOf(client, webView, str, str2, str3), new ReplyCallback(16, callback));
                return;
            default:
                ClientProxy client2 = (ClientProxy) obj5;
                WebView webView2 = (WebView) obj4;
                HttpAuthHandler httpAuthHandler = (HttpAuthHandler) obj3;
                String str4 = (String) obj2;
                String str5 = (String) obj;
                ClientApi api2 = client2.api;
                ResultCallback callback2 = new ResultCallback(5);
                // In this branch all four values after the client must be non-null.
                Checks.checkParameter(webView2, "webViewArg");
                Checks.checkParameter(httpAuthHandler, "handlerArg");
                Checks.checkParameter(str4, "hostArg");
                Checks.checkParameter(str5, "realmArg");
                Registrar registrar2 = api2.registrar;
                if (!((InstanceRegistry) registrar2.instances).containsInstance(client2)) {
                    ErrorFactory.createError("missing-instance-error", "Callback to `WebViewClient.onReceivedHttpAuthRequest` failed because native instance was not in the instance manager.", "");
                    return;
                }
                MessageSender messenger2 = (MessageSender) registrar2.messenger;
                MessageCoder codec2 = registrar2.codec();
                // The message carries its values by position: client, view, auth handler, host,
                // realm.
                new ApiChannel(messenger2, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpAuthRequest", codec2, null).send(ListFactory.listOf(client2, webView2, httpAuthHandler, str4, str5), new ReplyCallback(23, callback2));
                return;
        }
    }
}
