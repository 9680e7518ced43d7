/*
 * Only MEDIA_MOUNTED counts; a read-only, shared or removed card gives false.
 */
package unnamed;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the audio cache can be written.
 */
public final class StorageState {
    private StorageState() {
    }

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
