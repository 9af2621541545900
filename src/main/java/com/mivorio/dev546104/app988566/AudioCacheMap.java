/*
 * Wraps an access-ordered LinkedHashMap of CacheItem entries, one per download URI, which the
 * loader, saver and updater services keep as JSON; the public methods that touch the items
 * synchronize on the map object. Setters go through item(key), which creates an entry on first
 * use, so any setter can add a key. getItem never adds one, but every get moves a key to the most
 * recent end. Each insertion past capacity evicts the eldest entry and deletes its file.
 */
package com.mivorio.dev546104.app988566;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by the URI each is downloaded from. It holds at most
 * capacity items: past that the least recently used one is dropped and its file deleted, which
 * deleteListener hears of. Every change of an item's state is told to statusListener.
 */
public class AudioCacheMap {

    /**
     * Called after an evicted item's file has been deleted or the deletion tried, with the key,
     * the file path and whether delete returned true.
     */
    public interface DeleteListener {
        void onDeleted(String key, String file, boolean ok);
    }

    /** Holds nothing: its capacity is 0. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheManager.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access, so the eldest entry is the least
        // recently used one; 16 and 0.75 are the usual defaults for initial size and load factor.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion. Example with capacity 2: adding a third key makes the
                // size 3, which is more than 2, so the eldest entry is evicted and the size
                // returns to 2.
                if (size() <= capacity)
                    return false;
                // The file is deleted before the entry is removed, while the item still names it.
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(String key, CacheItem item) {
        File file = new File(getDirectory(), item.fileName);
        // With an empty name the File would point at the cache folder itself; the exists check
        // also means no one is told about a file that is already gone.
        if (item.fileName.length() > 0 && file.exists()) {
            boolean ok = file.delete();
            if (deleteListener != null)
                deleteListener.onDeleted(key, file.getPath(), ok);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** The item of key, or an empty one for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // CacheItem.empty() is returned without being stored, so reading an unknown key never adds
        // it.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** True when the item's file has been downloaded and is kept. */
    public synchronized boolean isReady(String key) {
        CacheItem item = items.get(key);
        // pinned alone is not enough: the item also needs the file name that setFilePath stores.
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    public String getDirectory() {
        // Needs CacheSettings.context to be set before any path is asked for.
        return new File(CacheSettings.context.getFilesDir(), "audio_cache").getPath();
    }

    /** The file name the URI key gives, such as "song.mp3" for "http://host/song.mp3". */
    public String getDisplayName(String key) {
        return URLUtil.guessFileName(key, null, null);
    }

    /** A path in the cache folder for the file of key, told apart from other keys by its hash. */
    public String createFilePath(String key) {
        // The hexadecimal hash prefix keeps apart two URIs whose file parts are the same, such as
        // two different hosts that both serve song.mp3.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + getDisplayName(key)).getPath();
    }

    /**
     * The path of the file of key, or "" when it has none. A name that is no key is taken for a
     * file name in the cache folder, so an item's fileName gives the path of its file too.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        // Only the last part of the path is kept, so the stored name is read back relative to
        // getDirectory.
        item(key).fileName = new File(path).getName();
    }

    public synchronized void setItemFlag(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    public synchronized void setItemSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheState status) {
        CacheItem item = item(key);
        // The listener fires only on a real change; setting the same state twice notifies it once.
        if (item.state != status) {
            item.state = status;
            // The listener runs while this map's lock is held; it may call back into this map on
            // the same thread, because Java monitors are reentrant.
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItemProgress(String key, int size, CacheItem.CacheState status) {
        // Both calls take the lock that this method already holds, so other callers see the size
        // and the state change together.
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    /** Takes in the items of other; where both hold a key, the item of other wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> merged;
        // other is copied under its own lock first, and this map's lock is taken only afterwards,
        // so the two locks are never held at once and two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            merged = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll goes through put, so entries beyond capacity evict this map's eldest entries
            // and delete their files; the merged keys end up as the most recent ones, in other's
            // order.
            items.putAll(merged);
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Iterating entrySet does not count as access, so saving leaves the order unchanged.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each key maps to an object such as
            // {"file":"name.mp3","pinned":true,"state":"DOWNLOADED","size":1024}; the state is
            // stored by its enum name, which fromJson reads back with valueOf.
            json.put(entry.getKey(), new JSONObject()
                    .put("file", item.fileName)
                    .put("pinned", item.pinned)
                    .put("state", item.state.name())
                    .put("size", item.size));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json, int capacity) throws JSONException {
        // deleteListener is null here, so when loading evicts an item, its file is deleted without
        // any listener being told.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            // item(key) stores the entry before its fields are filled; getString, getBoolean and
            // getInt throw a JSONException for a missing or wrongly typed field, which stops the
            // whole load.
            CacheItem item = map.item(key);
            item.fileName = entry.getString("file");
            item.pinned = entry.getBoolean("pinned");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.size = entry.getInt("size");
        }
        return map;
    }
}
