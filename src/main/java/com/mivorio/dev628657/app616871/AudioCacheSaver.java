package com.mivorio.dev628657.app616871;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME with {@link AudioCacheService#putCacheMap} to
 * that file in the app's files, in the foreground, and reports the outcome by local broadcast.
 */
public class AudioCacheSaver extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so every start goes to the foreground at once, on
        // the channel AudioCacheService creates.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification that keeps a cache save in the foreground. */
    static Notification savingNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fileName = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

        String action;
        if (cancelled)
        {
            action = "com.mivorio.dev628657.app616871.AudioCacheSaver.broadcast.CANCELLED";
        }
        else if (map == null)
        {
            action = "com.mivorio.dev628657.app616871.AudioCacheSaver.broadcast.ERROR";
        }
        else
        {
            try
            {
                map.save(this, fileName);
                action = "com.mivorio.dev628657.app616871.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
                action = "com.mivorio.dev628657.app616871.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent resultIntent = new Intent();
        resultIntent.setAction(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev628657.app616871.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
