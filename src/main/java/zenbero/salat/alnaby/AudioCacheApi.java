/*
 * Operations a bound client can call on the audio cache. It can start or delete downloads by URL,
 * read entries and file locations by key, and update an entry's progress, status or merged flag.
 */
package zenbero.salat.alnaby;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers to a bound caller (see ServiceBinder).
 */
public interface AudioCacheApi {
    boolean download(String url);

    boolean deleteItem(String url);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    String getCacheDirectory();

    boolean startDownload(String url, boolean force, boolean load, PendingIntent autoplayIntent);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemMerged(String key, boolean merged);
}
