/*
 * Content provider over an SQLite database of feed channels and items, with one URI per table and
 * one per row by id. Every operation first maps the URI to a match code, which then picks the
 * table, the notification URI and, for row URIs, an extra id condition placed before the caller's
 * selection. Writes use the parent's database field and, when rows change, schedule a notice on
 * the table URI that query registers its cursors with.
 */
package com.mivorio.dev483435.app956671;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import unnamed.RssContract;

/**
 * Holds the feed channels and their items. A channel is unique by link: inserting a link that is
 * already stored returns the stored row.
 */
public class RssContentProvider extends SQLiteContentProvider {
    /**
     * Channel codes are at most CHANNEL_ID and item codes lie above it; table and tableUri rely on
     * this order.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;
    private static final int ITEM_ID = 4;

    /**
     * The /# patterns match only a numeric last segment.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        matcher.addURI(RssContract.AUTHORITY, RssContract.Channels.TABLE, CHANNELS);
        matcher.addURI(RssContract.AUTHORITY, RssContract.Channels.TABLE + "/#", CHANNEL_ID);
        matcher.addURI(RssContract.AUTHORITY, RssContract.Items.TABLE, ITEMS);
        matcher.addURI(RssContract.AUTHORITY, RssContract.Items.TABLE + "/#", ITEM_ID);
    }

    @Override
    public SQLiteOpenHelper createOpenHelper(Context context) {
        return new SQLiteOpenHelper(context, "rss.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // UNIQUE on link backs the lookup in insertInternal.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " link TEXT UNIQUE, last_update TEXT)");
                db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                        + " title TEXT, summary TEXT, description TEXT, content TEXT, link TEXT,"
                        + " media_link TEXT, pubdate TEXT, _data TEXT, thumb TEXT, last_update TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private static int match(Uri uri) {
        int code = matcher.match(uri);
        // Unknown URIs fail here, before any table is touched.
        if (code == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return code;
    }

    private static String table(int code) {
        // For example ITEM_ID, 4, is above CHANNEL_ID, 2, so it selects the items table.
        return code <= CHANNEL_ID ? RssContract.Channels.TABLE : RssContract.Items.TABLE;
    }

    private static Uri tableUri(int code) {
        return code <= CHANNEL_ID ? RssContract.Channels.CONTENT_URI : RssContract.Items.CONTENT_URI;
    }

    private static String where(int code, String selection) {
        if (code != CHANNEL_ID && code != ITEM_ID)
            return selection;
        // For a row URI the id is ANDed with the caller's selection, which is put in brackets so
        // an OR inside it cannot bypass the id; a=1 OR b=2 becomes _id = ? AND (a=1 OR b=2).
        return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(int code, Uri uri, String[] selectionArgs) {
        if (code != CHANNEL_ID && code != ITEM_ID)
            return selectionArgs;
        // The URI's id goes first, matching the leading _id placeholder; for an items URI ending
        // in 7 with args {x} the result is {7, x}.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0)
            System.arraycopy(selectionArgs, 0, args, 1, count);
        return args;
    }

    @Override
    public Uri insertInternal(Uri uri, ContentValues values) {
        int code = match(uri);
        if (code != CHANNELS && code != ITEMS)
            throw new IllegalArgumentException("Cannot insert into " + uri);
        // A channel whose link is already stored is not inserted again; the stored row's URI is
        // returned and no change is notified.
        if (code == CHANNELS && values.getAsString("link") != null) {
            Cursor cur = database.query(RssContract.Channels.TABLE, new String[] { "_id" }, "link = ?",
                    new String[] { values.getAsString("link") }, null, null, null);
            try {
                if (cur.moveToFirst())
                    return ContentUris.withAppendedId(RssContract.Channels.CONTENT_URI, cur.getLong(0));
            } finally {
                cur.close();
            }
        }
        // insertOrThrow throws on a failed insert, such as a second channel with the same link,
        // instead of returning -1.
        long id = database.insertOrThrow(table(code), null, values);
        scheduleNotify(tableUri(code));
        return ContentUris.withAppendedId(tableUri(code), id);
    }

    @Override
    public int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = database.update(table(code), values, where(code, selection), whereArgs(code, uri, selectionArgs));
        // A notice goes out only when a row actually changed.
        if (count > 0)
            scheduleNotify(tableUri(code));
        return count;
    }

    @Override
    public int deleteInternal(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = database.delete(table(code), where(code, selection), whereArgs(code, uri, selectionArgs));
        if (count > 0)
            scheduleNotify(tableUri(code));
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        // Item lists default to newest pubdate first, ties broken by id; other queries keep the
        // caller's order, null included.
        if (sortOrder == null && code == ITEMS)
            sortOrder = "pubdate DESC, _id";
        Cursor cur = dbHelper.getReadableDatabase().query(table(code), projection, where(code, selection),
                whereArgs(code, uri, selectionArgs), null, null, sortOrder);
        // The cursor watches the whole table URI, so any notice for that table reaches it, even
        // one for another row.
        cur.setNotificationUri(getContext().getContentResolver(), tableUri(code));
        return cur;
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        // Table URIs get the dir MIME type and row URIs the item type, both ending in the
        // authority and the table name.
        String kind = code == CHANNELS || code == ITEMS ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/";
        return kind + "vnd." + RssContract.AUTHORITY + "." + table(code);
    }
}
