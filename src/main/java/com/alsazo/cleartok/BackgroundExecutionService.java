package com.alsazo.cleartok;

import support.NotificationHelper;

import app.channels.BackgroundRunRegistry;
import app.channels.BackgroundServiceTask;

import app.handlers.MediaBuilders;

import kotlin.jvm.internal.Intrinsics;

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

import org.json.JSONObject;

import runnables.DeferredTask;

public final class BackgroundExecutionService extends Service {
    public static BackgroundExecutionService instance;
    private static final int notificationId = 7148;
    public Map extras = Collections.emptyMap();
    public boolean stopped;
    public PowerManager.WakeLock wakeLock;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public String runId = "";
    public String title = "ClearTok";
    public String cancelLabel = "Cancel";
    public int total = 0;
    public int progress = 0;

    public final Notification buildNotification() {
        PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(536870912), 201326592);
        Intent data = new Intent(this, (Class<?>) BackgroundExecutionService.class).setAction("background_stop").setData(Uri.fromParts("cleartok-cleanup", this.runId, null));
        PendingIntent service = PendingIntent.getService(this, 1, data.putExtra("runId", this.runId), 201326592);
        Notification.Builder setOngoing = (Build.VERSION.SDK_INT >= 26 ? NotificationHelper.newBuilder(this) : new Notification.Builder(this)).setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(this.title).setContentText(this.progress + " / " + this.total).setProgress(this.total, this.progress, false).setOnlyAlertOnce(true).setOngoing(true);
        Notification build = setOngoing.setContentIntent(activity).addAction(new Notification.Action.Builder(null, this.cancelLabel, service).build()).build();
        return build;
    }

    public final void stopWithReason(String str) {
        BackgroundRunRegistry.notifyStopped(this.runId, str);
        this.handler.postDelayed(new BackgroundServiceTask(this, 0), 3000L);
    }

    @Override // android.app.Service
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override // android.app.Service
    public final void onDestroy() {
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
    public final int onStartCommand(Intent intent, int i, int i2) {
        String title;
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "background_stop")) {
            if (instance == this && Intrinsics.areEqual(intent.getStringExtra("runId"), this.runId)) {
                stopWithReason("notification_cancelled");
                return 2;
            } else {
                if (instance == null) {
                    stopSelf();
                    return 2;
                }
                return 2;
            }
        }
        if (instance != null || intent == null) {
            return 2;
        }
        String stringExtra = intent.getStringExtra("runId");
        if (stringExtra == null) {
            stringExtra = "";
        }
        this.runId = stringExtra;
        this.total = intent.getIntExtra("total", 0);
        String stringExtra2 = intent.getStringExtra("title");
        if (stringExtra2 != null) {
            title = stringExtra2;
        } else {
            title = this.title;
        }
        this.title = title;
        String stringExtra3 = intent.getStringExtra("cancelLabel");
        if (stringExtra3 != null) {
            this.cancelLabel = stringExtra3;
        }
        instance = this;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NotificationManager.class);
                NotificationHelper.prepareChannel();
                notificationManager.createNotificationChannel(NotificationHelper.createChannel(this.title));
            }
            if (Build.VERSION.SDK_INT >= 29) {
                MediaBuilders.promoteToForeground(this, buildNotification());
            } else {
                startForeground(notificationId, buildNotification());
            }
            String run = this.runId;
            if (run.equals(BackgroundRunRegistry.runId) && BackgroundRunRegistry.pendingResult != null && this.total > 0) {
                Object systemService = getSystemService(PowerManager.class);
                PowerManager.WakeLock newWakeLock = ((PowerManager) systemService).newWakeLock(1, "ClearTok:repost-cleanup");
                newWakeLock.setReferenceCounted(false);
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
                        pendingResult.success("android_data_sync_service");
                    }
                    BackgroundRunRegistry.pendingResult = null;
                }
                this.handler.postDelayed(new BackgroundServiceTask(this, 1), 3600000L);
                return 2;
            }
            stop();
            return 2;
        } catch (Exception e) {
            Log.e("ClearTokBackground", "Service startup failed", e);
            stop();
            return 2;
        }
    }

    @Override // android.app.Service
    public final void onTimeout(int i, int i2) {
        stopWithReason("system_timeout");
    }

    public final void stop() {
        if (this.stopped) {
            return;
        }
        this.stopped = true;
        this.handler.removeCallbacksAndMessages(null);
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        this.wakeLock = null;
        BackgroundRunRegistry.clearRun(this.runId);
        stopForeground(1);
        stopSelf();
    }

    @Override // android.app.Service
    public final void dump(FileDescriptor fileDescriptor, PrintWriter printWriter, String[] strArr) {
        Map map = this.extras;
        PowerManager.WakeLock wakeLock = this.wakeLock;
        Map singletonMap = Collections.singletonMap("wakeLockHeld", Boolean.valueOf(wakeLock != null && wakeLock.isHeld()));
        LinkedHashMap linkedHashMap = new LinkedHashMap(map);
        linkedHashMap.putAll(singletonMap);
        printWriter.println(new JSONObject(linkedHashMap));
    }
}
