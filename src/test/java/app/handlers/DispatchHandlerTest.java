/*
 * Runs DispatchHandler's branches one library callback at a time and checks where each value ends
 * up. The kind number picks the branch. The target passed to the constructor, such as a listener,
 * a MetricsCollector, an SeiHandler, a completer, a billing callback or a messenger, records the
 * effect. The checks cover playback listener events, metric updates, SEI outputs, app update
 * delivery, deferred-to-future bridging, billing replies, error logging for Pigeon replies, and
 * user-choice billing messages sent over a BinaryMessenger. Each section is independent except for
 * the log count, which is read before the logging section so earlier entries are not counted.
 */
package app.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import analytics.MetricsCollector;
import app.channels.ActionCallback;
import billingmessages.BillingResultMessage;
import billingmessages.CallbackApi;
import billingmessages.ConfigResponse;
import billingmessages.ProductTypeMessage;
import billingmessages.PurchasesResponse;
import billingmessages.ReportingDetailsResponse;
import billingmessages.UserChoiceDetailsMessage;
import billingmessages.UserChoiceProductMessage;
import captions.CaptionGroup;
import com.android.billingclient.api.BillingResult;
import com.google.android.gms.internal.ads.le;
import extractor.SeiHandler;
import futures.FutureCompleter;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import jobs.DeferredHandle;
import mediasource.LoadData;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import outcome.CallbackError;
import outcome.ErrorCode;
import outcome.ResultCallback;
import parsing.ByteReader;
import platform.ChoiceProduct;
import playback.AudioSettings;
import playback.MediaDetails;
import playback.PlaybackError;
import playback.PlaybackListener;
import playback.TimedMetadata;
import webview.IdentifierHolder;
import webview.InstanceHolder;

@RunWith(RobolectricTestRunner.class)
public class DispatchHandlerTest {
    /**
     * Records every value it receives, in arrival order, through both the playback listener and
     * the result callback methods, so one list can be checked per section.
     */
    private static final class Heard implements PlaybackListener, ResultCallback {
        final List<Object> values = new ArrayList<>();

        @Override public void onMediaDetailsChanged(MediaDetails mediaDetails) { values.add(mediaDetails); }
        @Override public void onAudioSettingsChanged(AudioSettings audioSettings) { values.add(audioSettings); }
        @Override public void onCaptionGroup(CaptionGroup captionGroup) { values.add(captionGroup); }
        @Override public void onTimedMetadata(TimedMetadata metadata) { values.add(metadata); }
        @Override public void onCaptions(List<?> captions) { values.add(captions); }
        @Override public void success(Object value) { values.add(value); }
        @Override public void error(Throwable error) { values.add(error); }
    }

    /**
     * ShadowLog keeps entries from earlier calls, so callers compare this count before and after
     * instead of expecting zero.
     */
    private static int errorsLogged() {
        return ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").size();
    }

    @Test
    public void libraryCallbacksRunTheirBranches() throws Exception {
        Heard heard = new Heard();
        MediaDetails details = new MediaDetails();
        PlayerComponent component = new PlayerComponent();
        component.player.mediaDetails = new MediaDetails();
        AudioSettings audio = new AudioSettings();
        CaptionGroup group = new CaptionGroup();
        TimedMetadata metadata = new TimedMetadata();
        List<String> captions = List.of("cue");
        Object[] targets = {details, audio, group, component, metadata, captions};
        // Kinds 0 to 5 each forward their target to heard. Kind 3 is the exception: it reports
        // component.player.mediaDetails rather than the component itself.
        for (int kind = 0; kind < targets.length; kind++) {
            new DispatchHandler(kind, targets[kind]).accept(heard);
        }
        assertEquals(Arrays.asList(details, audio, group, component.player.mediaDetails, metadata, captions), heard.values);

        MetricsCollector metrics = new MetricsCollector();
        PlaybackError error = new PlaybackError();
        // Kind 7 stores the error as pending, and each kind 8 call adds the frame counts. Two
        // calls with dropped 2 and rendered 5 give 4 and 10. The five-argument form with
        // LoadData(4) sets the last data type to 4.
        new DispatchHandler(7, error).accept(metrics);
        FrameCounters frames = new FrameCounters();
        frames.droppedCount = 2;
        frames.renderedCount = 5;
        new DispatchHandler(8, frames).accept(metrics);
        new DispatchHandler(8, frames).accept(metrics);
        new DispatchHandler(null, null, new LoadData(4), null, false).accept(metrics);
        assertSame(error, metrics.getPendingError());
        assertEquals("4 10 4", metrics.getDroppedFrames() + " " + metrics.getRenderedFrames() + " " + metrics.getLastDataType());

        SeiHandler sei = new SeiHandler();
        // Kind 20 marks its output as user data and kind 21 does not. The time and the reader's
        // byte count are carried over: 5 with 2 bytes, then 6 with 1 byte.
        new DispatchHandler(20, sei).forwardEvent(5L, new ByteReader(new byte[] {1, 2}));
        new DispatchHandler(21, sei).forwardEvent(6L, new ByteReader(new byte[] {3}));
        assertEquals("true 5 2, false 6 1", sei.getOutputs().get(0).getUserData() + " " + sei.getOutputs().get(0).getTimeUs() + " "
            + sei.getOutputs().get(0).getBytes().length + ", " + sei.getOutputs().get(1).getUserData() + " "
            + sei.getOutputs().get(1).getTimeUs() + " " + sei.getOutputs().get(1).getBytes().length);

        Object[] update = new Object[1];
        // deliver on kind 0 passes the AppUpdateInfo to the wrapped ActionCallback, which answers
        // with the same map as when it is invoked directly.
        new DispatchHandler(0, new ActionCallback(0, new MethodChannel.Result() {
            @Override public void success(Object result) { update[0] = result; }
            @Override public void error(String code, String message, Object details) { update[0] = code; }
            @Override public void notImplemented() { update[0] = "notImplemented"; }
        })).deliver(new com.google.android.play.core.appupdate.AppUpdateInfo(2, 13));
        assertEquals(Map.of("updateAvailable", true, "availableVersionCode", 13), update[0]);

        DeferredHandle deferred = new DeferredHandle();
        FutureCompleter completer = new FutureCompleter();
        // asFuture returns the label string at once and leaves the completer pending. The
        // deferred's value, or the very same exception object, reaches the completer only when the
        // deferred completes.
        assertEquals("Deferred.asListenableFuture", new DispatchHandler(0, deferred).asFuture(completer));
        assertFalse(completer.isDone());
        deferred.complete("value");
        assertEquals("value", completer.getValue());
        DeferredHandle failing = new DeferredHandle();
        FutureCompleter failed = new FutureCompleter();
        new DispatchHandler(0, failing).asFuture(failed);
        IOException cause = new IOException("lost");
        failing.completeExceptionally(cause);
        assertSame(cause, failed.getException());

        Heard billing = new Heard();
        // Each entry point wraps its BillingResult in a different message. completeWith gives a
        // BillingResultMessage, success gives a ReportingDetailsResponse, respondWithValue gives a
        // ConfigResponse, and respondWithList gives a PurchasesResponse carrying the list. onError
        // gives a CallbackError with AUTHORIZE_FAILURE and the exception message.
        new DispatchHandler(0, billing).completeWith(new BillingResult(0, "done"));
        new DispatchHandler(0, billing).success(new BillingResult(1, "cancelled"));
        new DispatchHandler(0, billing).respondWithValue(new BillingResult(2, "later"));
        new DispatchHandler(0, billing).respondWithList(new BillingResult(3, "none"), List.of("purchase"));
        new DispatchHandler(0, billing).onError(new IllegalStateException("denied"));
        assertEquals("done", ((BillingResultMessage) billing.values.get(0)).getDebugMessage());
        assertEquals(1, ((ReportingDetailsResponse) billing.values.get(1)).getBillingResult().getResponseCode());
        assertEquals(2, ((ConfigResponse) billing.values.get(2)).getBillingResult().getResponseCode());
        assertEquals(List.of("purchase"), ((PurchasesResponse) billing.values.get(3)).getPurchases());
        CallbackError callbackError = (CallbackError) billing.values.get(4);
        assertEquals(ErrorCode.AUTHORIZE_FAILURE + " denied", callbackError.getCode() + " " + callbackError.getMessage());

        int logged = errorsLogged();
        // For kind 27, a one-element reply counts as success and logs nothing. A three-element
        // reply (code, message, details) and a null reply each log one error, which makes two more
        // in total.
        new DispatchHandler(27, new IdentifierHolder(7)).handleMessage(List.of("ok"));
        assertEquals(logged, errorsLogged());
        new DispatchHandler(27, new IdentifierHolder(7)).handleMessage(Arrays.asList("code", "failed", null));
        new DispatchHandler(27, new IdentifierHolder(7)).handleMessage(null);
        assertEquals(logged + 2, errorsLogged());
        // Kinds 28 and 29 put their instance's name into the logged text. A reply that is not a
        // list is logged as a channel-error.
        new DispatchHandler(28, new InstanceHolder("view")).handleMessage(Arrays.asList("code", "failed", null));
        new DispatchHandler(29, new InstanceHolder("cert")).handleMessage("not a list");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PigeonProxyApiRegistrar");
        assertTrue(logs.get(logs.size() - 2).msg.contains("AndroidMessage: view. code: failed"));
        assertTrue(logs.get(logs.size() - 1).msg.contains("Certificate: cert. channel-error"));

        List<Object> sent = new ArrayList<>();
        BinaryMessenger messenger = new BinaryMessenger();
        // Records the channel and message, then replies null, so the sending side gets its answer
        // immediately.
        messenger.setDartSide(new BinaryMessenger.DartSide() {
            @Override public void onMethodCall(String channel, MethodCall call, MethodChannel.Result callback) { }
            @Override public void onMessage(String channel, Object message, BinaryMessenger.BinaryReply callback) {
                sent.add(channel);
                sent.add(message);
                callback.reply(null);
            }
        });
        // Includes a type other than subs or inapp, which the expected message below reports as
        // INAPP. The null offer tokens stay null.
        ArrayList<ChoiceProduct> products = new ArrayList<>(List.of(new ChoiceProduct("monthly", null, "subs"),
            new ChoiceProduct("coins", "offer", "inapp"), new ChoiceProduct("gift", null, "other")));
        new DispatchHandler(0, new CallbackApi(messenger))
            .onAlternativeBillingSelected(new le(new JSONObject().put("externalTransactionToken", "token"), products));
        // The user-choice details go out as a single-element list on the Pigeon channel for
        // alternative billing. The first field is null and the token comes from the JSON.
        assertEquals(List.of("dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling",
            List.of(new UserChoiceDetailsMessage(null, "token", List.of(
                new UserChoiceProductMessage("monthly", null, ProductTypeMessage.SUBS),
                new UserChoiceProductMessage("coins", "offer", ProductTypeMessage.INAPP),
                new UserChoiceProductMessage("gift", null, ProductTypeMessage.INAPP))))), sent);
    }
}
