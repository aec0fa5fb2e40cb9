package com.mivorio.dev628657.app616871;

import android.content.Context;

/**
 * The app's theme colours. There is a single one, at index 0, named after the app.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    static int getWindowColor(Context context) {
        return ThemeUtils.getColorAttribute(context, android.R.attr.windowBackground);
    }

    static int getDefaultIndex(Context context) {
        return 0;
    }

    static String getName(Context context, int index) {
        return context.getString(R.string.app_name);
    }
}
