package com.mivorio.dev628657.app616871;

import android.widget.Toast;

final class Audio150501$19 implements Runnable {
    final Audio150501 activity;

    Audio150501$19(Audio150501 paramAudio) {
        activity = paramAudio;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
