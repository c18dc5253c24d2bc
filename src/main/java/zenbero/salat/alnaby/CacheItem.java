/*
 * Mutable record whose public fields AudioCacheMap changes in place. A new item starts with an
 * empty path, not downloaded, READY and progress 0.
 */
package zenbero.salat.alnaby;

/**
 * One entry of an AudioCacheMap: the URL it is kept under, the path of its file, whether that
 * file is downloaded, its status and its progress.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
