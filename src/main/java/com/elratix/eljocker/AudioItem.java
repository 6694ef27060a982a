/*
 * Holds one playlist track as public fields and carries it between components as a Parcelable. Two
 * tracks count as the same by type, uri and title alone, so description, album, artist and year
 * never affect isSameAs or areSame. writeToParcel and CREATOR write and read the same seven
 * strings in the same order, with the type sent as its enum name.
 */
package com.elratix.eljocker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: the file (asset name, or URL), its title and description, its type,
 * and the tags that AudioService reads while playing.
 */
public class AudioItem implements Parcelable {
    /** The track kinds; the names, in lower case, are the tokens of the track_types arrays. */
    public enum Type {
        ASSET, FILE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Trims and upper-cases the token in the US locale, so " file " gives FILE; null gives
         * ASSET, and a token that names no constant makes valueOf throw IllegalArgumentException.
         */
        static Type parse(String token) {
            return token == null ? ASSET : valueOf(token.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * Every call to empty() returns this one object, so its public fields are shared by all
     * callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String album = "";
    public String artist = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A URL, a file to download or a live stream. */
    public boolean isRemote() {
        // Only FILE and STREAM count; ASSET and PODCAST give false.
        return type == Type.FILE || type == Type.STREAM;
    }

    public boolean isSameAs(AudioItem other) {
        // A null other gives false, and two null strings count as equal.
        return other != null && type == other.type && equal(uri, other.uri)
                && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and a track are not.
        return a == null ? b == null : a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels as its constant name, which CREATOR turns back with valueOf, so the
        // read order there must match this write order field for field.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
