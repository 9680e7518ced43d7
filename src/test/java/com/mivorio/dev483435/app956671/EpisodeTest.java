/*
 * Robolectric tests drive the episode detail screen against a shared three-episode playlist and
 * the audio service. setUp builds an empty playlist and has the playlist manager expand it from
 * resource arrays. It then marks the screen as the playlist's detail class, binds the services and
 * gives only the first two episode URLs media durations. Tests open screens through open(), which
 * records each controller so tearDown can destroy any still alive before destroying the services.
 * The helpers click, pick menu items or advance the main looper, each followed by Host.run(), and
 * the tests then read the views.
 */
package com.mivorio.dev483435.app956671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {

    /**
     * Base URL of the episode files; the tests append file names to it to form the keys for media
     * durations and cache entries.
     */
    private static final String EPISODES = "http://localhost:8765/episodes/";
    /**
     * Prefix of the playlist manager's intent extras; each resource-array extra name is appended
     * to it.
     */
    private static final String EXTRA = "com.mivorio.dev483435.app956671.PlaylistManager.extra.";

    private Application app;
    private Playlist playlist;
    private AudioService audio;
    private Podcast36750_Episode screen;
    /**
     * Every controller a test opened, so tearDown can close the screens the test left running.
     */
    private final List<ActivityController<Podcast36750_Episode>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // audio_cache.dat is the cache that the cached-episode and end-of-track tests later look
        // up by name.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast36750_cache.dat", null);

        // The podcast list's playlist, expanded by the playlist manager as Podcast36750 asks it to
        Playlist podcast = new Playlist.Builder(Podcast36750.PLAYLIST_ID, "Podcast").build();
        Podcast36750_PlaylistManager.setSharedPlaylist(podcast);
        // The expand request names the four resource arrays that give each episode its file,
        // title, description and track type. The shared playlist is read back only after
        // Host.run(), once the service has handled the request.
        Intent expand = new Intent(Podcast36750_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                app, Podcast36750_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.podcast_episode_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.podcast_episode_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.podcast_episode_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.podcast_episode_track_types);
        app.startService(expand);
        Host.run();
        playlist = Podcast36750_PlaylistManager.getSharedPlaylist();
        // Set on the playlist read back from the manager, which is the same object the tests later
        // assert against directly.
        playlist.detailClassName = Podcast36750_Episode.class.getName();
        playlist.sourceName = "Podcast36750";

        Host.bindable(AudioService.class, AudioCacheService.class);
        audio = Host.service(AudioService.class);
        // Only the first two episodes get durations, 120 s and 95 s; the third stays unknown to
        // the media player, which anUnplayableEpisodeShowsAnError relies on.
        Host.mediaDuration(EPISODES + "episode1.mp3", 120000);
        Host.mediaDuration(EPISODES + "episode2.mp3", 95000);
    }

    /** LocalBroadcastManager outlives a test: the screens' and services' receivers go with it. */
    @After
    public void tearDown() {
        // A test may already have destroyed a controller itself, so only those not yet destroyed
        // are taken through pause, stop and destroy.
        for (ActivityController<Podcast36750_Episode> controller : opened) {
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        }
        // Services are destroyed after the screens, then the main looper is idled so their pending
        // work runs before the next test.
        Host.service(AudioService.class).onDestroy();
        Host.service(AudioCacheService.class).onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the screen for the playlist track at index, makes it the screen the other helpers
     * read, and records its controller for tearDown.
     */
    private ActivityController<Podcast36750_Episode> open(int index) {
        Intent intent = new Intent(app, Podcast36750_Episode.class).putExtra("TRACK_INDEX", index);
        ActivityController<Podcast36750_Episode> controller =
                Robolectric.buildActivity(Podcast36750_Episode.class, intent).setup();
        screen = controller.get();
        opened.add(controller);
        Host.run();
        return controller;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        Host.run();
    }

    /**
     * Advances the main looper's clock by millis, so work posted with delays, such as progress
     * updates and the paused blink, runs as if that much time had passed.
     */
    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private SeekBar seekBar() {
        return (SeekBar) screen.findViewById(R.id.seekBar);
    }

    /**
     * Builds the context menu the screen would show for the play button and returns its item
     * titles in order, so tests can compare whole menus.
     */
    private List<CharSequence> contextMenu() {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.findViewById(R.id.imageButtonPlay), null);
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle());
        return titles;
    }

    @Test
    public void playStreamsTheEpisodeAndTheBarFollows() {
        open(0);
        assertEquals("Welcome to the Show", text(R.id.textViewSection));
        assertEquals("1 of 3", text(R.id.textViewPlaylistPosition));

        click(R.id.imageButtonPlay);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertTrue(audio.isStreaming());
        assertEquals("Streaming", text(R.id.textViewStatus));
        assertTrue(shown(R.id.imageButtonPause));
        assertFalse(shown(R.id.imageButtonPlay));
        // The bar's maximum is the duration in milliseconds, 120000 for episode1, which is shown
        // as 2:00.
        assertEquals(120000, seekBar().getMax());
        assertEquals("2:00", text(R.id.textViewDuration));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, playlist.state);

        play(5000);
        // After 5000 ms of looper time the bar is at least at 4000. The expected text is built
        // from the bar, so a progress of 5000 gives "0:05"; the "0:0" prefix holds only below ten
        // seconds.
        assertTrue(seekBar().getProgress() >= 4000);
        assertEquals("0:0" + seekBar().getProgress() / 1000, text(R.id.textViewPosition));
    }

    @Test
    public void pauseBlinksThePositionAndPlayResumesThere() {
        open(0);
        click(R.id.imageButtonPlay);
        play(7000);

        click(R.id.imageButtonPause);
        assertEquals(AudioService.State.Paused, audio.getState());
        assertEquals("Paused", text(R.id.textViewStatus));
        assertTrue(shown(R.id.imageButtonPlay));
        int paused = audio.getPosition();
        assertEquals(paused, seekBar().getProgress());
        // Four half-second steps cover two seconds, enough to see the position both shown and
        // hidden while paused; the audio position must not move in that time.
        List<Integer> visibility = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            play(500);
            visibility.add(screen.findViewById(R.id.textViewPosition).getVisibility());
        }
        assertTrue(visibility.contains(View.VISIBLE) && visibility.contains(View.INVISIBLE));
        assertEquals(paused, audio.getPosition());

        click(R.id.imageButtonPlay);
        assertEquals(AudioService.State.Playing, audio.getState());
        // Resuming starts within 100 ms of the paused position, not from the start.
        assertTrue(audio.getPosition() >= paused && audio.getPosition() - paused < 100);
        assertTrue(shown(R.id.textViewPosition));
        play(2000);
        assertTrue(audio.getPosition() >= paused + 2000);
    }

    @Test
    public void draggingSeeksSkipGoesToTheStartAndStopStops() {
        open(0);
        click(R.id.imageButtonPlay);
        // Calls the listener as a user drag would, with fromUser true, to 60000 ms, which is shown
        // as 1:00.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 60000, true);
        Host.run();
        assertTrue(audio.getPosition() >= 60000);
        assertEquals("1:00", text(R.id.textViewPosition));

        menu(R.id.skip_to_beginning);
        assertTrue(audio.getPosition() < 1000);
        assertEquals("0:00", text(R.id.textViewPosition));

        play(3000);
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, audio.getState());
        // Stop releases the player, resets the bar to 0, shows Play again and clears the status
        // text.
        assertFalse(audio.isPrepared());
        assertEquals(0, seekBar().getProgress());
        assertTrue(shown(R.id.imageButtonPlay));
        assertEquals("", text(R.id.textViewStatus));
    }

    @Test
    public void contextMenuOffersTheEntriesOfTheState() {
        open(0);
        // Before playing, only the start entries are offered; while playing, Pause, Stop and Skip
        // are added, and once paused, Pause drops out.
        assertEquals(list("Download and play", "Download only", "Stream and play"), contextMenu());

        click(R.id.imageButtonPlay);
        play(3000);
        assertEquals(list("Download and play", "Download only", "Pause", "Stop", "Skip to beginning"),
                contextMenu());

        click(R.id.imageButtonPause);
        assertEquals(list("Download and play", "Download only", "Stop", "Skip to beginning"), contextMenu());
    }

    @Test
    public void nowPlayingReturnsToThePlayingTrack() {
        open(0);
        click(R.id.imageButtonPlay);

        // Opening a second track while the first plays shows that track idle and makes the
        // now-playing item visible; that item returns to the playing track.
        open(1);
        assertEquals("Tools of the Trade", text(R.id.textViewSection));
        Menu options = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(options.findItem(R.id.menu_now_playing).isVisible());
        assertTrue(shown(R.id.imageButtonPlay));

        menu(R.id.menu_now_playing);
        assertEquals("Welcome to the Show", text(R.id.textViewSection));
        assertTrue(shown(R.id.imageButtonPause));
    }

    @Test
    public void shareSendsTitleDetailsAndUrlAndSettingsOpens() {
        AudioItem item = playlist.getItem(1);
        item.artist = "Mivorio Hosts";
        item.album = "Season One";
        item.date = "Tue, 05 Mar 2024 10:00:00 GMT";
        open(1);

        menu(R.id.menu_share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the title, then artist, album and the reformatted date in parentheses,
        // then the episode URL.
        assertEquals("Tools of the Trade (Mivorio Hosts, Season One, Mar 5, 2024) " + EPISODES + "episode2.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.settings);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void positionIsKeptWhenTheScreenIsLeftAndOpenedAgain() {
        ActivityController<Podcast36750_Episode> first = open(0);
        click(R.id.imageButtonPlay);
        play(9000);
        click(R.id.imageButtonPause);
        int paused = audio.getPosition();
        // The screen is destroyed by hand, so tearDown skips it. The reopened screen must restore
        // the 9 s position and the Paused status.
        first.pause().stop().destroy();
        Host.run();

        open(0);
        assertEquals(paused, seekBar().getProgress());
        assertEquals("0:09", text(R.id.textViewPosition));
        assertEquals("Paused", text(R.id.textViewStatus));
    }

    @Test
    public void aKeptPositionSurvivesPlayingAnotherEpisode() throws Exception {
        ActivityController<Podcast36750_Episode> first = open(0);
        click(R.id.imageButtonPlay);
        play(12000);
        click(R.id.imageButtonPause);
        first.pause().stop().destroy();
        // Playing another episode must not overwrite episode1's kept 12 s position or its known
        // duration.
        ActivityController<Podcast36750_Episode> second = open(1);
        click(R.id.imageButtonPlay);
        second.pause().stop().destroy();
        Host.run();

        open(0);
        assertEquals("0:12", text(R.id.textViewPosition));
        assertEquals("2:00", text(R.id.textViewDuration));
        assertEquals(120000, seekBar().getMax());
        click(R.id.imageButtonPlay);
        assertTrue(audio.getPosition() >= 12000);

        // The saved playlist keeps the durations for a new start
        Playlist.Serializer saved = new Playlist.Serializer();
        saved.load(app, Podcast36750.PLAYLIST_FILE);
        assertEquals(120, saved.items.get(0).duration);
        assertEquals(95, saved.items.get(1).duration);
    }

    @Test
    public void aCachedEpisodePlaysFromItsFile() throws Exception {
        open(1);
        String url = EPISODES + "episode2.mp3";
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        // Marks episode2 as cached under a file name, creates an empty file at the path the cache
        // gives, and gives that path a 30 s duration. A duration of 30000 then proves playback
        // came from the file and not from the 95 s stream.
        cache.setFileName(url, "episode2.mp3");
        cache.setCached(url, true);
        File file = new File(cache.getFilePath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        Host.mediaDuration(file.getPath(), 30000);

        click(R.id.imageButtonPlay);
        assertTrue(audio.isPlayingFromCache());
        assertFalse(audio.isStreaming());
        assertEquals(30000, audio.getDuration());
        assertEquals("Playing", text(R.id.textViewStatus));
        assertEquals(CacheItem.Status.PLAYING, cache.getStatus(url));
    }

    @Test
    public void anUnplayableEpisodeShowsAnError() {
        // The media player knows nothing of episode 3
        open(2);
        click(R.id.imageButtonPlay);
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertEquals("Error", text(R.id.textViewStatus));
        assertTrue(shown(R.id.imageButtonPlay));
    }

    @Test
    public void theEndOfATrackStopsAndForgetsItsPosition() {
        open(1);
        click(R.id.imageButtonPlay);
        // 96 s runs past episode2's 95 s end; reaching the end stops playback and resets both the
        // saved progress and the bar to 0.
        play(96000);
        assertEquals(AudioService.State.Stopped, audio.getState());
        assertEquals(0, AudioCacheService.findCache("audio_cache.dat").getProgress(EPISODES + "episode2.mp3"));
        assertEquals(0, seekBar().getProgress());
        assertTrue(shown(R.id.imageButtonPlay));
    }

    @Test
    public void aPlayRequestTakesTheSharedPlaylistAndAnOpenScreenFollowsTheTrack() throws Exception {
        // The pending intent plays track 1 of the shared playlist with no screen open, and the
        // service must hold that same playlist object.
        Podcast36750.createPlayPendingIntent(app, playlist, 1, "Tools of the Trade", 7).send();
        Host.run();
        assertSame(playlist, audio.getPlaylist());
        assertEquals(1, audio.trackIndex);
        assertEquals(AudioService.State.Playing, audio.getState());

        // A screen opened for track 2 stays idle, then follows to track 0 when a second play
        // request starts that track.
        open(2);
        assertTrue(shown(R.id.imageButtonPlay));
        Podcast36750.createPlayPendingIntent(app, playlist, 0, "Welcome to the Show", 8).send();
        Host.run();
        assertEquals("Welcome to the Show", text(R.id.textViewSection));
        assertTrue(shown(R.id.imageButtonPause));
    }

    /**
     * Collects the given titles into a list that can be compared with contextMenu().
     */
    private static List<CharSequence> list(CharSequence... titles) {
        List<CharSequence> list = new ArrayList<>();
        for (CharSequence title : titles)
            list.add(title);
        return list;
    }
}
