/*
 * Reacts to download-completion broadcasts for one download. That download's ID and mode were
 * saved earlier by storeDownloadState in private preferences. When the download succeeded, it
 * either shows a short "finished" toast or, in set-as mode, hands the image to a chooser. For the
 * chooser it asks the media scanner to index the file, finds or inserts a MediaStore row for its
 * path, and offers the row in an attach-data chooser. If no activity can take the chooser, it
 * falls back to a device wallpaper action, and failing that streams the local file into
 * WallpaperManager.
 */
package com.mivorio.dev483435.app956671;

import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import unnamed.DeviceDetector;

public class PhotoWallpaperReceiver extends BroadcastReceiver
{
	/**
	 * The broadcast is acted on only when its download ID matches the stored one and the download
	 * manager reports success. Everything else returns without any visible effect.
	 */
	public void onReceive(Context context, Intent intent) {

		if (intent == null)
			return;
		if (context == null)
			return;

		SharedPreferences prefs = getPreferences(context);
		// Both values default when nothing was stored. A broadcast without an ID extra also reads
		// as 0, so it compares equal to an unset stored ID.
		long enqueuedItemID = (prefs != null) ? prefs.getLong("PhotoWallpaperReceiver.Enqueue.ID", 0) : 0;
		boolean bSetAs = (prefs != null) ? prefs.getBoolean("PhotoWallpaperReceiver.enable.set.as", false) : false;

		String action = intent.getAction();

		// The manager is used only in the completion branch, to look up the stored download's row.
		DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

			// Only the most recently stored download is examined; others that finish are ignored.
			if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) != enqueuedItemID)
				return;

			// Queries only the stored ID, so the cursor holds at most that one download. The
			// finally block below closes it on every path.
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(enqueuedItemID);
			Cursor c = mgr.query(query);
			try {
			if (c != null && c.moveToFirst()) {
				int columnIndex = c
						.getColumnIndex(DownloadManager.COLUMN_STATUS);
				// Failed, paused or pending downloads fall through here with no toast and no
				// chooser.
				if (DownloadManager.STATUS_SUCCESSFUL == c
						.getInt(columnIndex)) {

                    if (bSetAs)
                    {
                        // Image set-as

                        Uri uri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));

                        // The scan request is a broadcast and finishes later. So the MediaStore
                        // lookup just below may not yet see the file, and the insert branch then
                        // creates the row itself.
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

                        // Turns the local file URI into a plain absolute path, the form the DATA
                        // column is matched against. For example, a URI ending in
                        // "/Pictures/a.jpg" becomes the path ".../Pictures/a.jpg".
                        String strFilename = (new File(uri.getPath())).getAbsolutePath();
                        Uri photoUri = null;
                        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ",
                                new String[] { strFilename }, null);

                        // Uses the first matching row. A row with _ID 42 yields the external
                        // images URI with "/42" appended.
                        if (cursor != null && cursor.moveToFirst()) {
                            int idIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                            int id = cursor.getInt(idIdx);
                            photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
                        } else if (!strFilename.isEmpty()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, strFilename);
                            photoUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null)
                            cursor.close();
                        Intent setAs = new Intent(Intent.ACTION_ATTACH_DATA);
                        setAs.setDataAndType(photoUri, "image/*");
                        setAs.putExtra("mimeType", "image/*");
                        // The grants let the chosen app open the content URI without holding its
                        // own storage permission.
                        setAs.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(setAs, context.getString(R.string.set_image_as));
                        // A receiver has no activity task of its own, so starting an activity from
                        // its context needs NEW_TASK.
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try
                        {
                            context.startActivity(chooser);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            // test if this is a nook and if we can use nook from this app
                            boolean bRetryPhoto = false;
                            // A Nook device is checked first, so it gets its own wallpaper action
                            // even if the generic action is also supported.
                            if (DeviceDetector.isNookDevice() || DeviceDetector.isWallpaperActionSupported())
                                bRetryPhoto = true;
                            if (bRetryPhoto == true)
                            {
                                if (context == null)
                                    return;
                                // This intent carries no image. It only opens the device's
                                // wallpaper screen.
                                Intent intentWallpaper = new Intent();
                                if (DeviceDetector.isNookDevice())
                                    intentWallpaper.setAction("com.bn.nook.CHANGE_WALLPAPER");
                                else if (DeviceDetector.isWallpaperActionSupported())
                                    intentWallpaper.setAction(Intent.ACTION_SET_WALLPAPER);
                                try
                                {
                                    context.startActivity(intentWallpaper);
                                }
                                catch (ActivityNotFoundException ee)
                                {
                                    Toast.makeText(context, R.string.app_can_not_set_nook_wallpaper, Toast.LENGTH_LONG).show();
                                }
                                // Returning here means the direct WallpaperManager path below runs
                                // only when neither wallpaper action is supported.
                                return;
                            }

                            // Last try: Set wallpaper for all non nook devices
                            // Reads the file from its local path, not from the MediaStore URI.
                            try (FileInputStream fis = new FileInputStream(uri.getPath()))
                            {
                                WallpaperManager wpManager = WallpaperManager.getInstance(context);
                                if (wpManager == null)
                                    return;
                                try
                                {
                                    // Replaces the system wallpaper with the image decoded from
                                    // the file stream. A failure here is swallowed, so the user
                                    // gets no message.
                                    wpManager.setStream(fis);
                                }
                                catch (IOException ex)
                                {
                                }
                            }
                            catch (IOException ex)
                            {
                            }
                            catch (NullPointerException ex)
                            {
                            }
                        }

                    }
                    else
                    {
                        // The toast is created with empty text, and the download-finished string
                        // resource is set afterwards.
                        Toast toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
                        if (toast != null)
                        {
                            toast.setText(R.string.notify_download_finished);
                            toast.show();
                        }
                    }
                }
            }
			} finally {
				if (c != null)
					c.close();
			}
		}
	}

	/**
	 * Returns null only when the context is null. Callers treat null as "nothing stored".
	 */
	private static SharedPreferences getPreferences(Context context) {
		SharedPreferences prefs = null;
		if (context != null) {
			prefs = context.getSharedPreferences("PhotoWallpaperReceiver.prefs", Context.MODE_PRIVATE);
		}
		return prefs;
	}

	/**
	 * Must be called with the ID from the download manager's enqueue before that download
	 * finishes. Each call overwrites the previous pair, so only the latest enqueued download is
	 * handled. commit writes synchronously, so the values are on disk when this returns.
	 */
	public static void  storeDownloadState(Context context, long ID, boolean bSetWallpaper) {
		SharedPreferences prefs = getPreferences(context);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putLong("PhotoWallpaperReceiver.Enqueue.ID", ID);
				edit.putBoolean("PhotoWallpaperReceiver.enable.set.as", bSetWallpaper);
				edit.commit();
			}
		}
	}
}
