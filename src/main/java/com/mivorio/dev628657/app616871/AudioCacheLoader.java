/*
 * Serves one cache-load request at a time on IntentService's worker thread. It checks the FILENAME
 * extra, loads that file from the app's files as an AudioCacheMap sized by AudioCacheService's
 * default, and registers it with AudioCacheService. It then sends exactly one local broadcast:
 * ERROR, FILE_NOT_FOUND, CANCELLED or LOADED. Both request extras are copied into that broadcast,
 * so a receiver knows which file it concerns and whether to merge.
 */
package com.mivorio.dev628657.app616871;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache map saved in the app's files, registers it with
 * {@link AudioCacheService#putCacheMap} under its file name and reports the outcome by local
 * broadcast. MERGE_AND_DELETE is echoed back.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fileName = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FILENAME");
        final boolean merge = intent.getBooleanExtra("com.mivorio.dev628657.app616871.extra.MERGE_AND_DELETE", false);

        String action;
        // A null or empty name is reported as ERROR without touching storage.
        if ( (fileName == null) || (fileName.length() == 0) )
        {
            action = "com.mivorio.dev628657.app616871.AudioCacheLoader.broadcast.ERROR";
        }
        else
        {
            File file = getFileStreamPath(fileName);
            if (!file.exists())
            {
                // A missing file gets its own action, so a receiver can tell "nothing saved yet"
                // apart from an unreadable file.
                action = "com.mivorio.dev628657.app616871.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            }
            else
            {
                try
                {
                    AudioCacheMap map = AudioCacheMap.load(this, fileName, AudioCacheService.getDefaultCacheSize());
                    // A load stopped by onDestroy does not replace what is registered.
                    if (cancelled)
                    {
                        action = "com.mivorio.dev628657.app616871.AudioCacheLoader.broadcast.CANCELLED";
                    }
                    else
                    {
                        AudioCacheService.putCacheMap(fileName, map);
                        action = "com.mivorio.dev628657.app616871.AudioCacheLoader.broadcast.LOADED";
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    // load wraps malformed JSON and unknown status names in IOException, so a
                    // corrupt file also ends here.
                    action = "com.mivorio.dev628657.app616871.AudioCacheLoader.broadcast.ERROR";
                }
            }
        }

        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // In the ERROR case for a missing name this extra is null.
        resultIntent.putExtra("com.mivorio.dev628657.app616871.extra.FILENAME", fileName);
        resultIntent.putExtra("com.mivorio.dev628657.app616871.extra.MERGE_AND_DELETE", merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy()
    {
        // The flag is set before super.onDestroy, so a load still running when the service is
        // destroyed reports CANCELLED.
        cancelled = true;
        super.onDestroy();
    }
}
