/*
 * Groups the click and share callbacks of a feed list; a listener reads the item's columns
 * straight from the given cursor.
 */
package unnamed;

import android.database.Cursor;

/**
 * What a feed list tells its screen. The cursor stands at the row of the item at position.
 */
public final class FeedItemListeners {
    private FeedItemListeners() {
    }

    public interface OnItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface OnItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }
}
