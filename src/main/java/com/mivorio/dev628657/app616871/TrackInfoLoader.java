/*
 * Runs off the main thread as a TrackInfoTask. It reads the tags of the first URI through
 * MediaMetadataRetriever and returns them as TrackInfoData.
 */
package com.mivorio.dev628657.app616871;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
public class TrackInfoLoader extends TrackInfoTask<String> {
    public TrackInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfoData doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfoData.fromMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release is wrapped so that an exception from it cannot replace the result already
            // returned.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
