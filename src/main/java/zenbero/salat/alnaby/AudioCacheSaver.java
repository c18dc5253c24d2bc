/*
 * Handles one save per intent on the worker thread. It enters the foreground first, looks up the
 * map registered under FILENAME, writes it, and broadcasts SAVED, or ERROR when no map is
 * registered or the write throws. enterForeground and write are also used by AudioCacheUpdater, so
 * both services share the notification setup and the file format.
 */
package zenbero.salat.alnaby;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the private file of
 * that name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground. The channel is the
     * one AudioCacheService creates.
     */
    static void enterForeground(Service service, int notificationId) {
        // The caller chooses the notification id, so each service keeps a notification of its own.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        service.startForeground(notificationId, notification);
    }

    static void write(Context context, String file, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces the file's previous content rather than appending to it.
        OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        try {
            cacheMap.write(out);
        } finally {
            // The stream is closed even when the map's write throws.
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        enterForeground(this, R.id.audio_cache_saver_notification);
        String file = intent.getStringExtra("zenbero.salat.alnaby.extra.FILENAME");
        // Starts as ERROR and becomes SAVED only after a write that did not throw.
        String action = "zenbero.salat.alnaby.AudioCacheSaver.broadcast.ERROR";
        // null when no map is registered under this name, which also ends in ERROR.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(file);
        if (cacheMap != null) {
            try {
                write(this, file, cacheMap);
                action = "zenbero.salat.alnaby.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ex) {
            }
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("zenbero.salat.alnaby.extra.FILENAME", file);
        // FILENAME is echoed so receivers can tell whose save finished.
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
