/*
 * Reads a serialized AudioCacheMap from app-private storage on the IntentService worker thread,
 * one request at a time, and hands it to AudioCacheService.registerCache. The outcome goes out as
 * a local broadcast whose action ends with the result word.
 */
package com.mivorio.dev483435.app956671;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app's private file FILENAME into a cache map and registers it under that name
 * (AudioCacheService.registerCache). Answers LOADED, FILE_NOT_FOUND, CANCELLED (no name given) or
 * ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.mivorio.dev483435.app956671.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // Stays CANCELLED when the name is null or empty, so no file is touched.
        String result = "CANCELLED";
        if (fileName != null && fileName.length() > 0) {
            try {
                AudioCacheService.registerCache(fileName, read(this, fileName));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.mivorio.dev483435.app956671.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", fileName);
        // Only passed through, with false as the default; the loader itself never acts on it, and
        // the receiver decides what it means.
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * AudioCacheUpdater also calls this. openFileInput throws FileNotFoundException when the file
     * is absent, and callers treat that apart from other failures.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }
}
