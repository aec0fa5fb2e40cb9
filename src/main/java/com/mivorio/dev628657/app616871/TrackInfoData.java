package com.mivorio.dev628657.app616871;

import android.media.MediaMetadataRetriever;

/**
 * What a track-info lookup found: for a live stream, its server's status (online, listeners,
 * bitrate and the song on air); for a file, its tagged title and bitrate.
 */
public class TrackInfoData {
    private static final TrackInfoData EMPTY = new TrackInfoData();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    public static TrackInfoData empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a stream server's status line "listeners,status,peak,max,unique,bitrate,song" (the
     * song may hold commas itself), with or without HTML around it. Null when it isn't one.
     */
    static TrackInfoData parseStatus(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) return null;
        TrackInfoData data = new TrackInfoData();
        try {
            data.currentListeners = Integer.parseInt(fields[0].trim());
            data.online = Integer.parseInt(fields[1].trim());
            data.peakListeners = Integer.parseInt(fields[2].trim());
            data.maxListeners = Integer.parseInt(fields[3].trim());
            data.uniqueListeners = Integer.parseInt(fields[4].trim());
            data.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        data.songTitle = fields[6].trim();
        return data;
    }

    /** The tags a retriever read from a file; empty() when it had none. */
    static TrackInfoData fromMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && artist == null && bitrate == null) return EMPTY;
        TrackInfoData data = new TrackInfoData();
        data.online = 1;
        data.songTitle = artist != null && title != null ? artist + " - " + title : title != null ? title : artist != null ? artist : "";
        data.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        return data;
    }
}
