/*
 * Reads the player type from private preferences, falling back to STREAM when none is stored; a
 * stored name that PlayerType lacks makes valueOf throw.
 */
package com.mivorio.dev628657.app616871;

import android.content.Context;

/**
 * Playback settings shared by the audio screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.mivorio.dev628657.app616871.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
