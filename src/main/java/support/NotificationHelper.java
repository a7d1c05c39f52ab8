package support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Every call here uses classes or overloads added in API level 26; callers must check the device
 * level first.
 */
public abstract class NotificationHelper {
    public static final String CHANNEL_ID = "cleartok_background";

    public static void prepareChannel() {
        // The channel needs no setup before createChannel builds it, so this has nothing to do.
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    public static NotificationChannel createChannel(String name) {
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }
}
