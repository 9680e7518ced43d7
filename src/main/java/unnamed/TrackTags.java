/*
 * Reads title, artist, album and year from an ID3v2.3 or 2.4 tag. read checks the 10-byte header
 * and loads the whole tag body. It then skips any extended header and walks the frames, keeping
 * the four text frames it knows and stepping over the others. load runs open and read in a Loader
 * task and reports to the listener or to onError on the main thread.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * The ID3v2 (2.3 and 2.4) text tags of an episode file. Only the tag at the start of the file is
 * read, not the audio after it.
 */
public final class TrackTags {
    /**
     * Each field stays null when the tag has no matching frame.
     */
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags of the file at url (an http or file URL, or a path on the device) off the main
     * thread. Then, on the main thread, listener gets the tags, or onError runs when the file
     * couldn't be read. The returned task can be cancelled; neither is called then.
     */
    public static AsyncTask<Void, Void, TrackTags> load(String url, TrackTagsListener listener, Runnable onError) {
        return new Loader(url, listener, onError).execute();
    }

    /**
     * Null when the stream doesn't start with an ID3v2.3 or 2.4 tag.
     */
    public static TrackTags read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[10];
        // readFully throws EOFException on a stream shorter than the header or the tag, and load
        // reports that through onError.
        in.readFully(header);
        int major = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (major != 3 && major != 4))
            return null;
        // The size leaves out the 10-byte header; syncsafe bytes 00 00 02 01 give 2 × 128 + 1 =
        // 257.
        int size = syncsafe(header, 6);
        byte[] tag = new byte[size];
        in.readFully(tag);

        int pos = 0;
        if ((header[5] & 0x40) != 0) {
            // The extended header's size counts itself in 2.4 but not in 2.3.
            pos = major == 4 ? syncsafe(tag, 0) : int32(tag, 0) + 4;
        }
        TrackTags tags = new TrackTags();
        // A zero byte where a frame id should be starts the padding, and fewer than 10 remaining
        // bytes cannot hold a frame header.
        while (pos + 10 <= size && tag[pos] != 0) {
            String id = new String(tag, pos, 4, "ISO-8859-1");
            // In 2.4 a frame size is syncsafe, in 2.3 it is plain big-endian; both leave out the
            // 10-byte frame header.
            int frameSize = major == 4 ? syncsafe(tag, pos + 4) : int32(tag, pos + 4);
            int start = pos + 10;
            // A negative or oversized length would read past the tag array, so the whole read
            // fails instead.
            if (frameSize < 0 || frameSize > size - start)
                throw new IOException("Frame " + id + " runs past the tag");
            if (id.equals("TIT2")) {
                tags.title = text(tag, start, frameSize);
            } else if (id.equals("TPE1")) {
                tags.artist = text(tag, start, frameSize);
            } else if (id.equals("TALB")) {
                tags.album = text(tag, start, frameSize);
            } else if (id.equals("TYER") || id.equals("TDRC")) {
                String date = text(tag, start, frameSize);
                // A date longer than four characters keeps only its leading year: "yyyy-MM-dd"
                // gives "yyyy".
                tags.year = date.length() > 4 ? date.substring(0, 4) : date;
            }
            pos = start + frameSize;
        }
        return tags;
    }

    private static int syncsafe(byte[] b, int at) {
        // Each byte gives only its low 7 bits, so four bytes hold 28 bits.
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static int int32(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    /**
     * A text frame: an encoding byte, then the text; only its first value is kept.
     */
    private static String text(byte[] b, int start, int length) {
        if (length == 0)
            return "";
        String[] charsets = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };
        int encoding = b[start];
        // An encoding byte from 0 to 3 picks the array entry, and any other value falls back to
        // ISO-8859-1; "UTF-16" decodes by the byte-order mark.
        String charset = encoding >= 0 && encoding < charsets.length ? charsets[encoding] : charsets[0];
        String text = new String(b, start + 1, length - 1, Charset.forName(charset));
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }

    private static InputStream open(String url) throws IOException {
        // A leading slash marks a path on the device. Anything else must parse as a URL, and a
        // string with no known protocol throws MalformedURLException, which is an IOException.
        return url.startsWith("/") ? new FileInputStream(url) : new URL(url).openStream();
    }

    private static final class Loader extends AsyncTask<Void, Void, TrackTags> {
        private final String url;
        private final TrackTagsListener listener;
        private final Runnable onError;
        /**
         * Written on the background thread and read in onPostExecute; it tells a failure apart
         * from a file without a tag, since both give null.
         */
        private volatile boolean failed;

        Loader(String url, TrackTagsListener listener, Runnable onError) {
            this.url = url;
            this.listener = listener;
            this.onError = onError;
        }

        @Override
        protected TrackTags doInBackground(Void... params) {
            try (InputStream in = open(url)) {
                return read(in);
            } catch (IOException e) {
                failed = true;
                return null;
            }
        }

        @Override
        protected void onPostExecute(TrackTags tags) {
            if (failed) {
                onError.run();
            } else {
                listener.onTagsLoaded(tags);
            }
        }
    }
}
