/*
 * Compares the build's manufacturer and brand strings, ignoring case, with fixed names; the
 * results depend only on the device, so every call gives the same answer.
 */
package unnamed;

import android.os.Build;

/**
 * Tells device families apart where they set the wallpaper their own way.
 */
public final class DeviceDetector {

    private DeviceDetector() {
    }

    /** A Barnes &amp; Noble Nook, which changes the wallpaper through its own screen. */
    public static boolean isNookDevice() {
        // Either the manufacturer or the brand alone is enough.
        return "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER)
                || "nook".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * Whether the device has the standard set-wallpaper screen (Intent.ACTION_SET_WALLPAPER).
     * Amazon's Fire devices leave it out.
     */
    public static boolean isWallpaperActionSupported() {
        return !"Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
