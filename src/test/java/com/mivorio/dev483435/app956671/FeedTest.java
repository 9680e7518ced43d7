/*
 * Robolectric tests of the photo feed screen Rss96205 and of RssService, which stores RSS, Atom
 * and RDF feeds into the RssContract provider. Each test starts from a fresh application after
 * Site.start(). It then either builds the screen through startScreen, which polls Host until the
 * list holds four items and every laid-out row shows its photo, or starts the service directly
 * through fetch. Assertions read the provider back through stored, and channel gives the row id
 * for a feed link. Host.run or Host.until must follow every step that starts a service, because
 * Robolectric only records started services and never runs them.
 */
package com.mivorio.dev483435.app956671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.DateUtils;
import unnamed.RssContract;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private Application app;
    private ContentResolver resolver;
    /**
     * Kept so a test can pause and resume the same screen that startScreen built.
     */
    private ActivityController<Rss96205> controller;
    /**
     * Set only by startScreen, so photosShown and titlesOnScreen must not be called before it.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        Site.start();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /** Starts the photo feed screen and waits until its items show with their photos. */
    private Rss96205 startScreen() {
        controller = Robolectric.buildActivity(Rss96205.class).setup();
        list = (RecyclerView) controller.get().findViewById(R.id.list);
        // The condition is polled by Host.until, and photosShown advances the main looper by 100
        // ms on each poll, so the image batches arrive while it waits.
        Host.until(() -> list.getAdapter().getItemCount() == 4 && photosShown());
        return controller.get();
    }

    private boolean photosShown() {
        // Volley hands over loaded images in batches, 100 ms after the first.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // With no laid-out rows the loop below would pass without checking anything, so an empty
        // list counts as not ready.
        if (list.getChildCount() == 0)
            return false;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ImageView) list.getChildAt(i).findViewById(R.id.image)).getDrawable() == null)
                return false;
        }
        return true;
    }

    private List<String> titlesOnScreen() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /**
     * Inserts a channel row for the link and returns its id; atomAndRdfFeedsAreStoredToo shows
     * that a second insert with the same link returns the same id, so calling this again only
     * looks the channel up.
     */
    private long channel(String url) {
        ContentValues values = new ContentValues();
        values.put("link", url);
        return ContentUris.parseId(resolver.insert(RssContract.Channels.CONTENT_URI, values));
    }

    private List<String> stored(long channelId, String column) {
        List<String> values = new ArrayList<>();
        // No sort order is passed, so the values come in the provider's default order; the tests
        // rely on that order, for example Red, Green, Blue, Orange.
        try (Cursor cur = resolver.query(RssContract.Items.CONTENT_URI, new String[] { column }, "channel_id = ?",
                new String[] { String.valueOf(channelId) }, null)) {
            while (cur.moveToNext())
                values.add(cur.getString(0));
        }
        return values;
    }

    private void fetch(String url, long channelId) {
        app.startService(new Intent(app, RssService.class).putExtra("URL", url).putExtra("CHANNEL_ID", channelId)
                .putExtra("MEDIA_SUPPORT", true));
        // Delivers the recorded start to RssService and runs it, together with anything it starts
        // in turn.
        Host.run();
    }

    @Test
    public void listsTheFeedsPhotosAndOpensAndSharesThem() {
        Rss96205 activity = startScreen();
        // Only the first three rows are compared, since the fourth item may lie below the rows
        // laid out on the screen.
        assertEquals(Arrays.asList("Red", "Green", "Blue"), titlesOnScreen().subList(0, 3));
        ImageView image = (ImageView) list.getChildAt(0).findViewById(R.id.image);
        // One photo fills each row of the 320 dp screen, inside the 4 dp space around it
        assertEquals(list.getWidth() - 8, list.getChildAt(0).getWidth());
        assertTrue(image.getWidth() > 0);
        // The photo keeps a 16:9 shape within one pixel; a 312 px wide image gives 175.5, so
        // either rounding passes.
        assertEquals(image.getWidth() * 9 / 16f, image.getHeight(), 1);

        // Row 1 is Green, so the photo pages must open at position 1.
        list.getChildAt(1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(RSSPhotoContentActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("POSITION", -1));
        // Built from the recorded intent, so the pager receives the same POSITION extra as on a
        // device.
        RSSPhotoContentActivity pages = Robolectric.buildActivity(RSSPhotoContentActivity.class, open).setup().get();
        Host.run();
        assertEquals(1, ((ViewPager) pages.findViewById(R.id.pager)).getCurrentItem());

        list.getChildAt(2).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is the title, a colon and the item's link; for Blue the feed's link is
        // the photo's address.
        assertEquals("Blue: " + Site.ROOT + "photos/blue.png", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anItemWithoutALinkIsSharedPagedAndKeptOnce() {
        Rss96205 activity = startScreen();
        // Orange is the fourth item; scrolling and then running Host lays out its row so
        // findViewByPosition can return it.
        list.scrollToPosition(3);
        Host.run();
        View orange = list.getLayoutManager().findViewByPosition(3);
        assertEquals("Orange", ((TextView) orange.findViewById(R.id.title)).getText().toString());
        orange.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Nothing follows the colon, which shows the item has no link.
        assertEquals("Orange: ", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The text pages, started with the extras of the item's click, in both link modes
        orange.performClick();
        // setClass swaps the target for the text pages while keeping every extra the click put.
        Intent open = shadowOf(activity).getNextStartedActivity().setClass(app, RSSClassicContentActivity.class);
        for (boolean inApp : new boolean[] { true, false }) {
            RSSClassicContentActivity pages = Robolectric.buildActivity(RSSClassicContentActivity.class,
                    new Intent(open).putExtra("OPEN_LINK_IN_APP", inApp)).setup().get();
            // Waits until all four pages exist and the pager stands on Orange at position 3.
            Host.until(() -> pages.pagerAdapter.getCount() == 4 && pages.viewPager.getCurrentItem() == 3);
            // The options menu is rebuilt so that its share item reflects the current page before
            // it is clicked.
            pages.supportInvalidateOptionsMenu();
            Host.run();
            assertTrue(shadowOf(pages).clickMenuItem(R.id.action_share));
            assertEquals("Orange: ", shadowOf(pages).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }

        // Two refreshes in a row must not store the linkless item again, so the title list below
        // still holds exactly four entries.
        for (int i = 0; i < 2; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_refresh));
            Host.run();
        }
        assertEquals(Arrays.asList("Red", "Green", "Blue", "Orange"), stored(channel(Site.ROOT + "feed.xml"), "title"));
        // The missing link is stored as an empty value, not as null.
        assertEquals("", stored(channel(Site.ROOT + "feed.xml"), "link").get(3));
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void refreshesOnlyFiveMinutesAfterTheLastButAlwaysOnRequestWithoutGrowingTheList() {
        Rss96205 activity = startScreen();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
        assertFalse(swipe.isRefreshing());

        // A pause and resume right after the first load must start nothing, because the last
        // update is less than five minutes old.
        controller.pause().resume();
        assertNull(shadowOf(app).peekNextStartedService());

        // The menu's refresh starts the service whatever the time of the last update.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_refresh));
        assertNotNull(shadowOf(app).peekNextStartedService());
        Host.run();
        assertEquals(4, list.getAdapter().getItemCount());

        ContentValues old = new ContentValues();
        // Every channel's last_update is moved six minutes back (the selection is null), which
        // puts the next resume past the five-minute limit.
        old.put("last_update", DateUtils.format(new Date(System.currentTimeMillis() - 6 * 60000)));
        resolver.update(RssContract.Channels.CONTENT_URI, old, null, null);
        controller.pause().resume();
        assertNotNull(shadowOf(app).peekNextStartedService());
        // The swipe indicator is on while the started service has not yet run, and Host.run must
        // clear it.
        assertTrue(swipe.isRefreshing());
        Host.run();
        assertFalse(swipe.isRefreshing());
        assertEquals(4, list.getAdapter().getItemCount());
        // Refetching the same feed updates rows instead of adding them, so the provider still has
        // four.
        assertEquals(4, stored(channel(Site.ROOT + "feed.xml"), "_id").size());
    }

    @Test
    public void atomAndRdfFeedsAreStoredToo() {
        long atom = channel(Site.ROOT + "atom.xml");
        // Calling channel again for the same link returns the same id.
        assertEquals(atom, channel(Site.ROOT + "atom.xml"));
        fetch(Site.ROOT + "atom.xml", atom);
        assertEquals(Arrays.asList("Atom blue", "Atom green"), stored(atom, "title"));
        // The stored link keeps the Atom entry's #atom fragment, while media_link holds the plain
        // photo address.
        assertEquals(Arrays.asList(Site.ROOT + "photos/blue.png#atom", Site.ROOT + "photos/green.png#atom"), stored(atom, "link"));
        assertEquals(Arrays.asList(Site.ROOT + "photos/blue.png", Site.ROOT + "photos/green.png"), stored(atom, "media_link"));

        long rdf = channel(Site.ROOT + "rdf.xml");
        fetch(Site.ROOT + "rdf.xml", rdf);
        assertEquals(Arrays.asList("RDF orange", "RDF red"), stored(rdf, "title"));
        assertEquals(Arrays.asList("An orange photo.", "A red photo."), stored(rdf, "summary"));
        // Both sides are parsed, so the check compares instants and does not depend on how the
        // stored date string is formatted.
        assertEquals(DateUtils.parse("2026-07-05T10:00:00Z"), DateUtils.parse(stored(rdf, "pubdate").get(1)));
    }

    @Test
    public void aFeedThatIsNotXmlShowsTheParsingErrorAndKeepsTheItems() {
        long id = channel(Site.ROOT + "feed.xml");
        fetch(Site.ROOT + "feed.xml", id);
        List<String> before = stored(id, "title");
        assertEquals(4, before.size());

        // The same channel is fetched from a body that is not XML; the parsing error is toasted
        // and the four stored titles stay unchanged.
        fetch(Site.ROOT + "notfeed.txt", id);
        assertEquals(app.getString(R.string.parsing_error), ShadowToast.getTextOfLatestToast());
        assertEquals(before, stored(id, "title"));
    }
}
