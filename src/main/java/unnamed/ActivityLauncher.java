/*
 * Static helper that starts the given intent from the given activity; the class cannot be
 * instantiated.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
