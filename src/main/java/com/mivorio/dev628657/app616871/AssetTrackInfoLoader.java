/*
 * Reads the tags of one audio asset on TrackInfoTask's background thread with
 * MediaMetadataRetriever. It returns TrackInfoData, or null when the retriever throws, and
 * releases the retriever and descriptor either way.
 */
package com.mivorio.dev628657.app616871;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file packaged in the assets.
 */
public class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoLoader(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfoData doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick out this asset's bytes inside the package; only the
            // first descriptor passed is read.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfoData.fromMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
