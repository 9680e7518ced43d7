/*
 * A static helper that lifts a hidden or disabled state in one call; it leaves the item's title
 * and icon as they are.
 */
package unnamed;

import android.view.MenuItem;

/**
 * Readies a menu item that a screen offers only in some states.
 */
public final class MenuItemHelper {

    private MenuItemHelper() {
    }

    /** Shows and enables the item, in the action bar when there is room. */
    public static void setup(MenuItem item) {
        item.setVisible(true);
        item.setEnabled(true);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }
}
