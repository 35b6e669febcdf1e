package com.elsadex.tasbihdigitalcounteroffline;

/**
 * One audio item of an AudioCacheMap: where its file is, its size, whether it is kept in the
 * cache, and its download status. The map changes it; clients only read it.
 */
public class CacheItem {
    /**
     * write() stores name() and read() uses valueOf, so renaming a constant makes older cache
     * files unreadable.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Empty rather than null by default; isCached treats empty and null alike.
     */
    String path = "";
    int size;
    boolean keep;
    Status status = Status.READY;

    /**
     * An item with no path, no size, not kept and READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Field by field: a later change to either item does not reach the other.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.path = path;
        item.size = size;
        item.keep = keep;
        item.status = status;
        return item;
    }

    public String getPath() {
        return path;
    }

    public int getSize() {
        return size;
    }

    public boolean isKeep() {
        return keep;
    }

    public Status getStatus() {
        return status;
    }
}
