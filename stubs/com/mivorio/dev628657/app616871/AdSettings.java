// Stand-in for the ad service: it shows no ad, the container stays empty and gone, so that the
// screens run.
package com.mivorio.dev628657.app616871;

/**
 * Ad settings: only the placement the screens name.
 */
public final class AdSettings {
    private AdSettings() {
    }

    public enum Placement {
        CONTENT
    }
}
