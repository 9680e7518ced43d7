/*
 * An AsyncTask that sets the first given bitmap as the wallpaper through WallpaperManager in the
 * background and passes true or false to the callback on the main thread.
 */
package unnamed;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Sets a bitmap as the wallpaper off the main thread, then tells the callback whether it worked.
 */
public class SetWallpaperTask extends AsyncTask<Bitmap, Void, Boolean> {

    public interface Callback {
        void showResultToast(boolean result);
    }

    private final Context context;
    private final Callback callback;

    public SetWallpaperTask(Context context, Callback callback) {
        // The application context outlives any screen, so the running task holds on to no
        // activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Bitmap... bitmaps) {
        try {
            WallpaperManager.getInstance(context).setBitmap(bitmaps[0]);
            return true;
        } catch (IOException e) {
            // Only IOException turns into false; other exceptions are not caught here.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.showResultToast(result);
    }
}
