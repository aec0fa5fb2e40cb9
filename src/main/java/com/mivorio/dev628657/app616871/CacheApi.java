package com.mivorio.dev628657.app616871;

import android.app.PendingIntent;

/**
 * Download, cancel and delete requests for the items of the audio cache.
 */
public interface CacheApi
{
    boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteItem(String key);
}
