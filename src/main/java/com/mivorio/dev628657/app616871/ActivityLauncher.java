package com.mivorio.dev628657.app616871;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the screens that other screens open.
 */
public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
