package com.alsazo.cleartok;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import app.channels.BackgroundRunRegistry;
import com.android.billingclient.api.BillingClient;
import com.google.android.play.core.appupdate.AppUpdateManager;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Plays the Dart side against a resumed MainActivity, as the app's Flutter side would. */
final class DartHarness {
    final ActivityController<MainActivity> activity;
    final BinaryMessenger messenger;
    /** The calls the app sent to Dart, as "channel method arguments". */
    final List<String> toDart = new ArrayList<>();
    private final List<ServiceController<BackgroundExecutionService>> services = new ArrayList<>();

    DartHarness() {
        BackgroundRunRegistry.runId = null;
        BackgroundRunRegistry.flutterEngine = null;
        BackgroundRunRegistry.pendingResult = null;
        BackgroundExecutionService.instance = null;
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.OK;
        BillingClient.serviceDisconnects = false;
        AppUpdateManager.storeVersionCode = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartSide(new BinaryMessenger.DartSide() {
            @Override
            public void onMethodCall(String channel, MethodCall call, MethodChannel.Result callback) {
                toDart.add(channel + " " + call.method + " " + call.arguments);
            }

            @Override
            public void onMessage(String channel, Object message, BinaryMessenger.BinaryReply callback) {
                toDart.add(channel + " " + message);
            }
        });
    }

    /** Sends a call to the app and runs the main looper. */
    Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        messenger.callNative(channel, new MethodCall(method, arguments), reply);
        idle();
        return reply;
    }

    void idle() {
        idleFor(Duration.ZERO);
    }

    /** Runs the main looper for the given time; a service that stopped itself is destroyed, as Android does. */
    void idleFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        services.removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
    }

    /** Starts the service that the app asked Android to start, as Android would. */
    ServiceController<BackgroundExecutionService> startRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<BackgroundExecutionService> service =
            Robolectric.buildService(BackgroundExecutionService.class, intent).create().startCommand(0, 1);
        services.add(service);
        idle();
        return service;
    }

    /** Every answer a call got, in order: "success value", "error CODE: message" or "notImplemented". */
    static final class Reply implements MethodChannel.Result {
        final List<String> answers = new ArrayList<>();
        Object value;

        @Override
        public void success(Object result) {
            value = result;
            answers.add("success " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answers.add("error " + errorCode + ": " + errorMessage);
        }

        @Override
        public void notImplemented() {
            answers.add("notImplemented");
        }

        /** The one answer, failing when there is none or more than one. */
        String only() {
            if (answers.size() != 1) {
                throw new AssertionError("expected one answer, got " + answers);
            }
            return answers.get(0);
        }
    }
}
