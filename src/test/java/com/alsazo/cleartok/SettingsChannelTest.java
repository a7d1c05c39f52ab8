/*
 * Plays the Dart side through DartHarness. It checks that openNotificationSettings gets exactly
 * one answer, a null success, and starts Android's app notification settings for this package in a
 * new task, and that openAppSettings on the same channel is not implemented.
 */
package com.alsazo.cleartok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsChannelTest {
    @Test
    public void openNotificationSettingsStartsTheAppNotificationScreenInANewTask() {
        DartHarness dart = new DartHarness();

        assertEquals("success null", dart.call("cleartok/settings", "openNotificationSettings", null).only());

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals("com.alsazo.cleartok", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // Masking keeps only the NEW_TASK bit, so other flags set on the intent do not fail the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals("notImplemented", dart.call("cleartok/settings", "openAppSettings", null).only());
    }
}
