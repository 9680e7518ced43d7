/*
 * Keeps one lazily built bitmap cache, measured in bytes, for Volley's image loading, and shrinks
 * oversized bitmaps by halving both sides together.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The shared bitmap cache for Volley's ImageLoader, and the scaling of bitmaps too big to show.
 */
public final class BitmapUtils {

    /** The largest side, in pixels, that scaleDown leaves. */
    private static final int MAX_SIDE = 2048;

    private static ImageLoader.ImageCache cache;

    private BitmapUtils() {
    }

    /** One cache for the app, holding up to an eighth of the memory the VM may use. */
    public static synchronized ImageLoader.ImageCache getCache() {
        if (cache == null) {
            // maxSize is in bytes because sizeOf reports byte counts: a 256 MB heap limit gives a
            // 32 MB cache that evicts the least recently used bitmaps.
            final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
            cache = new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return bitmaps.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    bitmaps.put(url, bitmap);
                }
            };
        }
        return cache;
    }

    /**
     * A new bitmap halved as often as needed for both sides to stay under 2048 px. The original is
     * left as it is.
     */
    public static Bitmap scaleDown(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The test is >=, so a side of exactly 2048 is halved too; 5000 x 3000 becomes 2500 x
        // 1500, then 1250 x 750.
        while (width >= MAX_SIDE || height >= MAX_SIDE) {
            width /= 2;
            height /= 2;
        }
        // A thin bitmap can halve to 0, as 4096 x 1 becomes 1024 x 0, and createScaledBitmap
        // rejects a zero side.
        return Bitmap.createScaledBitmap(bitmap, Math.max(width, 1), Math.max(height, 1), true);
    }
}
