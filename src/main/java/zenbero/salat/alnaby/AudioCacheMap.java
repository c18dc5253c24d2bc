/*
 * Wraps an access-ordered LinkedHashMap whose removeEldestEntry enforces the capacity, so a get or
 * put on a key moves it to the most recent end. Every public accessor that touches entries is
 * synchronized on this object. Setters create a missing entry through item(), while getters return
 * defaults and never insert. write and read are the text persistence used by the saver, loader and
 * updater, and merge lets this map take over another's entries.
 */
package zenbero.salat.alnaby;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by URL, least recently used first. Past its capacity the map drops its least
 * recently used entry and deletes that entry's downloaded file. Its file format is one line per
 * entry, in that order: key, path, downloaded, status and progress, separated by tabs.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, every put is evicted at once (size 1 > 0), so this shared map stays empty
     * even if written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface FileDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Called from setStatus while this map's lock is held, and only on a real change.
     */
    public StatusListener statusListener;
    /**
     * Told about each file deleted on eviction. It may be null.
     */
    public FileDeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order, so the head is always the least recently
        // used entry. The values 16 and 0.75 are the usual HashMap defaults.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after every insertion, and at most one entry leaves per insertion.
                // Example: with capacity 2, a third key makes size 3 > 2, and the eldest entry
                // goes.
                if (size() <= capacity)
                    return false;
                CacheItem item = eldest.getValue();
                // Only entries marked downloaded with a non-empty path have a file to delete.
                // Others are dropped without a listener call.
                if (item.downloaded && item.path.length() > 0) {
                    File file = new File(item.path);
                    // A file that is already gone counts as a successful delete.
                    boolean success = file.delete() || !file.exists();
                    FileDeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null)
                        listener.onDeleted(item.key, item.path, success);
                }
                // The entry is removed whether or not its file could be deleted.
                return true;
            }
        };
    }

    /**
     * Not synchronized itself; every caller below holds the lock. Inserting a new key can evict
     * the least recently used entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Unlike the get-based methods, containsKey leaves the access order unchanged.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A missing key yields a fresh empty item that is not stored, so changes to it are lost. A
     * found item is the live object.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * Returns an empty string, never null, for an unknown key.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * A file of its own for each URL: its name comes from the URL, its extension too.
     */
    public String createPath(String url) {
        // The same URL always maps to the same path, since the file name depends only on the URL.
        return new File(getDirectory(), getFileName(url)).getAbsolutePath();
    }

    public String getDirectory() {
        // Lies under external storage and depends on nothing in the map.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/zenbero.salat.alnaby/cache/audio").getAbsolutePath();
    }

    public String getFileName(String key) {
        // getFileExtensionFromUrl returns an empty string when the URL has no recognizable
        // extension, which leaves a bare UUID name.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // nameUUIDFromBytes makes a name-based UUID, so the same key always gives the same name.
        String name = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
        return extension.length() > 0 ? name + "." + extension : name;
    }

    /**
     * Tells statusListener only when the status changes.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        // Enum constants are singletons, so == compares them exactly. Setting the same status
        // again tells no one.
        if (item.status == status)
            return;
        item.status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        item(key).progress = progress;
        // setStatus takes this object's lock again, which Java monitors allow because they are
        // reentrant.
        setStatus(key, status);
    }

    /**
     * The other map's entries take over the ones under the same keys.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Holds the other map's lock too, so its entries cannot change while they are copied. The
        // CacheItem objects themselves are shared, not copied, so later field changes show in both
        // maps.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                // Each put moves the key to the most recent end and may evict, deleting files of
                // this map's least recently used entries.
                items.put(item.key, item);
            }
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        // Written least recently used first, so read() rebuilds the same order. Keys and paths are
        // written unescaped, so they must hold no tab or newline to read back as one entry.
        for (CacheItem item : items.values()) {
            writer.write(item.key + "\t" + item.path + "\t" + item.downloaded + "\t" + item.status + "\t" + item.progress + "\n");
        }
        // Flushes but does not close: the caller owns the stream and closes it.
        writer.flush();
    }

    public synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // The limit -1 keeps trailing empty fields. Example: "u", an empty path, "false",
            // "READY" and "0" joined by tabs still splits into five fields, with fields[1] empty.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5)
                throw new IOException("Bad cache entry: " + line);
            CacheItem item = new CacheItem(fields[0]);
            item.path = fields[1];
            // Any text other than "true", ignoring case, gives false rather than an error.
            item.downloaded = Boolean.parseBoolean(fields[2]);
            try {
                item.status = CacheItem.Status.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            } catch (IllegalArgumentException ex) {
                throw new IOException("Bad cache entry: " + line);
            }
            // A put during reading can evict earlier entries once the capacity is passed.
            items.put(item.key, item);
        }
    }
}
