/*
 * Base for detail screens that page through one channel's items. onCreate reads the extras sent by
 * the list screen, builds the pager and adapter through subclass hooks and starts loader 1. The
 * loader selects the channel's items, optionally only those at or after the channel's stored
 * refresh time. When the cursor arrives, the adapter receives it and the pager jumps to the tapped
 * position. The menu adds an always-visible share action, and Up uses the passed-in intent when
 * one was given.
 */
package com.mivorio.dev483435.app956671;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import unnamed.ActivityLauncher;
import unnamed.AdConfig;
import unnamed.AdLoader;
import unnamed.CursorFragmentPagerAdapter;
import unnamed.RssContract;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {
    String title = "";
    boolean openLinkInApp = false;
    /**
     * No code in this class reads or writes it.
     */
    int pageIndex = -1;
    protected CursorFragmentPagerAdapter pagerAdapter;
    private Intent upIntent;

    @Override
    public void onLoadFinished(Loader loader, Object data) {

        // Only loader id 1 exists; other ids are ignored.
        Cursor cur = (Cursor) data;
        switch (loader.getId()) {
            case 1:
                if(pagerAdapter != null)
                    pagerAdapter.swapCursor(cur);
                if(viewPager != null) {
                    // Moves without animation, then calls onPageSelected directly so the subclass
                    // hook sees the first page.
                    viewPager.setCurrentItem(initialPosition, false);
                    onPageSelected(initialPosition);
                }
                break;
        }
    }

    /**
     * Stays 0 without extras; with extras but no CHANNELID it becomes -1.
     */
    private long channelId = 0;
    private boolean suppressAdMob, suppressAds;
    private boolean onlyShowFeedItems = false;
    /**
     * Stays -1 when there are no extras; with extras but no POSITION it becomes 0.
     */
    private int initialPosition = -1;

    /**
     * Tries content, then description, then summary, and returns an empty string if none has text.
     * Example: content null, description "", summary "Hi" gives "Hi".
     */
    protected static String getBodyText(Cursor item) {
        String body = item.getString(item.getColumnIndexOrThrow("content"));
        if(body == null || body.equals("")) {
            body = item.getString(item.getColumnIndexOrThrow("description"));
        }
        if(body == null || body.equals("")) {
            body = item.getString(item.getColumnIndexOrThrow("summary"));
            if(body == null)
                body = "";
        }
        return body;
    }

    protected abstract void readExtras(Bundle extras);
    protected abstract int getMenuId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            initialPosition = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            title = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
            // Runs after the common extras are read, so a subclass can override them.
            readExtras(extras);
        }
        // getString returns null when the title extra is absent, so it is normalized before use as
        // the toolbar title.
        if(title == null)
            title = "";
        setToolbarTitle(title);

        viewPager = createViewPager();
        // Keeps two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);

        pagerAdapter = createPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        // Set up after the adapter is attached, because onLoadFinished hands the cursor to
        // pagerAdapter.
        getSupportLoaderManager().initLoader(1, null, this);

        if(!suppressAds)
            AdLoader.load(this, (LinearLayout) findViewById(R.id.adMobLinearLayout), AdConfig.Placement.DEFAULT, suppressAdMob);
    }

    protected ViewPager viewPager;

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

        String selection = "channel_id = ?";
        String argument = Long.toString(channelId);
        String[] selectionArgs = { argument };

        // Only loads items from the last refresh of the channel
        if(onlyShowFeedItems) {
            String lastUpdate = null;
            // The preference key is the channel id as text. Example: channel 7 with a stored value
            // S gives selection "channel_id = ? AND last_update >= ?" and args {"7", S}. Without a
            // stored value, only the channel filter applies.
            SharedPreferences prefs = getSharedPreferences("com.mivorio.dev483435.app956671.RssRefreshDates", Context.MODE_PRIVATE);
            if(prefs != null)
                lastUpdate = prefs.getString(argument, null);
            if(lastUpdate != null) {
                selection += " AND last_update >= ?";
                selectionArgs = new String[] { argument, lastUpdate};
            }
        }

        CursorLoader cursorLoader = new CursorLoader(this, RssContract.Items.CONTENT_URI, projection, selection, selectionArgs, null);
        return cursorLoader;
    }

    @Override
    public void onLoaderReset(Loader loader) {
        pagerAdapter.swapCursor(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return title;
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        if(!suppressAds)
        AdLoader.load(this, (LinearLayout) findViewById(R.id.adMobLinearLayout), AdConfig.Placement.DEFAULT, suppressAdMob);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // getMenuId is called on every menu build, so a subclass can choose the menu from the
        // current page.
        inflater.inflate(getMenuId(), menu);

        // The share item is added in code after the inflated menu, not declared in it.
        MenuItem share = menu.add(0, R.id.action_share, 0, R.string.share);
        if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_action_share_white);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                if(upIntent != null) {
                    ActivityLauncher.start(this, upIntent);
                    return true;
                }
                // else ... execute share
            case R.id.action_share:
        // Shares the current page's row only when the cursor exists and is not empty; otherwise
        // the tap is consumed and nothing is sent.
        int currentItem = viewPager.getCurrentItem();
        Cursor cur = pagerAdapter.getCursor();
        Intent intent = null;
        if(currentItem >= 0 && cur != null && cur.getCount() > 0) {
            cur.moveToPosition(currentItem);
            String title = cur.getString(cur.getColumnIndexOrThrow("title"));
            String link = cur.getString(cur.getColumnIndexOrThrow("link"));
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            title = String.valueOf(title);
            if (!title.equals(""))
                title += ": ";
            // Same "title: link" text as in the list screen, but started directly without a
            // chooser.
            intent.putExtra(Intent.EXTRA_TEXT, title + link);
        }
        if (intent != null)
            startActivity(intent);
        return true;
        default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected abstract ViewPager createViewPager();

    protected abstract CursorFragmentPagerAdapter createPagerAdapter();

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {}
}
