package com.mivorio.dev628657.app616871;

import android.app.Activity;
import android.content.Intent;

/**
 * How the photo screens set a wallpaper: through the "Set as" chooser, and when that cannot be
 * started, through the system wallpaper picker.
 */
public final class WallpaperCompat {
    private WallpaperCompat() {
    }

    /** Every version this app runs on (API 16 and up) has the "Set as" chooser. */
    static boolean prefersChooser() {
        return true;
    }

    /** The system wallpaper picker, Intent.ACTION_SET_WALLPAPER, exists on every version. */
    static boolean hasChooserFallback() {
        return true;
    }

    /** Offers the apps that set wallpapers, in a chooser. */
    static void showChooserFallback(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.set_as_chooser_title)));
    }
}
