package com.mivorio.dev628657.app616871;

/**
 * Told when the status of a cache item changes, or when another change to the item has to be
 * saved.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.ItemStatus status);
}
