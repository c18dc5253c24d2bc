/*
 * Callback receiving a string key and the CacheItem status reported for it.
 */
package zenbero.salat.alnaby;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
