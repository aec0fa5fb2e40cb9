package com.mivorio.dev628657.app616871;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev628657.app616871.CacheItem.ItemStatus;

import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: the item is
 * flagged downloaded in the map registered under that name, or else in the map saved in that
 * file, and the map is saved. Runs in the foreground and reports by local broadcast, echoing KEY,
 * PATH and the autoplay extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so every start goes to the foreground at once, on
        // the channel AudioCacheService creates.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.mivorio.dev628657.app616871.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

        final String fileName = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.KEY");
        final String path = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.PATH");
        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev628657.app616871.extra.AUTOPLAY_INTENT");

        String action;
        if (cancelled)
        {
            action = "com.mivorio.dev628657.app616871.AudioCacheUpdater.broadcast.CANCELLED";
        }
        else if ( (fileName == null) || (fileName.length() == 0) || (key == null) || (key.length() == 0) )
        {
            action = "com.mivorio.dev628657.app616871.AudioCacheUpdater.broadcast.ERROR";
        }
        else
        {
            try
            {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null)
                {
                    // Not in memory: update the saved file, or start one when there is none yet.
                    if (getFileStreamPath(fileName).exists())
                    {
                        map = AudioCacheMap.load(this, fileName, AudioCacheService.getDefaultCacheSize());
                    }
                    else
                    {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }

                map.setFlag(key, true);
                map.setStatus(key, ItemStatus.DOWNLOADED);
                map.save(this, fileName);
                action = "com.mivorio.dev628657.app616871.AudioCacheUpdater.broadcast.SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
                action = "com.mivorio.dev628657.app616871.AudioCacheUpdater.broadcast.ERROR";
            }
        }

        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev628657.app616871.extra.KEY", key);
        resultIntent.putExtra("com.mivorio.dev628657.app616871.extra.PATH", path);
        resultIntent.putExtra("com.mivorio.dev628657.app616871.extra.AUTOPLAY",
                intent.getBooleanExtra("com.mivorio.dev628657.app616871.extra.AUTOPLAY", false));
        resultIntent.putExtra("com.mivorio.dev628657.app616871.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
