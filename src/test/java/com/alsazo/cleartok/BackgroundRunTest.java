/*
 * Drives the cleartok/background_execution channel through DartHarness. Every run begins with
 * begin, and its foreground service is then started as Android would start it. After that come
 * update and finish calls, stops for several reasons, a service that never starts, and an engine
 * that outlives its activity. BackgroundRunRegistry.runId is the static record of the active run.
 * The tests read it and clear it, and a run must have ended before the next begin in the same test
 * can succeed.
 */
package com.alsazo.cleartok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import app.channels.BackgroundRunRegistry;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRunTest {
    private static final String CHANNEL = "cleartok/background_execution";

    /**
     * Sends all four keys that a valid begin carries. The run id and total vary, while the title
     * and cancel label stay fixed.
     */
    private static DartHarness.Reply begin(DartHarness dart, String runId, int total) {
        return dart.call(CHANNEL, "begin", Map.of("runId", runId, "total", total, "title", "Cleaning up", "cancelLabel", "Stop"));
    }

    /** A run begun and its service started, as Android starts it. */
    private static ServiceController<BackgroundExecutionService> running(DartHarness dart, String runId) {
        // The begin reply is checked only after the requested service has been started, and it
        // then reads success android_data_sync_service.
        DartHarness.Reply begin = begin(dart, runId, 3);
        ServiceController<BackgroundExecutionService> service = dart.startRequestedService();
        assertEquals("success android_data_sync_service", begin.only());
        return service;
    }

    @Test
    public void beginRunsTheForegroundServiceThroughUpdateAndFinish() throws Exception {
        DartHarness dart = new DartHarness();
        BackgroundExecutionService service = running(dart, "run-1").get();

        // The running service is foreground with the data sync type. Its notification shows the
        // title and "completed / total", starting at "0 / 3", and has a single action labelled
        // with cancelLabel. It is ongoing, its channel is named after the title, and a wake lock
        // is held.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.getForegroundServiceType());
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Cleaning up", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("0 / 3", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stop", shown.actions[0].title);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        assertEquals("Cleaning up", notifications.getNotificationChannel(shown.getChannelId()).getName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // An update for the active run rewrites the text to "2 / 3" and sets the progress to 2.
        // The extra phase key does not stop it from succeeding.
        assertEquals("success null", dart.call(CHANNEL, "update", Map.of("runId", "run-1", "completed", 2, "phase", "scan")).only());
        Notification updated = shadowOf(notifications).getNotification(7148);
        assertEquals("2 / 3", updated.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, updated.extras.getInt(Notification.EXTRA_PROGRESS));
        // A non-numeric completed value still gets success, but the service's progress stays at 2.
        // The dump reports the raw "many" along with runId and wakeLockHeld, and nothing else,
        // since the length is 3.
        assertEquals("success null", dart.call(CHANNEL, "update", Map.of("runId", "run-1", "completed", "many")).only());
        assertEquals(2, service.progress);
        StringWriter dump = new StringWriter();
        service.dump(FileDescriptor.out, new PrintWriter(dump, true), new String[0]);
        JSONObject dumped = new JSONObject(dump.toString());
        assertEquals("run-1 many true 3", dumped.get("runId") + " " + dumped.get("completed") + " " + dumped.get("wakeLockHeld") + " " + dumped.length());
        // An update for a run id that is not the active one gets host_stopped.
        assertEquals("error host_stopped: Background service is no longer running",
            dart.call(CHANNEL, "update", Map.of("runId", "run-0", "completed", 1)).only());

        // finish stops the service from inside itself, clears the registry and sends nothing to
        // Dart. Any later update for the same run gets host_stopped.
        assertEquals("success null", dart.call(CHANNEL, "finish", Map.of("runId", "run-1")).only());
        assertTrue(service.stopped);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(BackgroundRunRegistry.runId);
        assertEquals(List.of(), dart.toDart);
        assertEquals("error host_stopped: Background service is no longer running",
            dart.call(CHANNEL, "update", Map.of("runId", "run-1", "completed", 3)).only());
    }

    @Test
    public void beginIsRefusedForBadJobsInTheBackgroundAndWhileRunning() {
        DartHarness dart = new DartHarness();
        String invalid = "error invalid_job: Invalid background job";
        // begin is refused as invalid_job when runId is missing or empty, or when total is 0.
        assertEquals(invalid, dart.call(CHANNEL, "begin", Map.of("total", 3)).only());
        assertEquals(invalid, begin(dart, "", 3).only());
        assertEquals(invalid, begin(dart, "run-1", 0).only());

        dart.activity.pause();
        // A paused activity makes begin fail with foreground_required. Resuming lets the next
        // begin proceed.
        assertEquals("error foreground_required: Open the app to start", begin(dart, "run-1", 3).only());
        dart.activity.resume();

        running(dart, "run-1");
        assertEquals("error already_running: A background job is already running", begin(dart, "run-2", 3).only());
        BackgroundRunRegistry.runId = null;
        // A second begin is still refused after the registry's runId is cleared, so the refusal
        // does not rest on that field alone.
        assertEquals("error already_running: A background job is already running", begin(dart, "run-2", 3).only());
        assertEquals("notImplemented", dart.call(CHANNEL, "pause", null).only());
    }

    @Test
    public void stopReasonsReachDart() {
        DartHarness dart = new DartHarness();
        ServiceController<BackgroundExecutionService> cancelled = running(dart, "run-1");
        Notification shown = shadowOf(cancelled.get()).getLastForegroundNotification();
        // Replaying the cancel action's saved intent as a new start command sends stop with
        // notification_cancelled to Dart straight away. The service stops itself only after 3000
        // ms: it is still running at 2999 ms and stopped at 3000 ms.
        cancelled.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals(List.of(CHANNEL + " stop {runId=run-1, reason=notification_cancelled}"), dart.toDart);
        dart.idleFor(Duration.ofMillis(2999));
        assertEquals(false, cancelled.get().stopped);
        dart.idleFor(Duration.ofMillis(1));
        assertTrue(cancelled.get().stopped);

        running(dart, "run-2");
        // Idling past an hour ends run-2 with runtime_limit. run-3's begin succeeds only if run-2
        // has ended within this window.
        dart.idleFor(Duration.ofHours(1).plusSeconds(3));
        // onTimeout reports system_timeout, and destroying the service reports service_destroyed.
        // Dart receives one stop per run, in order.
        running(dart, "run-3").get().onTimeout(0, 0);
        dart.idleFor(Duration.ofSeconds(3));
        running(dart, "run-4").destroy();
        assertEquals(List.of(CHANNEL + " stop {runId=run-1, reason=notification_cancelled}",
            CHANNEL + " stop {runId=run-2, reason=runtime_limit}",
            CHANNEL + " stop {runId=run-3, reason=system_timeout}",
            CHANNEL + " stop {runId=run-4, reason=service_destroyed}"), dart.toDart);
    }

    @Test
    public void aServiceThatNeverStartsEndsTheRunAfterTenSeconds() {
        DartHarness dart = new DartHarness();
        DartHarness.Reply begin = begin(dart, "run-1", 3);
        // With begin sent but no service started, nothing is answered through 9999 ms. At 10000 ms
        // the call fails with service_stopped and the registry is cleared.
        dart.idleFor(Duration.ofMillis(9999));
        assertEquals(List.of(), begin.answers);

        dart.idleFor(Duration.ofMillis(1));
        assertEquals("error service_stopped: Service stopped during startup", begin.only());
        assertNull(BackgroundRunRegistry.runId);
    }

    @Test
    public void theEngineOutlivesTheActivityOnlyDuringARun() {
        DartHarness dart = new DartHarness();
        // While a run is active, destroying the activity leaves the channel answering updates.
        // Without a run, a destroyed activity's channel answers notImplemented.
        running(dart, "run-1");
        dart.activity.pause().stop().destroy();
        assertEquals("success null", dart.call(CHANNEL, "update", Map.of("runId", "run-1", "completed", 1)).only());

        DartHarness idle = new DartHarness();
        idle.activity.pause().stop().destroy();
        assertEquals("notImplemented", idle.call(CHANNEL, "finish", Map.of("runId", "run-1")).only());
    }
}
