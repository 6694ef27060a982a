package com.elratix.eljocker;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe map from a track URI to its {@link CacheItem}. It holds at most capacity entries;
 * the least recently used one is evicted past that, and its file is deleted.
 */
public class AudioCacheMap {
    /** Shared placeholder; with capacity 0 it stays empty. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told when the map deletes an entry's file. */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /** The folder the cached files go to, in the app's own storage; set by AudioCacheService. */
    private static String directory = "";

    CacheCallback.StatusCallback statusCallback;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener listener) {
        deleteListener = listener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                String name = eldest.getValue().fileName;
                File file = new File(directory, name);
                if (name.length() > 0 && file.exists()) {
                    String path = file.getPath();
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    static void setDirectory(String dir) {
        directory = dir;
    }

    public String getDirectory() {
        return directory;
    }

    /** The entry for key, created with state NONE if missing. */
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

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            item(key).state = status;
        }
        CacheCallback.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlags(String key, int flags) {
        item(key).flags = flags;
    }

    /** Keeps only the flags in mask; a missing entry is created with defaultStatus. */
    public synchronized void applyMask(String key, int mask, CacheItem.CacheState defaultStatus) {
        if (!items.containsKey(key)) {
            item(key).state = defaultStatus;
        }
        item(key).flags &= mask;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    /** The full path of key's file, "" when it has none. */
    public synchronized String getPath(String key) {
        String name = getItem(key).fileName;
        return name.length() > 0 ? new File(directory, name).getPath() : "";
    }

    /** Takes a path inside getDirectory(), as made by createPath. */
    public synchronized void setPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    public synchronized String getFilename(String key) {
        return getItem(key).fileName;
    }

    /** A path inside getDirectory() for key's file: a hash of the URI and its last segment. */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = Integer.toHexString(key.hashCode()) + "_" + (name != null ? name : "audio");
        return new File(directory, name.replaceAll("[^\\w.-]", "_")).getPath();
    }

    /** Copies other's entries into this map; other's win. */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the map to the app's private file filename: a count, then per entry the key, state
     * name, cached flag, file name and flags.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeUTF(item.fileName);
                out.writeInt(item.flags);
            }
        } finally {
            out.close();
        }
    }

    /** Adds the entries saved in the app's private file filename. */
    public synchronized void load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = item(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.flags = in.readInt();
            }
        } finally {
            in.close();
        }
    }
}
