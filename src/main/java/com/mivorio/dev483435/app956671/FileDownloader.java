/*
 * Start commands queue downloads on one worker thread, keyed by source URI, so the same URI is
 * never fetched twice at once; CANCEL finds the entry by the same key. Each download broadcasts
 * DOWNLOADING, throttled PROGRESS, and one final DOWNLOADED, CANCELLED or ERROR, each carrying the
 * request's extras. Whoever sends the final result removes the entry. The service stops itself on
 * the main thread once no entries remain.
 */
package com.mivorio.dev483435.app956671;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on a background thread, and reports each step
 * as a local broadcast that carries back the request's extras. The file is written under TO_PATH
 * plus ".tmp" and renamed when complete. The CANCEL action stops the download of FROM_URI.
 */
public class FileDownloader extends Service {
    private static final String EXTRA = "com.mivorio.dev483435.app956671.extra.";
    private static final String BROADCAST = "com.mivorio.dev483435.app956671.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.mivorio.dev483435.app956671.FileDownloader.action.CANCEL";

    /**
     * Filled on the main thread and emptied from the worker thread, hence concurrent. An entry
     * lives from its request until its final report.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * A single thread, so downloads run one after another in the order they arrive.
     */
    private ExecutorService executor;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (uri != null && uri.length() > 0) {
            Download download = downloads.get(uri);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                if (download == null) {
                    // Nothing runs for it (the request died with an earlier process): the
                    // cancel still answers, so a status left queued can be cleared.
                    send(result("CANCELLED", intent));
                    stopIfIdle();
                } else if (download.cancel()) {
                    finish(download, result("CANCELLED", download.request));
                }
            } else if (download == null) {
                download = new Download(intent);
                downloads.put(uri, download);
                executor.execute(download);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Queued downloads are reported here; running ones have their connection closed and report
        // from the worker thread.
        for (Download download : downloads.values()) {
            if (download.cancel()) {
                send(result("CANCELLED", download.request));
            }
        }
        // shutdown doesn't interrupt anything: tasks still queued run, find themselves cancelled
        // and return without reporting.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Intent result(String action, Intent request) {
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers identify the download by FROM_URI, TO_PATH or
        // extras of their own.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }

    private void finish(Download download, Intent result) {
        // The entry is removed before the broadcast, so a receiver that asks for the same URI
        // right away gets a new download.
        downloads.remove(download.uri);
        send(result);
        stopIfIdle();
    }

    private void stopIfIdle() {
        // Checked when the posted task runs, so a request that arrives in between keeps the
        // service alive.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (downloads.isEmpty()) {
                    stopSelf();
                }
            }
        });
    }

    /**
     * One queued request. cancel and start share the object's lock, so exactly one side, the
     * canceller or the worker, sends the final result.
     */
    private final class Download implements Runnable {
        final Intent request;
        final String uri;
        private boolean started;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            this.uri = request.getStringExtra(EXTRA + "FROM_URI");
        }

        /**
         * Marks the download cancelled and closes its connection, which ends a blocked read. True
         * when it had not started, so no thread reports it.
         */
        synchronized boolean cancel() {
            cancelled = true;
            if (connection != null) {
                connection.disconnect();
            }
            return !started;
        }

        private synchronized boolean start() {
            started = !cancelled;
            return started;
        }

        @Override
        public void run() {
            if (!start()) {
                return;
            }
            String toPath = request.getStringExtra(EXTRA + "TO_PATH");
            File file = new File(toPath);
            File temp = new File(toPath + ".tmp");
            // An existing file counts as done, without any network access, unless OVERWRITE is
            // set.
            if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                finish(this, result("DOWNLOADED", request));
                return;
            }
            send(result("DOWNLOADING", request));
            try {
                // This check and the assignment share the lock with cancel. A cancel before this
                // point throws and ends as CANCELLED; a cancel after it finds the connection and
                // disconnects it.
                synchronized (this) {
                    if (cancelled) {
                        throw new IOException(uri);
                    }
                    connection = (HttpURLConnection) new URL(uri).openConnection();
                }
                // Both values are in milliseconds; a timeout surfaces as an IOException and gives
                // an ERROR result.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any 2xx code passes: 200 / 100 = 2, while 304 / 100 = 3 fails.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                // Parameters are dropped, so "audio/mpeg; charset=x" compares as "audio/mpeg",
                // case-insensitively, against each refused type.
                String mimeType = type != null ? type.split(";")[0].trim() : "";
                List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null) {
                    for (String refusedType : refused) {
                        if (refusedType.equalsIgnoreCase(mimeType)) {
                            throw new IOException(getString(R.string.unacceptable_content_type, mimeType));
                        }
                    }
                }
                // An unknown length, reported as -1, becomes a total of 0.
                long total = Math.max(connection.getContentLength(), 0);
                file.getParentFile().mkdirs();
                long received = 0;
                long lastReport = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    // The flag is checked before every read; a cancel in the middle of a read
                    // lands in the catch below, with cancelled already set.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        received += count;
                        long now = System.currentTimeMillis();
                        // At most one PROGRESS every 250 ms. lastReport starts at 0, so the first
                        // chunk always reports.
                        if (now - lastReport >= 250) {
                            lastReport = now;
                            sendProgress(received, total);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    temp.delete();
                    finish(this, result("CANCELLED", request));
                    return;
                }
                // A final report, so receivers see the full byte count even when the last chunks
                // fell inside the throttle window.
                sendProgress(received, total);
                // The temporary name keeps a partial file from ever sitting at TO_PATH, where an
                // existing file counts as downloaded.
                if (!temp.renameTo(file)) {
                    throw new IOException(toPath);
                }
                finish(this, result("DOWNLOADED", request));
            } catch (IOException e) {
                // A failure caused by cancel's disconnect is reported as CANCELLED, still with its
                // message.
                temp.delete();
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                finish(this, result(cancelled ? "CANCELLED" : "ERROR", request)
                        .putExtra(EXTRA + "ERROR_MESSAGE", message));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void sendProgress(long received, long total) {
            send(result("PROGRESS", request)
                    .putExtra(EXTRA + "PROGRESS_BYTES", received)
                    .putExtra(EXTRA + "TOTAL_BYTES", total));
        }
    }
}
