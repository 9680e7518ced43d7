/*
 * Robolectric tests that drive the podcast list, episode screen, settings screen and playlist
 * manager service, and check what the user or a listener would see. Each test first starts the
 * local HTTP site and clears the shared playlist. It then registers a LocalBroadcastManager
 * receiver whose intents collect in broadcasts; send() clears that list before each request and
 * reads it afterwards. Activities are opened through start(), which records every controller so
 * tearDown can pause, stop and destroy it. Playlists built by playlist() point at episode URLs
 * that the track-info test expects to fail.
 */
package com.mivorio.dev483435.app956671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.HtmlParser;
import unnamed.ParseResult;
import unnamed.PlayMode;
import unnamed.PlaylistStatus;
import unnamed.TrackTags;

@RunWith(RobolectricTestRunner.class)
public class PodcastTest {
    /**
     * Name of the playlist file the manager saves and loads. The tests look for it with
     * getFileStreamPath.
     */
    private static final String FILE = "Podcast36750_playlist.dat";
    private static final String PREFIX = Podcast36750_PlaylistManager.getActionPrefix();
    /**
     * Extra keys are this prefix plus a name, e.g. EXTRA + "FILENAME" or EXTRA + "STATUS".
     */
    private static final String EXTRA = "com.mivorio.dev483435.app956671.PlaylistManager.extra.";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keeps every broadcast in arrival order, so send() can take the last one as the answer.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Every controller opened by start(), kept so tearDown can close it.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Started before anything else so URLs under Site.ROOT can answer. Repeated calls return
        // at once.
        Site.start();
        app = RuntimeEnvironment.getApplication();
        // The shared playlist is static, so a playlist left by an earlier test would change what
        // the list screen shows.
        Podcast36750_PlaylistManager.setSharedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // One action per broadcast the manager sends; each becomes PREFIX + "broadcast." + name.
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(PREFIX + "broadcast." + name);
        // Without this category in the filter, broadcasts that carry the default category would
        // not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives a test: its receivers must go with the test. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Closed in the order they were started; activities from start() stay open until here.
        for (ActivityController<?> controller : started)
            controller.pause().stop().destroy();
    }

    /**
     * setup() takes the activity through create, start and resume before Host.run() is called and
     * the instance is returned.
     */
    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        Host.run();
        return controller.get();
    }

    private Podcast36750 startPodcast() {
        return start(Podcast36750.class, null);
    }

    /**
     * Asks the adapter for a new row with no recycled view, so a row exists even if the ListView
     * has not laid out its children.
     */
    private static View row(Podcast36750 podcast, int position) {
        ListView list = (ListView) podcast.findViewById(R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> titles(Podcast36750 podcast) {
        List<String> titles = new ArrayList<>();
        // The count comes from the adapter rather than the visible children, so off-screen
        // episodes are included.
        int count = ((ListView) podcast.findViewById(R.id.list)).getAdapter().getCount();
        for (int i = 0; i < count; i++)
            titles.add(((TextView) row(podcast, i).findViewById(R.id.episode_title)).getText().toString());
        return titles;
    }

    /**
     * Looks the id up in a Dialog or an Activity. It throws if the view is missing or is not a
     * TextView.
     */
    private static String text(Object dialogOrActivity, int id) {
        View view = dialogOrActivity instanceof Dialog ? ((Dialog) dialogOrActivity).findViewById(id)
                : ((android.app.Activity) dialogOrActivity).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Sends an intent to the playlist manager and returns the last broadcast it answered with. */
    private Intent send(String action, String fileName) {
        // Builds an explicit intent for the manager with action PREFIX + "action." + action and
        // the file name as the FILENAME extra.
        return send(new Intent(PREFIX + "action." + action, null, app, Podcast36750_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName));
    }

    private Intent send(Intent intent) {
        // Cleared first so only the answers to this intent are looked at.
        broadcasts.clear();
        app.startService(intent);
        Host.run();
        // Returns null when nothing was broadcast, and the last broadcast when there were several.
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    /**
     * For types {"CACHEABLE","STREAM"} this gives two tracks, missing0.mp3 and missing1.mp3,
     * titled "Track 0" and "Track 1". The titles also serve as descriptions.
     */
    private static Playlist playlist(String id, String[] types) {
        String[] files = new String[types.length];
        String[] titles = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = Site.ROOT + "episodes/missing" + i + ".mp3";
            titles[i] = "Track " + i;
        }
        return new Playlist.Builder(id, "Title").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void listsTheEpisodesFromResourcesAndLaterFromTheSavedPlaylist() {
        // First start: nothing in memory and no file, so the list comes from the resource arrays
        // and is saved, giving status SAVED and creating FILE.
        List<String> expected = Arrays.asList(app.getResources().getStringArray(R.array.podcast_episode_titles));
        assertEquals(expected, titles(startPodcast()));
        assertEquals(PlaylistStatus.SAVED, Podcast36750_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath(FILE).isFile());

        // The app starts again: nothing in memory, so the playlist is read from its file.
        Podcast36750_PlaylistManager.setSharedPlaylist(null);
        assertEquals(expected, titles(startPodcast()));
        // FRESH marks a playlist read from the file rather than rebuilt. detailClassName comes
        // back from the file too.
        assertEquals(PlaylistStatus.FRESH, Podcast36750_PlaylistManager.getStatus(app));
        assertEquals(Podcast36750_Episode.class.getName(), Podcast36750_PlaylistManager.getSharedPlaylist().detailClassName);
    }

    @Test
    public void tappingAnEpisodeOpensItsEpisodeScreen() {
        Podcast36750 podcast = startPodcast();
        // Position 1 is the second episode, so the episode screen shows "2 of 3" for the three
        // resource episodes.
        shadowOf((ListView) podcast.findViewById(R.id.list)).performItemClick(1);
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Podcast36750_Episode.class.getName(), intent.getComponent().getClassName());

        Host.bindable(AudioService.class, AudioCacheService.class);
        Podcast36750_Episode episode = start(Podcast36750_Episode.class, intent);
        assertEquals("Tools of the Trade", text(episode, R.id.textViewSection));
        assertEquals("2 of 3", text(episode, R.id.textViewPlaylistPosition));
        assertTrue(text(episode, R.id.textViewTrackTime).length() > 0);
        assertEquals(app.getResources().getStringArray(R.array.podcast_episode_descriptions)[1],
                text(episode, R.id.textViewDescription));
    }

    @Test
    public void trackInfoShowsTheTagsReadFromTheEpisodeFile() {
        Podcast36750 podcast = startPodcast();
        row(podcast, 1).findViewById(R.id.track_info).performClick();
        // While the tags are read, a ProgressDialog is the latest dialog; after Host.run() the
        // AlertDialog replaces it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tools of the Trade", text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Artist: Mivorio Hosts\nAlbum: Mivorio Podcast\nYear: 2022\n\n"
                + "The editors, builds and test tools we use every day.", text(dialog, android.R.id.message));
        // The flag is set while the info dialog is open and cleared once it is dismissed.
        assertTrue(podcast.showingTrackInfo);
        dialog.dismiss();
        Host.run();
        assertFalse(podcast.showingTrackInfo);
    }

    @Test
    public void trackInfoOfAMissingFileFailsAndOfAStreamShowsAtOnce() {
        Playlist shared = playlist(Podcast36750.PLAYLIST_ID, new String[] { "CACHEABLE", "STREAM" });
        shared.getItem(1).description = "Live &bogus; talk";
        Podcast36750_PlaylistManager.setSharedPlaylist(shared);
        Podcast36750 podcast = startPodcast();

        row(podcast, 0).findViewById(R.id.track_info).performClick();
        Host.run();
        // Item 0 is CACHEABLE with a URL the site answers with 404, so no tags are read and a
        // toast reports the error.
        assertEquals(app.getString(R.string.track_info_error), ShadowToast.getTextOfLatestToast());

        row(podcast, 1).findViewById(R.id.track_info).performClick();
        // No Host.run() here: for a STREAM item the dialog is already showing straight after the
        // click.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A description HtmlParser can't read is kept, and shown as it is.
        assertEquals("Live &bogus; talk", text(dialog, android.R.id.message));
        assertEquals("Live &bogus; talk", podcast.lastBadHtml);
    }

    @Test
    public void settingsShowThePlayModeAndChangeIt() {
        PodcastPreferences settings = start(PodcastPreferences.class, null);
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored, the mode is STREAM.
        assertEquals("Stream the episode", mode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(app));

        fragment.getPreferenceManager().showDialog(mode);
        Host.run();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the list is the DOWNLOAD entry, as the summary and getPlayMode show next.
        shadowOf(dialog.getListView()).performItemClick(1);
        Host.run();
        assertEquals("Download, then play", mode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(app));

        // Play on an episode now downloads it to the cache, then plays it from there.
        AudioCacheService.registerCache("audio_cache.dat", null);
        startPodcast();
        Host.bindable(AudioService.class, AudioCacheService.class);
        Podcast36750_Episode episode = start(Podcast36750_Episode.class,
                new Intent(app, Podcast36750_Episode.class).putExtra("TRACK_INDEX", 0));
        episode.findViewById(R.id.imageButtonPlay).performClick();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        Host.mediaDuration(cache.getFilePath(Site.ROOT + "episodes/episode1.mp3"), 60000);
        // Host.until waits for each condition in turn: first the episode is cached, then the
        // player is playing, and it plays from the cache.
        Host.until(() -> cache.isCached(Site.ROOT + "episodes/episode1.mp3"));
        AudioService audio = Host.service(AudioService.class);
        Host.until(() -> audio.getState() == AudioService.State.Playing);
        assertTrue(audio.isPlayingFromCache());
    }

    @Test
    public void loadReportsNotFoundStaleBrokenAndCancelled() throws Exception {
        // With no saved file the status is NOT_FOUND. An empty file name gives ERROR_LOADING
        // instead.
        assertEquals("NOT_FOUND", status(send("LOAD", FILE)));
        assertEquals("ERROR_LOADING", status(send("LOAD", "")));

        new Playlist.Serializer(playlist("saved", new String[] { "CACHEABLE", "STREAM" })).save(app, FILE);
        // The file is then at least 10 ms old, more than the 5 ms MAX_AGE below, so the load
        // reports STALE and leaves no shared playlist.
        Thread.sleep(10);
        Intent stale = send(new Intent(PREFIX + "action.LOAD", null, app, Podcast36750_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals("STALE", status(stale));
        assertNull(Podcast36750_PlaylistManager.getSharedPlaylist());

        // Without MAX_AGE a day is allowed.
        Intent loaded = send("LOAD", FILE);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        Playlist playlist = Podcast36750_PlaylistManager.getSharedPlaylist();
        assertEquals("saved", playlist.id);
        assertEquals(2, playlist.size());
        assertTrue(playlist.getItem(1).isStream());
        // Item order and URLs survive the save: item 0 is still missing0.mp3 and item 1 is still a
        // stream.
        assertEquals(Site.ROOT + "episodes/missing0.mp3", playlist.getItem(0).url);

        try (FileOutputStream out = app.openFileOutput("broken.dat", 0)) {
            out.write("not a playlist".getBytes());
        }
        // A file that does not parse as a playlist gives ERROR_LOADING rather than NOT_FOUND.
        assertEquals("ERROR_LOADING", status(send("LOAD", "broken.dat")));

        send("CANCEL", null);
        // After CANCEL, the next LOAD answers with the ERROR broadcast and status
        // CANCELLED_LOADING.
        Intent cancelled = send("LOAD", FILE);
        assertEquals(PREFIX + "broadcast.ERROR", cancelled.getAction());
        assertEquals("CANCELLED_LOADING", status(cancelled));
    }

    @Test
    public void expandBuildsFromTheArraysOrReportsAnError() {
        Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Podcast36750_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.podcast_episode_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.podcast_episode_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.podcast_episode_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.play_mode_values);
        // With no shared playlist to add to, expanding fails even though all four arrays are
        // given.
        assertEquals("ERROR_EXPANDING", status(send(expand)));

        Podcast36750_PlaylistManager.setSharedPlaylist(playlist("p", new String[0]));
        // Two track types for three files.
        assertEquals("ERROR_EXPANDING", status(send(expand)));

        // Same intent, now with a track-type array that matches the three files.
        Intent expanded = send(expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.podcast_episode_track_types));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        Playlist playlist = Podcast36750_PlaylistManager.getSharedPlaylist();
        // Expanding adds tracks to the existing playlist, so the id "p" is kept. The new playlist
        // is not written to FILE.
        assertEquals("p", playlist.id);
        assertEquals(3, playlist.size());
        assertEquals(Site.ROOT + "episodes/episode3.mp3", playlist.getItem(2).url);
        assertTrue(playlist.getItem(2).isCacheable());
        assertFalse(app.getFileStreamPath(FILE).exists());

        // An expansion that waited behind a cancel reports only that
        send("CANCEL", null);
        assertEquals("CANCELLED_EXPANDING", status(send(expand)));
        // Only one broadcast arrives: the cancellation, not an error or an expanded result.
        assertEquals(1, broadcasts.size());

        Playlist.Builder builder = new Playlist.Builder("b", "B");
        builder.cancel();
        // Once a builder is cancelled, addTracks still returns it but build() gives null.
        assertNull(builder.addTracks(new String[] { "u" }, new String[] { "t" }, new String[] { "d" }, new String[] { "STREAM" }).build());
        assertTrue(builder.isCancelled());
        // An unknown track type such as "VIDEO" also makes build() return null.
        assertNull(new Playlist.Builder("b", "B").addTracks(new String[] { "u" }, new String[] { "t" }, new String[] { "d" }, new String[] { "VIDEO" }).build());
    }

    @Test
    public void playlistAndItemRules() throws Exception {
        Playlist playlist = playlist("a", new String[] { "CACHEABLE", "LOCAL" });
        // Out-of-range indexes, above or below, give null rather than throwing.
        assertNull(playlist.getItem(2));
        assertNull(playlist.getItem(-1));
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        playlist.setCurrentIndex(1);
        assertSame(playlist.getItem(1), playlist.getCurrentItem());
        // isSameAs compares ids only: "a" matches a playlist "a" with no tracks, and null never
        // matches.
        assertTrue(playlist.isSameAs(playlist("a", new String[0])));
        assertFalse(playlist.isSameAs(playlist("b", new String[0])));
        assertFalse(playlist.isSameAs(null));

        AudioItem item = playlist.getItem(1);
        item.duration = 95;
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewound so createFromParcel reads from the start of what writeToParcel wrote.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // The copy keeps title, duration and the LOCAL type, and matches the original item but not
        // item 0 or null.
        assertTrue(copy.matches(item));
        assertFalse(copy.matches(playlist.getItem(0)));
        assertFalse(copy.matches(null));
        assertEquals("Track 1", copy.title);
        assertEquals(95, copy.duration);
        assertTrue(copy.isLocalFile());

        // A cancelled serializer leaves the file alone.
        Playlist.Serializer serializer = new Playlist.Serializer(playlist);
        // Only the state is set; with CANCELLED, save() writes nothing and no file is created.
        serializer.state = Playlist.Serializer.State.CANCELLED;
        serializer.save(app, FILE);
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void parsersReadHtmlAndTags() throws Exception {
        final List<Object> results = new ArrayList<>();
        HtmlParser.Listener listener = new HtmlParser.Listener() {
            @Override
            public void onParsed(ParseResult result) {
                results.add(result.text);
            }

            @Override
            public void onParseError(String html, int code) {
                results.add(code);
            }
        };
        // Whitespace runs collapse to one space and a bare & stays, so "Q&A  &amp;\n more" becomes
        // "Q&A & more". Paragraph breaks and br become newlines, and &#233; becomes é.
        HtmlParser.parse("<p>Q&A  &amp;\n more</p><p>Two &#233;<br>three</p>", listener);
        HtmlParser.parse("cut <b", listener);
        HtmlParser.parse("&nosuch;", listener);
        // A cut-off tag reports code -1 and an unknown entity reports code -3, each through
        // onParseError.
        assertEquals(Arrays.<Object>asList("Q&A & more\nTwo \u00e9\nthree", -1, -3), results);

        // A WAV header holds no tags the reader accepts, so read() gives null.
        assertNull(TrackTags.read(new ByteArrayInputStream("RIFF....WAVEfmt ".getBytes())));
    }
}
