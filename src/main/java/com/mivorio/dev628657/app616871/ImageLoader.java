package com.mivorio.dev628657.app616871;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * One per process: a memory cache of decoded asset images, filled by ThumbnailLoadTask.
 */
public final class ImageLoader {
    private static ImageLoader instance;

    private final LruCache<String, BitmapDrawable> cache;

    private ImageLoader(Context context) {
        // An eighth of the app's memory class, counted in kilobytes.
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        cache = new LruCache<String, BitmapDrawable>(memoryClass * 1024 / 8) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the cached drawable for the asset, or starts the task that decodes it and returns
     * null.
     */
    BitmapDrawable loadDrawable(String assetName, ThumbnailLoadTask task) {
        BitmapDrawable drawable = cache.get(assetName);
        if (drawable == null) {
            task.execute();
        }
        return drawable;
    }

    void put(String assetName, BitmapDrawable drawable) {
        cache.put(assetName, drawable);
    }
}
