package com.mivorio.dev628657.app616871;

import java.io.IOException;

/**
 * Looks a live stream up on its server's status page, on the calling worker thread, and reports
 * to a callback.
 */
public class RemoteTrackInfoLoader {
    public interface Callback {
        void onLoaded(TrackInfoData data);

        void onError(String message, int errorCode);
    }

    /** The status page could not be fetched. */
    public static final int ERROR_NETWORK = -1;
    /** The server answered with something that is not a status line. */
    public static final int ERROR_BAD_STATUS = -3;

    private final String streamUri;

    public RemoteTrackInfoLoader(String streamUri) {
        this.streamUri = streamUri;
    }

    /** True when the callback got the stream's info. */
    public boolean load(Callback callback) {
        try {
            TrackInfoData data = StreamInfoLoader.fetchStatus(streamUri);
            if (data == null) {
                callback.onError("not a stream status page", ERROR_BAD_STATUS);
                return false;
            }
            callback.onLoaded(data);
            return true;
        } catch (IOException e) {
            callback.onError(e.getMessage(), ERROR_NETWORK);
            return false;
        }
    }
}
