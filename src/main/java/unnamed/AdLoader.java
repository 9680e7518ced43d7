/*
 * The two-argument load passes Placement.DEFAULT and false for the last flag to the four-argument
 * load, so both forms end in the same empty body.
 */
package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it adds no ad and leaves the
 * container as it is.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout container) {
        load(activity, container, AdConfig.Placement.DEFAULT, false);
    }

    public static void load(Activity activity, LinearLayout container, AdConfig.Placement placement, boolean suppressAdMob) {
    }
}
