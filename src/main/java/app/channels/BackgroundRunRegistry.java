/*
 * Holds process-wide static state for one background run at a time: the current run id, a pending
 * startup result, a timeout runnable posted to the main-thread handler, and the channel and engine
 * used to talk to Dart. notifyStopped reports a stop to Dart, and clearRun tears the state down.
 * Both act only when the given id matches runId.
 */
package app.channels;

import com.alsazo.cleartok.MainActivity;

import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import runnables.DeferredTask;

public abstract class BackgroundRunRegistry {
    public static WeakReference<MainActivity> activityRef = new WeakReference<>(null);
    public static MethodChannel methodChannel;
    public static FlutterEngine flutterEngine;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static String runId;
    public static DeferredTask timeoutRunnable;
    public static MethodChannel.Result pendingResult;

    public static void notifyStopped(String run, String reason) {
        Intrinsics.checkNotNullParameter(run, "run");
        // A stop reported for any run other than the current one is ignored.
        if (run.equals(runId)) {
            MethodChannel channel = methodChannel;
            if (channel != null) {
                channel.invokeMethod("stop", MapsKt.mapOf(new Pair("runId", run), new Pair("reason", reason)), null);
            }
        }
    }

    public static void clearRun(String run) {
        Intrinsics.checkNotNullParameter(run, "run");
        if (run.equals(runId)) {
            DeferredTask timeout = timeoutRunnable;
            if (timeout != null) {
                mainHandler.removeCallbacks(timeout);
            }
            // The timeout is cancelled and then nulled, so it cannot fire for a run that has been
            // cleared.
            timeoutRunnable = null;
            MethodChannel.Result pending = pendingResult;
            if (pending != null) {
                // A caller still waiting on startup gets a service_stopped error, and the field is
                // nulled so it is answered at most once.
                pending.error("service_stopped", "Service stopped during startup", null);
            }
            pendingResult = null;
            runId = null;
            // The engine reference is dropped only while an activity is still referenced.
            if (activityRef.get() != null) {
                flutterEngine = null;
            }
        }
    }
}
