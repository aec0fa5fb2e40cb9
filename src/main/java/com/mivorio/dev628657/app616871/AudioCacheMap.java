package com.mivorio.dev628657.app616871;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev628657.app616871.CacheItem.ItemStatus;
import com.mivorio.dev628657.app616871.FileDeleteTask.DeleteResultListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one {@link CacheItem} per remote URI, kept in least recently used order. Past
 * maxSize the oldest item is dropped and its downloaded file deleted. The files live in a fixed
 * folder on external storage. Methods are synchronized because the player screen reads and sets
 * items from a background task.
 */
public class AudioCacheMap
{
    public interface CacheDeleteListener
    {
        void onDelete(String key, String path, boolean isDeleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public CacheDeleteListener deleteCallback;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, CacheDeleteListener deleteCallback)
    {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= AudioCacheMap.this.maxSize) return false;
                if (eldest.getValue().downloaded) deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    /**
     * The folder of the downloaded files, known without a Context.
     */
    public static File getCacheDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev628657.app616871/cache/audio");
    }

    /**
     * The name of the file the audio of a URI is stored in.
     */
    public static String fileNameFor(String key)
    {
        return URLUtil.guessFileName(key, null, null);
    }

    private void deleteFile(final String key, final String path)
    {
        new FileDeleteTask(new DeleteResultListener()
        {
            @Override
            public void onResult(boolean isDeleted)
            {
                if (deleteCallback != null) deleteCallback.onDelete(key, path, isDeleted);
            }
        }).execute(path);
    }

    // The item for the key, created when missing. Null for a null or empty key.
    private CacheItem obtain(String key)
    {
        if ( (key == null) || (key.length() == 0) ) return null;
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            item.fileName = fileNameFor(key);
            item.path = new File(getCacheDirectory(), item.fileName).getAbsolutePath();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, ItemStatus status)
    {
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public final String getDirectory()
    {
        return getCacheDirectory().getAbsolutePath();
    }

    public final synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    /**
     * A copy of the item, or an empty item when there is none.
     */
    public final synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public final synchronized boolean isItemDownloaded(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    public final synchronized ItemStatus getStatus(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : ItemStatus.NONE;
    }

    public final synchronized String getItemPath(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    public final synchronized String getItemTempPath(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.tempPath : "";
    }

    public final String generateTempPath(String key)
    {
        return new File(getCacheDirectory(), fileNameFor(key) + ".tmp").getAbsolutePath();
    }

    public final synchronized void setTempPath(String key, String tempPath)
    {
        CacheItem item = obtain(key);
        if (item != null) item.tempPath = tempPath;
    }

    public final synchronized void setProgress(String key, int progress)
    {
        CacheItem item = obtain(key);
        if (item != null) item.progress = progress;
    }

    /**
     * The listener is told only when the status changes.
     */
    public final void setStatus(String key, ItemStatus status)
    {
        setProgressStatus(key, -1, status);
    }

    /**
     * A negative progress leaves the progress as it is.
     */
    public final void setProgressStatus(String key, int progress, ItemStatus status)
    {
        boolean changed = false;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            if (item == null) return;
            if (progress >= 0) item.progress = progress;
            if (item.status != status)
            {
                item.status = status;
                changed = true;
            }
        }
        if (changed) notifyChanged(key, status);
    }

    /**
     * A change of the flag is passed to the listener with the unchanged status, so it gets saved.
     */
    public final void setFlag(String key, boolean downloaded)
    {
        ItemStatus status = null;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            if ( (item == null) || (item.downloaded == downloaded) ) return;
            item.downloaded = downloaded;
            status = item.status;
        }
        notifyChanged(key, status);
    }

    /**
     * Like the flag, a new position is passed to the listener with the unchanged status.
     */
    public final void setPlaybackPosition(String key, int positionMillis)
    {
        ItemStatus status = null;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            if ( (item == null) || (item.playbackPosition == positionMillis) ) return;
            item.playbackPosition = positionMillis;
            status = item.status;
        }
        notifyChanged(key, status);
    }

    /**
     * Copies in the items of the other map, which hold the newer state, except where only this
     * map has the item flagged downloaded.
     */
    public final void mergeFrom(AudioCacheMap other)
    {
        if ( (other == null) || (other == this) ) return;

        Map<String, CacheItem> otherItems = other.snapshot();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
            {
                CacheItem mine = items.get(entry.getKey());
                if ( (mine == null) || !mine.downloaded || entry.getValue().downloaded )
                {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    // Copies of the items, least recently used first.
    private synchronized Map<String, CacheItem> snapshot()
    {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Writes the items to the file in the app's files as a JSON array, least recently used first.
     * Reads and writes of cache files take turns, so the saver and the updater never write the
     * same file at once or read it half written.
     */
    final void save(Context context, String fileName) throws IOException
    {
        JSONArray array = new JSONArray();
        try
        {
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet())
            {
                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("key", entry.getKey());
                json.put("fileName", item.fileName);
                json.put("path", item.path);
                json.put("tempPath", item.tempPath);
                json.put("downloaded", item.downloaded);
                json.put("status", item.status.name());
                json.put("progress", item.progress);
                json.put("playbackPosition", item.playbackPosition);
                array.put(json);
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        synchronized (AudioCacheMap.class)
        {
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
            {
                out.write(array.toString().getBytes("UTF-8"));
            }
        }
    }

    /**
     * Reads a map written by save; FileNotFoundException when there is no such file. A download
     * that was running when the map was saved did not survive it, so such an item comes back
     * QUEUED.
     */
    static AudioCacheMap load(Context context, String fileName, int maxSize) throws IOException
    {
        String text;
        synchronized (AudioCacheMap.class)
        {
            try (InputStream in = new FileInputStream(context.getFileStreamPath(fileName)))
            {
                text = Playlist.readText(in);
            }
        }

        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        try
        {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = json.getString("fileName");
                item.path = json.getString("path");
                item.tempPath = json.optString("tempPath", "");
                item.downloaded = json.optBoolean("downloaded", false);
                item.status = ItemStatus.valueOf(json.optString("status", ItemStatus.NONE.name()));
                if (item.status == ItemStatus.DOWNLOADING) item.status = ItemStatus.QUEUED;
                item.progress = json.optInt("progress", 0);
                item.playbackPosition = json.optInt("playbackPosition", 0);
                map.items.put(json.getString("key"), item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
        return map;
    }
}
