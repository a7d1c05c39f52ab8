package app.channels;

import collect.MapFactory;

import android.os.Handler;
import android.os.Looper;

import core.ValuePair;

import engine.EngineHandle;

import java.lang.ref.WeakReference;

import methods.MethodInvoker;

import reply.ResultReply;

import runtime.Checks;

import tasks.StartupTimeout;

/**
 * Static state for the one active background run; every field is shared across the process.
 */
public abstract class BackgroundRunRegistry {
    public static WeakReference activityRef = new WeakReference<>(null);
    public static MethodInvoker methodChannel;
    public static EngineHandle flutterEngine;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static String runId;
    public static StartupTimeout timeoutRunnable;
    public static ResultReply pendingResult;

    public static void notifyStopped(String run, String reason) {
        Checks.checkParameter(run, "run");
        // Calls for any other run id are ignored, so only the current run can report a stop.
        if (run.equals(runId)) {
            MethodInvoker channel = methodChannel;
            if (channel != null) {
                // The null callback means no reply is expected from the other side.
                channel.invokeMethod("stop", MapFactory.mapOf(new ValuePair("runId", run), new ValuePair("reason", reason)), null);
            }
        }
    }

    public static void clearRun(String run) {
        Checks.checkParameter(run, "run");
        if (run.equals(runId)) {
            // The timeout is removed before the pending result fails, so it cannot fire after
            // startup has already ended.
            StartupTimeout timeout = timeoutRunnable;
            if (timeout != null) {
                mainHandler.removeCallbacks(timeout);
            }
            timeoutRunnable = null;
            ResultReply pending = pendingResult;
            if (pending != null) {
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
