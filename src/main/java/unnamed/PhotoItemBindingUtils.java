/*
 * Fills a photo item from the title, thumb and media_link columns of the current row and hands the
 * image URL to a NetworkImageView with the shared loader.
 */
package unnamed;

import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.mivorio.dev483435.app956671.R;

/**
 * A photo item shows its title over its image: the thumbnail, or the full photo when the item has
 * no thumbnail.
 */
public class PhotoItemBindingUtils extends ItemBindingUtils {
    @Override
    public void bind(View view, Cursor cursor, ImageLoader imageLoader) {
        ((TextView) view.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
        // cursor must hold all three columns.
        String image = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        if (image == null || image.equals(""))
            image = cursor.getString(cursor.getColumnIndexOrThrow("media_link"));
        ((NetworkImageView) view.findViewById(R.id.image)).setImageUrl(image, imageLoader);
    }
}
