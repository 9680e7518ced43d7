/*
 * Keeps one current AudioCacheMap of downloaded audio files, named by a cache file name, and
 * drives the downloader, loader, saver and updater services through explicit intents. Their
 * results come back as local broadcasts to four receivers registered in onCreate, which update the
 * current map and re-broadcast them as AudioCache.broadcast actions. The savingFileName and
 * loadingFileName fields stop a second save or load of the same name while one runs. The
 * pendingDownloads set and the activeOperations counter decide when the foreground notification
 * can go. A save is due whenever lastChangeTime is later than lastSaveTime, and a static map lets
 * maps be found by file name once a load or save finishes.
 */
package com.mivorio.dev483435.app956671;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.CacheStatusProvider;
import unnamed.FileDeleteTask;
import unnamed.ServiceBinder;
import unnamed.StorageState;

public class AudioCacheService extends Service implements CacheStatusProvider {
    /**
     * Static, so it outlives a single service instance in the process. It stays null until the
     * first registerCache and is then a ConcurrentHashMap from cache file name to map.
     */
    private static Map<String, AudioCacheMap> sessionCaches = null;

    /**
     * Given to each map this service creates or adopts. A successful deletion becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast carrying the cannot_delete_ message
     * with the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteFinished(String key, String itemPath, boolean wasDeleted) {
            if (wasDeleted) {
                broadcastDeleted(key, itemPath);
            } else {
                broadcastErrorMessage(key, getString(R.string.cannot_delete_, itemPath));
            }
        }
    };

    /**
     * Built at construction with the default capacity of 1024. No status listener is attached here
     * because cacheStatusListener is declared further down and is still null while this
     * initializer runs, so onCreate attaches it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), cacheListener);
    /**
     * An empty string means no cache file has been chosen yet; setCurrentFile treats that case by
     * merging instead of saving.
     */
    private String currentFileName = "";
    /**
     * Names a load to start once the running save finishes; the saver receiver starts it after
     * SAVED, CANCELLED or ERROR and then empties it.
     */
    private String pendingFileName = "";
    /**
     * Set on a matching SAVED to the start time of that save, not to the time the result arrived.
     */
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * Set by each status change and by each adopted load; needsSave compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Holds the keys of downloads in flight. It is null whenever it would be empty, because
     * removePendingDownload drops the set when the last key goes.
     */
    private Set<String> pendingDownloads;
    /**
     * Holds the name of the save in progress, or empty for none; startSaving refuses a second
     * request for the same name until a saver result clears it.
     */
    private String savingFileName;
    /**
     * Holds the name of the load in progress; loadCache refuses the same name again until LOADED,
     * CANCELLED, FILE_NOT_FOUND or ERROR clears it.
     */
    private String loadingFileName;
    /**
     * Counts holders of the foreground notification; showForeground adds one and releaseForeground
     * removes one, clamping at zero.
     */
    private int activeOperations;
    LocalBroadcastManager broadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * When set, it receives every status change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheStatusProvider.Listener externalListener;
    /**
     * Built once and reused, so progress updates only change its text and progress bar and then
     * rebuild.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // used by getNotificationBuilder. The channel is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.fm_downloads),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map equal to AudioCacheMap.EMPTY is replaced just like a null one, so the rest of the
        // service can assume a real map.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(getDefaultCapacity(), this.cacheListener);
        }
        // Without this step, status changes in the initial map would not stamp lastChangeTime or
        // produce STATUS_CHANGE broadcasts.
        this.currentCache.statusListener = this.cacheStatusListener;
        if (this.downloaderReceiver == null) {
            // Listens for the five FileDownloader results that FileDownloaderReceiver handles.
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app956671.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev483435.app956671.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev483435.app956671.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev483435.app956671.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev483435.app956671.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev483435.app956671.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev483435.app956671.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev483435.app956671.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Registering the saver receiver starts with no save counted as running, so the
                // first save request for any name passes the check in startSaving.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev483435.app956671.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev483435.app956671.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev483435.app956671.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev483435.app956671.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev483435.app956671.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev483435.app956671.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev483435.app956671.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev483435.app956671.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev483435.app956671.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file name. If both are empty,
            // startSaving rejects the empty name and nothing happens.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // With ONLY_IF_CHANGED true, the save runs only when needsSave holds. For example,
            // with a change at 1000 ms and the last save started at 1200 ms, no save is started.
            if (!intent.getBooleanExtra("com.mivorio.dev483435.app956671.extra.ONLY_IF_CHANGED", false) || needsSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev483435.app956671.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev483435.app956671.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev483435.app956671.AudioCache.action.DOWNLOAD")) {
            // Hands the download extras straight to downloadFileWithOptions; the boolean it
            // returns is not used here.
            String uri = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev483435.app956671.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev483435.app956671.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev483435.app956671.extra.AUTOPLAY_INTENT");
            downloadFileWithOptions(uri, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.mivorio.dev483435.app956671.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FROM_URI");
            // The FROM_URI extra is used as the cache key of the item to delete.
            deleteCache(uri);
        }
        // After the process is killed, the service is not recreated until a new start request
        // arrives.
        return START_NOT_STICKY;
    }


    /**
     * Each call must be matched by one releaseForeground. Calling startForeground again with the
     * same id replaces the notification instead of adding one.
     */
    private void showForeground(Notification notification) {
        this.activeOperations++;
        startForeground(R.id.fm_notification, notification);
    }

    /**
     * Saves under the current name only when something changed since the start of the last
     * completed save.
     */
    private void saveCurrentIfChanged() {
        if (needsSave()) {
            startSaving(this.currentFileName, this.currentCache);
        }
    }

    private void saveCache(String cacheFileName) {
        startSaving(cacheFileName, this.currentCache);
    }

    /**
     * Requires a non-empty name, a map, and no save already running under that name. The map is
     * registered under the name before the saver starts, so it can be looked up by that name.
     * ContextCompat uses startForegroundService on API 26 and later and startService before that.
     */
    private void startSaving(String cacheFileName, AudioCacheMap cache) {
        if (cacheFileName != null && cacheFileName.length() > 0 && cache != null && !cacheFileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(cacheFileName, cache);
            intent.putExtra("com.mivorio.dev483435.app956671.extra.FILENAME", cacheFileName);
            this.savingFileName = cacheFileName;
            // Stamped before the saver starts, so any change made while the save runs is later
            // than the time SAVED copies into lastSaveTime.
            this.savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Unlike startSaving, this only asks the loader for the file and registers nothing here; the
     * loaded map is picked up when LOADED arrives.
     */
    final void loadCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev483435.app956671.extra.FILENAME", cacheFileName);
            this.loadingFileName = cacheFileName;
            startService(intent);
            // A direct load of the deferred name satisfies it, so the saver receiver will not load
            // it a second time.
            if (cacheFileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * An empty or null key is ignored, and a null map removes any entry under the key.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (sessionCaches == null) {
                sessionCaches = new ConcurrentHashMap<>();
            }
            if (sessionCaches != null) {
                if (cache != null) {
                    sessionCaches.put(key, cache);
                } else {
                    sessionCaches.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key or before any map has been registered.
     */
    public static AudioCacheMap findCache(String key) {
        if (key == null || key.length() <= 0 || sessionCaches == null) {
            return null;
        }
        return sessionCaches.get(key);
    }

    /**
     * Asks the loader to read another cache file so its entries can be folded into the current
     * map. It is skipped when an earlier merge already marked that file as not found, and when the
     * name is the current one. The outcome arrives as LOADED or FILE_NOT_FOUND with
     * MERGE_AND_DELETE set.
     */
    public final void loadAndMerge(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            boolean notFound = cacheFileName.length() > 0 && getNotFound(this, cacheFileName);
            if (!notFound && !cacheFileName.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev483435.app956671.extra.FILENAME", cacheFileName);
                intent.putExtra("com.mivorio.dev483435.app956671.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    private void switchToCache(String cacheFileName, boolean shouldMerge) {
        AudioCacheMap source = findCache(cacheFileName);
        // Without a registered map, a new one becomes current and is registered at once, then a
        // load is requested. With shouldMerge it starts with the entries of the map being left.
        // When LOADED arrives for this name, switchToCache runs again and picks up the loaded map.
        if (source == null) {
            AudioCacheMap collected = this.currentCache;
            this.currentCache = new AudioCacheMap(getDefaultCapacity(), this.cacheListener);
            this.currentCache.statusListener = this.cacheStatusListener;
            if (shouldMerge && collected != null) {
                this.currentCache.mergeFrom(collected);
            }
            registerCache(cacheFileName, this.currentCache);
            loadCache(cacheFileName);
        } else {
            // The adopted map may have been created elsewhere, so this service's listeners are
            // attached before it becomes current.
            source.deleteListener = this.cacheListener;
            source.statusListener = this.cacheStatusListener;
            // The identity check stops a map from merging into itself when the name already points
            // at the current map.
            if (shouldMerge && this.currentCache != null && source != this.currentCache) {
                source.mergeFrom(this.currentCache);
            }
            this.currentCache = source;
        }
        this.currentFileName = cacheFileName;
    }

    /**
     * Switching to the same name does nothing. The first name chosen keeps the entries gathered so
     * far by merging them. Any later switch first saves the outgoing map under its old name and
     * then switches without merging, so entries do not leak between files. A null current map also
     * leads to a switch without merging.
     */
    public final void setCurrentFile(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (this.currentCache != null) {
                if (cacheFileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    switchToCache(cacheFileName, true);
                    return;
                }
                registerCache(this.currentFileName, this.currentCache);
                saveCache(this.currentFileName);
            }
            switchToCache(cacheFileName, false);
        }
    }

    /**
     * For example, with a change at 950 ms during a save that started at 900 ms, SAVED sets
     * lastSaveTime to 900 ms, so 950 > 900 and another save is still due.
     */
    private boolean needsSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The set is created on first use; adding a key that is already present has no effect.
     */
    private void addPendingDownload(String notifyKey) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(notifyKey);
    }

    final boolean isPendingDownload(String notifyKey) {
        return this.pendingDownloads != null && notifyKey != null && this.pendingDownloads.contains(notifyKey);
    }

    /**
     * Never overwrites an existing file and passes no autoplay intent.
     */
    public final boolean downloadFile(String key, boolean autoPlay) {
        return downloadFileWithOptions(key, false, autoPlay, null);
    }

    /**
     * Created lazily with the channel from onCreate. The notification is ongoing, alerts only once
     * and shows no timestamp, so repeated progress updates stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.downloading_)).setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, when the file is already on disk, or when a
     * download was started. It returns false for a null map, an empty key or unavailable storage.
     * Only a started download keeps the foreground hold; it is released later by a DOWNLOADED,
     * CANCELLED or ERROR result.
     */
    public final boolean downloadFileWithOptions(String key, boolean overwriteExisting, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Returns before showForeground, so a repeat request for a key in flight does not add a
        // hold that nothing would release.
        if (isPendingDownload(key)) {
            return true;
        }
        // The hold is taken before any check, so each later path either keeps it for the download
        // or gives it back through releaseForeground.
        showForeground(getNotificationBuilder().setContentText("").build());
        if (this.currentCache != null && key != null && key.length() > 0) {
            // The cached flag is not enough on its own: the file must also exist. If it is
            // missing, the key is downloaded again into a new file name.
            if (!overwriteExisting && this.currentCache.isCached(key)) {
                String cachePath = this.currentCache.getFilePath(key);
                File file = new File(cachePath);
                if (file.exists()) {
                    this.currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, cachePath);
                    releaseForeground();
                    return true;
                }
            }
            if (StorageState.isAvailable()) {
                this.currentCache.setStatus(key, CacheItem.Status.QUEUED);
                File dir = new File(this.currentCache.getDirectory());
                dir.mkdirs();
                // The target path is read back from the map after the new name is set, so the
                // downloader writes to the path the map will report.
                String tempPath = this.currentCache.newFileName(key);
                this.currentCache.setFileName(key, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev483435.app956671.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev483435.app956671.extra.TO_PATH", this.currentCache.getFilePath(key));
                intent.putExtra("com.mivorio.dev483435.app956671.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev483435.app956671.extra.AUTOPLAY", autoPlay);
                // Sent so the result broadcasts can tell whether they belong to the cache that is
                // current when they arrive.
                intent.putExtra("com.mivorio.dev483435.app956671.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.mivorio.dev483435.app956671.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev483435.app956671.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // Always false, whatever overwriteExisting was; that flag only controls whether
                // the already-in-cache check above runs.
                intent.putExtra("com.mivorio.dev483435.app956671.extra.OVERWRITE", false);
                ArrayList<String> badTypes = new ArrayList<>();
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev483435.app956671.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                startService(intent);
                // Recorded after the start request, so the next call for this key returns early at
                // the pending check.
                addPendingDownload(key);
                return true;
            }
        }
        releaseForeground();
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The foreground hold is not released here but
     * when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (this.currentCache != null && key != null && key.length() > 0) {
            CacheItem.Status cacheStatus = this.currentCache.getStatus(key);
            if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev483435.app956671.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev483435.app956671.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev483435.app956671.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev483435.app956671.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the key is empty, storage is unavailable, or the key is
     * not marked cached. Otherwise it returns true at once, even when the real deletion finishes
     * later on FileDeleteTask.
     */
    public final boolean deleteCache(final String key) {
        if (this.currentCache == null || key == null || key.length() <= 0 || !StorageState.isAvailable() || !this.currentCache.isCached(key)) {
            return false;
        }
        final String cachePath = this.currentCache.getFilePath(key);
        if (cachePath != null && cachePath.length() > 0) {
            File file = new File(cachePath);
            if (file.exists()) {
                // On success, the flags change and DELETED is broadcast from the callback. On
                // failure, the entry keeps its cached flag and an ERROR message is sent.
                new FileDeleteTask(new FileDeleteTask.Callback() {
                    @Override
                    public final void onFinished(boolean success) {
                        if (success) {
                            AudioCacheService.this.currentCache.setCached(key, false);
                            AudioCacheService.this.currentCache.setStatus(key, CacheItem.Status.READY);
                            AudioCacheService.this.broadcastDeleted(key, cachePath);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.cannot_delete_, cachePath));
                    }
                }).execute(cachePath);
            } else {
                // The file is already gone, so only the flags are cleared and no DELETED broadcast
                // is sent.
                this.currentCache.setCached(key, false);
                this.currentCache.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * This and the accessors below delegate to the current map and fall back to an empty or
     * default value once onDestroy has cleared it.
     */
    public final String getCacheDirectory() {
        return this.currentCache != null ? this.currentCache.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String key) {
        return this.currentCache != null ? this.currentCache.getItem(key) : CacheItem.empty();
    }

    public final boolean isDownloaded(String key) {
        return this.currentCache != null && this.currentCache.hasKey(key);
    }

    public final boolean isCached(String key) {
        return this.currentCache != null && this.currentCache.isCached(key);
    }

    public final void setFlag(String key, boolean flagValue) {
        if (this.currentCache != null) {
            this.currentCache.setCached(key, flagValue);
        }
    }

    /**
     * Returns -1 when there is no current map.
     */
    @Override
    public final int getProgress(String key) {
        if (this.currentCache != null) {
            return this.currentCache.getProgress(key);
        }
        return -1;
    }

    public final void setProgress(String key, int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(key, progress);
        }
    }

    @Override
    public final CacheItem.Status getStatus(String key) {
        return this.currentCache != null ? this.currentCache.getStatus(key) : CacheItem.Status.NONE;
    }

    public final void setStatus(String key, CacheItem.Status statusValue) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(key, statusValue);
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status statusValue) {
        if (this.currentCache != null) {
            this.currentCache.setProgressAndStatus(key, progress, statusValue);
        }
    }

    public final String getFilePath(String key) {
        return this.currentCache != null ? this.currentCache.getFilePath(key) : "";
    }

    public final String getTempPath(String key) {
        return this.currentCache != null ? this.currentCache.getTempPath(key) : "";
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind, and each one wraps this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Each broadcast below goes out only through the local broadcast manager, with the DEFAULT
     * category.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev483435.app956671.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev483435.app956671.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev483435.app956671.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev483435.app956671.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev483435.app956671.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev483435.app956671.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev483435.app956671.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev483435.app956671.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage but carries no message or key, only an
     * empty FILE extra; listeners tell the two apart by their extras.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev483435.app956671.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev483435.app956671.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev483435.app956671.extra.FROM_URI", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * With a live instance, the save is checked directly. Otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED and no file name is sent, so the service saves under its current name only
     * when a change is pending.
     */
    static void requestSave(Context appContext, AudioCacheService service) {
        if (service != null) {
            service.saveCurrentIfChanged();
            return;
        }
        Intent intent = new Intent("com.mivorio.dev483435.app956671.AudioCache.action.SAVE_CACHE", null, appContext.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("com.mivorio.dev483435.app956671.extra.ONLY_IF_CHANGED", true);
        appContext.startService(intent);
    }

    private static void markNotFound(Context ctx, String cacheKey) {
        SharedPreferences prefs;
        // The flag is stored per cache file as "notfound_" plus the name and is never cleared
        // here.
        if (cacheKey != null && cacheKey.length() > 0 && (prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE)) != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + cacheKey, true);
                editor.apply();
            }
        }
    }

    /**
     * A null or empty name reads as not found = false.
     */
    private static boolean getNotFound(Context ctx, String cacheKey) {
        SharedPreferences prefs;
        String prevKey = cacheKey != null ? cacheKey : "";
        if (prevKey.length() > 0 && (prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE)) != null) {
            return prefs.getBoolean("notfound_" + prevKey, false);
        }
        return false;
    }

    /**
     * Adopts a cache that was loaded for merging: the current entries are merged into it,
     * it becomes the current cache, and its stored file is deleted and marked as not found.
     */
    private boolean mergeAndDelete(String cacheFileName) {
        // The name of the current file is refused, since merging a map into itself and deleting
        // its own file would lose the current cache.
        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(this.currentFileName)) {
            AudioCacheMap other = findCache(cacheFileName);
            if (other != null) {
                other.deleteListener = this.cacheListener;
                other.statusListener = this.cacheStatusListener;
                if (other != this.currentCache && this.currentCache != null) {
                    other.mergeFrom(this.currentCache);
                }
                this.currentCache = other;
                // The adopted map is registered under the current file name, which stays
                // unchanged, so the next save writes the merged entries to the current file.
                registerCache(this.currentFileName, this.currentCache);
                // The merged file lives in the app's private files directory. It is deleted
                // asynchronously, and the callback ignores the outcome.
                File cacheFile = getFileStreamPath(cacheFileName);
                String cachePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onFinished(boolean success) {
                            // the merged file is no longer needed; the result is not reported
                        }
                    }).execute(cachePath);
                }
                // The flag makes loadAndMerge skip this name from now on, even if the delete
                // failed.
                markNotFound(this, cacheFileName);
                if (sessionCaches != null) {
                    // The loaded map is now reachable only under the current file name.
                    sessionCaches.remove(cacheFileName);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Dropping the set when it becomes empty keeps isPendingDownload false without any stored
     * keys.
     */
    private void removePendingDownload(String notifyKey) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(notifyKey);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * For example, two running downloads give a count of 2. The first result brings it to 1 and
     * the notification stays; the second brings it to 0, saves if needed and removes the
     * notification. The clamp keeps an extra release from driving the count below zero.
     */
    private void releaseForeground() {
        this.activeOperations--;
        if (this.activeOperations <= 0) {
            this.activeOperations = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /** Records a finished download in a cache file other than the current one. */
    private void requestCacheUpdate(String cacheFileName, String key, String path, Intent source) {
        // Nothing is sent unless the file name, key and path are all non-empty.
        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent updateIntent = new Intent("com.mivorio.dev483435.app956671.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied
                // first. The explicit extras below then override any copied values with the same
                // names. AudioCacheUpdaterReceiver reads AUTOPLAY from the updater's SAVED result.
                updateIntent.putExtras(source.getExtras());
            }
            updateIntent.putExtra("com.mivorio.dev483435.app956671.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updateIntent.putExtra("com.mivorio.dev483435.app956671.extra.KEY", key);
            updateIntent.putExtra("com.mivorio.dev483435.app956671.extra.PATH", path);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\' if there is no '/'. For example,
     * "/music/a/song.mp3" gives "song.mp3", and a path with no separator is returned whole.
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int posSlash = path.lastIndexOf('/');
        if (posSlash < 0) {
            posSlash = path.lastIndexOf('\\');
        }
        if (posSlash >= 0) {
            return path.substring(posSlash + 1);
        }
        return path;
    }

    /**
     * Each result counts as current when its AUDIO_CACHE_FILENAME matches the current file name. A
     * result for another file is still applied to the current map when that map already holds the
     * key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = fileName != null && fileName.equals(AudioCacheService.this.currentFileName);
            // Marks the key as pending even if the download was not started by this instance, so a
            // later DOWNLOADED, CANCELLED or ERROR releases a hold for it.
            if ("com.mivorio.dev483435.app956671.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.hasKey(key))) {
                    String path = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.mivorio.dev483435.app956671.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.mivorio.dev483435.app956671.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // The current map is updated when the result applies to it. A result that names
            // another cache file is also written to that file through the updater, even when the
            // current map knows the key as well.
            if ("com.mivorio.dev483435.app956671.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || AudioCacheService.this.currentCache.hasKey(key)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.TO_PATH");
                        AudioCacheService.this.currentCache.setCached(key, true);
                        AudioCacheService.this.currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // The autoplay intent is fired only after the entry is marked cached and
                        // DOWNLOADED. A cancelled target is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev483435.app956671.extra.AUTOPLAY", false)) {
                            PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev483435.app956671.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay target is gone; nothing to start
                                }
                            }
                        }
                        // Computed before the key is removed, because removal would make
                        // isPendingDownload false. For a download that belongs to another file and
                        // is unknown to the current map, the hold is released instead when the
                        // updater reports back.
                        boolean release = isCurrent || AudioCacheService.this.isPendingDownload(key);
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, toPath);
                        if (release) {
                            AudioCacheService.this.releaseForeground();
                        }
                    }
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.TO_PATH");
                        AudioCacheService.this.requestCacheUpdate(fileName, key, toPath, intent);
                    }
                }
                return;
            }
            // Only the shared notification changes here; the map's stored progress is left as it
            // is. The byte counts are narrowed to int for the progress bar.
            if ("com.mivorio.dev483435.app956671.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.hasKey(key))) {
                    long progress = intent.getLongExtra("com.mivorio.dev483435.app956671.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev483435.app956671.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.TO_PATH");
                    String name = path != null ? AudioCacheService.fileNameOf(path) : "";
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    AudioCacheService.this.notificationManager.notify(R.id.fm_notification, notification);
                }
                return;
            }
            // A cancelled download is marked CANCELLED, and its hold is released when the result
            // is current or the key was pending.
            if ("com.mivorio.dev483435.app956671.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.hasKey(key))) {
                    AudioCacheService.this.currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPendingDownload(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.releaseForeground();
                    }
                }
                return;
            }
            if ("com.mivorio.dev483435.app956671.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.hasKey(key))) {
                    AudioCacheService.this.currentCache.setStatus(key, CacheItem.Status.ERROR);
                    // The downloader's own message is forwarded when present; otherwise the
                    // generic ERROR without a message is sent.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(key, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrent || AudioCacheService.this.isPendingDownload(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.releaseForeground();
                    }
                }
            }
        }
    }

    /**
     * Handles loader results both for direct loads of the current file and for merge loads started
     * by loadAndMerge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev483435.app956671.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    // When mergeAndDelete succeeds, the change time is stamped so the merged map
                    // is saved later. When it fails, nothing is broadcast.
                    if (intent.getBooleanExtra("com.mivorio.dev483435.app956671.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeAndDelete(key)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(key);
                            return;
                        }
                    } else if (key.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.switchToCache(key, true);
                        if (key.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(key);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev483435.app956671.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledKey = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FILENAME");
                if (cancelledKey != null && cancelledKey.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(cancelledKey);
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            // For a merge load, a missing file only sets the not-found flag so loadAndMerge will
            // not ask again. For a direct load, an error is broadcast, but only when the name
            // matches the load in progress.
            if ("com.mivorio.dev483435.app956671.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String missingKey = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev483435.app956671.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, missingKey);
                    return;
                }
                if (missingKey != null && missingKey.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
                return;
            }
            if ("com.mivorio.dev483435.app956671.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String failedKey = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FILENAME");
                // Failures of merge loads are silent; only a failure of the direct load in
                // progress is broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev483435.app956671.extra.MERGE_AND_DELETE", false)
                        && failedKey != null && failedKey.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results of writing a finished download into a cache file that was not current. Only
     * a key still in pendingDownloads gives back a foreground hold.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev483435.app956671.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev483435.app956671.extra.AUTOPLAY", false)) {
                        PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev483435.app956671.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay target is gone; nothing to start
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way. The hold is released only for a pending
                    // key, which keeps one release per hold taken.
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.releaseForeground();
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
                return;
            }
            // Cancel and error results send no broadcast of their own; they only clean up a
            // pending key and its hold.
            if ("com.mivorio.dev483435.app956671.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.releaseForeground();
                }
                return;
            }
            if ("com.mivorio.dev483435.app956671.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPendingDownload(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.releaseForeground();
                }
            }
        }
    }

    /**
     * SAVED, CANCELLED and ERROR for the save in progress each clear savingFileName and then start
     * any deferred load. CANCELLED and ERROR leave lastSaveTime unchanged, so needsSave still
     * reports the changes.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorFileName;
            String action = intent.getAction();
            if ("com.mivorio.dev483435.app956671.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FILENAME");
                // Results for a name other than the save in progress are ignored. Only a matching
                // SAVED moves lastSaveTime forward, to when that save started, so a change made
                // while it ran still needs a save.
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.mivorio.dev483435.app956671.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev483435.app956671.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if (!"com.mivorio.dev483435.app956671.AudioCacheSaver.broadcast.ERROR".equals(action) || (errorFileName = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FILENAME")) == null || !errorFileName.equals(AudioCacheService.this.savingFileName)) {
            } else {
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFileName = "";
                if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                    AudioCacheService.this.loadCache(AudioCacheService.this.pendingFileName);
                    AudioCacheService.this.pendingFileName = "";
                }
            }
        }
    }

    /**
     * This capacity is passed to each new map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Each status change reported by the current map stamps lastChangeTime, which is what makes
     * needsSave true. It then broadcasts STATUS_CHANGE with the status name and the key in the
     * FILE extra, and finally informs the external listener.
     */
    private final CacheStatusProvider.Listener cacheStatusListener = new CacheStatusProvider.Listener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev483435.app956671.extra.STATUS", status.name());
                intent.putExtra("com.mivorio.dev483435.app956671.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
            }
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };
}
