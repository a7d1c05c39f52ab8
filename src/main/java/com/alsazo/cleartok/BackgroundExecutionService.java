/*
 * Keeps a background run alive as a foreground service and shows its progress in an ongoing
 * notification that has a cancel action. onStartCommand reads the run id, total, title and cancel
 * label from the start intent, goes foreground, and then checks the run against
 * BackgroundRunRegistry. Only when the run id matches, a channel result is pending and the total
 * is positive does it take a partial wake lock, answer that result and schedule a one-hour limit;
 * otherwise it stops at once. The static instance field lets a later cancel intent be matched
 * against the live run. stop runs its cleanup once, guarded by the stopped flag, while
 * stopWithReason reports to the registry and posts a delayed BackgroundServiceTask.
 */
package com.alsazo.cleartok;

import support.NotificationHelper;

import app.channels.BackgroundRunRegistry;
import app.channels.BackgroundServiceTask;

import app.handlers.MediaBuilders;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import runnables.DeferredTask;

public final class BackgroundExecutionService extends Service {
    /**
     * Set when a start command is accepted, and cleared in onDestroy only if it still refers to
     * this object; while it is non-null, further start intents are ignored.
     */
    public static BackgroundExecutionService instance;
    /**
     * Used with startForeground below Q; on Q and later the notification goes to
     * MediaBuilders.promoteToForeground instead.
     */
    public static final int notificationId = 7148;
    /**
     * dump uses this as the base of its output.
     */
    public Map extras = Collections.emptyMap();
    /**
     * onDestroy reports service_destroyed only while this is still false.
     */
    public boolean stopped;
    public PowerManager.WakeLock wakeLock;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Embedded in the cancel intent so that a notification from another run can be told apart.
     */
    public String runId = "";
    public String title = "ClearTok";
    public String cancelLabel = "Cancel";
    /**
     * Shown as "progress / total" and as the progress bar maximum; a total of 0 makes
     * onStartCommand stop instead of running.
     */
    public int total = 0;
    public int progress = 0;

    public final Notification buildNotification() {
        PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Putting the run id in the data URI makes the PendingIntent distinct per run, because
        // PendingIntent matching compares data but not extras.
        Intent data = new Intent(this, BackgroundExecutionService.class).setAction("background_stop").setData(Uri.fromParts("cleartok-cleanup", this.runId, null));
        PendingIntent service = PendingIntent.getService(this, 1, data.putExtra("runId", this.runId), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setOnlyAlertOnce stops progress refreshes from alerting again, and setOngoing keeps the
        // notification from being swiped away.
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationHelper.newBuilder(this) : new Notification.Builder(this)).setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(this.title).setContentText(this.progress + " / " + this.total).setProgress(this.total, this.progress, false).setOnlyAlertOnce(true).setOngoing(true);
        return builder.setContentIntent(activity).addAction(new Notification.Action.Builder(null, this.cancelLabel, service).build()).build();
    }

    /**
     * Does not call stop itself: it reports the reason, then posts BackgroundServiceTask with code
     * 0 after 3000 ms.
     */
    public final void stopWithReason(String reason) {
        BackgroundRunRegistry.notifyStopped(this.runId, reason);
        this.handler.postDelayed(new BackgroundServiceTask(this, 0), 3000L);
    }

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public final void onDestroy() {
        // stop sets stopped first, so a run that was already stopped is not reported a second time
        // here.
        if (!this.stopped) {
            BackgroundRunRegistry.notifyStopped(this.runId, "service_destroyed");
        }
        stop();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override // android.app.Service
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's cancel action sends background_stop; a null intent gives a null
        // action, so this branch is skipped.
        if (Objects.equals(intent != null ? intent.getAction() : null, "background_stop")) {
            // Only the live instance with a matching run id acts, so a cancel from an older run's
            // notification is ignored.
            if (instance == this && Objects.equals(intent.getStringExtra("runId"), this.runId)) {
                stopWithReason("notification_cancelled");
                return START_NOT_STICKY;
            } else {
                // With no live instance, this object never accepted a run, so it ends itself.
                if (instance == null) {
                    stopSelf();
                    return START_NOT_STICKY;
                }
                return START_NOT_STICKY;
            }
        }
        // A second start while a run is active, or a null intent, is ignored and the current run
        // keeps its settings.
        if (instance != null || intent == null) {
            return START_NOT_STICKY;
        }
        // A missing id becomes empty, and it must still equal the registry's run id for the work
        // to start.
        String runId = intent.getStringExtra("runId");
        if (runId == null) {
            runId = "";
        }
        this.runId = runId;
        this.total = intent.getIntExtra("total", 0);
        String title = intent.getStringExtra("title");
        if (title != null) {
            this.title = title;
        }
        String cancelLabel = intent.getStringExtra("cancelLabel");
        if (cancelLabel != null) {
            this.cancelLabel = cancelLabel;
        }
        // Set before going foreground, so a cancel can be matched; if startup fails, stop runs but
        // the field stays set until onDestroy.
        instance = this;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                // The channel must exist before a foreground notification is posted on O and
                // later.
                NotificationHelper.prepareChannel();
                notificationManager.createNotificationChannel(NotificationHelper.createChannel(this.title));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaBuilders.promoteToForeground(this, buildNotification());
            } else {
                startForeground(notificationId, buildNotification());
            }
            // Example: a total of 0, or an id that differs from the registry's, falls through to
            // stop below, so the service ends right after going foreground.
            if (this.runId.equals(BackgroundRunRegistry.runId) && BackgroundRunRegistry.pendingResult != null && this.total > 0) {
                PowerManager.WakeLock newWakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ClearTok:repost-cleanup");
                // Without reference counting, the single release in stop frees the lock however
                // often it was acquired.
                newWakeLock.setReferenceCounted(false);
                // 3660000 ms is 61 minutes, which outlasts the one-hour limit posted below by a
                // minute.
                newWakeLock.acquire(3660000L);
                this.wakeLock = newWakeLock;
                // Answer the waiting call for this run and cancel its timeout.
                if (this.runId.equals(BackgroundRunRegistry.runId)) {
                    DeferredTask timeoutTask = BackgroundRunRegistry.timeoutRunnable;
                    if (timeoutTask != null) {
                        BackgroundRunRegistry.mainHandler.removeCallbacks(timeoutTask);
                    }
                    BackgroundRunRegistry.timeoutRunnable = null;
                    MethodChannel.Result pendingResult = BackgroundRunRegistry.pendingResult;
                    if (pendingResult != null) {
                        // Clearing the field afterwards means the caller is answered only once for
                        // this run.
                        pendingResult.success("android_data_sync_service");
                    }
                    BackgroundRunRegistry.pendingResult = null;
                }
                // 3600000 ms is one hour; stop removes this post if the run ends first.
                this.handler.postDelayed(new BackgroundServiceTask(this, 1), 3600000L);
                return START_NOT_STICKY;
            }
            stop();
            return START_NOT_STICKY;
        } catch (Exception e) {
            Log.e("ClearTokBackground", "Service startup failed", e);
            stop();
            return START_NOT_STICKY;
        }
    }

    @Override // android.app.Service
    public final void onTimeout(int startId, int fgsType) {
        // The system calls this when the foreground service type's time limit is reached.
        stopWithReason("system_timeout");
    }

    public final void stop() {
        if (this.stopped) {
            return;
        }
        this.stopped = true;
        // Drops every pending post on this handler, including the delayed task from stopWithReason
        // and the one-hour limit.
        this.handler.removeCallbacksAndMessages(null);
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        this.wakeLock = null;
        BackgroundRunRegistry.clearRun(this.runId);
        // STOP_FOREGROUND_REMOVE also takes the notification away.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override // android.app.Service
    public final void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        PowerManager.WakeLock wakeLock = this.wakeLock;
        // The copy is needed because extras starts as an immutable empty map, so putting into it
        // directly would throw.
        LinkedHashMap state = new LinkedHashMap(this.extras);
        state.put("wakeLockHeld", wakeLock != null && wakeLock.isHeld());
        writer.println(new JSONObject(state));
    }
}
