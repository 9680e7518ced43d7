/*
 * Records a finished download in a named cache file on the worker thread, while in the foreground.
 * A map registered in memory is changed in place. Otherwise the map stored in the file is changed,
 * or a new empty one when there is no file yet, and the result is written back. The outcome is
 * broadcast with the request's own extras.
 */
package com.mivorio.dev483435.app956671;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, its file PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one: in its registered map if there is one, else
 * in the file's contents, and saves the file. Answers SAVED with every extra it was given,
 * CANCELLED when the downloaded file is gone, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.mivorio.dev483435.app956671.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.fm_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and gets no reply.
        if (!"com.mivorio.dev483435.app956671.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        File file = new File(intent.getStringExtra(EXTRA + "PATH"));
        String result = "CANCELLED";
        // The downloaded file must still exist; otherwise nothing is recorded and CANCELLED goes
        // out.
        if (file.exists()) {
            try {
                AudioCacheMap cache = AudioCacheService.findCache(fileName);
                if (cache == null) {
                    try {
                        cache = AudioCacheLoader.read(this, fileName);
                    } catch (FileNotFoundException e) {
                        // With no file yet, a fresh map of default capacity starts, and it has no
                        // delete listener, so evictions it causes are not reported.
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    }
                }
                // Only the file's name is kept, and getFilePath later joins it to the cache
                // directory, so PATH has to lie in that directory for playback to find the file.
                cache.setFileName(key, file.getName());
                cache.setCached(key, true);
                // On a registered map this also notifies its statusListener, if one is set.
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, cache);
                result = "SAVED";
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.mivorio.dev483435.app956671.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME back and
        // can match the reply.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
