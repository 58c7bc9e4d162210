/*
 * Every access to the backing map holds this object's monitor. Getters never add an entry and
 * answer CacheItem.empty() for unknown keys. Every setter goes through itemFor, which creates the
 * entry on first use and so may evict the least recently used one. read and write move the whole
 * map to and from the tab-separated file.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps a track's URI (the key) to its CacheItem in access order and holds at most capacity
 * items: the eldest one pushed out has its file, if on disk, deleted in the background. A cache
 * file holds one item a line: key, path, size, status and flag, separated by tabs.
 */
public class AudioCacheMap {
    public interface AudioCacheDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, every put evicts its own entry at once, so this map always stays empty.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public AudioCacheDeleteListener deleteListener;
    public AudioCacheListener.AudioCacheStatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, AudioCacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument turns on access order, so get and put move a key to the end.
        // containsKey does not count as an access, so hasItem leaves the order alone.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put that adds a key. With capacity 3, a fourth distinct key
                // makes the size 4, and the least recently used entry is dropped.
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        final String path = item.path;
        // Only an item flagged as downloaded whose file exists has its file deleted; the entry
        // leaves the map either way.
        if (item.flag && path != null && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public final void onFinished(boolean success) {
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    private CacheItem itemFor(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            // Adding a new entry can evict the eldest one and delete its file.
            item = CacheItem.empty();
            this.items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return this.items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.flag;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // An unknown key gets a fresh empty item that is not stored, so changes made to it are
        // lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Adds the item when absent; the status listener hears of every change.
     */
    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = this.items.get(key);
            // changed is decided before itemFor runs, so a key added here always counts as a
            // change.
            changed = item == null || item.status != status;
            itemFor(key).status = status;
        }
        // The listener is called after the lock is released, so it never runs while holding this
        // map's monitor.
        if (changed && this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        itemFor(key).flag = flag;
    }

    public synchronized void setSize(String key, int size) {
        itemFor(key).size = size;
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheItemStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        itemFor(key).path = path;
    }

    public String getName(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * The folder downloads go to.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "dennycaknanmp3terbaru").getPath();
    }

    /**
     * A file in the download folder named after the URI's last segment.
     */
    public String generatePath(String key) {
        // A key ending in /song.mp3 gives <Music>/dennycaknanmp3terbaru/song.mp3.
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getPath();
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The other map is copied under its own lock first, so the two monitors are never held
            // together.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!this.items.containsKey(entry.getKey())) {
                    // The CacheItem objects are shared, not copied, so later changes through
                    // either map show in both. Each put may evict and delete as usual.
                    this.items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void read(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // A limit of -1 keeps trailing empty fields, so a line splits into exactly one
                // more field than it has tabs.
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("bad cache line: " + line);
                }
                this.items.put(fields[0], new CacheItem(fields[1], Integer.parseInt(fields[2]),
                        CacheItem.CacheItemStatus.valueOf(fields[3]), Boolean.parseBoolean(fields[4])));
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    synchronized void write(File file) throws IOException {
        try (Writer writer = new FileWriter(file)) {
            // Entries are written least recently used first, so reading the file back with puts
            // rebuilds the same order.
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.size + "\t" + item.status.name() + "\t" + item.flag + "\n");
            }
        }
    }
}
