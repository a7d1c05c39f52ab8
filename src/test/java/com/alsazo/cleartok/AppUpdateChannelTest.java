/*
 * Checks the cleartok/app_update channel. checkForUpdate compares the version the store offers
 * with the app's own versionCode and answers with a map or an error. Each test sets the static
 * storeVersionCode before calling through DartHarness.
 */
package com.alsazo.cleartok;

import static org.junit.Assert.assertEquals;

import com.google.android.play.core.appupdate.AppUpdateManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateChannelTest {
    @Test
    public void checkForUpdateReportsAHigherOfferedVersion() {
        DartHarness dart = new DartHarness();
        AppUpdateManager.storeVersionCode = 13;

        // An offer of 13 is above the app's version, so the map reports it.
        assertEquals("success {updateAvailable=true, availableVersionCode=13}",
            dart.call("cleartok/app_update", "checkForUpdate", null).only());
    }

    @Test
    public void checkForUpdateWithoutAnUpdateOrWithoutAStore() {
        DartHarness dart = new DartHarness();
        // The manifest's versionCode is 12: an offer of the same version is no update.
        AppUpdateManager.storeVersionCode = 12;
        assertEquals("success {updateAvailable=false, availableVersionCode=null}",
            dart.call("cleartok/app_update", "checkForUpdate", null).only());

        // With no offered version, the check fails with PLAY_UPDATE_CHECK_FAILED instead of
        // reporting no update.
        AppUpdateManager.storeVersionCode = null;
        assertEquals("error PLAY_UPDATE_CHECK_FAILED: No store offers this app: it was not installed from a store",
            dart.call("cleartok/app_update", "checkForUpdate", null).only());

        // Only checkForUpdate is handled; any other method gets notImplemented.
        assertEquals("notImplemented", dart.call("cleartok/app_update", "startUpdate", null).only());
    }
}
