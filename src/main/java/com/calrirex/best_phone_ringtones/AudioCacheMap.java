package com.calrirex.best_phone_ringtones;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache items by URL, in least recently used order. Past its capacity the least recently used
 * item is dropped, its downloaded file deleted and deleteListener told the outcome. Every access
 * goes through this map's lock, since the cache services read and write it on their own threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheManager.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns CacheItem.empty() for a URL that is not in the map.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = put(key);
        if (item.status != status) {
            item.status = status;
            AudioCacheManager.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        put(key).downloaded = downloaded;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        put(key).fileName = fileName;
    }

    /**
     * The full path of the URL's file in the cache directory, or "" when it has no file name.
     */
    public synchronized String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
    }

    /**
     * The Ringtones folder of external storage.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
    }

    /**
     * A file name from the last segment of the URL, with a number added before the extension when
     * a file of that name exists or another URL of the map already has it.
     */
    public synchronized String createFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        name = (name == null || name.isEmpty()) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; isTaken(url, candidate); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    private boolean isTaken(String url, String fileName) {
        if (new File(getDirectory(), fileName).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(url) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setCurrentTime(String key, int currentTime) {
        put(key).currentTime = currentTime;
    }

    public synchronized void update(String key, int duration, CacheItem.Status status) {
        put(key).duration = duration;
        setStatus(key, status);
    }

    /**
     * Takes in the other map's items. Where both hold a URL, a downloaded item wins over one that
     * is not; otherwise this map's item stays.
     */
    public void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                if ( (mine == null) || (!mine.downloaded && entry.getValue().downloaded) ) {
                    items.put(entry.getKey(), entry.getValue());
                    trim();
                }
            }
        }
    }

    /**
     * Returns the item for the key, adding an empty one when there is none.
     */
    private CacheItem put(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while ( (items.size() > capacity) && eldest.hasNext() ) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            CacheItem item = entry.getValue();
            if (item.downloaded && !item.fileName.isEmpty()) {
                File file = new File(getDirectory(), item.fileName);
                boolean success = file.delete() || !file.exists();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), file.getPath(), success);
                }
            }
        }
    }

    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.status.name());
            data.writeInt(item.duration);
            data.writeInt(item.currentTime);
        }
        data.flush();
    }

    static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        DataInputStream data = new DataInputStream(in);
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = map.put(data.readUTF());
            item.fileName = data.readUTF();
            item.downloaded = data.readBoolean();
            item.status = CacheItem.Status.valueOf(data.readUTF());
            item.duration = data.readInt();
            item.currentTime = data.readInt();
        }
        return map;
    }
}
