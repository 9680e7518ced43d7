/*
 * Reads the Linux user id that Android gave the app's package, taken from its ApplicationInfo.
 */
package unnamed;

import android.content.Context;

/**
 * The id the system knows the app by.
 */
public final class AppIdResolver {

    private AppIdResolver() {
    }

    public static int resolve(Context context) {
        return context.getApplicationInfo().uid;
    }
}
