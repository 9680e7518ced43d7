/*
 * Puts the refresh_progress layout in place of a menu item's icon, and takes it away again.
 */
package unnamed;

import android.view.MenuItem;

import com.mivorio.dev483435.app956671.R;

/**
 * Shows an indeterminate progress in place of a menu item's icon while a page or feed loads.
 */
public final class RefreshProgress {

    private RefreshProgress() {
    }

    public static void show(MenuItem item) {
        // The layout is inflated only when no action view is set, so repeated calls keep the
        // spinner that is already running.
        if (item.getActionView() == null) {
            item.setActionView(R.layout.refresh_progress);
        }
    }

    public static void hide(MenuItem item) {
        item.setActionView(null);
    }
}
