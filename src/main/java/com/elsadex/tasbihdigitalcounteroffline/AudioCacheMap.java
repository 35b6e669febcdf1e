package com.elsadex.tasbihdigitalcounteroffline;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio items of one cache file, keyed by download URI, in the order they were added. It
 * holds at most the size it is given: past that the oldest item is dropped, its file is deleted
 * and deleteListener hears the outcome. Every method may be called from any thread.
 */
public class AudioCacheMap {
    /**
     * Placeholder for a map not made yet; it holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told when an item's status changes.
     */
    volatile AudioCacheControl.StatusListener statusListener;
    /**
     * Told whether the file of a dropped item could be deleted.
     */
    volatile DeleteListener deleteListener;

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    private final int capacity;
    /**
     * The app's cache folder: Android sets java.io.tmpdir to it for every app process.
     */
    private final String directory =
            new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();

    /**
     * Insertion order, not access order: get() does not refresh an item, and putting an existing
     * key keeps its place, so the first-added key goes first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Checked after every put. With capacity 3 the fourth new key drops the first; with
            // capacity 0 each new item drops itself, so EMPTY stays empty.
            if (size() <= capacity) {
                return false;
            }
            // Runs inside put, under the caller's lock; the file is deleted later on a background
            // task, and the listener hears of it on the main thread.
            deleteFile(eldest.getKey(), eldest.getValue().path);
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.capacity = size;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String key, final String path) {
        // An item with no path, or whose file is already gone, is dropped without the listener
        // hearing of it.
        if (path != null && path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    // The volatile field is read once, so a null set between the check and the
                    // call cannot reach the call.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The key's item, made READY when the key is new. Callers hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem.Status old, CacheItem.Status state) {
        AudioCacheControl.StatusListener listener = statusListener;
        if (old != state && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public void setItemState(String key, CacheItem.Status state) {
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = item(key);
            old = item.status;
            item.status = state;
        }
        // The listener is told after the lock is released, so a slow listener does not hold up
        // other threads using this map.
        changed(key, old, state);
    }

    public void setItemSizeAndState(String key, int size, CacheItem.Status state) {
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = item(key);
            old = item.status;
            item.size = size;
            item.status = state;
        }
        changed(key, old, state);
    }

    /**
     * Size only: the status listener is not told.
     */
    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setItemKeep(String key, boolean keep) {
        item(key).keep = keep;
    }

    public synchronized void setItemPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * A copy of the key's item, or an empty one when the key is unknown.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The caller gets a copy and cannot change the map's item; the copy does not follow later
        // changes.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * True while the item waits for or is in a download.
     */
    public synchronized boolean isQueued(String key) {
        CacheItem item = items.get(key);
        return item != null
                && (item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING);
    }

    /**
     * True when the item is kept with a file path.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep && item.path != null && item.path.length() > 0;
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Never null: an empty string for an unknown key or for an item without a path.
        return item != null && item.path != null ? item.path : "";
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The name the key's audio gets in the directory: a hash of the whole key, so keys never share
     * a file, then the last path segment, so the name still tells what it is.
     */
    public String getCacheFileName(String key) {
        // A last segment "my song!.mp3" becomes "my_song_.mp3"; only word characters, dots and
        // hyphens are kept.
        if (key == null || key.length() == 0) {
            return "";
        }
        String name = Uri.parse(key).getLastPathSegment();
        String hash = Integer.toHexString(key.hashCode());
        return name != null && name.length() > 0 ? hash + "_" + name.replaceAll("[^\\w.-]", "_") : hash;
    }

    public String getTempPath(String key) {
        return new File(directory, getCacheFileName(key)).getAbsolutePath();
    }

    /**
     * Copies of the other map's items join this one, replacing items under the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Copied under the other map's lock and added under this one's, so the two locks are never
        // held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // Keys already here keep their place; new keys past capacity push out this map's
            // oldest items and delete their files.
            items.putAll(copies);
        }
    }

    /**
     * Writes the items to the cache file, one line each: key, path, size, keep and status,
     * separated by tabs.
     */
    void write(File file) throws IOException {
        // The text is built under the lock and written outside it, so disk I/O does not block
        // other threads.
        StringBuilder text = new StringBuilder();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // read() splits on tabs and newlines, so keys and paths must not contain either.
                text.append(entry.getKey()).append('\t').append(item.path).append('\t')
                        .append(item.size).append('\t').append(item.keep).append('\t')
                        .append(item.status.name()).append('\n');
            }
        }
        // FileOutputStream empties an existing file before writing.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text.toString());
        }
    }

    /**
     * Reads a cache file written by write() into a new map of the given size.
     */
    static AudioCacheMap read(File file, int size) throws IOException {
        // No delete listener. A file with more lines than size keeps the last size items and
        // deletes the files of the earlier ones.
        AudioCacheMap map = new AudioCacheMap(size, null);
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
             BufferedReader lines = new BufferedReader(reader)) {
            String line;
            while ((line = lines.readLine()) != null) {
                // The -1 keeps trailing empty fields, so a line with an empty path, such as
                // "k\t\t0\tfalse\tREADY", still gives five fields.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Bad cache line: " + line);
                }
                CacheItem item = new CacheItem();
                item.path = fields[1];
                // parseBoolean never throws: anything other than "true", in any case, gives false.
                item.keep = Boolean.parseBoolean(fields[3]);
                // NumberFormatException is an IllegalArgumentException, so a bad size and an
                // unknown status both end up here.
                try {
                    item.size = Integer.parseInt(fields[2]);
                    item.status = CacheItem.Status.valueOf(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache line: " + line, e);
                }
                // A repeated key takes the later line's values but keeps the first line's place.
                map.items.put(fields[0], item);
            }
        }
        return map;
    }
}
