/*
 * Downloads one feed for each intent on the IntentService worker thread, works out its format, and
 * parses it into the database through a FeedDatabaseUpdater. Each run goes in order: broadcast
 * FEED_STARTING, save a start timestamp, start the updater, fetch (with gzip if needed), sniff the
 * format, parse, finish the updater, then optionally delete stale rows and broadcast
 * FEED_PROCESSED. The static activeFeedCount counts runs in progress, and the static feedParser
 * lets onDestroy stop a parse that is still running. Errors become toasts, posted through a
 * Handler that onCreate creates on the main thread.
 */
package com.mivorio.dev483435.app956671;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

import unnamed.DateUtils;
import unnamed.FeedDatabaseUpdater;
import unnamed.FeedElementHandler;
import unnamed.FeedParseException;
import unnamed.FeedParser;
import unnamed.FeedParserFactory;
import unnamed.RssContract;

public class RssService extends IntentService {

    private long channelId = -1;
    private String feedUrl = "";
    private FeedParserFactory parserFactory = null;
    private WeakReference<Handler> handler = null;
    private FeedDatabaseUpdater updater = null;
	/**
	 * Goes up before the fetch and down after the updater finishes; FEED_PROCESSED is sent only
	 * when it falls back to zero.
	 */
	private static int activeFeedCount = 0;
	/**
	 * Kept static so that onDestroy can reach the parser of the run in progress and clear its
	 * running flag.
	 */
	private static FeedParser<FeedDatabaseUpdater> feedParser = null;
    
    public RssService() {
        super("RssService");
        parserFactory = new FeedParserFactory();
    }

    /**
     * helper to show toast from service thread
     *
     * @param text - text to show
     */
    private void showToast(String text)
    {
        // A toast has to be shown on the main thread, so it is posted to the stored Handler; if
        // the weak reference has been cleared, the text is dropped without any error.
        if (handler != null)
        {
            Handler msgHandler = handler.get();
            if (msgHandler != null)
            {
                msgHandler.post(new ToastRunnable(text));
            }
        }
    }

    /**
     * our toast runnable
     */
    final class ToastRunnable implements Runnable {
        String mText;

        public ToastRunnable(String text) {
            mText = text;
        }

        @Override
        public final void run() {
            Toast.makeText(RssService.this, mText, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with no extras is ignored completely: no broadcast, no counter change and no
        // network call.
        Bundle b = intent.getExtras();

        this.feedUrl = "";
        if (b != null)
        {
            // If CHANNEL_ID is missing, getLong returns 0 and that value is used as the channel.
            this.channelId = b.getLong("CHANNEL_ID");
            this.feedUrl = b.getString("URL");
            boolean mediaSupport = b.getBoolean("MEDIA_SUPPORT");
            boolean flickrOverRide = b.getBoolean("FLICKR_ACTIVITY", false);
            // Announces the start, with the URL and STARTING=true, before any network work.
            this.sendBroadcast(new Intent().setAction("com.mivorio.dev483435.app956671.intent.action.FEED_STARTING").addCategory(Intent.CATEGORY_DEFAULT).putExtra("URL", this.feedUrl).putExtra("STARTING", true));

            activeFeedCount++;

            // Keep record of last time we started parsing to allow us to remove older items
            final String now = DateUtils.now();
            // Saves the start time under the channel id in a private preferences file; commit
            // writes it synchronously. The same now value is used later as the cutoff for deleting
            // rows.
            final String strId = String.valueOf(channelId);
            SharedPreferences prefs = RssService.this.getSharedPreferences("com.mivorio.dev483435.app956671.RssRefreshDates", MODE_PRIVATE);
            if (prefs != null) {
               SharedPreferences.Editor editor = prefs.edit();
               if (editor != null) {
                  editor.putString(strId, now);
                  editor.commit();
               }
            }

            if (!flickrOverRide) {
                String url = this.feedUrl;
                boolean pinterest = url != null && !url.equals("") && url.contains("www.pinterest.com");
                this.updater = new FeedDatabaseUpdater(this.getContentResolver(), this.channelId, mediaSupport, pinterest);
            } else {
                this.updater = new FeedDatabaseUpdater(this.getContentResolver(), this.channelId, true, false);
            }

            // The updater is started before any parsing, and finish is still reached after any of
            // the four exceptions caught at the end of the outer try.
            this.updater.start();
            // This sets a process-wide property: Flickr requests get the bare package name as user
            // agent, and other feeds get a Mozilla-prefixed one.
            System.setProperty("httpclient.useragent", flickrOverRide ? "com.mivorio.dev483435.app956671" : "Mozilla/5.0 (com.mivorio.dev483435.app956671)");
            HttpClient client = new DefaultHttpClient();
            HttpGet request = null;
            HttpParams params = client.getParams();
            try {
                request = new HttpGet(this.feedUrl);
                // SO_TIMEOUT is the socket read timeout in milliseconds, so each read waits at
                // most 10 seconds.
                params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 10000); //Time Out Limit Requests
                if (!flickrOverRide) {
                    params.setParameter("http.useragent", "Mozilla/5.0 (com.mivorio.dev483435.app956671)"); //Set Custom User Agent String
                }
                HttpClientParams.setRedirecting(params, !flickrOverRide); // Follow redirects except for Flickr feeds

                HttpResponse response = client.execute(request);
                InputStream stream = response.getEntity().getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // Decompresses only when Content-Encoding is gzip, in any letter case. The
                // GZIPInputStream constructor reads the gzip header and may throw, so the raw
                // stream is closed first and the IOException is passed on to the outer catch.
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    try {
                        stream = new GZIPInputStream(stream);
                    } catch (IOException e) {
                        stream.close();
                        throw e;
                    }
                }

                PushbackInputStream pstream = null;
                try {
                    boolean isRdf = false;
                    boolean isRss = false;
                    boolean isAtom = false;
                    if (flickrOverRide) {
                        // Flickr feeds skip format sniffing and are parsed with RSS handlers only.
                        pstream = new PushbackInputStream(stream, 1024);
                    } else {
                        pstream = new PushbackInputStream(new SkippingInputStream(stream), 1024);
                        String head = "";
                        byte[] buffer = new byte[1024];
                        // Reads at most 1024 bytes, which is exactly the pushback capacity, so
                        // everything read can be pushed back.
                        int bytesRead = pstream.read(buffer);

                        //parse header lines for knowledge of what rss version we are dealing with

                        //conver header bytes to string
                        head = new String(buffer);
                        // The format is judged by plain substring matches in this first chunk. For
                        // example, a head starting with <?xml ...?><rss version="2.0"> sets only
                        // isRss.
                        isRdf = head.contains("<rdf:RDF");
                        isAtom = head.contains("<feed");
                        isRss = head.contains("<rss");

                        //pud bytes read back into stream for further parsing...
                        if (bytesRead > 0)
                        {
                            // Pushing the bytes back lets the parser read the document from its
                            // first byte. An empty body returns -1, so nothing is pushed back.
                            pstream.unread(buffer, 0, bytesRead);
                        }

                        // If no marker is found, both RSS and Atom handlers are installed, but not
                        // the RDF ones.
                        if (!isRdf && !isAtom && !isRss)
                            isAtom = isRss = true;
                    }

                    ArrayList<FeedElementHandler> handlers = new ArrayList<FeedElementHandler>();
                    if (flickrOverRide) {
                        this.parserFactory.addParsers(handlers, new FeedParserFactory.RssFeed(true), true, false);
                    } else {
                        // RDF feeds get both the RDF handlers and the RSS 1.0 handlers.
                        if (isRdf) {
                            this.parserFactory.addParsers(handlers, new FeedParserFactory.RdfFeed(), mediaSupport, true);
                            this.parserFactory.addParsers(handlers, new FeedParserFactory.Rss10Feed(), mediaSupport, true);
                        }
                        if (isRss)
                            this.parserFactory.addParsers(handlers, new FeedParserFactory.RssFeed(mediaSupport), mediaSupport, true);
                        if (isAtom)
                            this.parserFactory.addParsers(handlers, new FeedParserFactory.AtomFeed(), mediaSupport, true);
                    }
                    FeedElementHandler[] handlerArray = handlers.toArray(new FeedElementHandler[handlers.size()]);
                    // Assigned to the static field so that onDestroy can stop this parser while it
                    // runs.
                    feedParser = new FeedParser<FeedDatabaseUpdater>(handlerArray);
                    feedParser.parse(pstream, this.updater);
                } catch (FeedParseException e) {
                    showToast(this.getString(R.string.parsing_error));
                    e.getMessage();
                } catch (Exception ex) {
                    showToast(this.getString(R.string.parsing_error));
                } finally {
                    if (pstream != null)
                        pstream.close();
                }

                stream.close();
            } catch (UnknownHostException e) {
                this.showToast(this.getString(R.string.no_nework));
            } catch (IOException e) {
                this.showToast(e.getMessage());
            } catch (IllegalArgumentException e) {
                this.showToast(e.getMessage());
            } catch (IllegalStateException e) {
                this.showToast(this.getString(R.string.bad_parse));
            }

            this.updater.finish();

            activeFeedCount--;

            // Remove old items?
            if (b.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                // Deletes this channel's rows whose last_update is less than the start timestamp
                // saved above, using bound selection arguments.
                this.getContentResolver().delete(
                        RssContract.Items.CONTENT_URI,
                        "channel_id= ? AND last_update < ?",
                        new String[]{String.valueOf(this.channelId), now});
            }

            // FEED_PROCESSED goes out only when no other run is counted as active.
            if (activeFeedCount == 0) {
                this.sendBroadcast(new Intent().setAction("com.mivorio.dev483435.app956671.intent.action.FEED_PROCESSED").addCategory(Intent.CATEGORY_DEFAULT).putExtra("URL", this.feedUrl).putExtra("STARTING", false));
            }

            if (feedParser != null) {
               // Drops the static reference once the run has ended, so onDestroy finds nothing
               // left to stop.
               feedParser = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (feedParser != null)
        {
         // Clearing running asks the parser of the current run to stop, and the static reference
         // is then released.
         feedParser.running = false;
         feedParser = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so this Handler posts to the main looper and the
        // toasts are shown there; the service itself holds the Handler only through a weak
        // reference.
        handler = new WeakReference<Handler>(new Handler());
    }

    // When the wrapped stream skips nothing, reads a single byte instead so skipping keeps going until the end
    static final class SkippingInputStream extends FilterInputStream {

        public SkippingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public final long skip(long n) throws IOException {
            // Loops until n bytes are skipped. Fewer than n is returned only at end of stream. For
            // example, with n = 10 where the wrapped skip gives 4 and then 0, one read() succeeds,
            // so skipped = 5 and the loop continues.
            long skipped = 0L;
            while (skipped < n) {
                long skippedNow = in.skip(n - skipped);
                if (skippedNow == 0L) {
                    // read() goes through FilterInputStream to the wrapped stream, and a negative
                    // result means end of stream.
                    if (read() < 0)
                        return skipped;

                    skippedNow = 1L;
                }
                skipped += skippedNow;
            }
            return skipped;
        }
    }
}
