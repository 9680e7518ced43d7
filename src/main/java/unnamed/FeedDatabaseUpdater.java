/*
 * Calls come in the order start, then startItem, setItemValue and endItem for each item as the
 * parser's handlers reach it, then finish. start stamps one update time for the whole parse.
 * endItem cleans up the current item's values, looks up an existing row for it and queues an
 * insert or update. finish sends the queued operations to the provider and empties the queue.
 */
package unnamed;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.Html;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects the items of one parse of a channel's feed and writes them, in one batch, when the
 * parse finishes. An item whose link (or, without a link, whose title) is already stored for the
 * channel updates that row; a missing link is stored as "". Pinterest feeds carry each pin's image
 * only in the description's markup, so with the Pinterest flag that image becomes the item's photo.
 */
public class FeedDatabaseUpdater {
    /**
     * Takes the first img tag's src, quoted with either quote mark; src must follow white space,
     * so data-src is not matched.
     */
    private static final Pattern IMAGE = Pattern.compile("<img[^>]*\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);

    private final ContentResolver resolver;
    private final long channelId;
    private final boolean mediaSupport;
    private final boolean pinterest;
    private final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
    /**
     * The item being read; null outside an item, so values met there are dropped.
     */
    private ContentValues item;
    /**
     * Shared by every item of one parse, so all rows it touches get the same last_update.
     */
    private String updateTime;

    public FeedDatabaseUpdater(ContentResolver resolver, long channelId, boolean mediaSupport, boolean pinterest) {
        this.resolver = resolver;
        this.channelId = channelId;
        this.mediaSupport = mediaSupport;
        this.pinterest = pinterest;
    }

    public void start() {
        operations.clear();
        item = null;
        updateTime = DateUtils.now();
    }

    void startItem() {
        item = new ContentValues();
    }

    /** Keeps the first non-empty value given for a column of the current item. */
    void setItemValue(String column, String value) {
        // First value wins: in Atom, whichever of published or updated comes first in the entry
        // sets pubdate.
        if (item != null && value != null && !value.equals("") && !item.containsKey(column))
            item.put(column, value);
    }

    void endItem() {
        if (item == null)
            return;
        ContentValues values = item;
        // Cleared first so values arriving after the item's end and before the next startItem are
        // ignored.
        item = null;
        String description = values.getAsString("description");
        if (!mediaSupport) {
            values.remove("media_link");
            values.remove("thumb");
        } else if (pinterest && !values.containsKey("media_link") && description != null) {
            Matcher image = IMAGE.matcher(description);
            if (image.find()) {
                values.put("media_link", image.group(1));
                if (!values.containsKey("thumb"))
                    values.put("thumb", image.group(1));
            }
        }
        // fromHtml yields U+FFFC for each img; turning it into a space keeps it out of the
        // plain-text summary.
        if (!values.containsKey("summary") && description != null)
            values.put("summary", Html.fromHtml(description).toString().replace('\uFFFC', ' ').trim());
        String pubDate = values.getAsString("pubdate");
        Date date = DateUtils.parse(pubDate);
        // A parsed date is rewritten in the stored form so rows sort by time as text; text that
        // doesn't parse is kept unchanged.
        if (date != null)
            values.put("pubdate", DateUtils.format(date));
        values.put("channel_id", channelId);
        values.put("last_update", updateTime);

        long storedId = -1;
        String link = values.getAsString("link");
        if (link == null)
            values.put("link", link = "");
        // An item without a link is known within its channel by its title
        String key = link.equals("") ? values.getAsString("title") : link;
        // With neither link nor title there is no key, and the item is always inserted.
        if (key != null) {
            Cursor cur = resolver.query(RssContract.Items.CONTENT_URI, new String[] { "_id" },
                    link.equals("") ? "channel_id = ? AND link = '' AND title = ?" : "channel_id = ? AND link = ?",
                    new String[] { String.valueOf(channelId), key }, null);
            if (cur != null) {
                if (cur.moveToFirst())
                    storedId = cur.getLong(0);
                cur.close();
            }
        }
        ContentProviderOperation.Builder op = storedId < 0
                ? ContentProviderOperation.newInsert(RssContract.Items.CONTENT_URI)
                : ContentProviderOperation.newUpdate(RssContract.Items.CONTENT_URI)
                        .withSelection("_id = ?", new String[] { String.valueOf(storedId) });
        // Yield points let the provider hand the database to other transactions during a long
        // batch.
        operations.add(op.withValues(values).withYieldAllowed(true).build());
    }

    /** Writes the items parsed so far, including those of a parse that stopped early. */
    public void finish() {
        // Only items that reached endItem are queued; an item still open when a parse stops is not
        // written.
        if (operations.isEmpty())
            return;
        try {
            resolver.applyBatch(RssContract.AUTHORITY, operations);
        } catch (RemoteException | OperationApplicationException e) {
            // The batch rolled back as a whole; the list keeps the items stored before.
        } finally {
            // Cleared even on failure, so a later finish does not send a failed batch again.
            operations.clear();
        }
    }
}
