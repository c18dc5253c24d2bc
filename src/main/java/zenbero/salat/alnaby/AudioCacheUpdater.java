/*
 * Runs in the foreground like the saver, and on its worker thread applies one download result to a
 * cache file. It then always broadcasts SAVED or ERROR by local broadcast. It reuses
 * AudioCacheLoader.read and AudioCacheSaver.write, so it reads and writes the same format as the
 * map.
 */
package zenbero.salat.alnaby;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the map of the file AUDIO_CACHE_FILENAME (the
 * registered map, else the one in the file, else a new one) and writes that file. The result
 * carries the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
        String file = intent.getStringExtra("zenbero.salat.alnaby.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("zenbero.salat.alnaby.extra.KEY");
        String action = "zenbero.salat.alnaby.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(file);
            // getFileStreamPath names the same private file that openFileInput reads. Checking it
            // first keeps a never-written file from raising FileNotFoundException.
            if (cacheMap == null && getFileStreamPath(file).exists())
                cacheMap = AudioCacheLoader.read(this, file);
            if (cacheMap == null)
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            // Each setter creates the entry if it is missing. On a registered map, setStatus tells
            // its statusListener only if the status changed.
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.setPath(key, intent.getStringExtra("zenbero.salat.alnaby.extra.PATH"));
            // An IOException from reading or writing skips the next line and leaves action as
            // ERROR.
            AudioCacheSaver.write(this, file, cacheMap);
            action = "zenbero.salat.alnaby.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException ex) {
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so KEY and PATH reach the receivers of both outcomes.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
