/*
 * Takes PLAY, PAUSE and STOP as start commands and also serves bound clients. play picks the item
 * from its own playlist or the shared one, releases the previous MediaPlayer and prepares a new
 * one asynchronously, and onPrepared starts it. Track, state and position changes and errors all
 * go out as local broadcasts. Each transition also writes the track's status and position into the
 * map registered under CACHE_FILE. The static notify methods reach the instance through running
 * and post their changes to the main looper.
 */
package com.mivorio.dev483435.app956671;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

import unnamed.ServiceBinder;

/**
 * Plays one track of a playlist at a time with MediaPlayer: from the audio cache's file when the
 * cache holds the track's URL, else streaming the URL. It keeps the playlist's current index and
 * state, records the track's player status and position in the audio cache, and reports every
 * change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev483435.app956671.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    /**
     * The name under which the shared cache map is looked up; with none registered, nothing plays
     * from the cache and nothing is recorded.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running instance, for the playlist manager's notices. */
    private static volatile AudioService running;

    /**
     * Change it through setState, which mirrors the value into the playlist and broadcasts it.
     */
    public volatile State state = State.Stopped;
    public int playerType;
    /**
     * -1 while no track is chosen. A PLAY without a TRACK_INDEX extra plays this index again.
     */
    public int trackIndex = -1;

    private Playlist playlist;
    /** An empty item until the first track is handed to the player, so its url can be read. */
    private AudioItem currentItem = new AudioItem();
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer or onError. The player's position and duration are
     * only read while it is set.
     */
    private boolean prepared;
    private boolean fromCache;
    /**
     * Applied in onPrepared only when above 0, since a new player starts at 0 anyway.
     */
    private int pendingSeek;
    private boolean startRequested;
    /**
     * Tracked so that STOP and the last unbind each end the service only when the other no longer
     * needs it.
     */
    private boolean bound;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        endTrack(true);
        if (state != State.Stopped)
            setState(State.Stopped);
        if (running == this)
            running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return new ServiceBinder<>(this);
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    /**
     * The last client leaving an idle service ends it, unless a client asked for a start that has
     * not arrived yet.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        if (state == State.Stopped && !startRequested)
            stopSelf();
        // Returning true makes the system call onRebind, not onBind, when a later client binds.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The start that a client announced has arrived, so a later unbind may end the service
            // again.
            startRequested = false;
            // Missing extras keep the current player type and track index; the seek position
            // defaults to 0.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex), intent.getIntExtra(EXTRA_SEEK_TO, 0));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            if (!bound)
                stopSelf();
        }
        // The system does not recreate the service after killing it unless commands are pending.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A copy of the same playlist takes over its current index and state. A different playlist
     * ends the track of the one it replaces.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Handing in the same object is a no-op, so nothing is ended or copied.
        if (newPlaylist == playlist)
            return;
        if (playlist != null) {
            if (playlist.isSameAs(newPlaylist)) {
                newPlaylist.setCurrentIndex(playlist.getCurrentIndex());
                newPlaylist.state = playlist.state;
            } else {
                endTrack(true);
                // Resetting the index to -1 makes the next PLAY count as a track change and
                // broadcast TRACK_CHANGED.
                trackIndex = -1;
                if (state != State.Stopped)
                    setState(State.Stopped);
            }
        }
        playlist = newPlaylist;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** The track last handed to the player. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return state != State.Stopped && !fromCache;
    }

    public boolean isPlayingFromCache() {
        return state != State.Stopped && fromCache;
    }

    /** Milliseconds into the track, -1 while no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, -1 while no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** While the track is still preparing, it starts at that position. */
    public void seekTo(int millis) {
        // A paused track is always prepared; a call while Stopped does nothing.
        if (prepared) {
            player.seekTo(millis);
            broadcastPosition(millis);
        } else if (state == State.Preparing) {
            pendingSeek = millis;
        }
    }

    /** Set by a client just before it sends PLAY, so that unbinding in between keeps the service. */
    public void setStartRequested(boolean requested) {
        startRequested = requested;
    }

    /** A freshly loaded copy of the playlist this service plays takes its place. */
    public static void notifyPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running;
        if (service == null || loaded == null)
            return;
        // Posting moves the swap onto the main thread, where the service's commands run. The
        // instance is the one that was running when the notice came.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (service.playlist != null && service.playlist.isSameAs(loaded))
                    service.setPlaylist(loaded);
            }
        });
    }

    /**
     * The playlist was expanded into a new copy: an idle service lets go of its old copy, so the
     * next PLAY takes the shared, expanded one.
     */
    public static void notifyPlaylistExpanded(final Playlist expanded) {
        final AudioService service = running;
        if (service == null || expanded == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A service that is playing or paused keeps its own copy, so the track under way
                // is left alone.
                if (service.state == State.Stopped && expanded.isSameAs(service.playlist))
                    service.playlist = null;
            }
        });
    }

    /**
     * Plays the track at the index, from seekTo milliseconds. The track that is already prepared
     * goes on from where it is.
     */
    private void play(int index, int seekTo) {
        // Without its own playlist the service uses the shared one. No list, or no item at the
        // index, gives an ERROR broadcast with no message.
        Playlist list = playlist != null ? playlist : Podcast36750_PlaylistManager.getSharedPlaylist();
        AudioItem item = list != null ? list.getItem(index) : null;
        if (item == null) {
            broadcastError(null);
            return;
        }
        playlist = list;
        // Resuming needs a prepared player on the same index and URL. A Playing track is left
        // alone. A track still Preparing is not yet prepared, so a repeated PLAY restarts it.
        if (prepared && index == trackIndex && item.matches(currentItem)) {
            if (state == State.Paused) {
                player.start();
                record(currentItem, -1, fromCache ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                setState(State.Playing);
            }
            return;
        }

        // The old track is recorded before currentItem is replaced, so its position is saved under
        // its own URL and not under the new one.
        endTrack(true);
        // Example: with trackIndex 2, play(3, 0) broadcasts TRACK_CHANGED. play(2, 0) on an edited
        // playlist whose item 2 has a new URL reloads the track without that broadcast.
        boolean trackChanged = index != trackIndex;
        trackIndex = index;
        currentItem = item;
        list.setCurrentIndex(index);
        String cachedPath = getCachedPath(item.url);
        // Decided once per track, so a file cached later doesn't switch a stream already under
        // way.
        fromCache = cachedPath != null;
        pendingSeek = seekTo;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(fromCache ? cachedPath : item.url);
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(State.Stopped);
            broadcastError(e.getMessage());
            return;
        }

        // Sent before the Preparing state, so listeners know the new index by the time the state
        // arrives.
        if (trackChanged) {
            Intent intent = newBroadcast("TRACK_CHANGED");
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcaster.sendBroadcast(intent);
        }
        setState(State.Preparing);
        Intent nowPlaying = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        nowPlaying.putExtra(PREFIX + "extra.TEXT", item.title);
        broadcaster.sendBroadcast(nowPlaying);
        // Returns at once; onPrepared or onError follows later through the listeners set above.
        player.prepareAsync();
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            // The position is read after pausing, so the recorded value is where playback actually
            // stopped.
            int position = getPosition();
            record(currentItem, position, CacheItem.Status.PAUSED);
            setState(State.Paused);
            broadcastPosition(position);
        }
    }

    private void stop() {
        if (state != State.Stopped) {
            // Stopping forgets the position: the cache keeps 0, so the track starts from the
            // beginning next time. onCompletion ends tracks this way too.
            endTrack(false);
            setState(State.Stopped);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that a later play has already replaced.
        if (mp != player)
            return;
        prepared = true;
        // The item keeps the duration it now has, and the saved playlist with it
        int seconds = mp.getDuration() / 1000;
        if (currentItem.duration != seconds) {
            currentItem.duration = seconds;
            startService(new Intent(Podcast36750_PlaylistManager.getActionPrefix() + "action.SAVE", null, this,
                    Podcast36750_PlaylistManager.class).putExtra(
                    "com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME", Podcast36750.PLAYLIST_FILE));
        }
        // A seek asked for while preparing, or passed with PLAY, is applied before playback
        // starts.
        if (pendingSeek > 0)
            mp.seekTo(pendingSeek);
        mp.start();
        record(currentItem, -1, fromCache ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the current player counts; a finished track is ended like STOP, with position 0.
        if (mp == player)
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            // The position of a failed player can't be read
            prepared = false;
            // With prepared cleared, getPosition gives -1, so endTrack records only STOPPED and
            // keeps the stored position.
            endTrack(true);
            setState(State.Stopped);
            broadcastError(null);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Releases the player. A track that was under way is marked stopped in the cache, at its
     * position, or at 0 when it is not to be kept.
     */
    private void endTrack(boolean keepPosition) {
        // Only a track under way is recorded; a Stopped service has already written its status.
        if (state != State.Stopped)
            record(currentItem, keepPosition ? getPosition() : 0, CacheItem.Status.STOPPED);
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so position and duration read -1 afterwards.
        prepared = false;
    }

    /** The cached file of the URL, or null when the audio cache doesn't hold it. */
    private static String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        if (cache != null && url != null && cache.isCached(url)) {
            String path = cache.getFilePath(url);
            // An entry whose file was removed from disk falls back to streaming.
            if (path != null && path.length() > 0 && new File(path).exists())
                return path;
        }
        return null;
    }

    /** Stores the item's player status in the audio cache, with its position unless that is -1. */
    private static void record(AudioItem item, int position, CacheItem.Status status) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        if (cache == null || item.url == null)
            return;
        // A position of -1 leaves the stored position as it was and changes only the status.
        if (position >= 0)
            cache.setProgressAndStatus(item.url, position, status);
        else
            cache.setStatus(item.url, status);
    }

    private void setState(State newState) {
        state = newState;
        // The playlist carries the state too, so a copy that takes over through setPlaylist
        // inherits it.
        if (playlist != null)
            playlist.state = newState;
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // currentItem is Parcelable, so receivers read the whole track from the intent.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPosition(int millis) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.FILE", currentItem.url);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        // LocalBroadcastManager requires every category of an intent to be in a receiver's filter,
        // so receivers must list DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
