package com.mivorio.dev628657.app616871;

/**
 * One entry of an {@link AudioCacheMap}: where the audio of a URI is stored, whether it has been
 * downloaded, its status and the saved playback position.
 */
public class CacheItem
{
    public enum ItemStatus
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public ItemStatus status = ItemStatus.NONE;
    // File name only; path is the same file with the cache folder.
    public String fileName = "";
    public String path = "";
    public String tempPath = "";
    public int progress;
    public int playbackPosition;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    final CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.status = status;
        item.fileName = fileName;
        item.path = path;
        item.tempPath = tempPath;
        item.progress = progress;
        item.playbackPosition = playbackPosition;
        return item;
    }
}
