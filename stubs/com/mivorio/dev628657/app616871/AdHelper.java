// Stand-in for the ad service: it shows no ad, the container stays empty and gone, so that the
// screens run.
package com.mivorio.dev628657.app616871;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ad calls of the screens, doing nothing.
 */
public final class AdHelper {
    private AdHelper() {
    }

    static void showAds(Activity activity, LinearLayout container) {
    }

    static void loadBannerAd(Activity activity, LinearLayout container, AdSettings.Placement placement) {
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
