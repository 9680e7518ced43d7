/*
 * Shows cursor rows (title, link, media or thumb link, summary, publish date) as a swipeable pager
 * of full-screen photo pages, with the inner adapter turning each row into an
 * RSSPhotoContentFragment. readExtras reads the wallpaper, download and text flags from a bundle
 * and seeds the fragments' shared static caption flag, and onPrepareOptionsMenu then drops the
 * menu items those flags disable. The caption toggle flips captionVisible and pushes it to every
 * fragment the adapter tracks, while the scroll and selection callbacks reapply it to pages coming
 * into view. One Volley ImageLoader is created lazily and handed through the adapter to each
 * fragment.
 */
package com.mivorio.dev483435.app956671;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import unnamed.BitmapUtils;
import unnamed.CursorFragmentPagerAdapter;
import unnamed.DateUtils;

public class RSSPhotoContentActivity extends RSSContentActivity
        implements ViewPager.OnPageChangeListener {

    /**
     * Created on the first createPagerAdapter call and reused after that, so later adapters share
     * one request queue and the BitmapUtils cache.
     */
    private ImageLoader imageLoader;

    /**
     * Filled by readExtras; showWallpaperOption and downloadEnabled only decide which menu items
     * survive onPrepareOptionsMenu.
     */
    private boolean showWallpaperOption = false;
    private boolean downloadEnabled = false;
    private boolean textVisible = true;
    /**
     * Current caption toggle state, applied to every page by the toggle, the scroll callbacks and
     * new fragments.
     */
    private boolean captionVisible = true;

    @Override
    protected final int getLayoutResId() {
        return R.layout.photo_content_activity_layout;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content_activity_layout);
    }


    @Override
    protected int getMenuId() {
        return R.menu.rss_photo_content_menu;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Photo Content";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[] {};
    }


    /**
     * Swaps the two no-hero-image detail themes from the parent for their dark image-text
     * versions, with and without overlay; any other theme id passes through unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int result = super.getDetailOverridesResId();
        if (result == R.style.DetailNoHeroImageActivityTheme) {
            result = R.style.DarkImageTextAppThemeNoBar;
        } else if (result == R.style.DetailNoHeroImageActivityOverlayTheme) {
            result = R.style.DarkImageTextAppThemeNoBarOverlay;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (viewPager != null) {
            // Converts a 16dp gap between pages to pixels at the current density, e.g. 32 px at
            // density 2.0.
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
            viewPager.setPageMargin(pixels);
        }
    }

    /**
     * While dragging, the page at position and the one to its right are both partly on screen, so
     * both get the current caption state without animation; the null checks skip positions that
     * yield no fragment.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        RSSPhotoContentFragment currentFragment = (RSSPhotoContentFragment) pagerAdapter.getItem(position);
        if (currentFragment != null) {
           currentFragment.setPanelVisible(captionVisible, false);
        }

        RSSPhotoContentFragment nextFragment = (RSSPhotoContentFragment) pagerAdapter.getItem(position+1);
        if (nextFragment != null) {
            nextFragment.setPanelVisible(captionVisible, false);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    /**
     * Reapplies the caption state to the page that settles, without animation.
     */
    @Override
    public final void onPageSelected(int position) {
        RSSPhotoContentFragment contentFragment = (RSSPhotoContentFragment) pagerAdapter.getItem(position);
        if (contentFragment != null) {
            contentFragment.setPanelVisible(captionVisible, false);
        }
    }

    /**
     * Items are removed each time the menu is prepared rather than hidden. Saving also needs API
     * level 9 (Gingerbread) or higher.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            if (!showWallpaperOption) {
                menu.removeItem(R.id.set_as_wallpaper);
            }

            if (!downloadEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                menu.removeItem(R.id.save_image);
            }

            if (!textVisible) {
                menu.removeItem(R.id.caption_toggle);

                // Hides the panel of every tracked photo fragment without animation;
                // captionVisible itself is left as is, but setPanelVisible also writes the static
                // flag that new pages read.
                Set<Map.Entry<Object,Integer>> set = pagerAdapter.getFragmentPositions();
                for (Map.Entry<Object,Integer> entry : set) {
                    Integer position = entry.getValue();
                    Object object = entry.getKey();
                    if (object instanceof RSSPhotoContentFragment && position != null) {
                        RSSPhotoContentFragment contentFragment = (RSSPhotoContentFragment) object;
                        contentFragment.setPanelVisible(false, false);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only caption_toggle is handled here and reported as consumed; any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        final int actionId = item.getItemId();
        switch (actionId) {
            case R.id.caption_toggle:
                result = true;
                viewPager.getCurrentItem();
                // XOR with true flips the flag: true becomes false and false becomes true.
                captionVisible ^= true;
                // The new state is animated on every tracked photo fragment whose position is
                // non-null, not just the visible one.
                Set<Map.Entry<Object,Integer>> set = pagerAdapter.getFragmentPositions();
                for (Map.Entry<Object,Integer> entry : set) {
                    Integer entryPosition = entry.getValue();
                    Object object = entry.getKey();
                    if (object instanceof RSSPhotoContentFragment && entryPosition != null) {
                        RSSPhotoContentFragment contentFragment = (RSSPhotoContentFragment) object;
                        contentFragment.setPanelVisible(captionVisible, true);
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * The adapter gets the shared loader so each fragment it builds can request its image through
     * the same cache.
     */
    @Override
    protected final CursorFragmentPagerAdapter createPagerAdapter() {
        if (imageLoader == null) {
            RequestQueue queue = Volley.newRequestQueue(this);
            imageLoader = new ImageLoader(queue, BitmapUtils.getCache());
        }
        PhotoPagerAdapter photoPagerAdapter =
                new PhotoPagerAdapter(this, getSupportFragmentManager(), imageLoader);
        return photoPagerAdapter;
    }

    /**
     * The layout's R.id.pager view must be a VolleyImageViewPager, or this cast throws
     * ClassCastException.
     */
    @Override
    protected final ViewPager createViewPager() {
        return (VolleyImageViewPager) findViewById(R.id.pager);
    }

    /**
     * A null bundle keeps the defaults: no wallpaper item, no download item, text shown. The text
     * flag is also copied into the static RSSPhotoContentFragment.panelVisible, which sets the
     * starting panel state of every page.
     */
    @Override
    protected final void readExtras(Bundle state) {
        if (state != null) {
            showWallpaperOption = state.getBoolean("PHOTO_WALLPAPER", false);
            downloadEnabled = state.getBoolean("PHOTO_DOWNLOAD", false);
            textVisible = state.getBoolean("PHOTO_TEXT", true);
            RSSPhotoContentFragment.panelVisible = textVisible;
        }
    }

    /**
     * Builds one photo fragment per cursor row and caps image requests at the screen size.
     */
    public final class PhotoPagerAdapter extends CursorFragmentPagerAdapter {

        private ImageLoader imageLoader = null;
        /**
         * The 1024 defaults are replaced in the constructor with the display's pixel size, e.g.
         * 1080 by 1920 on a 1080x1920 portrait screen.
         */
        private int maxWidth = 1024;
        private int maxHeight = 1024;

        public PhotoPagerAdapter(Context context, FragmentManager manager, ImageLoader imageLoader) {
            super(context, manager);
            this.imageLoader = imageLoader;

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            maxWidth = displayMetrics.widthPixels;
            maxHeight = displayMetrics.heightPixels;
        }


        /**
         * Reads the row the cursor is currently on. Columns are looked up by name, and
         * getColumnIndexOrThrow throws IllegalArgumentException for a missing column, which is not
         * caught here; only CursorIndexOutOfBoundsException turns into a null result.
         */
        @Override
        public final Fragment createFragment(Cursor cursor) {
            RSSPhotoContentFragment frag = null;
            try {
                String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                String mediaLink = cursor.getString(cursor.getColumnIndexOrThrow("media_link"));
                // A null or empty media_link falls back to the thumb column.
                if (mediaLink == null || mediaLink.equals("")) {
                    mediaLink = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
                }
                String summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
                if (summary == null) {
                    summary = "";
                }

                String formattedDate = "";
                String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
                // An empty or unparseable pubdate leaves an empty date string; otherwise the date
                // is formatted relative to the current time.
                if (pubDate != null && !pubDate.equals("")) {
                    Date date = DateUtils.parse(pubDate);
                    Date now = new Date();
                    if (date != null) {
                        formattedDate = DateUtils.formatRelative(date, now);
                    }
                }

                // captionVisible at creation time becomes the page's initial caption setting;
                // openLinkInApp is read from the enclosing activity.
                frag = RSSPhotoContentFragment.newInstance(mediaLink, title, link, summary, formattedDate, openLinkInApp, captionVisible, maxWidth, maxHeight, imageLoader);

            } catch (CursorIndexOutOfBoundsException e) {
                return null;
            }
            return frag;
        }

    }

}
