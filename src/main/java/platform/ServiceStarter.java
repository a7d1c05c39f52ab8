package platform;

import android.content.Context;
import android.content.Intent;

/**
 * Every call here uses classes or overloads added in API level 26; callers must check the device
 * level first.
 */
public abstract class ServiceStarter {

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
