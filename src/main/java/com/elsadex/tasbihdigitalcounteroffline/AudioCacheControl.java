package com.elsadex.tasbihdigitalcounteroffline;

import android.app.PendingIntent;

/**
 * What a bound client reaches AudioCacheService through: the items of the current cache, their
 * paths, downloads and deletes, and the listener that hears of every status change.
 */
public interface AudioCacheControl {
    /**
     * Told of every status change of an item in the current cache.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this only when the status really differs, and outside its lock, so a
         * listener may call back into the map.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    /**
     * Sets the client's listener; null removes it.
     */
    void setStatusListener(StatusListener listener);

    String getCachePath(String key);

    String getCacheFileName(String key);

    String getCurrentPath();

    boolean isCached(String key);

    boolean isQueued(String key);

    CacheItem getItem(String key);

    void setItemState(String key, CacheItem.Status state);

    void setItemSize(String key, int size);

    void setItemSizeAndState(String key, int size, CacheItem.Status state);

    void setItemKeep(String key, boolean keep);

    boolean deleteCache(String key);

    boolean startDownload(String key);

    /**
     * When the download is recorded, the autoplay flag and PendingIntent come back in the answer's
     * extras.
     */
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);
}
