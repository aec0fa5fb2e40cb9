package com.mivorio.dev628657.app616871;

/**
 * Receives the details read from a track, on the main thread; null when it has none.
 */
public interface TrackDetailsCallback {
    void onResult(TrackDetails details);
}
