package com.dorsalio.mdfsdas.sarewe;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/** One track of a playlist: where it is (uri, read as its type says) and what it is. */
public class AudioItem implements Parcelable {

    /** The kinds of track the track-types arrays name, in lower case ("asset", "rss", ...). */
    public enum Type {
        /** A file in the playlist's asset folder. */
        ASSET,
        /** A file on the device, by path. */
        FILE,
        /** A file on a server, such as a podcast episode; it can be downloaded. */
        URL,
        /** A live stream; it has no end and cannot be downloaded. */
        STREAM,
        /** A podcast feed; expanding the playlist replaces it with the feed's episodes. */
        RSS;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Accepts any case and surrounding spaces, so " Rss " gives RSS; Locale.ROOT keeps the
         * upper-casing independent of the device language, and an unknown name throws
         * IllegalArgumentException.
         */
        static Type parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * Artist, album and year are not set by the constructor and stay null until assigned.
     */
    public Type type;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** The item of no track; it matches no real item. */
    public static AudioItem empty() {
        return new AudioItem(Type.ASSET, "", "", "");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A track on a server: a URL file, a live stream or a feed. */
    public boolean isUrl() {
        return type == Type.URL || type == Type.STREAM || type == Type.RSS;
    }

    /** Only a URL file can be kept in the download cache; a stream never ends. */
    public boolean isCacheable() {
        return type == Type.URL;
    }

    /** The same track: the same kind at the same place. */
    public boolean matches(AudioItem other) {
        // A null uri never matches, not even this same item; areEqual covers the same object.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /**
     * The type is written as the enum name, which fromJson reads back with valueOf; a null field
     * is left out by put and read back as null.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("type", type.name()).put("uri", uri).put("title", title)
                .put("description", description).put("artist", artist).put("album", album)
                .put("year", year);
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // A missing type or uri throws JSONException; the other fields read as null when absent.
        AudioItem item = new AudioItem(Type.valueOf(json.getString("type")), json.getString("uri"),
                json.optString("title", null), json.optString("description", null));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel field by field.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the written order:
            // type, uri, title, description.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
