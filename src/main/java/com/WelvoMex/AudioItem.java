package com.WelvoMex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (read under the playlist folder), a file
 * path or a web address; it is also the cache key.
 */
public class AudioItem implements Parcelable {
    /** What kind of entry a track is, from its `*_track_types` word. */
    public enum TrackType {
        /** A file with an end: an asset, a local or a remote file ("wav", "mp3", ...). */
        FILE,
        /** A live stream ("stream"). */
        STREAM,
        /** A remote playlist to be expanded into its entries ("m3u"). */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Any word other than stream or m3u, null included, counts as FILE.
         */
        public static TrackType of(String word) {
            if ("stream".equalsIgnoreCase(word)) return STREAM;
            if ("m3u".equalsIgnoreCase(word)) return PLAYLIST;
            return FILE;
        }
    }

    /**
     * Every empty() call returns this one instance. Its null uri makes isSameAs false against
     * every item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title, uri, description, artist, album, year;
    public TrackType type = TrackType.FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** Shared placeholder that matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The uri is a web address, worth showing or sharing. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file with an end, so it can be downloaded into the cache. */
    public boolean isCacheable() {
        return isRemote() && type == TrackType.FILE;
    }

    /** The uri names an asset of the app, read under the playlist folder. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * Two nulls or the same object count as the same; otherwise both uris must be equal and
     * non-null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type goes last, by name; createFromParcel reads the fields back in this same order.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws IllegalArgumentException on a name that is no TrackType constant.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
