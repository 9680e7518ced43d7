/*
 * Shows one podcast's episodes in a list and lets the user open an episode or view a track's info.
 * On create it reuses the manager's shared playlist when that already holds this podcast's
 * episodes; otherwise it asks the manager service to load the saved file. A local broadcast
 * receiver then either shows the loaded playlist or, on a not-loaded reply, builds the podcast
 * details and starts an expand request. The track-info path runs through shared fields:
 * showTrackInfo cancels any earlier tag load, the tag or stream callbacks fill the trackInfo
 * fields, start an HTML parse of the description and show the managed dialog, and those fields are
 * saved and restored so the dialog survives recreation.
 */
package com.mivorio.dev483435.app956671;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.HtmlParser;
import unnamed.ParseResult;
import unnamed.TrackTags;
import unnamed.TrackTagsListener;

/**
 * The podcast: lists its episodes. The playlist comes from the file Podcast36750_PlaylistManager
 * saved, or, when there is none, is expanded from the app's episode arrays and then saved.
 * Tapping an episode opens its episode screen; its Info button shows the track's tags and
 * description (dialog 2, with dialog 3 while the tags load).
 */
public class Podcast36750 extends MivorioActivity {
    /**
     * Id the shared playlist must carry to be shown here; a loaded or expanded reply is acted on
     * only when its playlist id extra equals it.
     */
    static final String PLAYLIST_ID = "Podcast36750";
    /**
     * File the manager loads from, and saves the expanded playlist to.
     */
    static final String PLAYLIST_FILE = "Podcast36750_playlist.dat";

    /**
     * Prefix of the extra keys exchanged with the manager; each key is this prefix plus a name
     * such as PLAYLIST_ID or FILENAME.
     */
    private static final String EXTRA = "com.mivorio.dev483435.app956671.PlaylistManager.extra.";
    /**
     * Ids passed to showDialog, removeDialog and onCreateDialog; the loading dialog is removed
     * before the info dialog is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;
    /**
     * One helper shared by every instance of this screen.
     */
    private static final MivorioActivity.ParentNavigationHelper parentHelper = new MivorioActivity.ParentNavigationHelper();

    /** The last description that HtmlParser could not read; it is then shown as it is. */
    String lastBadHtml;
    /**
     * Title and text parts of the track-info dialog; they outlive the dialog, are saved in this
     * order by onSaveInstanceState and are joined into the message by trackInfoMessage.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment a track-info dialog is shown until the current one is dismissed; it
     * decides whether the fields are saved.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * Item the track info is being shown for; a parse result for any other item is dropped.
     */
    private AudioItem trackInfoItem;
    /**
     * The tag load in flight, or null; it is cancelled before each new request and on destroy.
     */
    private AsyncTask<?, ?, ?> trackTagsTask;
    /**
     * The info dialog last built by onCreateDialog, used to refresh its message after parsing and
     * to tell a stale dismissal from the current one.
     */
    private AlertDialog trackInfoDialog;
    private EpisodeAdapter adapter;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private PlaylistReceiver playlistReceiver;

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.material_parents);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.podcast_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast36750);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The track-info dialog is restored after super.onCreate, so its fields come back first.
        if (savedInstanceState != null && savedInstanceState.getBoolean("showingTrackInfo")) {
            // The array follows the order written in onSaveInstanceState: title, artist, album,
            // year, shoutcast, description.
            String[] info = savedInstanceState.getStringArray("trackInfo");
            trackInfoTitle = info[0];
            trackInfoArtist = info[1];
            trackInfoAlbum = info[2];
            trackInfoYear = info[3];
            trackInfoShoutcast = info[4];
            trackInfoDescription = info[5];
            showingTrackInfo = true;
        }
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.podcast_title);

        // The adapter is both the list's data source and its click listener; it reads playlist,
        // which stays null, giving zero rows, until showPlaylist runs.
        adapter = new EpisodeAdapter();
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(adapter);

        // The receiver is registered before any load is started, so the manager's reply has
        // somewhere to go.
        String prefix = Podcast36750_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // A shared playlist is reused only if it is this podcast's and not empty; an empty one
        // with this id still leads to a load.
        Playlist shared = Podcast36750_PlaylistManager.getSharedPlaylist();
        if (shared != null && PLAYLIST_ID.equals(shared.id) && shared.size() > 0) {
            showPlaylist(shared);
        } else {
            // The manager answers with one of the three broadcasts registered above.
            startService(Podcast36750_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always written, so a restore sees false when no dialog was up and never reads the array.
        outState.putBoolean("showingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            outState.putStringArray("trackInfo", new String[] { trackInfoTitle, trackInfoArtist,
                    trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription });
        }
    }

    @Override
    protected void onDestroy() {
        // The tag load is cancelled and the receiver unregistered, so this finished activity gets
        // no more playlist broadcasts.
        cancelTrackTags();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void showPlaylist(Playlist shared) {
        // The playlist is marked with the episode screen and source name before it is kept; the
        // object itself stays the one the manager shares.
        shared.detailClassName = Podcast36750_Episode.class.getName();
        shared.sourceName = "Podcast36750";
        playlist = shared;
        adapter.notifyDataSetChanged();
    }

    /**
     * No saved playlist: the podcast's own details become the shared playlist, which the manager
     * then expands with the episodes from the arrays and saves.
     */
    private void expandPlaylist() {
        // The builder carries only the podcast's details; the episodes are added by the manager's
        // expand pass.
        Playlist.Builder details = new Playlist.Builder(PLAYLIST_ID, getString(R.string.podcast_title));
        details.description = getString(R.string.podcast_description);
        details.link = getString(R.string.podcast_link);
        details.author = getString(R.string.podcast_author);
        Playlist podcast = details.build();
        podcast.detailClassName = Podcast36750_Episode.class.getName();
        podcast.sourceName = "Podcast36750";
        Podcast36750_PlaylistManager.setSharedPlaylist(podcast);

        // The resource ids of four parallel arrays are passed rather than their contents, each
        // under EXTRA plus a name.
        Intent intent = new Intent(Podcast36750_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, Podcast36750_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.podcast_episode_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.podcast_episode_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.podcast_episode_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.podcast_episode_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // Makes the manager write the result to PLAYLIST_FILE, so later starts load it instead of
        // expanding again.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void openEpisode(int index) {
        Intent intent = new Intent(this, Podcast36750_Episode.class);
        // Only the list position is passed; it is also the track's index in the playlist, since
        // the adapter maps rows one to one.
        intent.putExtra("TRACK_INDEX", index);
        startActivity(intent);
    }

    /**
     * A stream has no file whose tags could be read, so its dialog shows at once.
     */
    private void showTrackInfo(AudioItem item) {
        // Any earlier tag load is cancelled before trackInfoItem changes, so at most one request
        // is in flight.
        cancelTrackTags();
        trackInfoItem = item;
        if (item.isStream()) {
            new ShowStreamTrackInfo(this, item).run();
            return;
        }
        // The loading dialog stays until a tag callback or the error runnable removes it, or the
        // user cancels it.
        showDialog(DIALOG_LOADING_TRACK_INFO);
        // The load reports to TagsLoadedListener for this item, or to ShowTrackInfoError; its
        // handle is kept so it can be cancelled.
        trackTagsTask = TrackTags.load(item.url, new TagsLoadedListener(this, item), new ShowTrackInfoError(this));
    }

    /**
     * Ends the tag loading, so no earlier request shows its dialog later.
     */
    private void cancelTrackTags() {
        if (trackTagsTask != null) {
            // cancel(true) may interrupt the running task; the field is cleared so a second call
            // does nothing.
            trackTagsTask.cancel(true);
            trackTagsTask = null;
        }
    }

    /**
     * Joins the fields into the dialog text: one formatted line each for a non-empty artist, album
     * and year, then shoutcast, then a blank line before the description; trim drops the trailing
     * newline. For example, artist set, album and year empty and description D give the artist
     * line, a blank line, then D.
     */
    private String trackInfoMessage() {
        StringBuilder message = new StringBuilder();
        appendLine(message, R.string.track_info_artist, trackInfoArtist);
        appendLine(message, R.string.track_info_album, trackInfoAlbum);
        appendLine(message, R.string.track_info_year, trackInfoYear);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            message.append(trackInfoShoutcast).append('\n');
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (message.length() > 0)
                message.append('\n');
            message.append(trackInfoDescription);
        }
        return message.toString().trim();
    }

    private void appendLine(StringBuilder message, int format, String value) {
        // Null and empty values add nothing, so missing tags leave no labelled empty lines.
        if (value != null && value.length() > 0)
            message.append(getString(format, value)).append('\n');
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The dialog reads the fields only when created; removeDialog before each showDialog for a
        // new track makes a fresh dialog pick up the new fields.
        if (id == DIALOG_TRACK_INFO) {
            // Kept in the field so showParsedDescription can replace its message.
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(trackInfoTitle)
                    .setMessage(trackInfoMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // A dialog dropped for the next track reports its dismissal later; only the current
            // one ends showingTrackInfo.
            trackInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dialog == trackInfoDialog)
                        showingTrackInfo = false;
                }
            });
            return trackInfoDialog;
        }
        if (id == DIALOG_LOADING_TRACK_INFO) {
            // Cancelling this dialog, for example with back, ends the tag load, so no info dialog
            // follows.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.track_info_loading));
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    cancelTrackTags();
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The item's description, parsed from HTML, replaces the one the dialog shows.
     */
    private static void showParsedDescription(Podcast36750 podcast, AudioItem item, ParseResult result) {
        // The field is changed before the dialog, so a dialog rebuilt later also gets the parsed
        // text.
        if (item != podcast.trackInfoItem)
            return;
        podcast.trackInfoDescription = result.text;
        // The dialog is still null when the parse ends before showDialog; the field alone then
        // carries the text into the new dialog.
        if (podcast.trackInfoDialog != null)
            podcast.trackInfoDialog.setMessage(podcast.trackInfoMessage());
    }

    /**
     * Parses the track-info description, unless it is the HTML that failed last time.
     */
    private static void parseTrackInfoDescription(Podcast36750 podcast) {
        String html = podcast.trackInfoDescription;
        // A null description is skipped; one equal to lastBadHtml is shown raw without parsing it
        // again.
        if (html != null && !html.equals(podcast.lastBadHtml))
            HtmlParser.parse(html, new DescriptionParseListener(podcast, podcast.trackInfoItem));
    }

    /**
     * Drops the previous track-info dialog, so the next one is made for the new track.
     */
    private static void dropTrackInfoDialog(Podcast36750 podcast) {
        // removeDialog discards the managed instance so the next showDialog calls onCreateDialog
        // again with the new fields.
        podcast.removeDialog(DIALOG_TRACK_INFO);
        podcast.trackInfoDialog = null;
    }

    /**
     * A PendingIntent that has AudioService play the playlist's track at index (as player type
     * 2, the episode screen's).
     */
    public static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        // The PLAY action is sent straight to AudioService; only the index and player type go in
        // as extras.
        Intent intent = new Intent("com.mivorio.dev483435.app956671.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev483435.app956671.extra.TRACK_INDEX", index);
        intent.putExtra("com.mivorio.dev483435.app956671.extra.PLAYER_TYPE", 2);
        // Extras do not tell pending intents apart, so with FLAG_UPDATE_CURRENT two calls with the
        // same requestCode share one pending intent, the later extras replacing the earlier.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A not-loaded reply means there is no saved file, so the playlist is built from the
            // arrays; loaded and expanded replies both show the shared playlist, but only when the
            // reply names this podcast.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (PLAYLIST_ID.equals(intent.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                Playlist shared = Podcast36750_PlaylistManager.getSharedPlaylist();
                if (shared != null)
                    showPlaylist(shared);
            }
        }
    }

    final class EpisodeAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {
        @Override
        public int getCount() {
            // Zero rows while no playlist is shown, so the list stays empty during loading.
            return playlist != null ? playlist.size() : 0;
        }

        @Override
        public AudioItem getItem(int position) {
            return playlist.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; the title and the info button's tag are set again every time so a
            // reused row never keeps another episode's data.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.podcast_list_item, parent, false);
            ((TextView) view.findViewById(R.id.episode_title)).setText(getItem(position).title);
            View info = view.findViewById(R.id.track_info);
            // The position is stored on the info button so one shared listener knows which row's
            // button was tapped.
            info.setTag(position);
            info.setOnClickListener(this);
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap on the row itself opens the episode; the info button has its own listener
            // below.
            openEpisode(position);
        }

        @Override
        public void onClick(View view) {
            // Reads back the boxed position set in getView.
            AudioItem item = getItem((Integer) view.getTag());
            if (item != null)
                showTrackInfo(item);
        }
    }

    /**
     * Parse callback for one item's HTML. Results are handed back to the podcast.
     */
    static final class DescriptionParseListener implements HtmlParser.Listener {
        /**
         * Item the parse was started for; showParsedDescription compares it with trackInfoItem.
         */
        final Podcast36750 podcast;
        final AudioItem item;

        DescriptionParseListener(Podcast36750 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onParsed(ParseResult result) {
            showParsedDescription(this.podcast, this.item, result);
        }

        @Override
        public final void onParseError(String html, int code) {
            // Only an unknown entity or an unclosed tag keeps the HTML in lastBadHtml. Other codes
            // are ignored.
            if ((code == HtmlParser.ERROR_UNKNOWN_ENTITY) || (code == HtmlParser.ERROR_UNCLOSED_TAG)) {
                this.podcast.lastBadHtml = html;
            }
        }
    }

    /**
     * Fills the track-info fields from the loaded tags and then opens the track-info dialog.
     */
    static final class TagsLoadedListener implements TrackTagsListener {
        final Podcast36750 podcast;
        final AudioItem item;

        TagsLoadedListener(Podcast36750 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void onTagsLoaded(TrackTags tags) {
            // The loading dialog is closed and the old info dialog dropped before the fields
            // change, so the dialog about to show is built fresh.
            this.podcast.removeDialog(DIALOG_LOADING_TRACK_INFO);
            dropTrackInfoDialog(this.podcast);
            this.podcast.trackInfoTitle = this.item.title;
            // Without tags, artist, album and year are set to empty strings, so values from a previous
            // track do not carry over.
            if (tags != null) {
                this.podcast.trackInfoArtist = tags.artist;
                this.podcast.trackInfoAlbum = tags.album;
                this.podcast.trackInfoYear = tags.year;
            } else {
                this.podcast.trackInfoArtist = "";
                this.podcast.trackInfoAlbum = "";
                this.podcast.trackInfoYear = "";
            }
            // Always empty for these items.
            this.podcast.trackInfoShoutcast = "";
            // The raw description is shown first; the parse started next may replace it.
            this.podcast.trackInfoDescription = this.item.description;
            parseTrackInfoDescription(this.podcast);
            // Set before showDialog, so a save while the dialog is up keeps the fields.
            this.podcast.showingTrackInfo = true;
            // The finished task is released.
            this.podcast.cancelTrackTags();
            this.podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the track-info dialog with only title and description. Artist, album, year and shoutcast
     * are left empty, the same fields as a null-tag result.
     */
    static final class ShowStreamTrackInfo implements Runnable {
        final Podcast36750 podcast;
        final AudioItem item;

        ShowStreamTrackInfo(Podcast36750 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public final void run() {
            // Runs the same steps as TagsLoadedListener at once; there is no loading dialog for a
            // stream, so removing it only clears one left from an earlier request.
            this.podcast.removeDialog(DIALOG_LOADING_TRACK_INFO);
            dropTrackInfoDialog(this.podcast);
            this.podcast.cancelTrackTags();
            this.podcast.trackInfoTitle = this.item.title;
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
            this.podcast.trackInfoShoutcast = "";
            this.podcast.trackInfoDescription = this.item.description;
            parseTrackInfoDescription(this.podcast);
            this.podcast.showingTrackInfo = true;
            this.podcast.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Dismisses the loading dialog and shows a long toast from a string resource.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Podcast36750 podcast;

        ShowTrackInfoError(Podcast36750 podcast) {
            this.podcast = podcast;
        }

        @Override
        public final void run() {
            // The trackInfo fields and showingTrackInfo are left untouched, so no info dialog
            // opens.
            this.podcast.removeDialog(DIALOG_LOADING_TRACK_INFO);
            Toast.makeText(this.podcast, R.string.track_info_error, Toast.LENGTH_LONG).show();
        }
    }
}
