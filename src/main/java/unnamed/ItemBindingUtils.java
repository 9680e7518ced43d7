/*
 * Base for binders that fill an item's views from the cursor's current row; the caller moves the
 * cursor to that row first.
 */
package unnamed;

import android.database.Cursor;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;

/**
 * Fills a list item's view from the cursor row it stands at; each kind of feed list has its own.
 */
public abstract class ItemBindingUtils {
    public abstract void bind(View view, Cursor cursor, ImageLoader imageLoader);
}
