/*
 * Keeps one page's cache items in an access-ordered LinkedHashMap. Each setter or lookup moves an
 * item to the recent end, and an insert past the limit evicts the least recently touched item,
 * deleting its file if it is cached. Setters create missing entries, while getters return a
 * detached empty item. read and write convert the map to and from a JSON array, kept in access
 * order.
 */
package com.quavebex.thomafeatelsa;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one page, by key (the source URI). Past its size the least recently used item
 * is dropped, and a cached file of that item is deleted. A page's map is kept in the app's private
 * file of the page's name.
 */
public class AudioCacheMap {

    /**
     * Told of each file deleted by eviction, with the path and File.delete's result.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean status);
    }

    /**
     * Built without a delete listener, so its evictions notify no one.
     */
    static final AudioCacheMap defaultMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    /**
     * Set from within the package; changeStatus calls it only when a status really changes.
     */
    StatusListener listener;
    DeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access, so items.get counts as a use as well
        // as put. The eldest entry is therefore the least recently touched one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // The limit is the constructor's size. With size 3, the fourth distinct key makes
                // size() 4, and the eldest entry goes.
                if (size() <= size)
                    return false;
                if (eldest.getValue().cached) {
                    String path = getFilePath(eldest.getValue());
                    boolean deleted = new File(path).delete();
                    // The field is read at eviction time, so a listener assigned after
                    // construction still hears about evictions.
                    DeleteListener deleteListener = AudioCacheMap.this.deleteListener;
                    if (deleteListener != null)
                        deleteListener.onDeleted(eldest.getKey(), path, deleted);
                }
                // The entry is removed even when its file could not be deleted.
                return true;
            }
        };
    }

    /**
     * Every setter goes through here, so setting a new key adds it and can evict another item.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // A new item starts as READY, so setting READY on a new key sends no status notice.
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changeStatus(String key, CacheItem item, CacheItem.Status status) {
        // A repeated status is dropped. In the test, two DOWNLOADING calls produce a single
        // STATUS_CHANGE.
        if (item.status != status) {
            item.status = status;
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setItem(String key, int index, CacheItem.Status status) {
        CacheItem item = obtain(key);
        item.index = index;
        changeStatus(key, item, status);
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        changeStatus(key, obtain(key), status);
    }

    public synchronized void setFlag(String key, boolean flag) {
        obtain(key).cached = flag;
    }

    public synchronized void setFilename(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    /**
     * An unknown key gets a fresh item that is not stored, so changes to it are lost. The lookup
     * also leaves the map unchanged.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        String fileName = getItem(key).fileName;
        return fileName != null ? fileName : "";
    }

    public synchronized String getFilePath(String key) {
        return getFilePath(getItem(key));
    }

    private String getFilePath(CacheItem item) {
        // Items without a file name have no path, and callers get an empty string.
        if (item.fileName == null || item.fileName.length() <= 0)
            return "";
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The public Music folder of external storage, where downloads are kept.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    public String createFileName(String key) {
        return Uri.parse(key).getLastPathSegment();
    }

    /**
     * The other map's items join this one, replacing those with the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // Entries from the other map overwrite ones with the same key. Each insert can evict
            // under this map's limit, deleting evicted cached files.
            items.putAll(other.items);
        }
    }

    /**
     * Reads a page's map from the app's private file; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // Items go straight into the map in file order, so a file with more entries than the
        // default size evicts its earliest items while it is read.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = CacheItem.empty();
                item.index = json.getInt("index");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // reported below as an unreadable file.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.size = json.getInt("size");
                item.cached = json.getBoolean("cached");
                // write leaves out a null fileName, because JSONObject.put removes the key for a
                // null value, so a missing key reads back as null.
                item.fileName = json.optString("fileName", null);
                map.items.put(json.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A bad format becomes a plain IOException, while a missing file still escapes as
            // FileNotFoundException, so callers can tell the two apart.
            throw new IOException("Unreadable cache file " + filename, e);
        }
        return map;
    }

    /**
     * Writes this map to the app's private file of the page.
     */
    synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Entries are written least recently used first, so reading them back restores the
            // eviction order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("index", item.index)
                        .put("status", item.status.name())
                        .put("size", item.size)
                        .put("cached", item.cached)
                        .put("fileName", item.fileName));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the file's previous content.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
