/*
 * Runs each request on the IntentService worker thread while in the foreground, serializing the
 * registered map over the previous contents of the file. It reports the outcome by local
 * broadcast, with FILENAME echoed back. It also builds the foreground notification that
 * AudioCacheUpdater uses.
 */
package com.mivorio.dev483435.app956671;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.findCache) to the app's
 * private file of that name, and answers SAVED, CANCELLED (no map is registered under the name)
 * or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.mivorio.dev483435.app956671.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it runs in the foreground like its starter.
        startForeground(R.id.fm_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // Only looks up a map already in memory; nothing is read from disk, so a name with no
        // registered map is not saved.
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        String result = "CANCELLED";
        if (cache != null) {
            try {
                write(this, fileName, cache);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.mivorio.dev483435.app956671.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces earlier contents. Serializing calls AudioCacheMap.writeObject,
        // which holds that map's lock while it writes.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            out.writeObject(cache);
        } finally {
            // Runs even when writeObject throws, so the file stream is always closed.
            out.close();
        }
    }

    /** The notification of the cache's file services, on AudioCacheService's channel. */
    static Notification foregroundNotification(Context context) {
        // setShowWhen(false) hides the timestamp on this ongoing notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.fm_downloads))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }
}
