/*
 * Acts as the Dart side of MainActivity under Robolectric, so a plain text file can drive the
 * app's channels and show what happens. For each usable line of the calls file, run sends a method
 * call to the named channel. It then has runAndroid idle the main looper and start whatever
 * services the app asked for. Replies and anything the app sends toward Dart are printed as they
 * arrive. The services list carries started service controllers from one line to the next, so a
 * later call can reach a service an earlier call started. A service is dropped from the list once
 * it has stopped itself.
 */
package com.alsazo.cleartok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import com.google.android.play.core.appupdate.AppUpdateManager;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: MainActivity under Robolectric, with this class playing the Dart side. Each line of
 * the calls file (-Dcalls, "<channel> <method> [JSON arguments]") goes to its channel; the main
 * looper runs, services the app asks for start as Android would start them, and every reply and
 * every call the app sends to Dart is printed. -DofferedVersionCode sets what the stand-in store
 * offers.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        // With the empty default, storeVersionCode keeps its current value. A non-numeric property
        // makes Integer.valueOf throw NumberFormatException, which ends the run before the
        // activity exists.
        String offered = System.getProperty("offeredVersionCode", "");
        if (!offered.isEmpty()) {
            AppUpdateManager.storeVersionCode = Integer.valueOf(offered);
        }
        // Robolectric's setup() takes the activity through create, start and resume, so the
        // channels are registered and the activity is in the foreground before any call is sent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // The app's outgoing calls and messages are only printed; their callbacks are never
        // answered.
        messenger.setDartSide(new BinaryMessenger.DartSide() {
            @Override
            public void onMethodCall(String channel, MethodCall call, MethodChannel.Result callback) {
                System.out.println("  app -> dart: " + channel + " " + call.method + " " + call.arguments);
            }

            @Override
            public void onMessage(String channel, Object message, BinaryMessenger.BinaryReply callback) {
                System.out.println("  app -> dart: " + channel + " " + message);
            }
        });
        // The whole file is read before the first call. The default path is relative to the
        // working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            // Only a '#' in the first column marks a comment, because this check runs on the
            // untrimmed line.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // With a limit of 3, the JSON part keeps its spaces. For example, cleartok/app_update
            // checkForUpdate {"a": 1} gives the channel, the method and {"a": 1}. Each line needs
            // at least a channel and a method.
            String[] parts = line.trim().split("\\s+", 3);
            // nextValue reads a single JSON value and converts it with plain. A line with no third
            // part sends null arguments.
            Object arguments = parts.length > 2 ? plain(new JSONTokener(parts[2]).nextValue()) : null;
            System.out.println("dart -> app: " + line.trim());
            messenger.callNative(parts[0], new MethodCall(parts[1], arguments), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    System.out.println("  reply: success " + result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    System.out.println("  reply: error " + errorCode + ": " + errorMessage);
                }

                @Override
                public void notImplemented() {
                    System.out.println("  reply: not implemented");
                }
            });
            // Running Android after each call means services that this call started are up before
            // the next line is sent.
            runAndroid();
        }
    }

    /**
     * Holds the controllers of services started by runAndroid that have not yet stopped
     * themselves, so later calls can still reach them.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /**
     * Runs the main looper as Android would: each service the app asks for starts, and each that
     * stopped itself is destroyed.
     */
    private void runAndroid() throws ClassNotFoundException {
        // idle runs every main-looper task that is due now. That includes the work a channel
        // handler posted for the call just sent.
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Each intent recorded by startService or startForegroundService is taken once. Its class
        // is built and sent one start command with startId 1. The looper is idled again, because
        // onStartCommand may post work or start more services. The loop ends when no started
        // service is left.
        while ((started = shadowOf(application).getNextStartedService()) != null) {
            System.out.println("  android starts service: " + started.getComponent().getShortClassName());
            services.add(Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
                .create().startCommand(0, 1));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // destroy() returns its controller, which is never null, so the && only serves to destroy
        // the services that stopped themselves before they leave the list.
        services.removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        // Activities the app starts are only drained and printed, never launched.
        while ((started = shadowOf(application).getNextStartedActivity()) != null) {
            System.out.println("  android starts activity: " + started.getAction() + " " + started.getExtras());
        }
    }

    /** JSON values as the Dart side's codec delivers them: maps, lists and plain values. */
    private static Object plain(Object json) throws Exception {
        // Recursively turns a JSONObject into a LinkedHashMap in key iteration order and a
        // JSONArray into an ArrayList. JSONObject.NULL becomes null, and strings, numbers and
        // booleans pass through unchanged. For example, {"runId":"r","total":[1,null]} becomes
        // {runId=r, total=[1, null]}.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(plain(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
