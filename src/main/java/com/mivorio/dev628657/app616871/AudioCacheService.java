/*
 * Runs an audio download cache as an Android service. The active AudioCacheMap holds the state of
 * each item URI, and a static registry keyed by cache file name holds maps that are waiting to be
 * saved or have just been loaded. Requests arrive through the CacheApi methods or onStartCommand
 * actions and are passed by intent to FileDownloader, AudioCacheLoader, AudioCacheSaver or
 * AudioCacheUpdater. Four inner receivers take those helpers' local broadcasts, update the cache
 * and rebroadcast AudioCache.broadcast events. foregroundCount and pendingDownloads together
 * decide when the service leaves the foreground. lastChangeTime and lastSaveTime decide whether a
 * save is due.
 */
package com.mivorio.dev628657.app616871;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev628657.app616871.AudioCacheMap.CacheDeleteListener;
import com.mivorio.dev628657.app616871.CacheItem.ItemStatus;
import com.mivorio.dev628657.app616871.FileDeleteTask.DeleteResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every mutation goes through the current map in the cache field, which is replaced when the
 * service switches cache files, merges one in or is destroyed, so nothing should hold a reference
 * to it across those events.
 */
public class AudioCacheService extends Service implements CacheApi
{
    // Cache maps keyed by their cache filename.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity passed to every AudioCacheMap this class creates, so all fresh caches start alike.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    /**
     * The registry is created lazily on the first valid put and is a ConcurrentHashMap. A null or
     * empty file name is ignored, and a null map removes the entry instead of storing null, which
     * ConcurrentHashMap would reject.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map)
    {
        // Store the map, or remove the entry when the map is null.
        if ( (fileName != null) && (fileName.length() > 0) )
        {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null)
            {
                if (map != null) cacheMaps.put(fileName, map);
                else cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is stored under the name. Callers treat null as the cue to create and load a new map.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        if ( (fileName != null) && (fileName.length() > 0) && (cacheMaps != null) )
        {
            return cacheMaps.get(fileName);
        }

        return null;
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file should not be
     * merged again. It is used after a successful merge-and-delete and after a merge load reports
     * the file missing.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if ( (fileName != null) && (fileName.length() > 0) )
        {
            // The same preference file and key prefix as isMarkedNotFound; the two must stay in
            // step or merges would repeat.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);
                    // apply() writes asynchronously, but reads through the same SharedPreferences
                    // object see the new value at once.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and whenever no flag was written. loadAndMerge uses
     * it to skip files it has already merged or found missing.
     */
    private static boolean isMarkedNotFound(Context context, String fileName)
    {
        boolean notFound = false;
        if ( (fileName != null) && (fileName.length() > 0) )
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                String key = "notfound_" + fileName;
                notFound = prefs.getBoolean(key, false);
            }
        }

        return notFound;
    }


    /**
     * Number of downloads currently holding the foreground notification. It is raised once per
     * accepted download in startForegroundNotification and lowered by the receivers on completion,
     * cancel or error; at zero or below it is reset to 0 and the foreground is dropped.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates change the text and bar of the same notification
     * shown by startForeground.
     */
    private NotificationCompat.Builder notificationBuilder;

    // The AudioCacheService keeps track of the filename for the AudioCacheMap object
    // that is currently active via cache.
    private String currentFile = "";

    /**
     * Keys whose download was started but has not yet completed, been cancelled or failed. It is
     * created lazily and set back to null when emptied, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Assigned in onCreate; every broadcast and receiver registration in this class goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set from saveStartTime when the matching SAVED broadcast arrives, not from the time the
     * broadcast is received.
     */
    private long lastSaveTime;
    /** When startSaver started the save in progress. */
    private long saveStartTime;
    /**
     * Stamped by statusListener and by the loader receiver. isModified compares it with
     * lastSaveTime, for example change at 5000 and save at 4000 means a save is due.
     */
    private long lastChangeTime;

    // File to load once the running save has finished.
    private String pendingFile = "";

    /**
     * Name of the save in progress, or empty. It stops a second save of the same file from
     * starting and filters the saver's broadcasts so only the matching one is handled.
     */
    private String saverFileName;
    /**
     * Name of the load started by startLoader, or empty. It stops duplicate loads of one file and
     * filters loader broadcasts; merge loads from loadAndMerge do not set it.
     */
    private String loaderFileName;

    /**
     * Turns deletion reports from the map into DELETED or ERROR broadcasts. It is declared above
     * cache because field initializers run in order, and cache passes this callback to its
     * constructor.
     */
    private CacheDeleteListener deleteCallback = new CacheDeleteListener()
    {
        @Override
        public void onDelete(final String key, final String path, boolean isDeleted)
        {
            if (isDeleted)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The statusListener is attached in onCreate and on each switch, not here, because the
     * listener field is declared below this one.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Optional extra listener, told of each status change after the local broadcast has been sent.
     */
    private StatusListener clientListener;
    /**
     * Every status change in an attached map passes through here. That makes this the main source
     * of lastChangeTime, and so of isModified and the saves it triggers.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String key, ItemStatus status)
        {
            lastChangeTime = System.currentTimeMillis();

            // Listeners receive the status as its enum name and the item key under the FILE extra.
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev628657.app616871.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev628657.app616871.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev628657.app616871.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (clientListener != null) clientListener.onStatusChanged(key, status);
        }
    };

    /**
     * Three cases. Switching to the name already current does nothing. With no current file yet,
     * the service adopts the named cache and merges in what it collected so far. Otherwise it
     * saves the current cache under its own name and then switches without merging, so items from
     * the old file stay in that file.
     */
    public final void  setCurrentFile(final String fileName)
    {
        // fileName must not be null because length() is called first; an empty name is ignored.
        if (fileName.length() > 0)
        {
            if (cache != null)
            {
                // If we aren't switching to a new cache, do nothing.
                if (fileName.equals(currentFile)) return;

                // No current file yet: switch and merge in what the cache already holds.
                if ( (currentFile == null) || (currentFile.length() <= 0) )
                {
                    switchCurrentFile(fileName, true);
                    return;
                }

                // Save the current cache before switching.
                saveCurrentCache();
            }

            // Reached when cache is null; the switch then runs without a save.
            switchCurrentFile(fileName, false);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Call this function to initialized cache and load cache from a different file.
    private void switchCurrentFile(String fileName, boolean merge)
    {
        // If no map is registered under the name, an empty map is created, registered and filled
        // by a loader. When the loader reports LOADED for this file, switchCurrentFile runs again
        // and finds the registered map. Otherwise the registered map is adopted, with the
        // callbacks pointed back at this service.
        AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null)
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            // Registered before the loader starts, so the name already resolves to a map while the
            // load is running.
            putCacheMap(fileName, cache);
            startLoader(fileName);
        }
        else
        {
            // Maps from the registry may come from a loader or an earlier service instance, so
            // both callbacks are reset to this instance.
            newMap.deleteCallback = deleteCallback;
            newMap.statusListener = statusListener;

            // Merge in any files that just got downloaded.
            if (merge && (cache != null) && (newMap != cache) )
            {
                // newMap != cache stops a map from merging into itself when the loaded map is the
                // one already in use.
                newMap.mergeFrom(cache);
            }

            cache = newMap;
        }

        // Set on both paths, so after this call currentFile always names the map held in cache.
        currentFile = fileName;
    };

    /**
     * Each call adds one to foregroundCount. startForeground with the same id replaces the
     * notification rather than adding another.
     */
    private void startForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Handle start of download file request
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public final boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Have we already kicked off a download request (but not received a download complete broadcast)
        if (isPendingDownload(key)) return true;

        // The pending check comes first and tolerates a null key, so a repeat request for a
        // pending key returns true without checking the cache.
        if ( (cache == null) || (key == null) || (key.length() == 0) ) return false;

        // Has the item already been downloaded?
        if ( (!overwrite) && cache.isItemDownloaded(key) )
        {
            // The downloaded flag alone is not trusted: if the file is gone from disk, the code
            // falls through and downloads it again.
            String toPath = cache.getItemPath(key);
            if (new File(toPath).exists())
            {
                // The file has already been downloaded. Let the caller know.
                cache.setStatus(key, ItemStatus.READY);

                // The READY status also fires statusListener, so a request for a file already on
                // disk still stamps lastChangeTime.
                broadcastAlreadyInCache(key, toPath);
                return true;
            }
        }

        // If we don't have a connection. ignore.
        if (!ConnectivityUtils.isConnected()) return false;

        // Keep the service in the foreground while the download runs; the requests that returned
        // above are not counted, as nothing would take them off again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // A repeated request for a key that is still pending returned at the top without another
        // increment, so each key counts once.
        startForegroundNotification(notification);

        // QUEUED goes through statusListener, which marks the cache modified and lets
        // cancelDownload accept this key.
        cache.setStatus(key, ItemStatus.QUEUED);

        // Make sure the folder exists before adding the file.
        final File folder = new File(cache.getDirectory());
        // The result of mkdirs is not checked; the downloader is the one to fail if the folder
        // cannot be made.
        folder.mkdirs();

        // Generate a temp path and store it for the item.
        String tempPath = cache.generateTempPath(key);
        // The temp path is stored in the map before the downloader starts; the intent itself
        // carries only the final item path.
        cache.setTempPath(key, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev628657.app616871.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev628657.app616871.extra.TO_PATH", cache.getItemPath(key));
        intent.putExtra("com.mivorio.dev628657.app616871.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev628657.app616871.extra.AUTOPLAY", autoplay);
        // The cache file name at request time comes back in every downloader broadcast, so the
        // receiver can tell a download for the current cache from one started before a file
        // switch.
        intent.putExtra("com.mivorio.dev628657.app616871.extra.AUDIO_CACHE_FILENAME", currentFile);
        // Timestamp of when the request was built.
        intent.putExtra("com.mivorio.dev628657.app616871.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null)
        {
            intent.putExtra("com.mivorio.dev628657.app616871.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("com.mivorio.dev628657.app616871.extra.OVERWRITE", false);

        // Responses with these MIME types are listed as unacceptable to the downloader; only
        // text/html is listed here.
        ArrayList<String> list = new ArrayList<>();
        list.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev628657.app616871.extra.UNACCEPTABLE_MIME_TYPES", list);

        startService(intent);
        // The key becomes pending only after the service is started. Every path that returns
        // earlier leaves both pendingDownloads and foregroundCount unchanged.
        addPendingDownload(key);

        // true means the request was queued or already satisfied, not that the file exists yet;
        // results arrive by broadcast.
        return true;
    }

    public final boolean download(String key)
    {
        // Shorthand for a plain download: no overwrite, no autoplay.
        return downloadItem(key, false, false, null);
    }

    @Override
    public final void cancelDownload(final String key)
    {
        // A null or empty key, or a destroyed cache, makes the cancel a no-op.
        if ( (cache == null) || (key == null) || (key.length() == 0) ) return;

        // If we aren't downloading this file, then ignore the cancel.
        ItemStatus status = cache.getStatus(key);
        // && binds tighter than ||, so this returns unless the status is QUEUED or DOWNLOADING.
        // For example, a READY or ERROR item is left alone.
        if ( (cache == null) || (status != ItemStatus.QUEUED) && (status != ItemStatus.DOWNLOADING) ) return;

        // The cancel goes to the downloader as an action. The CANCELLED broadcast that comes back
        // then updates status and the foreground count in FileDownloaderReceiver.
        final Intent intent = new Intent("com.mivorio.dev628657.app616871.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev628657.app616871.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev628657.app616871.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev628657.app616871.extra.AUDIO_CACHE_FILENAME", currentFile);

        startService(intent);
    }

    /**
     * Returns false when there is no cache, no key, no connection or no downloaded flag. In every
     * other case it returns true, even if the path is empty and nothing is done, and any deletion
     * finishes later on FileDeleteTask.
     */
    @Override
    public final boolean deleteItem(final String key)
    {
        // No cache
        if ( (cache == null) || (key == null) || (key.length() == 0) ) return false;

        // No network
        if (!ConnectivityUtils.isConnected()) return false;

        // Not downloaded
        if (!cache.isItemDownloaded(key)) return false;

        final String path = cache.getItemPath(key);
        // An empty path skips both branches, so the flag and status stay as they are.
        if ( (path != null) && (path.length() > 0) )
        {
            if (new File(path).exists())
            {
                new FileDeleteTask(new DeleteResultListener()
                {
                    @Override
                    public void onResult(boolean isDeleted)
                    {
                        // The flag is cleared and DELETED broadcast only after the file is really
                        // gone. On failure the item stays flagged and an ERROR broadcast carries
                        // the path.
                        if (isDeleted)
                        {
                            // Note: we only want to clear the flag and set status back to READY.
                            cache.setFlag(key, false);
                            cache.setStatus(key, ItemStatus.READY);
                            broadcastDeleted(key, path);
                        }
                        else
                        {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }
                ).execute(path);
            }
            else
            {
                // The file doesn't exist, so just clear the FLAG and set status back to READY.
                cache.setFlag(key, false);
                // A missing file is treated as already deleted, but no DELETED broadcast is sent
                // on this path.
                cache.setStatus(key, ItemStatus.READY);
            }
        }

        return true;
    }



    public final void setItemStatus(final String key, final ItemStatus status)
    {
        // These setters become silent no-ops after onDestroy sets cache to null.
        if (cache != null) cache.setStatus(key, status);
    }

    public final void setItemFlag(final String key, final boolean isDownloaded)
    {
        // The map's downloaded flag; deleteItem clears it and the DOWNLOADED handler sets it.
        if (cache != null) cache.setFlag(key, isDownloaded);
    }


    public final void setItemProgress(final String key, final int progress)
    {
        if (cache != null) cache.setProgress(key, progress);
    }

    public final void setItemProgressStatus(final String key, final int progress, final ItemStatus status)
    {
        if (cache != null) cache.setProgressStatus(key, progress, status);
    }

    /**
     * The saved position is reported like a status change, so the cache counts as modified.
     */
    public final void setPlaybackPosition(final String key, final int positionMillis)
    {
        // Does nothing once the service is destroyed.
        if (cache != null) cache.setPlaybackPosition(key, positionMillis);
    }

    public final CacheItem getItem(final String key)
    {
        if (cache != null) return cache.getItem(key);
        // Callers get an empty item rather than null when no cache exists.
        return CacheItem.empty();
    }

    public final String getCacheDirectory()
    {
        // Empty string when no cache exists.
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * Full path of a file name in the cache folder, with or without a cache.
     */
    public final String getCacheFilePath(final String fileName)
    {
        // Uses the static directory lookup, so it works even after cache has been set to null.
        return new File(AudioCacheMap.getCacheDirectory(), fileName).getAbsolutePath();
    }

    //------------------------------------------------------------------------------------------------------------------
    public final boolean hasItem(final String key)
    {
        // false when no cache exists.
        return (cache != null) && cache.hasItem(key);
    }

    //------------------------------------------------------------------------------------------------------------------
    public final boolean isItemDownloaded(final String key)
    {
        return (cache != null) && cache.isItemDownloaded(key);
    }

    //------------------------------------------------------------------------------------------------------------------
    public final String getItemPath(final String key)
    {
        // Empty string when no cache exists, matching getCacheDirectory.
        return (cache != null) ? cache.getItemPath(key) : "";
    }

    //------------------------------------------------------------------------------------------------------------------
    public final String getItemTempPath(final String key)
    {
        return (cache != null) ? cache.getItemTempPath(key) : "";
    }

    //------------------------------------------------------------------------------------------------------------------
    final void broadcastDownloaded(final String key, final String toPath)
    {
        // Sent for the current cache after a DOWNLOADED broadcast, and after the updater has saved
        // a download into another cache file.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app616871.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app616871.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev628657.app616871.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------------------------------
    private void broadcastAlreadyInCache(final String key, final String toPath)
    {
        // Sent instead of starting a download when the item is already flagged and its file
        // exists.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app616871.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app616871.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev628657.app616871.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------------------------------
    final void broadcastDeleted(final String key, final String path)
    {
        // Shared by deleteItem and the map's delete callback, so listeners see one action for
        // both.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app616871.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app616871.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev628657.app616871.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------------------------------
    final void broadcastErrorMessage(final String fileName, final String message)
    {
        // The error carries the item key or file name under FILE, and a message text.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app616871.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app616871.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev628657.app616871.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no text or key is
     * available.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app616871.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app616871.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load of the current file or after a merge; FILENAME is the file that was
     * loaded.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app616871.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app616871.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------------------------------
    final void broadcastCancelled(String fileName)
    {
        // Used for cancelled loads and cancelled saves alike; FILENAME names the file.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app616871.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app616871.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Helper function to queue a pending download
    //------------------------------------------------------------------------------------------------------------------
    private void addPendingDownload(final String key)
    {
        // A set, so adding a key that the DOWNLOADING broadcast already added leaves a single
        // entry.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Return true if a download is pending for this file.
    //------------------------------------------------------------------------------------------------------------------
    final boolean isPendingDownload(final String key)
    {
        // A null key or an empty, nulled set both give false.
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    //------------------------------------------------------------------------------------------------------------------
    // True when the cache changed after the last save.
    //------------------------------------------------------------------------------------------------------------------
    private boolean isModified() { return lastChangeTime > lastSaveTime; }

    /**
     * Saves the map currently in cache under the given name, whichever file that name refers to.
     */
    private void queueSave(final String filename)
    {
        // Nothing is skipped based on isModified here; onStartCommand applies ONLY_IF_CHANGED
        // before calling.
        startSaver(filename, cache);
    }

    /**
     * A request for the file already loading is dropped. Such a request has no effect until a
     * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast resets loaderFileName.
     */
    final void startLoader(String fileName)
    {
        // Null or empty names are ignored, so a LOAD_CACHE intent with no name and no current file
        // does nothing.
        if ( (fileName != null) && (fileName.length() > 0) && (!fileName.equals(loaderFileName) ) )
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev628657.app616871.extra.FILENAME", fileName);
            // Set before startService, so a second request for the same file is already blocked.
            loaderFileName = fileName;
            startService(intent);

            // Anything pending that is finally being loaded is no longer pending.
            if (fileName.equals(pendingFile)) pendingFile = "";
        }
    }

    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        // Null or empty names and a null map are ignored, so saveIfModified does nothing before a
        // current file exists.
        if ( (filename != null) && (filename.length() > 0) && (cacheMap != null) )
        {
            // A second save of the running file is dropped, not queued. A save under another name
            // replaces saverFileName, and the first save's broadcasts then no longer match.
            if (!filename.equals(saverFileName))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver receives only the file name in the intent, so the map must be
                // registered under that name before it starts.
                putCacheMap(filename, cacheMap);
                intent.putExtra("com.mivorio.dev628657.app616871.extra.FILENAME", filename);
                saverFileName = filename;
                // Recorded before the saver runs. Changes stamped after this moment still count as
                // unsaved once SAVED sets lastSaveTime to this value.
                saveStartTime = System.currentTimeMillis();
                // Started as a foreground service, so it may run while the app is in the
                // background on newer Android versions.
                ContextCompat.startForegroundService(this, intent);

            }
        }
    }

    /**
     * With an empty currentFile both calls ignore the name and nothing is saved.
     */
    private void saveCurrentCache()
    {
        putCacheMap(currentFile, cache);
        queueSave(currentFile);
    }

    private void saveIfModified()
    {
        // Does the current cache need to be saved?
        if (isModified())
        {
            // Uses startSaver directly; the result is the same as queueSave for the current file.
            startSaver(currentFile, cache);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // Uses the "audio_cache" channel, which onCreate creates on Android O and later; the
            // two ids must match.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
            .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    //------------------------------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // return true if you would like to have the service's onRebind(Intent) method later called when new clients bind to it.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must come first, because every receiver registration and broadcast below depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; before that the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // progress updates stay quiet.
            NotificationChannel notifyChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notifyChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notifyChannel.setShowBadge(false);
            notifyChannel.enableLights(false);
            notifyChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notifyChannel);
        }

        // cache can only be null or EMPTY here if it was cleared; otherwise the map from the field
        // initializer is kept.
        if ( (cache == null) || (cache == AudioCacheMap.EMPTY) )
        {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Attached here, not in the field initializer, so status changes reach listeners from
        // creation on.
        cache.statusListener = statusListener;

        // The null checks stop duplicate registrations; onDestroy unregisters each receiver and
        // sets it back to null.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev628657.app616871.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev628657.app616871.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev628657.app616871.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev628657.app616871.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev628657.app616871.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev628657.app616871.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev628657.app616871.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev628657.app616871.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A new receiver clears any stale save name, so the first save is never blocked.
                saverFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev628657.app616871.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev628657.app616871.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev628657.app616871.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev628657.app616871.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Same for loads: a stale name would block the first startLoader call.
                loaderFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            // Updater broadcasts report saves into cache files other than the current one, made
            // after background downloads.
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev628657.app616871.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev628657.app616871.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev628657.app616871.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action is read without a null check, so every start intent must carry one.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev628657.app616871.AudioCache.action.START"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.mivorio.dev628657.app616871.AudioCache.action.SAVE_CACHE"))
        {
            // Without a FILENAME extra, the current file is used; if both are empty, queueSave
            // ignores the request.
            String filename = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FILENAME");
            if ( (filename == null) || (filename.length() == 0) )
            {
                if ((currentFile != null) && (currentFile.length() > 0)) filename = currentFile;
            }

            // ONLY_IF_CHANGED makes the save depend on isModified. For example, with
            // lastChangeTime 1000 and lastSaveTime 1000 nothing is saved.
            if (!intent.getBooleanExtra("com.mivorio.dev628657.app616871.extra.ONLY_IF_CHANGED", false) || isModified()) queueSave(filename);
        }
        else if (action.equals("com.mivorio.dev628657.app616871.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FILENAME");
            if ( (filename == null) || (filename.length() == 0) )
            {
                if ((currentFile != null) && (currentFile.length() > 0)) filename = currentFile;
            }
            // startLoader drops empty names and loads already running.
            startLoader(filename);
        }
        else if (action.equals("com.mivorio.dev628657.app616871.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.mivorio.dev628657.app616871.AudioCache.action.DOWNLOAD"))
        {
            // Same path as a direct downloadItem call, with the intent's OVERWRITE, AUTOPLAY and
            // AUTOPLAY_INTENT extras.
            downloadItem(intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev628657.app616871.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev628657.app616871.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev628657.app616871.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.mivorio.dev628657.app616871.AudioCache.action.DELETE"))
        {
            deleteItem(intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FROM_URI"));
        }

        // If the process is killed the service is not recreated; callers must send their intents
        // again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Called when the user removes the app's task.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            // Receivers are unregistered before the final save, so the SAVED broadcast from that
            // save is not handled by this instance.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If we've had any activity, save the cache.
        saveIfModified();
        if (cache != null)
        {
            // The map may still be reachable through the static registry once startSaver has put
            // it there, so its callbacks are detached from this destroyed instance.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }

        // Every public accessor checks for null from here on and falls back to empty results.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested while the same cache file was current. An
            // item the current cache still knows is handled too.
            final boolean isCurrentFile = ( (fileName != null) && fileName.equals(currentFile));

            // The four actions are distinct, so the mixed if and else-if chain still runs at most
            // one branch.
            if ("com.mivorio.dev628657.app616871.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FROM_URI");
                // Broadcasts for keys the current cache has never heard of, from a cache file no
                // longer current, change nothing here.
                if ( (fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cache.hasItem(fromUri)) )
                {
                    final String toPath = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.TO_PATH");
                    cache.setStatus(fromUri, ItemStatus.DOWNLOADING);

                    // Add it to the list of downloads.
                    addPendingDownload(fromUri);

                    // Added again in case the downloader started a key this instance had not
                    // marked pending, such as one requested before a restart.
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.mivorio.dev628657.app616871.AudioCache.broadcast.DOWNLOADING");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.mivorio.dev628657.app616871.extra.FROM_URI", fromUri);
                    newIntent.putExtra("com.mivorio.dev628657.app616871.extra.TO_PATH", toPath);

                    localBroadcastManager.sendBroadcast(newIntent);
                }
            }

            if ("com.mivorio.dev628657.app616871.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FROM_URI");
                if ( (fromUri != null) && (fromUri.length() > 0) )
                {
                    if (isCurrentFile || cache.hasItem(fromUri))
                    {
                        // Guaranteed that fromUri is valid.
                        final String toPath = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.TO_PATH");
                        // Flag before status, so when the DOWNLOADED status is broadcast the item
                        // already reads as downloaded.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, ItemStatus.DOWNLOADED);

                        // The autoplay intent is sent only when the request asked for autoplay and
                        // carried a PendingIntent; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev628657.app616871.extra.AUTOPLAY", false))
                        {
                            final PendingIntent playPendingIntent = intent.getParcelableExtra("com.mivorio.dev628657.app616871.extra.AUTOPLAY_INTENT");
                            if (playPendingIntent != null)
                            {
                                try
                                {
                                    playPendingIntent.send();
                                }
                                catch(PendingIntent.CanceledException ignored)
                                {
                                    // Ignore
                                }
                            }
                        }


                        // Decided before the key is removed from pendingDownloads, because
                        // isPendingDownload would return false afterwards.
                        boolean decrementCount = ( (isCurrentFile || isPendingDownload(fromUri)) );

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        // Notify of any relevant changes.
                        broadcastDownloaded(fromUri, toPath);

                        // One decrement per finished download. For example, with two downloads
                        // running the count goes 2, 1, 0, and the save and stopForeground happen
                        // only at 0.
                        if (decrementCount)
                        {
                            // Leave the foreground once no downloads remain.
                            foregroundCount--;
                            // Clamped to 0 so extra completions, for example for a current-file
                            // key that was never counted, cannot drive the count negative.
                            if (AudioCacheService.this.foregroundCount <= 0)
                            {
                                AudioCacheService.this.foregroundCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }

                    }

                    // A download for another cache file is recorded there by the updater.
                    if ( (!isCurrentFile) )
                    {
                        // A download started under another cache file is handed to
                        // AudioCacheUpdater, which records it in that file. This also runs when
                        // the block above already updated the current cache because it knew the
                        // key.
                        final String toPath = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.TO_PATH");
                        if ( (fileName != null) && (fileName.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (toPath != null) && (toPath.length() > 0))
                        {
                            // All original extras are copied, so AUTOPLAY and AUTOPLAY_INTENT
                            // reach the updater and come back in its SAVED broadcast. If the block
                            // above already removed the key from pending, the updater's result
                            // does not lower the count again.
                            Intent newIntent = new Intent("com.mivorio.dev628657.app616871.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) newIntent.putExtras(intent.getExtras());
                            newIntent.putExtra("com.mivorio.dev628657.app616871.extra.AUDIO_CACHE_FILENAME", fileName);
                            newIntent.putExtra("com.mivorio.dev628657.app616871.extra.KEY", fromUri);
                            newIntent.putExtra("com.mivorio.dev628657.app616871.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                        }
                    }

                }
            }

            else if ("com.mivorio.dev628657.app616871.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Progress only updates the notification; no status or broadcast changes.
                final String fromUri = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FROM_URI");
                if ( (fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cache.hasItem(fromUri)) )
                {
                    String caption = "";
                    // Missing byte counts default to 0, so the bar starts empty until totals
                    // arrive.
                    long progress = intent.getLongExtra("com.mivorio.dev628657.app616871.extra.PROGRESS_BYTES", 0);
                    long maxProgress = intent.getLongExtra("com.mivorio.dev628657.app616871.extra.TOTAL_BYTES", 0);

                    // Show only the file name of the target path.
                    final String toPath = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.TO_PATH");
                    if (toPath != null)
                    {
                        caption = toPath;
                        // Keeps only the file name for the caption, trying '/' first and then '\'.
                        // For example, "/a/b/song.mp3" gives "song.mp3", and a name with no
                        // separator is used whole.
                        int pos = caption.lastIndexOf('/');
                        if (pos < 0) pos = caption.lastIndexOf('\\');
                        if (pos >= 0) caption = caption.substring(pos + 1);
                    }

                    // Both values are cast to int for setProgress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(caption)
                            .setProgress((int) maxProgress, (int) progress, false)
                            .build();

                    // Same id as the foreground notification, so the running notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }


            else if ("com.mivorio.dev628657.app616871.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FROM_URI");
                if ( (fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cache.hasItem(fromUri)) )
                {
                    // Status is specific to the current cache.
                    cache.setStatus(fromUri, ItemStatus.CANCELLED);
                    // Lowers the count only for current-file downloads or pending keys; the
                    // pending entry is removed first so a second cancel for the same key does not
                    // decrement again.
                    if (isCurrentFile || isPendingDownload(fromUri) )
                    {

                        // Can only decrement once per pending file.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // Same clamp, save and stopForeground sequence as on completion.
                        foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0)
                        {
                            AudioCacheService.this.foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }


            if ("com.mivorio.dev628657.app616871.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FROM_URI");
                if ( (fromUri != null) && (fromUri.length() > 0) && (isCurrentFile || cache.hasItem(fromUri)) )
                {
                    // The ERROR status is set first, then listeners are told why, before the count
                    // is lowered.
                    cache.setStatus(fromUri, ItemStatus.ERROR);

                    final String errorMessage = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.ERROR_MESSAGE");
                    if ( (errorMessage != null) && (errorMessage.length() > 0) )
                    {
                        // Notify of the failed attempt.
                        Intent errorIntent = new Intent();
                        // The downloader's message is passed on with the item key as FILE; without
                        // a message the generic error is sent.
                        errorIntent.setAction("com.mivorio.dev628657.app616871.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev628657.app616871.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev628657.app616871.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    // Same one-time decrement rule as for cancel, so a failed download releases
                    // the foreground like a finished one.
                    if (isCurrentFile || isPendingDownload(fromUri))
                    {

                        // Can only decrement once per pending file.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // If there are no more pending downloads, leave the foreground.
                        foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0)
                        {
                            AudioCacheService.this.foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }

                }
            }
        }
    }

    public final void loadAndMerge(String fileName)
    {
        // fileName must not be null. Files already merged or marked missing, and the current file,
        // are skipped.
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && (!fileName.equals(currentFile)) )
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev628657.app616871.extra.FILENAME", fileName);
            // Merge loads do not set loaderFileName, so they neither block nor are blocked by
            // normal loads; the flag comes back in the loader's broadcast.
            intent.putExtra("com.mivorio.dev628657.app616871.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Merge loads are told apart from normal loads by the MERGE_AND_DELETE extra that the loader
     * sends back.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // We loaded the data so switch to it. Notify the client of the new cache.
            if ("com.mivorio.dev628657.app616871.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // A LOADED broadcast for a file that is neither a merge nor the current file
                // changes nothing.
                final String fileName = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FILENAME");
                if ( (fileName != null) && (fileName.length() > 0) )
                {
                    // Merge the loaded map with the current cache, then delete its file.
                    if (intent.getBooleanExtra("com.mivorio.dev628657.app616871.extra.MERGE_AND_DELETE", false) )
                    {
                        // The current file itself is never merged and deleted here.
                        if ( (fileName.length() > 0) && (!fileName.equals(currentFile)) )
                        {
                            // Relies on the loader having registered the loaded map under its file
                            // name; without it the merge is skipped and nothing is marked.
                            AudioCacheMap loadedMap = getCacheMap(fileName);

                            if (loadedMap != null)
                            {
                                if (loadedMap != null)
                                {
                                    // The loaded map takes over, with the current cache merged into it.
                                    loadedMap.deleteCallback = deleteCallback;
                                    // The loaded map becomes the current cache, with the old cache
                                    // merged into it, and is registered under currentFile, not
                                    // under the merged file's name.
                                    loadedMap.statusListener = statusListener;
                                    if ( (loadedMap != cache) && (cache != null) )
                                    {
                                        loadedMap.mergeFrom(cache);
                                    }

                                    cache = loadedMap;
                                    putCacheMap(currentFile, cache);
                                }

                                // Delete the merged file.
                                File staleFile = getFileStreamPath(fileName);
                                // The merged file is resolved in the app's private files
                                // directory, and its deletion result is ignored.
                                final String path = staleFile.getAbsolutePath();
                                if (staleFile.exists())
                                {
                                    (new FileDeleteTask(new DeleteResultListener()
                                    {
                                        @Override
                                        public void onResult(boolean result)
                                        {
                                            // The result is not used.
                                        }
                                    }

                                    )).execute(path);
                                }

                                // Marked so loadAndMerge never merges the same file again, even if
                                // the deletion failed.
                                markNotFound(AudioCacheService.this, fileName);

                                // The loaded map now lives under currentFile, so its entry under
                                // the old name is dropped.
                                if (fileName.length() > 0 && cacheMaps != null) cacheMaps.remove(fileName);

                                // Indicate that something changed. Otherwise we wouldn't get reloaded.
                                lastChangeTime = System.currentTimeMillis();

                                // The lastChangeTime stamp just above makes isModified true, so
                                // the next save writes the merged result to the current file.
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else if (fileName.equals(currentFile))
                    {
                        // The loaded file is the current one: switch to it, merging in the current contents.
                        switchCurrentFile(fileName, true);

                        // No longer pending.
                        if (fileName.equals(pendingFile)) pendingFile = "";

                        // Marks the freshly switched cache as changed, so it is written back on
                        // the next save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared so the same file can be loaded again later.
                        loaderFileName = "";
                    }
                }
            }

            else if ("com.mivorio.dev628657.app616871.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FILENAME");

                // Did the loader start with this filename?
                if ( (fileName != null) && fileName.equals(loaderFileName) )
                {
                    // Only the load this service started is reported; merge loads and stale
                    // broadcasts are ignored.
                    broadcastCancelled(fileName);
                    loaderFileName = "";
                }
            }

            else if ("com.mivorio.dev628657.app616871.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // For a merge the missing file is just recorded as not found, so loadAndMerge
                // skips it later. For a normal load of the tracked file a generic error is
                // broadcast and the load name cleared.
                final String fileName = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FILENAME");

                // We tried to load it but it doesn't exist. This is not an error condition.
                if (intent.getBooleanExtra("com.mivorio.dev628657.app616871.extra.MERGE_AND_DELETE", false) )
                {
                    // Remember that the file is missing so it is not merged again.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if ( (fileName != null) && fileName.equals(loaderFileName) )
                    {
                        broadcastError();
                        loaderFileName = "";
                    }

                }
            }

            else if ("com.mivorio.dev628657.app616871.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Failed merge loads are not marked as not found, so a later loadAndMerge call for
                // the same file tries again.
                final String fileName = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FILENAME");

                // If we were merging, shouldn't be broadcast
                if (!intent.getBooleanExtra("com.mivorio.dev628657.app616871.extra.MERGE_AND_DELETE", false) )
                {
                    if ( (fileName != null) && fileName.equals(loaderFileName) )
                    {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev628657.app616871.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // Saver broadcasts with the filename to make sure it is the file
                // name we are interested in.
                final String fileName = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FILENAME");
                // Broadcasts for a save this instance did not start, or one replaced by a later
                // save under another name, are ignored.
                if (  (fileName != null) && fileName.equals(saverFileName))
                {
                    // lastSaveTime is the time the save started, before the saver read the map. A
                    // status change made while the save was running therefore leaves isModified()
                    // true.
                    lastSaveTime = saveStartTime;
                    // The saver's result is rebroadcast under the service's own SAVED action with
                    // the file name.
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev628657.app616871.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev628657.app616871.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(localIntent);

                    // Cleared so the same file can be saved again.
                    saverFileName = "";
                    // Did it switch while we were saving?
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        // When a load was put off during the save, it starts now.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev628657.app616871.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FILENAME");
                if  (  (fileName != null) && fileName.equals(saverFileName))
                {
                    // Cancelled and failed saves end the same way as successful ones, except that
                    // lastSaveTime is left alone, so the cache stays modified.
                    broadcastCancelled(fileName);
                    saverFileName = "";

                    // Did it switch while we were saving?
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev628657.app616871.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FILENAME");
                if  (  (fileName != null) && fileName.equals(saverFileName) )
                {
                    // The error carries no file name; the saved file name is then cleared.
                    broadcastError();
                    saverFileName = "";

                    // Did it switch while we were saving?
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        // A load that was put off still starts after a failed save.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Completes downloads that were handed to AudioCacheUpdater because they belong to a cache
     * file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev628657.app616871.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.KEY");
                if ( (key != null) && (key.length() > 0) )
                {
                    final String toPath = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.PATH");
                    // Autoplay was deferred until the item was recorded in its own cache file.
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628657.app616871.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        final PendingIntent playPendingIntent = intent.getParcelableExtra("com.mivorio.dev628657.app616871.extra.AUTOPLAY_INTENT");
                        if (playPendingIntent != null)
                        {
                            try
                            {
                                playPendingIntent.send();
                            }
                            catch(PendingIntent.CanceledException ignored)
                            {
                                // Ignore
                            }
                        }
                    }

                    // Only keys still pending lower the count. A key already removed by the
                    // DOWNLOADED handler gets its broadcast but no second decrement.
                    boolean decrementCount = isPendingDownload(key);
                    if (decrementCount)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                        }

                        // Notify of any relevant changes.
                        broadcastDownloaded(key, toPath);
                        // Same clamp, save and stopForeground sequence as the downloader receiver.
                        foregroundCount--;
                        if (AudioCacheService.this.foregroundCount <= 0)
                        {
                            AudioCacheService.this.foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                    else { broadcastDownloaded(key, toPath); }
                }
            }
            else if ("com.mivorio.dev628657.app616871.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.KEY");

                // Did we start the item updater with this file?
                if ( (key != null) && (key.length() > 0) && isPendingDownload(key) )
                {
                    // Cancel and error release the foreground only for keys still pending; neither
                    // sends a broadcast or changes the current cache.
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }
                    foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0)
                    {
                        AudioCacheService.this.foregroundCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev628657.app616871.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String key = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.KEY");

                // Did we start the item updater with this file?
                if ( (key != null) && (key.length() > 0) && isPendingDownload(key) )
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
                    }

                    // Lowered once for each pending key, then clamped at 0 before saving and
                    // leaving the foreground.
                    foregroundCount--;
                    if (AudioCacheService.this.foregroundCount <= 0)
                    {
                        AudioCacheService.this.foregroundCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }


}
