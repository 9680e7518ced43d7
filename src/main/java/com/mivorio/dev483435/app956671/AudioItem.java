/*
 * A Parcelable value for one playlist track that travels between components in intents. Two items
 * count as the same track by URL alone.
 */
package com.mivorio.dev483435.app956671;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its type tells how it is played: a remote file that can be cached, a
 * stream, a file on the device or one bundled with the app.
 */
public class AudioItem implements Parcelable {
    public enum Type { CACHEABLE, STREAM, LOCAL, BUNDLED }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String date;
    /** In seconds; 0 when not known. */
    public int duration;
    /**
     * Items built with the no-argument constructor are cacheable until told otherwise.
     */
    public Type type = Type.CACHEABLE;

    public AudioItem() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other misreads every field that follows.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        url = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        duration = in.readInt();
        // The type travels as its constant name, so a name the reading side doesn't know makes
        // valueOf throw IllegalArgumentException.
        type = Type.valueOf(in.readString());
    }

    public boolean isCacheable() {
        return type == Type.CACHEABLE;
    }

    public boolean isStream() {
        return type == Type.STREAM;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL;
    }

    public boolean isBundled() {
        return type == Type.BUNDLED;
    }

    /**
     * The same track: the same URL.
     */
    public boolean matches(AudioItem other) {
        // A null URL never matches, not even another null URL, so the empty item AudioService
        // starts with never equals a real track.
        return other != null && url != null && url.equals(other.url);
    }

    @Override
    public int describeContents() {
        // Nothing here is a file descriptor, so there are no special content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
