/*
 * Holds the artist, album and year tags from a MediaMetadataRetriever that already has a data
 * source. from reads the three keys and turns each missing one into an empty string.
 */
package com.mivorio.dev628657.app616871;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tagged in an audio file.
 */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Null when the file has none of the three. */
    static TrackDetails from(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null only when all three are missing; artist "X" with no album or year gives ("X", "",
        // "").
        if (artist == null && album == null && year == null) return null;
        return new TrackDetails(artist != null ? artist : "", album != null ? album : "", year != null ? year : "");
    }
}
