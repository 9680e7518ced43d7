/*
 * Base screen that lists the items of one RSS channel and keeps that channel fresh. onCreate
 * resolves the feed URL, registers a start receiver, calls refreshFeed and then starts loader 1,
 * whose query filters on the channelId that refreshFeed resolved. refreshFeed inserts a channel
 * row for the URL, reads its last_update column, and if a refresh is due it registers a response
 * receiver, clears last_update and starts RssService. The response receiver writes the new
 * last_update and ends the refresh. A non-null responseReceiver marks a refresh in progress and
 * blocks further refreshFeed calls. onPause unregisters both receivers and stops the service. Item
 * taps are routed by getItemAction, and shares go out as plain text.
 */
package com.mivorio.dev483435.app956671;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import unnamed.ActivityLauncher;
import unnamed.ActivityTitles;
import unnamed.AdLoader;
import unnamed.DateUtils;
import unnamed.FeedItemListeners;
import unnamed.IntentLauncher;
import unnamed.RefreshProgress;
import unnamed.RssContract;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks, FeedItemListeners.OnItemClickListener, FeedItemListeners.OnItemShareListener {
    /**
     * Stays -1 until onCreate fills it from ActivityTitles, unless a subclass has set it earlier;
     * it selects the list title passed to the detail screen.
     */
    int parentIndex = -1;
    /**
     * Stays -1 until refreshFeed finds the channel row, so a loader created before that would
     * match no items.
     */
    private long channelId = -1;
    /**
     * Null until onCreateOptionsMenu runs; the indicator methods check it and fall back to
     * progressPending.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    /**
     * Non-null only while a fetch started by refreshFeed is awaiting its result.
     */
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;
    /**
     * Values returned by getItemAction; onItemClick switches on them.
     */
    public static final class ItemAction {
        protected ItemAction() {
        }
        public static final int DETAIL = 1;
        public static final int IN_APP = 2;
        public static final int EXTERNAL = 3;
        private static final int[] ALL_VALUES = { DETAIL, IN_APP, EXTERNAL };
        public static int[] getValues() {
            // Returns a copy, so callers cannot alter the shared array.
            return ALL_VALUES.clone();
        }
    }
    protected abstract int getItemAction();
    protected abstract void prepareIntent(Intent intent);

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cur = (Cursor) data;
        // Only loader id 1 exists; results from any other id are dropped.
        switch(loader.getId()) {
            case 1: {
                swapCursor(cur);
                break;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    protected abstract String getAnalyticsType();

    protected abstract String getAnalyticsTitle();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            feedUrl = getFeedUrl();
            // A subclass may set parentIndex before this runs; -1 means it is still unset.
            if(parentIndex == -1) {
                parentIndex = ActivityTitles.getId(this);
        }
        // Registered before refreshFeed so a start broadcast for this feed can show the indicator.
        registerStartReceiver();
        // Must run before initLoader, because onCreateLoader reads channelId, which refreshFeed
        // sets from the inserted channel URI.
        refreshFeed(false);
        // This tells the framework to try to assign the cursorLoader that was initialized during a previous activation.
        // Else, a new loader is created.
        if (feedUrl != null && !feedUrl.equals(""))
            getSupportLoaderManager().initLoader(1, null, this);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.adMobLinearLayout));
    }

    /**
     * Set in onCreate. Both receivers compare incoming URLs against this screen's value.
     */
    private String feedUrl;

    protected abstract String getFeedUrl();

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] projection = { "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };

        // channelId is read when the loader is created, so a later change to it does not affect
        // this loader's query.
        String[] selectionArgs = { Long.toString(channelId) };
        CursorLoader cursorLoader = new CursorLoader(this, RssContract.Items.CONTENT_URI, projection, "channel_id = ?", selectionArgs, null);
        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        swapCursor(null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again here because onPause unregisters it and sets it to null.
        registerStartReceiver();
        // Not forced, so a resume within five minutes of the last completed refresh starts no
        // fetch.
        refreshFeed(false);
        }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
            }

    /**
     * Safe to call repeatedly; the null check and reset make later calls no-ops.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    @Override
        public void onPause() {
            super.onPause();
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        // Together with stopService, this drops a refresh in flight; its cleared last_update makes
        // the next refreshFeed fetch again.
        unregisterResponseReceiver();
        hideRefreshIndicator();

        Intent intent = new Intent(this, RssService.class);
        stopService(intent);
        }

    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app956671.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    protected abstract Class<?> getDetailActivityClass();

    public final void refreshFeed(boolean forceUpdate) {
            // Skipped entirely while a response receiver is registered, so taps on Refresh during
            // a fetch do nothing, and skipped for a missing or empty URL.
            if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put("title", feedUrl);
                values.put("link", feedUrl);
                // The URL serves as both title and link; channelId is taken from the URI returned
                // here.
                Uri channelUri = resolver.insert(RssContract.Channels.CONTENT_URI, values);

                boolean needUpdate = false;

                String today = DateUtils.now(); // today ... right this moment!
                Cursor cur = resolver.query(channelUri, null, null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    // parseId reads the numeric last path segment of the returned URI.
                    channelId = ContentUris.parseId(channelUri);
                    if (forceUpdate)
                        needUpdate = true;
                    else {
                        // An empty or null value means the last fetch never completed, so a
                        // refresh is due.
                        String last_update = cur.getString(cur.getColumnIndexOrThrow("last_update"));
                        if (last_update == null || last_update.equals(""))
                            needUpdate = true;
                        else {
                            Date lastUpdateDate = DateUtils.parse(last_update);
                            if (lastUpdateDate != null) {
                                // The feed will not be updated more often than every 5 minutes
                                Calendar newUpdateTime = Calendar.getInstance();
                                newUpdateTime.setTime(lastUpdateDate);
                                newUpdateTime.add(Calendar.MINUTE, 5);
                                Date upd = newUpdateTime.getTime();
                                Date now = DateUtils.parse(today);
                                // Stays -1 if now cannot be parsed, which counts as due. Example:
                                // last update 10:00 gives upd 10:05; at 10:03 compareTo is
                                // positive and nothing happens, while at 10:06 it is negative and
                                // a refresh starts.
                                int result = -1;
                                if (upd != null && now != null)
                                    result = upd.compareTo(now);
                                if (result < 0)
                                    needUpdate = true;
                            } else
                                // If the update date was invalid force the feed to refresh
                                needUpdate = true;
                        }
                    }
                    cur.close();
                }

                if (needUpdate) {
                    // A refresh forced from the menu skips prepareFetch.
                    if (!forceUpdate)
                    prepareFetch();

                    IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app956671.intent.action.FEED_PROCESSED");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    responseReceiver = new RSSResponseReceiver();
                    registerReceiver(responseReceiver, filter);

                    ContentValues cv = new ContentValues();
                    // Cleared before the fetch, so if the result never arrives the next call sees
                    // an empty value and fetches again.
                    cv.put("last_update", "");
                    resolver.update(RssContract.Channels.CONTENT_URI, cv, "_id=?", new String[] {"" + channelId});

                    // The service receives the URL, the channel id and fixed options for media and
                    // for keeping old items.
                    Intent serviceIntent = new Intent(this, RssService.class);
                    serviceIntent.putExtra("URL", feedUrl);
                    serviceIntent.putExtra("CHANNEL_ID", channelId);
                    serviceIntent.putExtra("MEDIA_SUPPORT", true);
                    serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                    startService(serviceIntent);
                }
                else
                    unregisterResponseReceiver();
            }
        }

    /**
     * If the menu item does not exist yet, the request is stored in progressPending and replayed
     * by onCreateOptionsMenu.
     */
    protected final void showRefreshIndicator() {
        if (refreshItem != null) {
            RefreshProgress.show(refreshItem);
            progressPending = false;
        }else {
            progressPending = true;
        }
    }

    protected final void hideRefreshIndicator() {
        if (refreshItem != null)
            RefreshProgress.hide(refreshItem);
        // Runs even when the menu item is missing, so subclasses are told the refresh ended in
        // every case.
        resetRefreshState();
        progressPending = false;
    }

    // Called once a refresh of the feed has finished.
    protected abstract void resetRefreshState();

    // Called before a refresh that the user did not request.
    protected abstract void prepareFetch();

        @Override
        public final void onItemClick(Cursor cur, int position) {
            String link = "";
            // A negative position ignores the tap.
            if (position >= 0) {
                link = cur.getString(cur.getColumnIndexOrThrow("link"));
                Intent intent = null;
                switch (getItemAction()) {
                    // DETAIL and IN_APP open the same detail screen with the same extras, except
                    // that OPEN_LINK_IN_APP is true only for IN_APP.
                    case ItemAction.DETAIL:
                        intent = new Intent(this, getDetailActivityClass());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("OPEN_LINK_IN_APP", false);
                        intent.putExtra("POSITION", position);
                        intent.putExtra("CHANNELID", channelId);
                        // parentIndex picks which title the detail screen shows in its toolbar.
                        intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActivityTitles.getTitle(this, parentIndex));
                        intent.putExtra("SUPPRESS_ADMOB", false);
                        intent.putExtra("SUPPRESS_ADS", false);
                        intent.putExtra("UP_INTENT", getUpIntent());
                        intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                        intent.putExtra("ThemeResourceId", R.style.AppTheme_NoActionBar);
                        break;
                    case ItemAction.IN_APP:
                        intent = new Intent(this, getDetailActivityClass());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("OPEN_LINK_IN_APP", true);
                        intent.putExtra("POSITION", position);
                        intent.putExtra("CHANNELID", channelId);
                        intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ActivityTitles.getTitle(this, parentIndex));
                        intent.putExtra("SUPPRESS_ADMOB", false);
                        intent.putExtra("SUPPRESS_ADS", false);
                        intent.putExtra("UP_INTENT", getUpIntent());
                        intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                        intent.putExtra("ThemeResourceId", R.style.AppTheme_NoActionBar);
                        break;
                    // This case leaves intent null, so no activity launch follows the browser
                    // attempt.
                    case ItemAction.EXTERNAL:
                        try {
                            IntentLauncher.openInBrowser(this, link);
            } catch (ActivityNotFoundException ex) {
                            // No browser on the device
                            Toast.makeText(this, R.string.no_browser, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                if(intent != null) {
                    // Subclasses may add or change extras here before the launch.
                    prepareIntent(intent);
                    try {
                        ActivityLauncher.start(this, intent);
                    } catch(ActivityNotFoundException ex) { }
            }
        }
        }

        @Override
        public final void onItemShare(Cursor cur, int position) {
            if (position >= 0) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // Example: title "News" and link L give the text "News: " followed by L; with an
                // empty title only the link is sent.
                String title = String.valueOf(cur.getString(cur.getColumnIndexOrThrow("title")));
                String link = cur.getString(cur.getColumnIndexOrThrow("link"));
                if (!title.equals(""))
                    title += ": ";
                sendIntent.putExtra(Intent.EXTRA_TEXT, title + link);
                // Wrapped in a chooser so the user picks the target app.
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_feed)));
            }
        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Can return null if the inflated menu has no refresh item; the indicator methods handle
        // that.
        refreshItem = menu.findItem(R.id.action_refresh);
        if (progressPending)
            showRefreshIndicator();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id != R.id.action_refresh)
            return super.onOptionsItemSelected(item);
        else {
            // Forced, so the five-minute limit is skipped, but the in-progress guard in
            // refreshFeed still applies.
            refreshFeed(true);
            return true;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.adMobLinearLayout));
    }

    protected abstract Intent getUpIntent();

    /**
     * Registered from onCreate or onResume until onPause; it only turns on the refresh indicator.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retrieve data from bundle
            final String feedUrl = intent.getStringExtra("URL");
            if(feedUrl == null || !feedUrl.equals(RSSActivityBase.this.feedUrl))
                return;
            showRefreshIndicator();
        }
    }

    /**
     * Registered by refreshFeed for FEED_PROCESSED broadcasts and removed once the matching feed
     * reports completion.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Retrieve data from bundle
            final String feedUrl = intent.getStringExtra("URL");
            final boolean starting = intent.getBooleanExtra("STARTING", false);
            if (intent.getAction().equals("com.mivorio.dev483435.app956671.intent.action.FEED_STARTING")) {
                showRefreshIndicator();
                return;
            }
            if(feedUrl == null || !feedUrl.equals(RSSActivityBase.this.feedUrl))
                return;
            // A progress message with STARTING set only shows the indicator and leaves the refresh
            // open.
            if (starting) {
                showRefreshIndicator();
                return;
            }

            hideRefreshIndicator();
            // Unregistering clears responseReceiver, so refreshFeed can run again.
            unregisterResponseReceiver();

            // Remember when the channel was last refreshed
            String today = DateUtils.now(); // today ... right this moment!
            ContentResolver resolver = getContentResolver();
            ContentValues cv = new ContentValues();
            // Writing a real time here restarts the five-minute limit that refreshFeed checks.
            cv.put("last_update", today);
            resolver.update(RssContract.Channels.CONTENT_URI, cv, "_id=?", new String[] {"" + channelId});
            }
        }
    }
