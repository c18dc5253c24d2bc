/*
 * Each intent runs on the IntentService worker thread, one at a time. It reads the file named by
 * FILENAME and registers the map with AudioCacheService under that same name, then reports the
 * outcome by local broadcast. The static read helper is also used by AudioCacheUpdater.
 */
package zenbero.salat.alnaby;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private file FILENAME into a new map and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String file) throws IOException {
        // The map has the service's default capacity and no delete listener. If the file holds
        // more entries than that capacity, the oldest are dropped while reading, and their
        // downloaded files are deleted with no one told.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        InputStream in = context.openFileInput(file);
        try {
            cacheMap.read(in);
        } finally {
            // Closed even when read throws on a malformed line.
            in.close();
        }
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("zenbero.salat.alnaby.extra.FILENAME");
        String action;
        try {
            // The map is registered only after a full, successful read, so a map from a bad file
            // is never put.
            AudioCacheService.putCacheMap(file, read(this, file));
            action = "zenbero.salat.alnaby.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException ex) {
            action = "zenbero.salat.alnaby.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException ex) {
            action = "zenbero.salat.alnaby.AudioCacheLoader.broadcast.ERROR";
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("zenbero.salat.alnaby.extra.FILENAME", file);
        // MERGE_AND_DELETE is passed back unchanged, false when absent, for the receiver to act
        // on.
        resultIntent.putExtra("zenbero.salat.alnaby.extra.MERGE_AND_DELETE", intent.getBooleanExtra("zenbero.salat.alnaby.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
