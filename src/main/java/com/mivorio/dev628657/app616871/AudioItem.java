/*
 * Describes one playlist track and moves it between screens and storage, as JSON through toJson
 * and fromJson or as a Parcel through writeToParcel and CREATOR. Identity checks go by type, URI
 * and title only, and the type decides whether a track is downloadable or shares its URL.
 */
package com.mivorio.dev628657.app616871;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. The type tells an asset track, a remote file, a live stream and a
 * podcast feed apart; the names in the track_types arrays are the Type constant names.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, REMOTE_FILE, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * One shared instance; its artist, album and year fields are mutable, so a change through
     * empty() is seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Remote files can be downloaded to the cache; assets, streams and feeds can't. */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Shared text names the URL of anything that isn't packaged with the app. */
    public boolean shouldShareUrl() {
        return type != Type.ASSET;
    }

    /**
     * Description, artist, album and year are ignored, so two items with the same type, URI and
     * title match even when their text differs.
     */
    public boolean isSameItem(AudioItem other) {
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    /**
     * Two nulls count as the same item; a null and a non-null never do.
     */
    public static boolean areSameItem(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameItem(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * JSONObject.put with a null value removes the key, so unset artist, album or year are left
     * out of the JSON.
     */
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("type", type.name()).put("artist", artist).put("album", album).put("year", year);
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // A missing uri or type throws JSONException, but an unknown type name makes Type.valueOf
        // throw IllegalArgumentException instead; a missing title or description becomes an empty
        // string.
        AudioItem item = new AudioItem(json.getString("uri"), json.optString("title"),
                json.optString("description"), Type.valueOf(json.getString("type")));
        // Passing null as the fallback keeps absent fields null rather than turning them into
        // empty strings.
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
        // The write order here must match the read order in createFromParcel exactly, since parcel
        // fields are read back by position.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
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
