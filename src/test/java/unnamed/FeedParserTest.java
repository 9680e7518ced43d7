/*
 * Runs the app's feed pipeline over small in-memory RSS documents under Robolectric and checks the
 * rows it leaves for channel 7 through the content resolver, then checks DateUtils on its own.
 * Each parse builds the handler list with FeedParserFactory, then calls start on a
 * FeedDatabaseUpdater, feeds the stream to a FeedParser with that updater as the target, and calls
 * finish. Later parses in the same test read and update the rows earlier ones stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Text is inserted unescaped and extra goes inside the item after the link, so callers must
     * pass markup that is already well formed and escaped.
     */
    private static String item(String title, String link, String extra) {
        return "<item><title>" + title + "</title><link>" + link + "</link>" + extra + "</item>";
    }

    /** Parses an RSS 2.0 feed of the given items into channel 7, as RssService does. */
    private void parse(String items, boolean media, boolean pinterest, FeedElementHandler... more) throws Exception {
        // The media namespace is declared on the root so media:thumbnail inside an item resolves.
        String xml = "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel>" + items + "</channel></rss>";
        // Arrays.asList is fixed-size, so the extra handlers are copied into a growable list that
        // addParsers is then given.
        List<FeedElementHandler> handlers = new ArrayList<>(Arrays.asList(more));
        new FeedParserFactory().addParsers(handlers, new FeedParserFactory.RssFeed(media), media, true);
        FeedDatabaseUpdater updater = new FeedDatabaseUpdater(resolver, 7, media, pinterest);
        updater.start();
        new FeedParser<FeedDatabaseUpdater>(handlers.toArray(new FeedElementHandler[0]))
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), updater);
        updater.finish();
    }

    private List<String> stored(String column) {
        List<String> values = new ArrayList<>();
        // Sorting by _id returns rows in the order they were inserted, which the index-based
        // assertions rely on; a null column comes back as null.
        try (Cursor cur = resolver.query(RssContract.Items.CONTENT_URI, new String[] { column }, "channel_id = 7", null, "_id")) {
            while (cur.moveToNext())
                values.add(cur.getString(0));
        }
        return values;
    }

    @Test
    public void anItemAlreadyStoredByLinkIsUpdatedNotAddedAgain() throws Exception {
        parse(item("One", "http://a/1", "") + item("Two", "http://a/2", ""), true, false);
        parse(item("One again", "http://a/1", "") + item("Three", "http://a/3", ""), true, false);
        assertEquals(Arrays.asList("One again", "Two", "Three"), stored("title"));
    }

    @Test
    public void mediaElementsFillThePhotoColumnsOnlyWithMediaSupport() throws Exception {
        // Holds a thumbnail, an audio enclosure and an image enclosure; the expected media_link is
        // the image one, so the audio enclosure must not fill it.
        String media = "<media:thumbnail url=\"http://a/t.png\"/><enclosure url=\"http://a/s.mp3\" type=\"audio/mpeg\"/>"
                + "<enclosure url=\"http://a/p.png\" type=\"image/png\"/>";
        String pin = "<description>&lt;a href=\"/pin/1/\"&gt;&lt;img src=\"http://a/pin.jpg\"&gt;&lt;/a&gt;A pin</description>";
        // With media on but pinterest off, the pin item gets no thumb or media_link, yet its
        // description markup is still reduced to the text "A pin".
        parse(item("Photo", "http://a/1", media) + item("Pin", "http://a/2", pin), true, false);
        assertEquals(Arrays.asList("http://a/t.png", null), stored("thumb"));
        assertEquals(Arrays.asList("http://a/p.png", null), stored("media_link"));
        assertEquals("A pin", stored("summary").get(1));

        // Same link again with pinterest on, so row two is updated with the img src from the
        // escaped description.
        parse(item("Pin", "http://a/2", pin), true, true);
        assertEquals("http://a/pin.jpg", stored("media_link").get(1));

        parse(item("Photo", "http://a/3", media), false, false);
        assertNull(stored("thumb").get(2));
        assertNull(stored("media_link").get(2));
    }

    @Test
    public void clearingRunningStopsTheParse() throws Exception {
        // A one-element array lets the anonymous handler reach the parser, which is only built
        // later.
        @SuppressWarnings("unchecked")
        final FeedParser<FeedDatabaseUpdater>[] parser = new FeedParser[1];
        // Added after the factory's handlers; when the first item ends it clears running on the
        // parser.
        FeedElementHandler stop = new FeedElementHandler("", null, "item") {
            @Override
            protected void end(String text, Object target) {
                parser[0].running = false;
            }
        };
        String xml = "<rss><channel>" + item("One", "http://a/1", "") + item("Two", "http://a/2", "") + "</channel></rss>";
        List<FeedElementHandler> handlers = new ArrayList<>();
        new FeedParserFactory().addParsers(handlers, new FeedParserFactory.RssFeed(true), true, true);
        handlers.add(stop);
        FeedDatabaseUpdater updater = new FeedDatabaseUpdater(resolver, 7, true, false);
        parser[0] = new FeedParser<FeedDatabaseUpdater>(handlers.toArray(new FeedElementHandler[0]));
        updater.start();
        parser[0].parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), updater);
        updater.finish();
        // The first item's row is still written, but the second item is never reached.
        assertEquals(Arrays.asList("One"), stored("title"));
    }

    @Test
    public void datesReadFeedFormatsAndStoreInTimeOrder() throws Exception {
        // The next three strings are the same instant: RFC 822 in GMT, a one-digit day with +0200
        // (12:00 minus two hours is 10:00Z), and ISO 8601 with milliseconds and an offset.
        Date date = DateUtils.parse("2026-07-06T10:00:00Z");
        assertEquals(date, DateUtils.parse("Mon, 06 Jul 2026 10:00:00 GMT"));
        assertEquals(date, DateUtils.parse("Mon, 6 Jul 2026 12:00:00 +0200"));
        assertEquals(date, DateUtils.parse("2026-07-06T12:00:00.000+02:00"));
        assertEquals(date, DateUtils.parse(DateUtils.format(date)));
        // Text that cannot be read, and empty text, give null rather than an exception.
        assertNull(DateUtils.parse("yesterday"));
        assertNull(DateUtils.parse(""));
        String earlier = DateUtils.format(new Date(date.getTime() - 1));
        // 60000L keeps this in long arithmetic; 60000 * 60 * 24 * 400 is 34,560,000,000 ms, which
        // would overflow an int.
        String later = DateUtils.format(new Date(date.getTime() + 60000L * 60 * 24 * 400));
        // Formatted dates must sort as plain strings in time order, from one millisecond apart up
        // to 400 days apart.
        assertTrue(earlier.compareTo(DateUtils.format(date)) < 0 && DateUtils.format(date).compareTo(later) < 0);
        assertTrue(Math.abs(DateUtils.parse(DateUtils.now()).getTime() - System.currentTimeMillis()) < 5000);
        // Five minutes (300000 ms) after the date reads as "5 minutes ago".
        assertEquals("5 minutes ago", DateUtils.formatRelative(date, new Date(date.getTime() + 5 * 60000)));
    }
}
