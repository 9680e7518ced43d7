/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download or delete it through two bound services, an audio player and an audio cache. onStart
 * takes the playlist from Podcast36750_PlaylistManager, loads the chosen track, binds both
 * services and registers three local broadcast receivers; onStop saves the cache, then unbinds and
 * unregisters each of them. loadTrack fills the views and seek bar, then syncWithPlayer and
 * updateMenuItems bring the buttons, status label and menu items in line with the services. Play,
 * pause and stop go to the audio service as intents, while the receivers and a one-second progress
 * runnable keep the screen in step with player state, cache status and download progress. The
 * state every method shares is playlist, trackIndex (the track on screen) and the two nullable
 * service references, which are checked before use.
 */
package com.mivorio.dev483435.app956671;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import unnamed.AdLoader;
import unnamed.ParentLabels;
import unnamed.PlayMode;
import unnamed.RepeatingTask;
import unnamed.RequestCodes;
import unnamed.ServiceBinder;
import unnamed.StorageState;
import unnamed.ThemeColors;
import unnamed.TimeFormat;

/**
 * Detail screen for one episode. trackIndex is the track being shown, which need not be the one
 * the player is on; most decisions compare it with audioService.trackIndex or with
 * playlist.getCurrentIndex() to tell "this episode is playing" apart from "the player is busy
 * elsewhere".
 */
public class Podcast36750_Episode extends MivorioActivity {
    /**
     * Static, so it holds for every instance of this screen. When false, onPrepareOptionsMenu
     * hides all three download items and onCreateContextMenu leaves out the download-and-play and
     * download-only entries.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * Static helper that answers isParentReachable for this screen with the key "material", the
     * same prefix as the material_parents array used for parentIndex.
     */
    private static final MivorioActivity.ParentNavigationHelper parentHelper = new MivorioActivity.ParentNavigationHelper();

    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Position of Podcast36750 inside the material_parents string array, searched once in
     * onCreate; it stays -1 when no entry matches. loadTrack passes it to ParentLabels.getLabel.
     */
    int parentIndex = -1;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with a white icon; when
     * false it removes the share item from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Resource ids from menu_detail_activity. The download, cancel and delete items are shown or
     * hidden by onPrepareOptionsMenu and updateMenuItems, and onOptionsItemSelected switches on
     * the same ids.
     */
    private static final int MENU_DOWNLOAD = R.id.download;
    private static final int MENU_CANCEL_DOWNLOAD = R.id.cancel_download;
    private static final int MENU_DELETE_DOWNLOAD = R.id.delete_download;
    private static final int MENU_SKIP_TO_BEGINNING = R.id.skip_to_beginning;
    /**
     * Ids for items that onCreateContextMenu adds by hand and onContextItemSelected matches; they
     * are plain numbers, not resource ids, and each names one action on the shown track.
     */
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM_AND_PLAY = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_SKIP_TO_BEGINNING = 18;
    private static final int CONTEXT_DELETE_CACHED_FILE = 19;

    /**
     * Time the "deleted" label stays up before the DELETED handler puts back the real cache or
     * player status: 4500 ms.
     */
    private static final int DELAY_RESET_CACHE_LABEL_MILLIS = 4500;

    /**
     * Index into playlist of the episode on screen; -1 until loadTrack accepts an index whose item
     * exists. It is saved under "Track" in onSaveInstanceState and read back in onCreate.
     */
    private int trackIndex = -1;
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; the null checks on both sides keep a receiver from being registered twice or
     * unregistered when it was never registered.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * cacheBound turns true when the cache connection reports in; cacheBindRequested turns true as
     * soon as bindService is issued, so a second onStart before the connection arrives does not
     * bind again.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Set in onServiceConnected only when the binder yields a live service, cleared on disconnect
     * and in onStop.
     */
    private boolean audioServiceBound;

    /**
     * View references found lazily with findViewById; statusText and seekBar are nulled in onStop
     * and looked up again on next use.
     */
    private View toggleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView positionText;
    private TextView durationText;
    private SeekBar seekBar;
    /**
     * Items kept from onCreateOptionsMenu so their visibility can be changed outside the menu
     * callbacks; they stay null until the menu is first created, which is why each use checks for
     * null.
     */
    private MenuItem nowPlayingItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteDownloadItem;

    /**
     * True from the moment bindService is called for the audio service until onStop unbinds;
     * together with audioServiceBound it stops onStart from binding twice.
     */
    private boolean audioBindPending;
    /**
     * Tint for the play and pause icons and the five text views, chosen in applyColorTheme.
     */
    private int themeColor;
    /**
     * Last non-white swatch from onToolbarSwatchReady, painted on the toolbar frame and toolbar
     * layouts.
     */
    private int toolbarSwatchColor;
    /**
     * STREAM until onStart reads the preference; the play button and CONTEXT_PLAY use it, while
     * CONTEXT_STREAM_AND_PLAY forces STREAM.
     */
    private PlayMode playMode;
    /**
     * Used only to post the delayed status reset after a cached file is deleted.
     */
    private final Handler handler;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Drives the blinking position label while playback is paused; started on the Paused state and
     * stopped on every other state.
     */
    private RepeatingTask blinker;
    /**
     * Periodically moves the seek bar while the current track plays.
     */
    private Runnable progressUpdater;

    /**
     * Builds the listeners, service connections and runnables before onCreate so they exist when
     * first needed. All of them are inner objects that read the activity's fields when they run,
     * not when they are built, so they always see the current playlist, trackIndex and service
     * references.
     */
    public Podcast36750_Episode() {
        this.playMode = PlayMode.STREAM;
        // A Handler made with no Looper argument attaches to the constructing thread's Looper,
        // which for an activity is the main thread, so posted runnables may touch views.
        this.handler = new Handler();
        // Default tint until a theme or user color is applied
        this.themeColor = 0xDFFFFFFF;
        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();
        this.audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the running service; if it yields null the
                // callback returns before marking the service bound, so nothing below runs with a
                // null service.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                if (audioService == null) return;

                audioServiceBound = true;
                // The service can now report duration and position, so the seek bar is set up
                // again with real values.
                setupSeekBar();

                // With a playlist of its own, this screen reconciles it with the player's: an
                // absent or empty service playlist is replaced by ours, an equal one is adopted so
                // both sides hold the same object, and a different one is replaced only when the
                // player is idle.
                if (playlist != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // Player type 2 is set together with every setPlaylist here, matching the
                        // PLAYER_TYPE value this class sends in its intents and checks in
                        // getPlayerType and STATE_CHANGED.
                        audioService.playerType = 2;
                    } else {
                        // isSameAs compares playlists, so an equal but separate instance is
                        // swapped for the service's own object; after that, getCurrentIndex on our
                        // playlist reflects the player's position.
                        if (playlist.isSameAs(audioPlaylist)) {
                            // Playlists are the same, so we can keep using audioService
                            playlist = audioPlaylist;
                        } else {
                            AudioService.State state = audioPlaylist.state;

                            // Preparing, Playing and Paused mean the player is busy with another
                            // playlist, so replacing it would cut off that playback; any other
                            // state lets this screen take over.
                            if (state == AudioService.State.Preparing ||
                                    state == AudioService.State.Playing ||
                                    state == AudioService.State.Paused) {
                                // Player is busy with a different playlist; leave it alone.
                            } else {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }

                    // Menu items such as now-playing and the download trio depend on the service,
                    // so the menu is rebuilt now that it is connected.
                    supportInvalidateOptionsMenu();

                    if (audioService != null) {
                        // When the service is paused on the very track shown here and the items
                        // match, the position label starts blinking as it would on a Paused
                        // broadcast, so reopening a paused episode shows its paused look.
                        int playingIndex = playlist.getCurrentIndex();
                        if (playingIndex == trackIndex && audioService.state == AudioService.State.Paused) {
                            AudioItem playingItem = playlist.getCurrentItem();
                            if (playingItem != null) {
                                AudioItem currentItem = audioService.getCurrentItem();
                                if (playingItem.matches(currentItem))
                                    startBlinking();
                            }
                        }
                    }
                } else if (audioService != null) {
                    // If the service is already playing a playlist of this player type,
                    // use that playlist
                    Playlist displayedPlaylist = audioService.getPlaylist();
                    // With no playlist of its own, this screen adopts the service's non-empty
                    // playlist only when the service is on player type 2 and the playlist names
                    // this class as its detail view or its source name appears in this class name;
                    // it then shows the player's current track.
                    if (displayedPlaylist != null &&
                            displayedPlaylist.size() > 0 &&
                            audioService.getPlayerType() == 2) {

                        // Make sure this is the correct detail view for this playlist
                        String className = getClass().getName();
                        if (className.equals(displayedPlaylist.detailClassName) ||
                                className.contains(displayedPlaylist.sourceName)) {
                            playlist = displayedPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Both fields are cleared so every later check treats the player as unavailable
                // until a new bind connects.
                audioServiceBound = false;
                audioService = null;
            }
        };

        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Unlike the audio connection, cacheBound is set even when the reference yields
                // null; the work below runs only with a live service.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                if (cacheService != null) {
                    // The same two calls run in onStart when the cache is already bound.
                    // AudioCacheServiceReceiver reacts to a LOADED broadcast only for these two
                    // file names.
                    cacheService.setCurrentFile("audio_cache.dat");
                    cacheService.loadAndMerge("Podcast36750_cache.dat");
                    if (playlist != null) {
                        // With a playlist, the label shows the cached status of the shown URL at
                        // once, and the saved position is restored unless the player is on this
                        // track, since the player's live position wins then.
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            refreshCacheStatus(item.url);
                            // Only override the progress from the cache if the audio service isn't
                            // playing this track
                            boolean displayingCurrentItem = false;
                            if (audioService != null) {
                                if (playlist.isSameAs(audioService.getPlaylist())) {
                                    if (audioService.trackIndex == trackIndex)
                                        displayingCurrentItem = true;
                                }
                            }
                            if (!displayingCurrentItem) {
                                restoreCachedProgress(item.url);
                            }
                        }
                        // Cache state now decides the download, cancel and delete items, so their
                        // visibility is rechecked.
                        updateMenuItems();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the reference turns off every direct cache call; menu actions then fall
                // back to intents or do nothing.
                cacheBound = false;
                cacheService = null;
            }
        };

        // Each run flips positionText between visible and invisible and inverts blinkOn, so two
        // runs make one full blink; the timing comes from RepeatingTask. With no label found yet,
        // a run does nothing.
        this.blinker = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                if (positionText != null) {
                    if (blinkOn)
                        positionText.setVisibility(View.VISIBLE);
                    else
                        positionText.setVisibility(View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

        // Reposts itself every 1000 ms only while the service reports playing. On pause it makes
        // one last update and ends the chain; onStop nulls seekBar and audioService, so the next
        // run returns at once. The bar moves only when the service is on this playlist and on
        // trackIndex, so browsing another episode does not show the player's position.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                // The service must be playing or paused; a stopped or preparing player ends the
                // chain without touching the bar.
                if (seekBar == null || audioService == null ||
                        !(audioService.isPlaying() || audioService.isPaused())) {
                    return;
                }

                boolean displayingCurrentItem = false;
                if (playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (audioService.trackIndex == trackIndex)
                            displayingCurrentItem = true;
                    }
                }
                if (displayingCurrentItem) {
                    // Move the seek bar as the current track progresses
                    int progress = audioService.getPosition();
                    // A non-positive position resets both bar and label to zero; a positive one,
                    // in milliseconds, is shown through TimeFormat.formatMillis.
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setPositionText(TimeFormat.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setPositionText("0:00");
                    }
                }
                // Checked after the update, so a run that sees a pause still draws the final
                // position before the chain ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }

    /**
     * @see MivorioActivity#isParentReachable
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with "material", the same key used for the parent list in
        // getParentClassNamesArray.
        return parentHelper.isParentReachable(this, "material");
    }

    /**
     * @see MivorioActivity#getParentClassNamesArray
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens for navigation; the same array is searched in onCreate to find
        // parentIndex.
        return getResources().getStringArray(R.array.material_parents);
    }

    /**
     * @see MivorioActivity#getActivityTitleForAnalytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.title_episode_detail);
    }

    /**
     * @see MivorioActivity#getActivityTypeForAnalytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed label used as the screen type for analytics.
        return "Podcast Episode";
    }

    /**
     * @see MivorioActivity#getHandleCustomWindowColor
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @see MivorioActivity#isToolbarEnabled
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @see MivorioActivity#isDetailActivity
     */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * @see MivorioActivity#setContentView
     */
    @Override
    protected void setContentView() {
        // Layout for this screen; the toolbar stub and all views found later come from it.
        setContentView(R.layout.podcast_episode);
    }

    /**
     * @see MivorioActivity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the whole life of the activity; onStart registers and onStop unregisters the
        // three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.title_episode_detail);

        // Replaces the toolbar stub with the large player and cache info layout. With
        // setInflatedId(View.NO_ID) the inflated root keeps the id from its own layout instead of
        // taking a new one.
        ViewStub toolbarFrameStub = (ViewStub)findViewById(R.id.toolbarFrame);
        if (toolbarFrameStub != null) {
            toolbarFrameStub.setLayoutResource(R.layout.toolbar_player_cache_info_large);
            toolbarFrameStub.setInflatedId(View.NO_ID);
            View inflatedToolbarFrame = toolbarFrameStub.inflate();
            if (inflatedToolbarFrame == null) {
                // Failed to inflate, non-fatal error, just act like it's not visible
                toolbarFrameStub.setVisibility(View.GONE);
            }
        }

        // Both buttons get a click handler and a long-press context menu; onCreateContextMenu
        // builds the same menu whichever view is pressed.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.imageButtonPlay);

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.imageButtonPause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        // The toggle view only gets its context menu here; updateButtons sets its click listener
        // to play or pause to match the player state.
        if (toggleView == null)
            toggleView = findViewById(R.id.viewToggle);

        if (toggleView != null)
            registerForContextMenu(toggleView);


        // Finds the index of Podcast36750 in material_parents by prefixing each entry with the
        // package name and a dot. For example, with entries Home and Podcast36750 the second one
        // matches and parentIndex becomes 1; with no match it stays -1.
        if (parentIndex == -1) {
            int index = -1;

            // Only one array is searched; the labelled loop lets a match leave both loops at once.
            int[] parentArrays = { R.array.material_parents };

            out:
            for (int n = 0; n < parentArrays.length; n++) {
                int res = parentArrays[n];

                String[] parentActivityClassNames = getResources().getStringArray(res);
                String packageName = getPackageName() + ".";

                int length = parentActivityClassNames.length;
                for (int i = 0; i < length; i++) {
                    String className = parentActivityClassNames[i];
                    String fullClassName = packageName + className;

                    String podcastClassName = "com.mivorio.dev483435.app956671.Podcast36750";
                    if (podcastClassName.equals(fullClassName)) {
                        index = i;
                        break out;
                    }
                }
            }
            parentIndex = index;
        }

        // Check if activity is being re-created
        if (savedInstanceState != null) {
            // Restores the shown index. When the playlist is not loaded yet, onStart loads the
            // track instead, since it calls loadTrack whenever trackIndex is not -1.
            trackIndex = savedInstanceState.getInt("Track");

            // If the playlist is null, when the receiver or connection to the service
            // start, they should call loadTrack. Call it here if it's available now.
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Runs only when a playlist exists and no index was restored. TRACK_INDEX defaults to -1,
        // and loadTrack does nothing when playlist.getItem returns null for the index.
        if (playlist != null && trackIndex == -1) {
            // We don't have a saved state, so use the data the activity was started with.
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36750_PlaylistManager.getSharedPlaylist();
                loadTrack(index);
            }
        }

        // Puts an ad into the content layout; onDelayedAdLoad repeats the same call later.
        LinearLayout llContent = (LinearLayout)findViewById(R.id.llContent);
        AdLoader.load(this, llContent);

        // Set the volume controls to manipulate the media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White means the user chose no color, so applyColorTheme first looks for a theme-defined
        // color.
        applyColorTheme(Color.WHITE);
    }

    /**
     * Any non-white argument is used as is. White falls back to the theme's userCustomizableColor
     * attribute passed through ThemeColors.adjustColor; when that attribute resolves to 0 the
     * previous themeColor stays. The tint then goes to the play and pause icons with SRC_IN, which
     * keeps each icon's shape and alpha but replaces its color, and to five text views.
     */
    private void applyColorTheme(int userFriendlyColor) {
        if (userFriendlyColor == Color.WHITE) {
            // No color selected by user, see if theme defines an alternate color we should use
            // instead. This is the default handling for the user-customizable color.
            int resId = ThemeColors.resolveAttribute(this, R.attr.userCustomizableColor);
            int themeDefinedColor;
            if (resId != 0) {
                themeDefinedColor = ContextCompat.getColor(this, resId);
                this.themeColor = ThemeColors.adjustColor(themeDefinedColor);
            }
        } else {
            // User selected a color, so always use that
            this.themeColor = userFriendlyColor;
        }

        ImageView ivPlay = (ImageView)findViewById(R.id.imageButtonPlay);
        if (ivPlay != null) ivPlay.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView ivPause = (ImageView)findViewById(R.id.imageButtonPause);
        if (ivPause != null) ivPause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView tvPosition = (TextView)findViewById(R.id.textViewPosition);
        if (tvPosition != null) tvPosition.setTextColor(themeColor);
        TextView tvStatus = (TextView)findViewById(R.id.textViewStatus);
        if (tvStatus != null) tvStatus.setTextColor(themeColor);
        TextView tvDuration = (TextView)findViewById(R.id.textViewDuration);
        if (tvDuration != null) tvDuration.setTextColor(themeColor);
        TextView tvTrackInfo = (TextView)findViewById(R.id.textViewPlaylistPosition);
        if (tvTrackInfo != null) tvTrackInfo.setTextColor(themeColor);
        TextView tvTrackTime = (TextView)findViewById(R.id.textViewTrackTime);
        if (tvTrackTime != null) tvTrackTime.setTextColor(themeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int userFriendlyColor) {
        // A white swatch means there is no usable swatch, so the toolbar keeps its background; the
        // theme is re-applied either way with the user's color.
        if (swatchColor != Color.WHITE) {
            toolbarSwatchColor = swatchColor;
            
            LinearLayout llToolbarFrameLayout = (LinearLayout)findViewById(R.id.toolbarFrame);
            if (llToolbarFrameLayout != null)
                llToolbarFrameLayout.setBackgroundColor(toolbarSwatchColor);
            LinearLayout llToolbarLayout = (LinearLayout)findViewById(R.id.llToolbar);
            if (llToolbarLayout != null)
                llToolbarLayout.setBackgroundColor(toolbarSwatchColor);
        }
        applyColorTheme(userFriendlyColor);
    }

    /**
     * @see MivorioActivity#onStart
     */
    @Override
    public void onStart() {
        super.onStart();

        // onCreate only loads a playlist that already exists, so on a fresh start the shared
        // playlist is first fetched here.
        if (playlist == null) {
            // Try to get playlist from the playlist manager
            playlist = Podcast36750_PlaylistManager.getSharedPlaylist();
        }

        if (playlist != null) {
            // An index restored from saved state or set by an earlier loadTrack wins; only when it
            // is -1 is the intent's TRACK_INDEX tried. The local trackIndex below shadows the
            // field, and loadTrack writes the field.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                // If the loading the playlist, the intent probably has a track
                // index in it, so load it up. It won't hurt to try...
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start so a play-mode change made in PodcastPreferences applies on return.
        playMode = PodcastPreferences.getPlayMode(this);

        // The bind is requested only when neither bound nor already pending. Both flags are
        // cleared in onStop.
        if (!audioServiceBound && !audioBindPending) {
            audioBindPending = true;

            // Binding uses the START action and this player's type so the service can tell which
            // kind of player is connecting; the connection callback finishes the set-up.
            Intent intent = new Intent("com.mivorio.dev483435.app956671.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Player type 2 identifies this kind of player to the service.
            intent.putExtra("com.mivorio.dev483435.app956671.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            // The cache service is both started and bound: a started service keeps running after
            // onStop unbinds, and BIND_IMPORTANT asks the system to treat it as important to this
            // foreground screen.
            Intent intent = new Intent("com.mivorio.dev483435.app956671.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast36750_cache.dat");
            }
        }

        // Five player actions go to AudioServiceReceiver; NOW_PLAYING_TEXT_CHANGED is received but
        // needs no action there.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app956671.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app956671.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app956671.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app956671.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app956671.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create an instance of our receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Register receiver
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // FileDownloaderReceiver acts on progress, cancel and error broadcasts for the shown URL.
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app956671.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev483435.app956671.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev483435.app956671.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev483435.app956671.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create an instance of our receiver
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                // Register receiver
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        // Eight cache actions go to AudioCacheServiceReceiver; each handler filters on the shown
        // URL or the cache file name before changing the screen.
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app956671.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev483435.app956671.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create an instance of our receiver
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                // Register receiver
                broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
            }
        }

        // Unless the audio service is already connected, this only finds the seek bar view again
        // after onStop cleared it; the full set-up repeats in onServiceConnected.
        setupSeekBar();
    }

    /**
     * @see MivorioActivity#onResume
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * @see MivorioActivity#onNewIntent
     */
    @Override
    public void onNewIntent(Intent intent) {
        // The detail activity was re-launched, so accept the intent (so the next time the
        // activity is created, we'll get the new one).
        if (intent != null) {
            // setIntent makes getIntent return this intent later, so onStart reads its
            // TRACK_INDEX.
            setIntent(intent);

            // Get playlist from the playlist manager if we have a new one.
            Playlist possiblyNewPlaylist = Podcast36750_PlaylistManager.getSharedPlaylist();
            // The shared playlist replaces ours only when the manager has one; a null result keeps
            // the current playlist.
            if (possiblyNewPlaylist != null) {
                playlist = possiblyNewPlaylist;
            }

            // Use the index passed in
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing index leaves the shown track as it is.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * @see MivorioActivity#onPause
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * @see MivorioActivity#onStop
     */
    @Override
    public void onStop() {
        super.onStop();

        // Requested while cacheService is still set; it is cleared a few lines below when the
        // cache is unbound.
        AudioCacheService.requestSave(this, cacheService);

        // The flags are cleared together with the unbind so that the next onStart binds again. A
        // bind still pending at this point is unbound too.
        if (audioServiceBound || audioBindPending) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindPending = false;
            audioService = null;
        }

        // Same pattern as the audio binding: a pending or finished bind is unbound and both flags
        // are reset so the next onStart binds again.
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // A null seekBar makes a pending progressUpdater run return at once, ending its chain;
        // both views are found again on next use.
        statusText = null;
        seekBar = null;
    }

    /**
     * @see MivorioActivity#onDestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the blink task so it does not keep running for a destroyed screen; the label is
        // made visible if it was found.
        stopBlinking();
    }

    /**
     * @see MivorioActivity#onBackPressed
     */
    @Override
    public void onBackPressed() {
        // We are leaving the activity, so finish this one
        finish();

        super.onBackPressed();
    }

    /**
     * @see MivorioActivity#onDelayedAdLoad
     */
    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same content layout used in onCreate.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.llContent);
        AdLoader.load(this, adLayout);
    }

    /**
     * @see MivorioActivity#onSaveInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under "Track" in onCreate so a recreated screen shows the same episode.
        outState.putInt("Track", trackIndex);
    }

    /**
     * @see MivorioActivity#onRestoreInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * @see MivorioActivity#onCreateOptionsMenu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu item references are kept for updateNowPlayingItem and updateMenuItems, which
        // change visibility outside the menu callbacks.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_detail_activity, menu);

        nowPlayingItem = menu.findItem(R.id.menu_now_playing);
        downloadItem = menu.findItem(MENU_DOWNLOAD);
        cancelDownloadItem = menu.findItem(MENU_CANCEL_DOWNLOAD);
        deleteDownloadItem = menu.findItem(MENU_DELETE_DOWNLOAD);

        // The share item is pinned to the toolbar with a white icon when enabled and removed
        // otherwise.
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_menu_share_white);
                }
            }
        } else {
            // Remove the share item unless it was enabled
            menu.removeItem(R.id.menu_share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * @see MivorioActivity#onPrepareOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Now-playing is shown only when the player holds an equal playlist whose current index is
        // set and differs from the shown track. For example, player on index 4 and screen on index
        // 2 shows it, and tapping it loads track 4; any missing service or playlist hides it.
        if (nowPlayingItem != null) {
            boolean shouldShowNowPlaying = true;
            if (playlist != null && audioService != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {

                    int playingIndex = playlist.getCurrentIndex();
                    if (playingIndex == -1 || playingIndex == trackIndex) {
                        shouldShowNowPlaying = false;
                    }
                } else {
                    shouldShowNowPlaying = false;
                }
            } else {
                shouldShowNowPlaying = false;
            }
            nowPlayingItem.setVisible(shouldShowNowPlaying);
        }

        // With cache and playlist, download shows for a cacheable, uncached URL that canDownload
        // allows; cancel shows for a cacheable, uncached URL that is queued or downloading; delete
        // shows for a cacheable, cached URL. Otherwise all three are hidden.
        if (cacheMenuEnabled && cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem displayedItem = playlist.getItem(trackIndex);
            boolean isDownloadableItem = (displayedItem != null &&
                    displayedItem.isCacheable() && !cacheService.isCached(url));

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadableItem && canDownload(url));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadableItem && isQueuedOrDownloading(url));
            }
            if (deleteDownloadItem != null) {
                deleteDownloadItem.setVisible(displayedItem != null && displayedItem.isCacheable() && cacheService.isCached(getCurrentUrl()));
            }

        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteDownloadItem != null) {
                deleteDownloadItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @see MivorioActivity#onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_share:
                // Shared text is built here and passed to the share_page string resource as its
                // argument.
                String title = "";
                String name = "";
                String artist = "";
                String album = "";

                // Get title or track data associated with this track.
                title = getTitle().toString();

                // Without a playlist the activity title is shared. With one, the text becomes the
                // episode title, an optional bracket of artist, album and date, then the URL; with
                // only an album it reads "Title (Album) url". A date that unnamed.DateUtils cannot
                // parse is left out.
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        name = episode.title;
                        artist = episode.artist;
                        album = episode.album;
                        String dateString = episode.date;

                        // "Title (Artist, Album, Date)".

                        boolean haveArtist = (artist != null && artist.length() > 0);
                        // Each part counts only when non-null and non-empty; the comma goes before
                        // album or date only when a part is already in the bracket.
                        boolean haveAlbum = (album != null && album.length() > 0);
                        boolean haveDate = (dateString != null && dateString.length() > 0);
                        if (haveArtist || haveAlbum || haveDate) {
                            name += " (";
                            if (haveArtist) {
                                name += artist;
                                if (haveAlbum) {
                                    name += ", " + album;
                                }
                                if (haveDate) {
                                    Date date = unnamed.DateUtils.parse(dateString);
                                    if (date != null) {
                                        name += ", " + DateUtils.formatDateTime(this,
                                                date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveAlbum) {
                                name += album;
                                if (haveDate) {
                                    Date date = unnamed.DateUtils.parse(dateString);
                                    if (date != null) {
                                        name += ", " + DateUtils.formatDateTime(this,
                                                date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (haveDate) {
                                Date date = unnamed.DateUtils.parse(dateString);
                                if (date != null) {
                                    name += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            name += ")";
                        }

                        name += " ";
                        name += episode.url;
                    }

                    title = name;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is sent through the system chooser flow of ACTION_SEND with plain text
                // type.
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_page, title));
                startActivity(shareIntent);

                return true;

            case R.id.settings:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            // Jumps this screen to the player's current index; a toast explains when nothing is
            // playing or there is no playlist.
            case R.id.menu_now_playing:
                if (playlist != null) {
                    int playingIndex = playlist.getCurrentIndex();
                    if (playingIndex != -1) {
                        loadTrack(playingIndex);
                    } else {
                        Toast.makeText(this, R.string.indicate_not_playing, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.indicate_not_playing_playlist, Toast.LENGTH_LONG).show();
                }

                return true;

            // Seeks the player to 0 and clears the cached progress of the playlist's current item;
            // the bar is reset only when the shown track is the one playing, so a different
            // episode keeps its own bar.
            case MENU_SKIP_TO_BEGINNING:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.url, 0);
                    }
                    if (getSeekBar() != null && isThisTrackPlaying()) {
                        seekBar.setProgress(0);
                        setPositionText("0:00");
                    }
                }
                return true;

            // Stop is sent as a service intent, so it needs the player to hold this playlist but
            // not any further binding.
            case R.id.stop:
                if (isPlaylistPlaying()) {
                    // Simply tell player to stop
                    Intent i = new Intent("com.mivorio.dev483435.app956671.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(i);
                }

                return true;

            // With a bound cache the download is requested directly; without one, an intent with
            // FROM_URI and AUTOPLAY false starts the same request through the service.
            case MENU_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUrl(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev483435.app956671.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev483435.app956671.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev483435.app956671.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancelling needs the bound service; with no binding the item is ignored.
            case MENU_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    // If we have a cacheService variable, then we should be bound to the service
                    // so call directly into cacheService.
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            // Deletes the cached file directly when bound, otherwise by sending the DELETE intent
            // with the URL.
            case MENU_DELETE_DOWNLOAD:
                if (cacheService != null) {
                    // If we have a cacheService variable, then we should be bound to the service
                    // so call directly into cacheService.
                    cacheService.deleteCache(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev483435.app956671.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev483435.app956671.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds an item in group 0 with order 0 only when no item with that id exists, so repeated
     * requests for the same id leave one entry.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResId) {
        if (menu.findItem(id) == null)
            menu.add(0, id, 0, titleResId);
    }

    /**
     * @see MivorioActivity#onCreateContextMenu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
									ContextMenu.ContextMenuInfo menuInfo) {
        // The header is always set, but entries are added only with both a cache service and a
        // playlist; otherwise the menu holds what the superclass added.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.now_playing);

        if (cacheService != null && playlist != null) {
            boolean processedAsCacheItem = false;
            AudioItem displayedItem = playlist.getItem(trackIndex);

            // Branch for a cacheable track not yet in the cache: it offers download, cancel,
            // stream, pause and stop as the cache status and player state allow, and marks the
            // track handled so the play entries below are skipped.
            if (displayedItem != null && displayedItem.isCacheable() && !cacheService.isCached(getCurrentUrl())) {
                // The cache service is available, and current track is cacheable,
                // but the current item is not in the cache, so show the appropriate menu
                // items.

                if (cacheMenuEnabled && canDownload(getCurrentUrl())) {
                    addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.download_and_play);
                    addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD_ONLY, R.string.download_only);
                }

                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItemIfMissing(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.cancel_download);
                }

                boolean canStream = false;
                AudioCacheService s = cacheService;
                if (s != null) {
                    // Streaming is offered only while the item isn't already in use by the cache
                    CacheItem.Status status = s.getStatus(getCurrentUrl());
                    // Unlike canDownload, a QUEUED status still allows streaming here, while
                    // PAUSED blocks it.
                    canStream = status != CacheItem.Status.STREAMING &&
                            status != CacheItem.Status.DOWNLOADING &&
                            status != CacheItem.Status.DOWNLOADED &&
                            status != CacheItem.Status.PLAYING &&
                            status != CacheItem.Status.PAUSED;
                }
                if (canStream) {
                    addMenuItemIfMissing(menu, CONTEXT_STREAM_AND_PLAY, R.string.stream_and_play);
                }

                // Pause is offered only when the player is on this track and actually playing;
                // stop also covers the paused case.
                if (isThisTrackPlaying() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, CONTEXT_PAUSE, R.string.pause);
                }

                if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, CONTEXT_STOP, R.string.stop);
                }

                processedAsCacheItem = true;
            }

            // For cached or non-cacheable tracks: play unless this track is playing now, and pause
            // or stop on the same rules as the branch above.
            if (!processedAsCacheItem) {
                if (audioService != null) {
                    if (!isThisTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CONTEXT_PLAY, R.string.play);
                    }

                    if (isThisTrackPlaying() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CONTEXT_PAUSE, R.string.pause);
                    }

                    if (isThisTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, CONTEXT_STOP, R.string.stop);
                    }
                } else {
                    if (!isThisTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CONTEXT_PLAY, R.string.play);
                    }
                }
            }

            // Skip to beginning appears only when the bar is past 0; with seekBar cleared by
            // onStop it is left out.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItemIfMissing(menu, CONTEXT_SKIP_TO_BEGINNING, R.string.skip_to_beginning);
            }

            // Delete is offered for any cached track, whichever branch ran above.
            if (cacheService.isCached(getCurrentUrl())) {
                addMenuItemIfMissing(menu, CONTEXT_DELETE_CACHED_FILE, R.string.delete_cached_file);
            }
        }
    }

    /**
     * @see MivorioActivity#onContextItemSelected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Builds a PendingIntent that plays this track, handed to the cache so it can start
            // playback once the download ends. The request code comes from RequestCodes.next();
            // PendingIntents that differ only in request code are kept separate by the system.
            case CONTEXT_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = Podcast36750.createPlayPendingIntent(this, playlist, trackIndex, playItem.title, requestCode);
                        if (cacheService != null) {
                            // The unbound path sends the same request as an intent with AUTOPLAY
                            // true and the play PendingIntent attached.
                            cacheService.downloadFileWithOptions(getCurrentUrl(), false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev483435.app956671.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev483435.app956671.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev483435.app956671.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev483435.app956671.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            // Same as the options-menu download: direct call when bound, otherwise the DOWNLOAD
            // intent with AUTOPLAY false.
            case CONTEXT_DOWNLOAD_ONLY:
                if (cacheService != null) {
                    cacheService.downloadFile(getCurrentUrl(), false);
                } else {
                    Intent intent = new Intent("com.mivorio.dev483435.app956671.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev483435.app956671.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev483435.app956671.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case CONTEXT_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    // If we have a cacheService variable, then we should be bound to the service
                    // so call directly into cacheService.
                    cacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            // Streams regardless of the play-mode preference; CONTEXT_PLAY below uses the
            // preference.
            case CONTEXT_STREAM_AND_PLAY:
                playTrack(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case CONTEXT_PLAY:
                playTrack(playMode);
                getActivityTitleForAnalytics();
                return true;

            case CONTEXT_PAUSE:
                // Guarded again here because the player may have moved to another track between
                // building and choosing the menu.
                if (isThisTrackPlaying()) {
                    pausePlayback();
                }
                return true;

            case CONTEXT_STOP:
                if (isPlaylistPlaying()) {
                    // Simply tell player to stop
                    Intent i = new Intent("com.mivorio.dev483435.app956671.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(i);
                }

                return true;

            // Same steps as the options-menu skip: seek to 0, clear cached progress of the
            // playlist's current item, and reset the bar only for the shown track.
            case CONTEXT_SKIP_TO_BEGINNING:
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            cacheService.setProgress(currentItem.url, 0);
                    }
                    if (getSeekBar() != null && isThisTrackPlaying()) {
                        seekBar.setProgress(0);
                        setPositionText("0:00");
                    }
                }
                return true;

            // Same as the options-menu delete: direct call when bound, otherwise the DELETE
            // intent.
            case CONTEXT_DELETE_CACHED_FILE:
                if (cacheService != null) {
                    // If we have a cacheService variable, then we should be bound to the service
                    // so call directly into cacheService.
                    cacheService.deleteCache(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.mivorio.dev483435.app956671.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev483435.app956671.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Custom methods.
     */

    private SeekBar getSeekBar() {
        // Finds the seek bar on first use and after onStop has cleared it; null when the layout
        // has none.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekBar);
        }

        return seekBar;
    }

    /**
     * True when the player holds a playlist equal to ours, whatever its play state; it does not
     * look at which track is loaded.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True when the playlist's current index is the shown track; it does not check the service at
     * all.
     */
    private boolean isPlayingIndexSelected() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * Stronger than isPlaylistPlaying: the player must also be on trackIndex. Play state is not
     * checked, so a paused or stopped player on this track also counts.
     */
    private boolean isThisTrackPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
    }

    /**
     * Download is allowed for any status except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so
     * NONE, STREAMING, PAUSED and the rest pass; with no cache service it is false.
     */
    private boolean canDownload(String url) {
        boolean canDownload = false;
        AudioCacheService s = cacheService;
        if (s == null)
            return false;

        CacheItem.Status status = s.getStatus(url);

        canDownload = status != CacheItem.Status.QUEUED &&
                status != CacheItem.Status.DOWNLOADING &&
                status != CacheItem.Status.DOWNLOADED &&
                status != CacheItem.Status.PLAYING;

        return canDownload;
    }

    /**
     * Only DOWNLOADING counts; a QUEUED item is false here, unlike isQueuedOrDownloading.
     */
    private boolean isDownloading(String url) {
        boolean isDownloading = false;
        AudioCacheService s = cacheService;
        if (s == null)
            return false;

        CacheItem.Status status = s.getStatus(url);

        isDownloading = (status == CacheItem.Status.DOWNLOADING);

        return isDownloading;
    }

    /**
     * True for QUEUED or DOWNLOADING; false with no cache service.
     */
    private boolean isQueuedOrDownloading(String url) {
        boolean isQueued = false;
        AudioCacheService s = cacheService;
        if (s == null)
            return false;

        CacheItem.Status status = s.getStatus(url);

        isQueued =
                (status == CacheItem.Status.QUEUED ||
                        status == CacheItem.Status.DOWNLOADING);

        return isQueued;
    }

    /**
     * Does nothing unless the player is on this playlist and this track. The cache is marked
     * PAUSED before the PAUSE intent goes out, so the cache's status for this URL is updated even
     * before the player reports back.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUrl(), CacheItem.Status.PAUSED);
            }

            Intent intent = new Intent("com.mivorio.dev483435.app956671.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * The bar counts milliseconds (its max comes from duration × 1000 or the service's duration),
     * so the result is a millisecond offset; it is 0 when there is no bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Plays the shown track. Local or bundled files play at once; cacheable files play from the
     * cache, stream in STREAM mode, or otherwise are downloaded with a play request attached.
     * Every path that plays sends the bar position as SEEK_TO, so playback resumes where the bar
     * stands.
     */
    private void playTrack(PlayMode mode) {
        // An invalid index or missing playlist does nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Save a pointer to the playlist
            if (audioService != null) {
                // The service gets our playlist and player type before the item is checked, so its
                // state matches this screen once the PLAY intent arrives.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setStartRequested(true);
            }

            AudioItem playItem = playlist.getItem(trackIndex);
            if (playItem == null)
                return;

            // Local and bundled files need neither cache nor network, so they go straight to the
            // player.
            if (playItem.isLocalFile() || playItem.isBundled()) {
                // Start the service
                Intent intent = new Intent("com.mivorio.dev483435.app956671.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev483435.app956671.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev483435.app956671.extra.PLAYER_TYPE", 2);
                int progress = getSeekPosition();
                intent.putExtra("com.mivorio.dev483435.app956671.extra.SEEK_TO", progress);

                if (cacheService != null) {
                    // The start position is also stored in the cache so the saved progress matches
                    // what the player seeks to.
                    cacheService.setProgress(playItem.url, progress);
                }
                showCacheStatus(CacheItem.Status.PLAYING);

                startPlayback(intent);
                return;
            } else if (!playItem.isStream() && playItem.isCacheable()) {
                // This item is either in the cache,
                // or it can be downloaded to the cache.
                //
                boolean started = false;
                boolean download = false;
                // Without a bound cache the user is told streaming is still loading, and
                // canDownload below returns false, so nothing is started.
                if (cacheService != null) {
                    download = !cacheService.isCached(playItem.url);

                    if (!download) {
                        // This item is in the cache; play it.
                        Intent intent = new Intent("com.mivorio.dev483435.app956671.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev483435.app956671.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev483435.app956671.extra.PLAYER_TYPE", 2);
                        int progress = getSeekPosition();
                        intent.putExtra("com.mivorio.dev483435.app956671.extra.SEEK_TO", progress);

                        cacheService.setProgress(playItem.url, progress);
                        // A cached track is labelled PLAYING unless the player is already
                        // streaming this same URL, in which case STREAMING stays on the label.
                        if (audioService != null && isCurrentUrl(audioService.getCurrentItem().url) &&
                                audioService.isStreaming()) {
                            showCacheStatus(CacheItem.Status.STREAMING);
                        } else {
                            showCacheStatus(CacheItem.Status.PLAYING);
                        }

                        startPlayback(intent);

                        // It was already in the cache, don't try to prompt for download
                        started = true;
                        return;
                    } else if (mode == PlayMode.STREAM) {
                        // Start the service
                        Intent intent = new Intent("com.mivorio.dev483435.app956671.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev483435.app956671.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev483435.app956671.extra.PLAYER_TYPE", 2);
                        int progress = getSeekPosition();
                        intent.putExtra("com.mivorio.dev483435.app956671.extra.SEEK_TO", progress);

                        // Stream path for an uncached track in STREAM mode; the label reads
                        // PLAYING only when the player is already playing this URL from the cache,
                        // otherwise STREAMING.
                        cacheService.setProgress(playItem.url, progress);
                        if (audioService != null && isCurrentUrl(audioService.getCurrentItem().url) &&
                                audioService.isPlayingFromCache()) {
                            showCacheStatus(CacheItem.Status.PLAYING);
                        } else {
                            showCacheStatus(CacheItem.Status.STREAMING);
                        }

                        startPlayback(intent);
                        return;
                    }
                } else {
                    // The cacheService is not yet available
                    Toast.makeText(this, R.string.indicate_streaming_loading, Toast.LENGTH_LONG).show();
                }

                // Reached when the track is not cached and the mode is not STREAM, or when the
                // cache is unbound; canDownload returns false with no cache service, so the
                // cacheService calls inside only run while it is bound.
                if (!started && canDownload(playItem.url)) {
                    String url = playItem.url;
                    if (url == null || url.length() <= 0) {
                        return;
                    }

                    // Item needs to be downloaded before it is played
                    if (StorageState.isAvailable()) {
                        // The bar position is saved first, so restoreCachedProgress and
                        // setupSeekBar show it again for this URL.
                        cacheService.setProgress(playItem.url, getSeekPosition());
                        AudioCacheService s = cacheService;
                        // The play intent lets the cache play the track once the download finishes. A
                        // false return means the download did not start right away, so the user is
                        // told it is pending.
                        PendingIntent playPendingIntent = Podcast36750.createPlayPendingIntent(this, playlist, trackIndex, playItem.title, RequestCodes.next());
                        // Passes the URL, then false and true, then the play PendingIntent; a
                        // false return shows a pending toast.
                        if (!s.downloadFileWithOptions(url, false, true, playPendingIntent)) {
                            Toast.makeText(this, R.string.indicate_download_and_play_pending, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.indicate_stream_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * URL of the shown item, or an empty string when there is no playlist or item; broadcast
     * handlers compare incoming URLs against it to ignore other episodes.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }

        return "";
    }

    /**
     * A null or empty URL never counts as current, so a broadcast without a URL cannot match a
     * screen that has no item.
     */
    private boolean isCurrentUrl(String url) {
        return (url != null &&
                url.length() > 0 &&
                url.equals(getCurrentUrl()));
    }

    /**
     * STOPPED and READY clear the label; every other status shows its own label text.
     */
    private void showCacheStatus(CacheItem.Status status) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.textViewStatus);
        if (statusText != null) {
            if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Without a cache service the status is NONE, which loadTrack treats as not downloading and so
     * hides the progress bar.
     */
    private CacheItem.Status getCacheStatus(String url) {
        if (cacheService != null)
            return cacheService.getStatus(url);
        return CacheItem.Status.NONE;
    }

    /**
     * Shows free text such as download progress or error messages, where showCacheStatus would
     * show only a fixed status label.
     */
    private void showStatusText(String text) {
        if (statusText == null)
            statusText = (TextView)findViewById(R.id.textViewStatus);
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.progressBar);
        if (null != downloadProgress) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the item at index, or does nothing when the playlist has no item there. It sets
     * trackIndex, fills title, position, date and description, restores cache status and progress,
     * sets the bar's range from the item duration, and then aligns the menu and buttons with the
     * services.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;
                String title = item.title;
                String description = item.description;
                String timeString = "";

                // A parseable date becomes a relative span measured to the minute, with
                // abbreviated units and month; an unparseable date is shown as its raw string.
                if (item.date != null && item.date.length() > 0) {
                    Date date = unnamed.DateUtils.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        timeString = DateUtils.getRelativeTimeSpanString(date.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        timeString = item.date;
                    }
                }

                TextView tv = (TextView) findViewById(R.id.textViewSection);

                if (tv != null) {
                    tv.setText(title);
                }

                TextView tvPlaylistPosition = (TextView) findViewById(R.id.textViewPlaylistPosition);
                if (trackIndex != -1 && playlist != null) {
                    // x_of_y gets a 1-based position and the playlist size; index 0 in a 12-item
                    // playlist passes 1 and 12.
                    String position = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (tvPlaylistPosition != null) {
                        tvPlaylistPosition.setText(position);
                        tvPlaylistPosition.setVisibility(View.VISIBLE);
                    }
                } else if (tvPlaylistPosition != null) {
                    tvPlaylistPosition.setVisibility(View.GONE);
                }

                TextView tvTrackTime = (TextView) findViewById(R.id.textViewTrackTime);
                if (timeString != null && timeString.length() > 0) {
                    if (tvTrackTime != null) {
                        tvTrackTime.setText(timeString);
                        tvTrackTime.setVisibility(View.VISIBLE);
                    }
                } else if (tvTrackTime != null) {
                    tvTrackTime.setVisibility(View.GONE);
                }

                // Load the description
                TextView tvDescription = (TextView) findViewById(R.id.textViewDescription);
                if (tvDescription != null) {
                    if (description != null) {
                        tvDescription.setText(description);
                    } else {
                        tvDescription.setText(getString(R.string.no_description));
                    }
                }

                TextView tvMeta = (TextView) findViewById(R.id.textViewMetaLabelAlbum);
                View tvMetaSep = findViewById(R.id.textViewMetaLabelAlbumSeparator);
                TextView tvMetaVal = (TextView) findViewById(R.id.textViewMetaAlbum);
                String val = "";

                if (val.length() > 0) {
                    if (tvMeta != null)
                        tvMeta.setVisibility(View.VISIBLE);
                    if (tvMetaSep != null)
                        tvMetaSep.setVisibility(View.VISIBLE);
                    if (tvMetaVal != null) {
                        tvMetaVal.setText(val);
                        tvMetaVal.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tvMeta != null)
                        tvMeta.setVisibility(View.GONE);
                    if (tvMetaSep != null)
                        tvMetaSep.setVisibility(View.GONE);
                    if (tvMetaVal != null)
                        tvMetaVal.setVisibility(View.GONE);
                }

                // The progress bar is hidden unless the new track is downloading, so a bar left by
                // another episode's download does not stay on screen.
                refreshCacheStatus(item.url);
                if (getCacheStatus(item.url) != CacheItem.Status.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Restores the saved position only when it is above 0.
                restoreCachedProgress(item.url);

                // item.duration is in seconds while the bar counts milliseconds: 1800 seconds sets
                // a max of 1,800,000. setupSeekBar later replaces it with the service's own
                // duration when this track is prepared.
                if (item.duration > 0) {
                    String durationString = TimeFormat.formatSeconds(item.duration);
                    setDurationText(durationString);
                    if (getSeekBar() != null) {
                        // Use the item duration for the seek bar until the service reports its own.
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // The now-playing item and download items depend on the new trackIndex, and
                // syncWithPlayer sets buttons and status from the player's current state.
                updateNowPlayingItem();
                updateMenuItems();
                syncWithPlayer();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ParentLabels.getLabel(this, parentIndex)).append(")");
            }
        }
    }

    /**
     * Visible when the player holds our playlist and its current index is not the shown track; the
     * menu is rebuilt only when the visibility actually changes, avoiding needless rebuilds on
     * every broadcast.
     */
    private void updateNowPlayingItem() {
        if (nowPlayingItem != null) {
            boolean showVisible = false;

            boolean currentVisible = nowPlayingItem.isVisible();

            if (audioService != null &&
                    trackIndex != -1 &&
                    isPlaylistPlaying() &&
                    !isPlayingIndexSelected()) {
                showVisible = true;
            }

            if (currentVisible != showVisible) {
                nowPlayingItem.setVisible(showVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Sets the download trio directly from cache state and asks for a menu rebuild only when an
     * item changed, which runs onPrepareOptionsMenu with the same checks. Here the cancel item
     * follows isDownloading, so it shows only while the file is downloading.
     */
    private void updateMenuItems() {
        boolean invalidate = false;

        if (cacheService != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem displayedItem = playlist.getItem(trackIndex);
            boolean isDownloadableItem = (displayedItem != null &&
                    displayedItem.isCacheable() && !cacheService.isCached(url));

            boolean showItem = false;

            if (downloadItem != null) {
                showItem = downloadItem.isVisible();
                boolean shouldShow = isDownloadableItem && canDownload(url);
                if (showItem != shouldShow) {
                    downloadItem.setVisible(shouldShow);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                showItem = cancelDownloadItem.isVisible();
                boolean shouldShow = isDownloadableItem && isDownloading(url);
                if (showItem != shouldShow) {
                    cancelDownloadItem.setVisible(shouldShow);
                    invalidate = true;
                }
            }
            if (deleteDownloadItem != null) {
                showItem = deleteDownloadItem.isVisible();
                boolean shouldShow = displayedItem != null && displayedItem.isCacheable() && cacheService.isCached(getCurrentUrl());
                if (showItem != shouldShow) {
                    deleteDownloadItem.setVisible(shouldShow);
                    invalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteDownloadItem != null && deleteDownloadItem.isVisible()) {
                deleteDownloadItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Uses the cache's status unless it is NONE or the cache is unbound; for example, with no
     * cache entry while playing, the label falls back to PLAYING.
     */
    private CacheItem.Status resolveCacheStatus(String url, CacheItem.Status fallback) {
        CacheItem.Status status = cacheService != null ? cacheService.getStatus(url) : CacheItem.Status.NONE;
        return status != CacheItem.Status.NONE ? status : fallback;
    }

    /**
     * Does nothing without a bound player. Maps its state to the screen: Playing sets up the bar
     * and stops blinking, Paused blinks, Stopped resets the bar, Preparing shows the loading text
     * for an uncached cacheable item.
     */
    private void syncWithPlayer() {
        if (audioService != null) {
            boolean playing = audioService.isPlaying();

            updateButtons(playing);

            AudioService.State playbackState = audioService.getState();
            // Display status messages
            if (playbackState == AudioService.State.Playing) {
                setupSeekBar();
                stopBlinking();
                showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheItem.Status.PLAYING));
            } else if (playbackState == AudioService.State.Paused) {
                startBlinking();
                showCacheStatus(CacheItem.Status.PAUSED);
            } else if (playbackState == AudioService.State.Stopped) {
                resetSeekBar();
                stopBlinking();
                showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheItem.Status.STOPPED));
            } else if (playbackState == AudioService.State.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable()) {
                        if (cacheService == null || !cacheService.isCached(item.url)) {
                            showStatusText(getString(R.string.indicate_loading));
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing without a cache service, leaving the current label in place.
     */
    private void refreshCacheStatus(String url) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getStatus(url));
        }
    }

    /**
     * Only a positive saved position moves the bar; 0 or an unknown URL leaves it as it is.
     */
    private void restoreCachedProgress(String url) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(url);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setPositionText(TimeFormat.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Finds the bar if needed and sets both the bar and the label to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekBar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setPositionText("0:00");
    }

    /**
     * Always looks the view up again, unlike getSeekBar. If the player has this track prepared,
     * the bar takes the service's duration and position and the progress loop starts while
     * playing; otherwise it shows the cached position or 0. The user-seek listener is replaced on
     * each call.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        if (seekBar != null && audioService != null) {
            boolean playing = (playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    audioService.trackIndex == trackIndex);

            // isPrepared and the track check both matter: a prepared player on another track would
            // give a duration and position that do not belong to this episode.
            if (audioService.isPrepared() && playing) {
                seekBar.setMax(audioService.getDuration());

                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setPositionText(TimeFormat.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setPositionText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration > 0) {
                    setDurationText(TimeFormat.formatMillis(duration));
                } else {
                    setDurationText("0:00");
                }

                // While the player is playing, keep the seek bar moving.
                if (audioService.isPlaying()) {
                    // Starts the one-second progressUpdater chain; it stops on its own when
                    // playback is no longer playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // The label is left unchanged when there is no cache service or item; only the bar
                // goes to 0.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) :  null;

                // The cache is responsible for storing the position for now. If there is
                // a cache service, let it set the position.
                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.url);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setPositionText(TimeFormat.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setPositionText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Listen for the user seeking to a new position
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only move if this is a user moving the bar, not programmatic calls
                    if (fromUser && audioService != null) {
                        boolean playing = (playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                audioService.trackIndex == trackIndex);

                        // We only want to seek if the progress bar is representing the
                        // progress of this track, not any other track.
                        if (playing) {
                            audioService.seekTo(progress);
                        }
                        setPositionText(TimeFormat.formatMillis(progress));

                        // The position is stored even when this track is not playing, and
                        // getSeekPosition later sends the bar value as SEEK_TO, so a drag before
                        // pressing play picks the start point.
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Shows pause only when the player is playing and on this track; otherwise play.
            updateButtons(audioService.isPlaying() && playing);
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible, and the toggle view's click goes to
     * pause while playing and to play otherwise.
     */
    private void updateButtons(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.imageButtonPlay);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.imageButtonPause);
        if (toggleView == null)
            toggleView = findViewById(R.id.viewToggle);

        // The toggle view acts as the click target for play/pause.
        if (toggleView != null)
            toggleView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Finds the duration label on first use; silently skips a layout without it.
     */
    private void setDurationText(String text) {
        if (durationText == null)
            durationText = (TextView) findViewById(R.id.textViewDuration);
        if (durationText != null)
            durationText.setText(text);
    }

    /**
     * Shared by the seek bar, the receivers and the progress loop; the blinker toggles the
     * visibility of this same label.
     */
    private void setPositionText(String text) {
        if (positionText == null)
            positionText = (TextView) findViewById(R.id.textViewPosition);
        if (positionText != null)
            positionText.setText(text);
    }

    /**
     * startService keeps the player running when no client is bound; the bind, when not already
     * bound, lets this screen call the service directly once connected. When already bound, the
     * seek bar is set up at once.
     */
    private void startPlayback(Intent intent) {
        // Start the service so it keeps playing while no clients are bound.
        startService(intent);

        // Set up a full bind also, so we can call methods on the service as well
        if (!audioServiceBound) {
            audioBindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * The label is made visible after stopping, so a stop during the hidden half of a blink does
     * not leave it invisible; with no label found yet, the task is not stopped.
     */
    private void stopBlinking() {
        if (blinker != null && positionText != null) {
            blinker.stop();
            positionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Current blink phase, read and inverted by each blinker run.
     */
    private boolean blinkOn;

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the preferred play mode; CONTEXT_STREAM_AND_PLAY is the only path that forces
            // streaming.
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // pausePlayback itself ignores the click unless the player is on this track.
            pausePlayback();
        }
    }

    /**
     * Turns player broadcasts into screen updates for the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev483435.app956671.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev483435.app956671.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev483435.app956671.extra.CURRENT_ITEM");
                // A state change is applied only when it comes from player type 2 and concerns the
                // shown track: our playlist's current index must equal trackIndex and the
                // broadcast item must match the current item. Any other state change resets bar,
                // buttons and blinking.
                if (playerType == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.matches(playlist.getCurrentItem())) {
                    // The STATE extra must name a State constant exactly; Enum.valueOf throws
                    // otherwise.
                    AudioService.State state = AudioService.State.valueOf(value);
                    updateButtons(state == AudioService.State.Playing);

                    if (state == AudioService.State.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheItem.Status.PLAYING));
                    } else if (state == AudioService.State.Paused) {
                        startBlinking();
                        showCacheStatus(CacheItem.Status.PAUSED);
                    } else if (state == AudioService.State.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        showCacheStatus(resolveCacheStatus(getCurrentUrl(), CacheItem.Status.STOPPED));
                    } else if (state == AudioService.State.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isCacheable()) {
                                if (cacheService == null || !cacheService.isCached(item.url)) {
                                    showStatusText(getString(R.string.indicate_loading));
                                }
                            }
                        }
                    }

                    // Only the Playing state can make the now-playing item change.
                    if (AudioService.State.valueOf(value) == AudioService.State.Playing) {
                        updateNowPlayingItem();
                    }

                } else {
                    // Somebody else is playing, not this activity, so reset the state
                    resetSeekBar();
                    updateButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev483435.app956671.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FILE");
                // Only positions for the shown URL move the bar; the position is also stored in
                // the cache so reopening the episode shows it.
                if (isCurrentUrl(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev483435.app956671.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setPositionText(TimeFormat.formatMillis(seekPosition));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(file, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev483435.app956671.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // We don't show the now playing string in this activity,
                // nothing to do here.
            } else if ("com.mivorio.dev483435.app956671.broadcast.TRACK_CHANGED".equals(action)) {
                // We may need to load the track, if it's a different track
                // than it is displaying.
                int trackIndex = intent.getIntExtra("com.mivorio.dev483435.app956671.extra.TRACK_INDEX", -1);
                // The local trackIndex shadows the field, so the field is reached through the
                // outer instance; a -1 index or one with no item leaves the screen as it is.
                if (trackIndex != Podcast36750_Episode.this.trackIndex) {
                    loadTrack(trackIndex);
                }
            } else if ("com.mivorio.dev483435.app956671.broadcast.ERROR".equals(action)) {
                // Show the error status while connected to the player
                if (audioService != null)
                    showCacheStatus(CacheItem.Status.ERROR);
            }
        }

    }

    /**
     * Receives status broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A cache load affects the menu only for the two cache files this screen sets in the
            // cache service; loads of other files are ignored.
            if ("com.mivorio.dev483435.app956671.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FILENAME");
                if (fileName != null) {
                    // Make sure we only update menu items in response to changes in
                    // the current playlist's cache, not other playlists' caches
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast36750_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev483435.app956671.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download starting for the shown URL changes which of download, cancel and
                    // delete apply.
                    if (fromUri.equals(getCurrentUrl())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev483435.app956671.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev483435.app956671.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and an already-cached file are handled alike: the progress
                // bar goes, the menu updates and the label reads DOWNLOADED.
                String fromUri = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showCacheStatus(CacheItem.Status.DOWNLOADED);

                        // Record the downloaded status, together with the current position if known
                        if (cacheService != null && playlist != null) {
                            // -1 marks "position unknown" when the player is not bound or is on
                            // another track. In that case only the DOWNLOADED status is stored and
                            // the saved position is kept.
                            int progress = -1;
                            // The live position is taken only when the player is on this track; a
                            // paused or stopped player on this track still counts.
                            if (isThisTrackPlaying()) {
                                progress = audioService.getPosition();
                            }
                            if (progress != -1) {
                                cacheService.setProgressAndStatus(fromUri, progress, CacheItem.Status.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev483435.app956671.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        showStatusText(context.getString(R.string.indicate_deleted));
                        // The "deleted" text shows for 4500 ms; then the label shows PLAYING or
                        // PAUSED if the player is in that state, otherwise the cache's status for
                        // the URL, and the menu is rechecked.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        boolean isPlaying = audioService.isPlaying();
                                        if (isPlaying) {
                                            showCacheStatus(CacheItem.Status.PLAYING);
                                        } else {
                                            boolean isPaused = audioService.isPaused();
                                            if (isPaused) {
                                                showCacheStatus(CacheItem.Status.PAUSED);
                                            } else {
                                                if (cacheService != null) {
                                                    showCacheStatus(cacheService.getStatus(getCurrentUrl()));
                                                }
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            showCacheStatus(cacheService.getStatus(getCurrentUrl()));
                                        }
                                    }
                                    updateMenuItems();
                                }
                            }, DELAY_RESET_CACHE_LABEL_MILLIS);
                        }
                        // The toast shows together with the label.
                        Toast.makeText(Podcast36750_Episode.this, context.getString(R.string.indicate_download_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev483435.app956671.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        // A cancelled download clears the download state, so the menu may offer
                        // the download again.
                        showCacheStatus(CacheItem.Status.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev483435.app956671.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        // A non-empty error message is shown through the indicate_error_message
                        // string; otherwise the plain ERROR label is used.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.indicate_error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheItem.Status.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev483435.app956671.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes arrive keyed by the FILE extra, which is compared with the shown
                // URL.
                String fileName = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUrl())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.STATUS");
                        if (statusString != null) {
                            // The STATUS extra must name a CacheItem.Status constant exactly;
                            // Enum.valueOf throws otherwise.
                            CacheItem.Status status = CacheItem.Status.valueOf(statusString);
                            showCacheStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }

    }

    /**
     * Turns download broadcasts for the shown URL into progress text, the progress bar and menu
     * updates.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev483435.app956671.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        long progress = intent.getLongExtra("com.mivorio.dev483435.app956671.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev483435.app956671.extra.TOTAL_BYTES", 0);

                        // With a known total, the bar takes progress and total after
                        // TimeFormat.toProgressUnits and hides itself once progress reaches the
                        // total; with an unknown total only the received amount is shown as text.
                        if (total > 0) {
                            showStatusText(TimeFormat.formatProgress(context, progress, total, context.getString(R.string.downloading)));
                            int progressUnits = TimeFormat.toProgressUnits(progress);
                            int totalUnits = TimeFormat.toProgressUnits(total);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.progressBar);
                            if (null != downloadProgress) {
                                downloadProgress.setMax(totalUnits);
                                downloadProgress.setProgress(progressUnits);
                                // The bar stays visible only while fewer units have arrived than
                                // the total.
                                downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            showStatusText(TimeFormat.formatReceived(context, progress, context.getString(R.string.unknown_total_size)));
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev483435.app956671.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        showCacheStatus(CacheItem.Status.CANCELLED);
                        // Cancel hides the progress bar as well as setting the label, since no
                        // more progress broadcasts will come for this download.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev483435.app956671.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentUrl())) {
                        String errorMsg = intent.getStringExtra("com.mivorio.dev483435.app956671.extra.ERROR_MESSAGE");
                        // Same message rule as the cache ERROR handler, plus the progress bar is
                        // hidden because the download has ended.
                        if (errorMsg != null && errorMsg.length() > 0) {
                            showStatusText(context.getString(R.string.indicate_error_message, errorMsg));
                        } else {
                            showCacheStatus(CacheItem.Status.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }

    }
}
