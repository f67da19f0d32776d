/*
 * Keeps each URI's CacheItem in an access-ordered LinkedHashMap, so getItem, getState, isCached
 * and getTempPath count as uses and move their entry to the newest end, while contains does not.
 * Writers go through obtain, which creates missing entries, so any setter can push the map past
 * capacity and evict the least recently used URI, whose file is then deleted in the background.
 * write and read turn the map into JSON and back, keeping only each entry's completed flag; state
 * is rebuilt from it, and progress and temp path are not kept.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.webkit.URLUtil;

import com.lorvedex.ratihpurwasihterbaik.CacheItem.State;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by source URI, least recently used first. Past its capacity the
 * oldest entry is dropped and its file deleted, which deleteListener hears of. Each URI's file
 * lives in the cache directory: the app's cache folder, which Android makes the process's
 * java.io.tmpdir. Other services' threads read a map while the main thread changes it, so every
 * access is synchronized.
 */
public class AudioCacheMap {
    public interface Listener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    /**
     * The shared default map starts with no delete listener, so its evictions delete files without
     * anyone hearing of them.
     */
    public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);

    public volatile StatusListener statusListener;
    public volatile Listener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, Listener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true makes order follow access, so the eldest entry is the least
        // recently used; removeEldestEntry runs after each put. Example with capacity 2: after
        // putting a, b and then c, size is 3, which exceeds 2, so a is dropped and its file
        // deleted.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey());
                return true;
            }
        };
    }

    private void deleteFile(final String uri) {
        final String path = getFilePath(uri);
        // Only a file that exists gets a background delete, so evicting a URI that never
        // downloaded reports nothing; the existence check runs on the thread that evicted.
        if (new File(path).exists()) {
            new AsyncFileDeleter(new AsyncFileDeleter.Callback() {
                @Override
                public void onDeleted(boolean deleted) {
                    // The volatile field is read once into a local, so a listener cleared by
                    // another thread between the check and the call is never used; this runs on
                    // the main thread.
                    Listener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(uri, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A miss returns CacheItem.emptyItem() and adds nothing, so reads never grow the map or
        // cause an eviction.
        return item != null ? item : CacheItem.emptyItem();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.completed;
    }

    public synchronized State getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * Only the change is made under the lock; the listener is called after it is released, on the
     * caller's thread, so it may call back into this map, and it is skipped when the state was
     * already the same.
     */
    public void setState(String uri, State state) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    /**
     * Each call takes the lock on its own, so another thread can see the new progress before the
     * new state.
     */
    public void setProgress(String uri, int progress, State state) {
        setProgress(uri, progress);
        setState(uri, state);
    }

    public synchronized void setCompleted(String uri, boolean completed) {
        obtain(uri).completed = completed;
    }

    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** The same URI always gets the same file, and URIs that end alike get different ones. */
    public String getFilePath(String uri) {
        // Example: a URI whose hashCode is -1 gets the prefix ffffffff, followed by an underscore
        // and the name URLUtil guesses from the URI.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** Where FileDownloader keeps the URI's download until it is whole. */
    public String createTempPath(String uri) {
        return getFilePath(uri) + UrlDownloader.TEMP_SUFFIX;
    }

    public synchronized void setTempPath(String uri, String tempPath) {
        obtain(uri).tempPath = tempPath;
    }

    public synchronized String getTempPath(String uri) {
        return getItem(uri).tempPath;
    }

    /** Adds the other map's entries for URIs this one does not hold. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock and this one filled under its lock, so the
        // two locks are never held together. The CacheItem objects are shared, not copied, and
        // each put can evict this map's least recently used entries.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes each URI with whether its file is complete, as a JSON object. */
    public void write(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Only building the JSON holds the lock; the bytes are written after it is released,
            // and iterating does not change access order.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    json.put(entry.getKey(), entry.getValue().completed);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Reads what write wrote: complete entries are DOWNLOADED, the others READY. */
    public static AudioCacheMap read(byte[] bytes) throws IOException {
        // The new map has the default capacity, so a file with more entries than that evicts the
        // first ones read and deletes their files if they exist.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try {
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String uri = keys.next();
                CacheItem item = map.obtain(uri);
                // A value that getBoolean cannot read as a boolean throws JSONException, which
                // becomes IOException like any other parse failure.
                item.completed = json.getBoolean(uri);
                item.state = item.completed ? State.DOWNLOADED : State.READY;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }
}
