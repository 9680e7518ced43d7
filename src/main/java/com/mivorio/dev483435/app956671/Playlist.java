/*
 * Holds a show's details and its tracks in a fixed order, with a current index and a playback
 * state that other threads read through volatile fields. A playlist comes from a Builder fed with
 * parallel arrays, or from a Serializer that read one back from an app-private file; a Serializer
 * made from a playlist is used to save it. Both helpers move from PENDING through RUNNING to
 * FINISHED, CANCELLED or FAILED, and another thread may set CANCELLED, which the work checks
 * between tracks. On file each nullable string is written as a presence flag followed by its UTF
 * text.
 */
package com.mivorio.dev483435.app956671;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.DateUtils;

/**
 * An ordered list of tracks with the details of the show they belong to. AudioService keeps its
 * current index and state while it plays.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String link;
    public String imageUrl;
    public String author;
    /** The episode screen that shows this playlist's tracks. */
    public String detailClassName;
    public String sourceName;
    public volatile AudioService.State state = AudioService.State.Stopped;

    /**
     * A copy, so later changes to the builder's or serializer's list don't reach this playlist.
     */
    private final List<AudioItem> items;
    /**
     * -1 until set; setCurrentIndex takes any value, and getCurrentItem returns null whenever it
     * is out of range.
     */
    private volatile int currentIndex = -1;

    private Playlist(Builder builder) {
        id = builder.id;
        title = builder.title;
        description = builder.description;
        link = builder.link;
        imageUrl = builder.imageUrl;
        author = builder.author;
        // The Builder has no detailClassName or sourceName, so these start null here.
        items = new ArrayList<AudioItem>(builder.items);
    }

    /**
     * Made from what a Serializer loaded.
     */
    Playlist(Serializer loaded, Context context) {
        id = loaded.id;
        title = loaded.title;
        description = loaded.description;
        link = loaded.link;
        imageUrl = loaded.imageUrl;
        author = loaded.author;
        detailClassName = loaded.detailClassName;
        sourceName = loaded.sourceName;
        items = new ArrayList<AudioItem>(loaded.items);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null when the index is not valid.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The same playlist: the same id.
     */
    public boolean isSameAs(Playlist other) {
        // A playlist without an id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Saves a playlist to, or loads one from, an app-private file. {@code timestamp} is when the
     * file was saved. A cancel (state CANCELLED, set from another thread) stops a load between
     * tracks.
     */
    public static class Serializer {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * A fixed marker written first and checked first on load, so a file in another format is
         * rejected before any field is read.
         */
        private static final int MAGIC = 0x504c5354;

        public volatile State state = State.PENDING;
        public long timestamp;

        String id, title, description, link, imageUrl, author, detailClassName, sourceName;
        /**
         * Empty until a load completes, so an unloaded or cancelled serializer yields a playlist
         * with no tracks.
         */
        List<AudioItem> items = Collections.emptyList();

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            description = playlist.description;
            link = playlist.link;
            imageUrl = playlist.imageUrl;
            author = playlist.author;
            detailClassName = playlist.detailClassName;
            sourceName = playlist.sourceName;
            items = new ArrayList<AudioItem>(playlist.items);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read or holds no playlist
         */
        public void load(Context context, String fileName) throws IOException {
            // Cancelled before starting means no work and no exception; the caller must check
            // state to tell.
            if (!start())
                return;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                if (in.readInt() != MAGIC)
                    throw new IOException(fileName + " holds no playlist");
                timestamp = in.readLong();
                // Fields are read in exactly the order save writes them; changing one side alone
                // makes existing files unreadable.
                id = readString(in);
                title = readString(in);
                description = readString(in);
                link = readString(in);
                imageUrl = readString(in);
                author = readString(in);
                detailClassName = readString(in);
                sourceName = readString(in);
                int count = in.readInt();
                List<AudioItem> loaded = new ArrayList<AudioItem>(count);
                for (int i = 0; i < count; i++) {
                    // Returning here leaves items unchanged and state CANCELLED, without calling
                    // finish.
                    if (isCancelled())
                        return;
                    AudioItem item = new AudioItem();
                    item.title = readString(in);
                    item.description = readString(in);
                    item.url = readString(in);
                    item.artist = readString(in);
                    item.album = readString(in);
                    item.date = readString(in);
                    item.duration = in.readInt();
                    // The type is stored by enum name; a name AudioItem.Type lacks throws
                    // IllegalArgumentException.
                    item.type = AudioItem.Type.valueOf(in.readUTF());
                    loaded.add(item);
                }
                // items is replaced only after every track has been read, so a partial list is
                // never visible.
                items = loaded;
            } catch (IOException | IllegalArgumentException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Runs after the stream is closed by the try block.
            finish();
        }

        public void save(Context context, String fileName) throws IOException {
            if (!start())
                return;
            // Set before writing, so it changes even when the write then fails.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any file of that name rather than appending.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                out.writeInt(MAGIC);
                out.writeLong(timestamp);
                writeString(out, id);
                writeString(out, title);
                writeString(out, description);
                writeString(out, link);
                writeString(out, imageUrl);
                writeString(out, author);
                writeString(out, detailClassName);
                writeString(out, sourceName);
                out.writeInt(items.size());
                for (AudioItem item : items) {
                    writeString(out, item.title);
                    writeString(out, item.description);
                    writeString(out, item.url);
                    writeString(out, item.artist);
                    writeString(out, item.album);
                    writeString(out, item.date);
                    out.writeInt(item.duration);
                    out.writeUTF(item.type.name());
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            finish();
        }

        /**
         * A cancel set before start stops the work; finish only moves RUNNING to FINISHED, so a
         * cancel set during the work is never overwritten.
         */
        private synchronized boolean start() {
            if (state == State.CANCELLED)
                return false;
            state = State.RUNNING;
            return true;
        }

        private synchronized void finish() {
            if (state == State.RUNNING)
                state = State.FINISHED;
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            // The flag lets null survive the round trip, since writeUTF can't write null;
            // readString reads it back the same way.
            out.writeBoolean(s != null);
            if (s != null)
                out.writeUTF(s);
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types (the
     * names of AudioItem.Type). Arrays of different lengths or an unknown type make it FAILED, and
     * build() then returns null, as it does once cancelled.
     */
    public static class Builder {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        public final String id;
        public final String title;
        public String description;
        public String link;
        public String imageUrl;
        public String author;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Each track's date is the time it was added to the playlist.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the state check holds the lock, so cancel can run while tracks are added; calls
            // while RUNNING append more tracks, and after build, failure or cancel a call does
            // nothing.
            synchronized (this) {
                if (state != State.PENDING && state != State.RUNNING)
                    return this;
                state = State.RUNNING;
            }
            // Checked before any track of this call is added; for example 3 files with 2 titles
            // makes the builder FAILED.
            if (titles.length != files.length || descriptions.length != files.length || types.length != files.length) {
                fail();
                return this;
            }
            // One timestamp is shared by every track of the call.
            String now = DateUtils.now();
            for (int i = 0; i < files.length; i++) {
                // Tracks added so far stay, but build returns null once cancelled.
                if (isCancelled())
                    return this;
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.date = now;
                try {
                    item.type = AudioItem.Type.valueOf(types[i]);
                } catch (IllegalArgumentException e) {
                    // Earlier tracks of this call stay in the list, but build returns null after a
                    // failure.
                    fail();
                    return this;
                }
                items.add(item);
            }
            return this;
        }

        /**
         * Synchronized with cancel, so a playlist is never built after a cancel; a builder never
         * given tracks still builds an empty playlist.
         */
        public synchronized Playlist build() {
            if (state == State.CANCELLED || state == State.FAILED)
                return null;
            state = State.FINISHED;
            return new Playlist(this);
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        private synchronized void fail() {
            // A cancel takes precedence over a failure.
            if (state != State.CANCELLED)
                state = State.FAILED;
        }
    }
}
