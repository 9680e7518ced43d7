/*
 * Tests of the detail pagers RSSPhotoContentActivity and RSSClassicContentActivity over four items
 * inserted straight into the provider, one of whose photos the site does not have. start builds a
 * screen with the extras a list screen puts and waits until all four pages are counted and the
 * current page's fragment exists. Menu actions go through click, which runs Host before reading
 * the toolbar menu and after the action. Downloads are completed by Host.finishDownloads, storage
 * permission is granted or denied through shadows, and MediaStoreOfDevice stands in for the media
 * store when wallpaper is set.
 */
package com.mivorio.dev483435.app956671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import unnamed.CursorFragmentPagerAdapter;
import unnamed.DateUtils;
import unnamed.RssContract;

@RunWith(RobolectricTestRunner.class)
public class PhotoPagesTest {

    /**
     * One hour in milliseconds, 3 600 000.
     */
    private static final long HOUR = 3600 * 1000L;

    private Application app;
    private long channelId;
    private RSSContentActivity activity;
    /**
     * Read by start; false unless a test sets it before starting a screen.
     */
    private boolean openLinkInApp;
    private ViewPager pager;
    private CursorFragmentPagerAdapter adapter;

    @Before
    public void setUp() throws Exception {
        Site.start();
        app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        ContentValues channel = new ContentValues();
        // The channel's title is set to the feed address as well.
        channel.put("title", Site.ROOT + "feed.xml");
        channel.put("link", Site.ROOT + "feed.xml");
        channelId = ContentUris.parseId(resolver.insert(RssContract.Channels.CONTENT_URI, channel));
        // The provider lists the newest first: Red, Green, Blue, Gone.
        item(1, "Red", "A red square", "<p>Red body</p>", null, "red.png");
        item(2, "Green", "A green square", null, "Green description", "green.png");
        item(3, "Blue", "", null, null, "blue.png");
        item(4, "Gone", "Not on the site", null, null, "gone.png");
    }

    /**
     * pubdate is hoursAgo hours before now, link is Site.ROOT plus the lowercased title, so Red
     * links to ROOT + red, and media_link points under photos/.
     */
    private void item(int hoursAgo, String title, String summary, String content, String description, String photo) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("title", title);
        values.put("summary", summary);
        values.put("content", content);
        values.put("description", description);
        values.put("link", Site.ROOT + title.toLowerCase());
        values.put("media_link", Site.ROOT + "photos/" + photo);
        values.put("pubdate", DateUtils.format(new Date(System.currentTimeMillis() - hoursAgo * HOUR)));
        app.getContentResolver().insert(RssContract.Items.CONTENT_URI, values);
    }

    /** Starts a detail screen with the extras that RSSActivityBase.onItemClick and Rss96205 put. */
    private void start(Class<? extends RSSContentActivity> type, int position, boolean wallpaper, boolean download, boolean text) {
        Intent intent = new Intent(app, type)
                .putExtra("OPEN_LINK_IN_APP", openLinkInApp)
                .putExtra("POSITION", position)
                .putExtra("CHANNELID", channelId)
                .putExtra("FEED_LIST_ACTIVITY_TITLE", "Photos")
                .putExtra("SUPPRESS_ADMOB", false)
                .putExtra("SUPPRESS_ADS", false)
                .putExtra("UP_INTENT", new Intent(app, Rss96205.class))
                .putExtra("ONLY_SHOW_ITEMS_IN_FEED", false)
                .putExtra("PHOTO_WALLPAPER", wallpaper)
                .putExtra("PHOTO_DOWNLOAD", download)
                .putExtra("PHOTO_TEXT", text);
        activity = Robolectric.buildActivity(type, intent).setup().get();
        pager = activity.viewPager;
        adapter = activity.pagerAdapter;
        // A non-null fragment for the current item means the page at the start position has been
        // built.
        Host.until(() -> adapter.getCount() == 4 && adapter.getItem(pager.getCurrentItem()) != null);
    }

    private void startPhotos(int position) {
        start(RSSPhotoContentActivity.class, position, true, true, true);
    }

    private View page(int position) {
        // getView is null for a fragment whose view is not created, so only pages that have been
        // reached are passed here.
        return adapter.getItem(position).getView();
    }

    private String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Waits for the image loader, which hands its results over after a short delay. */
    private static void waitFor(BooleanSupplier condition) {
        Host.until(() -> {
            // Each poll advances the main looper by 100 ms, so delayed image handovers arrive.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    private Menu menu() {
        // Running Host first lets an invalidated toolbar menu be rebuilt before it is read.
        Host.run();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void click(int id) {
        // Asserting the result makes a test fail at once when the item is missing from the menu.
        assertTrue(menu().performIdentifierAction(id, 0));
        Host.run();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private DownloadManager.Request lastDownload() {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The newest request is at count minus one; with no requests this asks for id -1, which
        // yields null, and saveAsksForStorageFirstAndGoesOnOnceGranted relies on that.
        return shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
    }

    private ImageView image(int position) {
        return (ImageView) page(position).findViewById(R.id.image);
    }

    @Test
    public void photoPageShowsItsImageFromTheSiteWithTitleAndSummary() {
        startPhotos(1);
        assertEquals("Photos", activity.getTitle().toString());
        // Position 1 is Green, the second newest item.
        waitFor(() -> image(1).getDrawable() != null);
        View page = page(1);
        assertEquals(View.VISIBLE, image(1).getVisibility());
        assertEquals(64, image(1).getDrawable().getIntrinsicWidth());
        // Once the photo is shown, the text block in the middle and the progress icon are hidden.
        assertEquals(View.GONE, page.findViewById(R.id.middleContent).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.progressIcon).getVisibility());
        assertEquals("Green", text(page, R.id.title));
        assertEquals("A green square", text(page, R.id.summary));
        assertEquals(View.VISIBLE, page.findViewById(R.id.slidingPanel).getVisibility());
    }

    @Test
    public void anImageTheSiteDoesNotHaveShowsThePlaceholder() {
        // Position 3 is Gone, whose photo is not on the site; the placeholder is the progress
        // icon, which stays visible while the image stays gone.
        startPhotos(3);
        waitFor(() -> page(3).findViewById(R.id.progressIcon).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, image(3).getVisibility());
        assertEquals(View.GONE, page(3).findViewById(R.id.middleContent).getVisibility());
    }

    private void assertCaptions(int visibility) {
        // At least two built pages are required, so the loop below cannot pass by checking
        // nothing.
        assertTrue(adapter.getFragmentPositions().size() >= 2);
        for (Map.Entry<Object, Integer> entry : adapter.getFragmentPositions()) {
            View panel = ((RSSPhotoContentFragment) entry.getKey()).getView().findViewById(R.id.slidingPanel);
            assertEquals("page " + entry.getValue(), visibility, panel.getVisibility());
        }
    }

    @Test
    public void captionToggleHidesAndShowsTheCaptionOnEveryPage() {
        startPhotos(0);
        assertCaptions(View.VISIBLE);
        click(R.id.caption_toggle);
        assertCaptions(View.GONE);
        // A page made after the toggle starts hidden too.
        pager.setCurrentItem(3, false);
        Host.run();
        assertNotNull(adapter.getItem(3));
        assertCaptions(View.GONE);
        click(R.id.caption_toggle);
        assertCaptions(View.VISIBLE);
    }

    @Test
    public void swipingMovesBetweenItemsAndShareSendsTitleAndLinkOfTheCurrentOne() {
        startPhotos(0);
        assertEquals("Red", text(page(0), R.id.title));
        // Jumping without smooth scroll, then running Host, builds the page at position 2.
        pager.setCurrentItem(2, false);
        Host.run();
        assertEquals("Blue", text(page(2), R.id.title));
        click(R.id.action_share);
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Share uses the item's link, ROOT + blue, not its photo address.
        assertEquals("Blue: " + Site.ROOT + "blue", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upGoesToTheFeedTheScreenCameFrom() {
        startPhotos(0);
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(Rss96205.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void saveDownloadsTheImageIntoPicturesAndToastsWhenFinished() throws Exception {
        // Granting first lets the save start its download at once, without a permission request.
        grantStorage();
        startPhotos(1);
        click(R.id.save_image);
        DownloadManager.Request request = lastDownload();
        assertEquals(Site.ROOT + "photos/green.png", shadowOf(request).getUri().toString());
        File file = new File(shadowOf(request).getDestination().getPath());
        assertEquals("green.png", file.getName());
        // The destination lies in the shared Pictures folder and keeps the photo's file name.
        assertTrue(file.getPath().contains("Pictures"));
        Host.finishDownloads();
        assertTrue(file.length() > 0);
        // The toast comes from the completion broadcast that finishDownloads sends.
        assertEquals("Download finished", ShadowToast.getTextOfLatestToast());
        // A plain save opens nothing afterwards.
        assertNull(nextStarted());

        // A name with encoded separators stays one name in the same folder.
        ContentValues values = new ContentValues();
        values.put("media_link", Site.ROOT + "photos/..%2F..%2Fgreen.png");
        // The update matches Green by title, so only its photo address changes, and the screen is
        // started again on it at position 1.
        app.getContentResolver().update(RssContract.Items.CONTENT_URI, values, "title = ?", new String[] {"Green"});
        startPhotos(1);
        click(R.id.save_image);
        // The encoded separators do not lead outside the folder: the destination is again
        // green.png, the same file as before.
        assertEquals(file, new File(shadowOf(lastDownload()).getDestination().getPath()));
    }

    @Test
    public void saveAsksForStorageFirstAndGoesOnOnceGranted() {
        startPhotos(0);
        click(R.id.save_image);
        // Without the permission nothing is queued, and the screen asks for it instead.
        assertNull(lastDownload());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        grantStorage();
        // Once granted, the interrupted save goes on with the current photo, Red at position 0.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Site.ROOT + "photos/red.png", shadowOf(lastDownload()).getUri().toString());
    }

    @Test
    public void wallpaperShowsWhyItNeedsStorageAndDoesNothingWhenDenied() {
        startPhotos(0);
        // With a rationale to show, the screen explains first and asks for the permission only
        // after the dialog is accepted.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click(R.id.set_as_wallpaper);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.message_permission_rationale_external_storage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // A denial leaves the download queue empty.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(lastDownload());
    }

    /**
     * The media store of a device, as it serves an app that targets API 28: it keeps the file path
     * an app gives. (Robolectric's own refuses it.)
     */
    private static final class MediaStoreOfDevice extends ContentProvider {
        /**
         * A path's index plus one is its row id, so the first path inserted has id 1.
         */
        final List<String> paths = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns._ID});
            // The first selection argument is compared with the paths inserted so far; a known
            // path returns its id and an unknown one an empty cursor.
            if (paths.contains(args[0])) {
                cursor.addRow(new Object[] {paths.indexOf(args[0]) + 1});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            // The returned uri ends in the new list size, the same id that query reports for that
            // path later.
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void setAsWallpaperDownloadsTheImageThenOffersTheSetAsChooser() throws Exception {
        MediaStoreOfDevice mediaStore = new MediaStoreOfDevice();
        // Replaces whatever provider is registered under the media store's authority for this
        // test.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        grantStorage();
        startPhotos(2);
        click(R.id.set_as_wallpaper);
        DownloadManager.Request request = lastDownload();
        assertEquals(Site.ROOT + "photos/blue.png", shadowOf(request).getUri().toString());
        // Wallpaper downloads use a fixed file name, whatever the photo is called.
        assertEquals("wallpaper.png", new File(shadowOf(request).getDestination().getPath()).getName());
        assertEquals("Wallpaper from Sample Gallery", shadowOf(request).getTitle().toString());
        Host.finishDownloads();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Set image as", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("image/*", setAs.getType());
        // Id 1 is the first path inserted into MediaStoreOfDevice.
        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        assertEquals(image, setAs.getData());
        // The stored path is the absolute path of the download's destination.
        assertEquals(new File(shadowOf(request).getDestination().getPath()).getAbsolutePath(), mediaStore.paths.get(0));
        // Setting a wallpaper shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        // The second time the picture is found in the media store.
        click(R.id.set_as_wallpaper);
        Host.finishDownloads();
        setAs = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(image, setAs.getData());
        // The second time the path is found by query, so nothing new is inserted.
        assertEquals(1, mediaStore.paths.size());

        // Of a save and a wallpaper, only the last stored download is acted on once.
        click(R.id.save_image);
        click(R.id.set_as_wallpaper);
        Host.finishDownloads();
        // Only one chooser is started and no toast is shown, so the save queued before the
        // wallpaper is not acted on.
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        assertNull(nextStarted());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsTurnedOffTakeTheirItemsAway() {
        startPhotos(0);
        assertNotNull(menu().findItem(R.id.save_image));
        assertNotNull(menu().findItem(R.id.set_as_wallpaper));
        assertNotNull(menu().findItem(R.id.caption_toggle));

        // Turning PHOTO_WALLPAPER off removes only its menu item.
        start(RSSPhotoContentActivity.class, 0, false, true, true);
        assertNull(menu().findItem(R.id.set_as_wallpaper));
        assertNotNull(menu().findItem(R.id.save_image));

        // Turning PHOTO_DOWNLOAD off removes only the save item.
        start(RSSPhotoContentActivity.class, 0, true, false, true);
        assertNull(menu().findItem(R.id.save_image));
        assertNotNull(menu().findItem(R.id.set_as_wallpaper));

        // Without text the caption toggle goes and no page shows a caption.
        start(RSSPhotoContentActivity.class, 0, true, true, false);
        assertNull(menu().findItem(R.id.caption_toggle));
        assertCaptions(View.GONE);
    }

    @Test
    public void textPagesShowTitleDateAndBodyAndShare() {
        start(RSSClassicContentActivity.class, 0, false, false, true);
        View page = page(0);
        assertEquals("Red", text(page, R.id.title));
        // Red was published one hour before the test, shown as a relative date.
        assertEquals("1 hour ago", text(page, R.id.date));
        WebView body = (WebView) page.findViewById(R.id.body);
        // The body loads the item's HTML content with the item's link as its base URL.
        assertEquals("<p>Red body</p>", shadowOf(body).getLastLoadDataWithBaseURL().data);
        assertEquals(Site.ROOT + "red", shadowOf(body).getLastLoadDataWithBaseURL().baseUrl);

        // Without content the body falls back to the description, then to the summary.
        pager.setCurrentItem(1, false);
        Host.run();
        assertEquals("Green description", shadowOf((WebView) page(1).findViewById(R.id.body)).getLastLoadDataWithBaseURL().data);
        pager.setCurrentItem(3, false);
        Host.run();
        // Gone has neither content nor description, so its summary is shown.
        assertEquals("Not on the site", shadowOf((WebView) page(3).findViewById(R.id.body)).getLastLoadDataWithBaseURL().data);

        click(R.id.action_share);
        // Share sends the item on the current page, Gone at position 3.
        assertEquals("Gone: " + Site.ROOT + "gone", nextStarted().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTextPageWithoutALinkOpensInTheLinkInAppMode() {
        ContentValues values = new ContentValues();
        // The selection is null, so every item loses its link.
        values.putNull("link");
        app.getContentResolver().update(RssContract.Items.CONTENT_URI, values, null, null);
        // The screen is started in the link-in-app mode with linkless items, and its share item
        // must still be there.
        openLinkInApp = true;
        start(RSSClassicContentActivity.class, 0, false, false, true);
        assertNotNull(menu().findItem(R.id.action_share));
    }
}
