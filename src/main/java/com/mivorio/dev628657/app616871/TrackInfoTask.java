package com.mivorio.dev628657.app616871;

import android.os.AsyncTask;

/**
 * A track-info lookup run off the main thread. The listener gets the result on the main thread,
 * null when the lookup failed; a cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfoData> {
    public interface Listener {
        void onTrackInfoLoaded(TrackInfoData data);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfoData data) {
        listener.onTrackInfoLoaded(data);
    }
}
