/*
 * Detail screen that pages through a channel's items, one fragment per cursor row. The pager comes
 * from the layout, and FeedPagerAdapter builds each page from its row: title, link, body text via
 * getBodyText, and a relative publish date. getMenuId picks one of two menus depending on whether
 * links open in the app and the current item has a link.
 */
package com.mivorio.dev483435.app956671;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

import unnamed.CursorFragmentPagerAdapter;
import unnamed.DateUtils;

public class RSSClassicContentActivity extends RSSContentActivity {

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_classic_content_activity);
    }

    @Override
    protected final void readExtras(Bundle extras) {

    }

    @Override
    protected final ViewPager createViewPager() {
        return (WebViewPager)findViewById(R.id.imageFlipper);
    }

    @Override
    protected final CursorFragmentPagerAdapter createPagerAdapter() {
        return new FeedPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Moves the adapter's cursor to the current page as a side effect before reading its link.
     */
    @Override
    protected final int getMenuId() {
        String link = "";
        Cursor cur = pagerAdapter.getCursor();
        if (cur != null && viewPager != null) {
            cur.moveToPosition(viewPager.getCurrentItem());
            link = cur.getString(cur.getColumnIndexOrThrow("link"));
        }
        // A link that is null or empty falls back to the classic menu even when openLinkInApp is
        // set.
        if (openLinkInApp && link != null && !link.equals(""))
            return R.menu.rss_detail_demo;
        else
            return R.menu.rss_classic_detail_demo;
    }

    public final class FeedPagerAdapter extends CursorFragmentPagerAdapter {
        public FeedPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }
        @Override
        public final Fragment createFragment(Cursor cur) {
            String title = cur.getString(cur.getColumnIndexOrThrow("title"));
            String link = cur.getString(cur.getColumnIndexOrThrow("link"));
            String body = getBodyText(cur);
            // Stays empty when pubdate is missing or cannot be parsed.
            String description = "";
            String pubDate = cur.getString(cur.getColumnIndexOrThrow("pubdate"));
            if (pubDate != null && !pubDate.equals("")) {
                Date todayDate = new Date();
                Date pubDateDate = DateUtils.parse(pubDate);
                if (pubDateDate != null)
                    description = DateUtils.formatRelative(pubDateDate, todayDate);
            }
            // openLinkInApp comes from the launching intent and is passed to every page.
            return RSSContentFragment.newInstance(title, link, body, description, openLinkInApp);
        }
    }
}
