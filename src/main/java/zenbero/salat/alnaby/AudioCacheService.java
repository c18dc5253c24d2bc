/*
 * Runs a bound and started Android service that keeps a map of audio URLs to cache entries for the
 * active cache file, starts downloads of those URLs and tracks their results. Work is handed to
 * separate services (a downloader, a saver, a loader and an updater) through intents. Their
 * outcomes come back as local broadcasts to four inner receivers, which update the active map,
 * relay AudioCache broadcasts and manage a foreground notification. A static registry keyed by
 * cache file name holds maps so they can be swapped by setCurrentFile and reached by name. Status
 * changes stamp lastTouchTime and confirmed saves stamp lastSaveTime; comparing the two decides
 * whether the map is saved when the last tracked download ends and on destroy.
 */
package zenbero.salat.alnaby;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Names the cache file whose map is active, with an empty string meaning none. Download
     * intents carry it, so a result can be matched to the map that asked for it.
     */
    String currentFile = "";
    /**
     * A cache file whose load waits for the running save to end. Any saver outcome for savingFile
     * starts it and clears it, and startLoader clears it when it starts the same file directly.
     */
    private String pendingLoadFile = "";
    /**
     * URLs with a download started or reported in progress and no final result handled yet. The
     * set is null rather than empty once its last URL is removed, and isPending treats null as
     * none.
     */
    private Set<String> pendingUrls;
    /**
     * Raised once by each download that startDownload starts. A final result for a pending URL
     * lowers it, and reaching zero clamps it at zero, saves if changed and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Relays the outcome of a file removal reported by AudioCacheMap: a DELETED broadcast on
     * success, or an error broadcast naming the path on failure.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Must stay after deleteListener, because field initializers run in source order and an
     * earlier position would pass a null listener. statusListener is declared later, so it is
     * still null here, and onCreate attaches it to this first map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    /**
     * Attached to the active map, so every status change marks the cache as changed since the last
     * save, goes out as a STATUS_CHANGE broadcast and reaches the optional external listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastTouchTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };
    private StatusListener externalListener;
    private long lastTouchTime;
    private long lastSaveTime;
    /**
     * Stamped when a save starts and copied into lastSaveTime only when that save is confirmed, so
     * a change made while the save runs stays newer. For example, a save starts at 1000 and a
     * status change at 1500 stamps lastTouchTime; SAVED sets lastSaveTime to 1000, and 1500 > 1000
     * keeps the cache marked as changed.
     */
    private long saveStartTime;
    /**
     * savingFile and loadingFile name the file whose save or load is running. Each blocks a second
     * request for the same file and lets the receivers ignore outcomes for other files; empty
     * means none.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * Registered in onCreate and unregistered in onDestroy; a null field means the receiver is not
     * registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Raises the download count before entering the foreground, so each call must be matched by
     * one final result that lowers it. PROGRESS updates reuse the same notification id and replace
     * this notification in place.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        int notificationId = R.id.audio_download_notification;
        startForeground(notificationId, notification);
    }

    /**
     * Registers a map under a cache file name, or removes the entry when the map is null; a null
     * or empty name is ignored. The registry is created lazily as a ConcurrentHashMap, which does
     * not accept null values, so a null map is handled by removing the entry.
     */
    public static void putCacheMap(String file, AudioCacheMap cacheMap) {
        if (file == null || file.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (cacheMap != null)
            cacheMaps.put(file, cacheMap);
        else
            cacheMaps.remove(file);
    }

    /**
     * Allows one save per file at a time: a request for the file already being saved returns at
     * once. The map is published under the file name before the service starts, and saveStartTime
     * is stamped first so later changes count as unsaved. ContextCompat picks the service start
     * call that fits the API level.
     */
    private void startSaver(String file, AudioCacheMap cacheMap) {
        if (file == null || file.length() <= 0 || cacheMap == null)
            return;
        if (file.equals(savingFile))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(file, cacheMap);
        intent.putExtra("zenbero.salat.alnaby.extra.FILENAME", file);
        savingFile = file;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Static, so it is shared by every instance of the service. onDestroy does not clear it, so
     * maps outlive the service. It stays null until the first putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Gives null for a null or empty name, an unregistered name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file == null || file.length() <= 0)
            return null;
        if (cacheMaps != null)
            return cacheMaps.get(file);
        return null;
    }

    /**
     * Private preference file holding one boolean per cache file, under a key made of the prefix
     * followed by the file name.
     */
    private static final String NOTFOUND_FLAG_PREFS = "AudioCacheService";
    private static final String NOTFOUND_FLAG_PREFIX = "notfound_";

    /**
     * Gives false for an empty name or an absent key. The name must not be null, because its
     * length is read before any other check.
     */
    static boolean hasNotFoundFlag(Context context, String file) {
        if (file.length() <= 0)
            return false;
        boolean result = false;
        SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_FLAG_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
            result = prefs.getBoolean(NOTFOUND_FLAG_PREFIX+file, false);
        return result;
    }

    /**
     * Sets the flag for a cache file that was merged away, or whose merge load found no file.
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String file) {
        if (file == null || file.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences(NOTFOUND_FLAG_PREFS, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putBoolean(NOTFOUND_FLAG_PREFIX+file, true);
        editor.apply();
    }

    /**
     * Saves the active map under currentFile only when something changed after the last confirmed
     * save.
     */
    private void saveIfChanged() {
        if (!isChangedSinceSave())
            return;
        startSaver(currentFile, cacheMap);
    }

    private boolean isChangedSinceSave() {
        // lastTouchTime moves on every status change and on each load, while lastSaveTime moves
        // only when the saver confirms the file being saved, to the time that save started. Equal
        // values count as unchanged.
        return lastTouchTime > lastSaveTime;
    }

    /**
     * Built once and reused, so content text and progress set for one notification carry into the
     * next build until they are overwritten. startDownload resets the text to empty but keeps the
     * last progress. The channel id must match the one onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use; adding a URL that is already present leaves the set unchanged.
     */
    private void trackPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * True only for a non-null URL in a non-null pending set; startDownload uses it to avoid
     * starting the same URL twice.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    @Override
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    @Override
    public final boolean deleteItem(String url) {
        if (cacheMap == null || url == null || url.length() <= 0 || !ConnectivityChecker.isAvailable() || !cacheMap.isDownloaded(url)) {
            return false;
        }
        String savePath = cacheMap.getPath(url);
        if (savePath == null || savePath.length() <= 0) {
            return true;
        }
        File file = new File(savePath);
        // An existing file is deleted by FileDeleteTask, and the entry is reset and DELETED is
        // broadcast only after the task reports success. A file that is already gone only resets
        // the entry, with no broadcast.
        if (file.exists()) {
            final String key = url;
            final String finalSavePath = savePath;
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean result) {
                    // cacheMap is read from the field when the result arrives, so the update goes
                    // to whichever map is active at that moment.
                    if (result) {
                        // successful
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                        broadcastDeleted(key, finalSavePath);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, finalSavePath));
                    }
                }
            });
            task.execute(savePath);
        } else {
            cacheMap.setDownloaded(url, false);
            cacheMap.setStatus(url, CacheItem.Status.READY);
        }
        return true;
    }

    @Override
    public final CacheItem getItem(String key) {
        // After onDestroy the map is null. These read methods then return an empty item, false or
        // an empty string instead of failing.
        if (cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (cacheMap != null)
            return cacheMap.contains(key);
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isDownloaded(key);
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    @Override
    public final String getFileName(String key) {
        if (cacheMap != null)
            return cacheMap.getFileName(key);
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    /**
     * With nothing registered under the name, a fresh empty map is registered and the loader is
     * started to fill it, so the map stays empty until LOADED arrives. A registered map gets this
     * service's listeners reattached. When mergeWithPrevious is set and the map differs from the
     * active one, merge is called on it with the previous map. currentFile changes last.
     */
    final void setCurrentFile(String file, boolean mergeWithPrevious) {
        AudioCacheMap newMap = getCacheMap(file);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = this.statusListener;
            putCacheMap(file, cacheMap);
            startLoader(file);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            if (mergeWithPrevious && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        currentFile = file;
    }

    @Override
    public final boolean startDownload(String url, boolean force, boolean load, PendingIntent autoplayIntent) {
        if (isPending(url)) return true;
        if (cacheMap == null || url == null || url.length() <= 0) {
            return false;
        }
        if (!force && cacheMap.isDownloaded(url)) {
            String path = cacheMap.getPath(url);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(url, CacheItem.Status.READY);
                broadcastAlreadyInCache(url, path);
                return true;
            }
        }
        if (ConnectivityChecker.isAvailable()) {
            // Only a call that starts the downloader raises activeDownloads by one and (re)enters
            // the foreground with an empty content text. The DOWNLOADED, CANCELLED and ERROR paths
            // lower the counter again for pending URLs.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            cacheMap.setStatus(url, CacheItem.Status.QUEUED);
            // The directory is created before a path inside it is built. mkdirs returns false when
            // the directory already exists, and its result is not checked.
            File dir = new File(cacheMap.getDirectory());
            dir.mkdirs();
            // The path is stored on the entry and then read back into the intent, so the
            // downloader writes to the path that the map records.
            String savePath = cacheMap.createPath(url);
            cacheMap.setPath(url, savePath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("zenbero.salat.alnaby.extra.FROM_URI", url);
            intent.putExtra("zenbero.salat.alnaby.extra.TO_PATH", cacheMap.getPath(url));
            intent.putExtra("zenbero.salat.alnaby.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("zenbero.salat.alnaby.extra.AUTOPLAY", load);
            // The active cache file name comes back in the downloader broadcasts, which lets the
            // receiver tell results for this map from results for another cache file.
            intent.putExtra("zenbero.salat.alnaby.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("zenbero.salat.alnaby.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("zenbero.salat.alnaby.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("zenbero.salat.alnaby.extra.OVERWRITE", force);
            // The list sent as UNACCEPTABLE_MIME_TYPES holds text/html, next to the audio Accept
            // header.
            ArrayList<String> accepts = new ArrayList<>();
            accepts.add("text/html");
            intent.putStringArrayListExtra("zenbero.salat.alnaby.extra.UNACCEPTABLE_MIME_TYPES", accepts);
            startService(intent);
            trackPendingUrl(url);
            return true;
        }
        return false;
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        // The setters below write to the active map and do nothing after onDestroy has cleared it.
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(key, progress, status);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override
    public final void setItemMerged(String key, boolean merged) {
        // A merged flag is stored as the map's downloaded flag.
        if (cacheMap != null)
            cacheMap.setDownloaded(key, merged);
    }

    /**
     * Allows one load per file at a time: a request for the file already loading is dropped. The
     * loader receiver clears the guard, and a deferred load of the same file is cleared because it
     * is now running.
     */
    final void startLoader(String file) {
        if (file == null || file.length() <= 0) return;
        if (file.equals(loadingFile))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("zenbero.salat.alnaby.extra.FILENAME", file);
        loadingFile = file;
        startService(intent);
        if (file.equals(pendingLoadFile))
            pendingLoadFile = "";
    }

    final void saveCache(String file) {
        // Saves the active map under the given name. Through startSaver this also registers the
        // map under that name, even when the name differs from currentFile.
        startSaver(file, cacheMap);
    }

    /**
     * Every broadcast here goes through LocalBroadcastManager, so only receivers in this process
     * see it, and it carries CATEGORY_DEFAULT. The status travels as its enum name.
     */
    void broadcastStatusChange(String url, CacheItem.Status status) {
        Intent changeIntent = new Intent();
        changeIntent.setAction("zenbero.salat.alnaby.AudioCache.broadcast.STATUS_CHANGE");
        changeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        changeIntent.putExtra("zenbero.salat.alnaby.extra.STATUS", status.name());
        changeIntent.putExtra("zenbero.salat.alnaby.extra.FILE", url);
        localBroadcast.sendBroadcast(changeIntent);
    }

    /**
     * DOWNLOADED, ALREADY_IN_CACHE and DELETED share the FROM_URI and TO_PATH extras, which hold
     * the URL key and the local file path.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent doneIntent = new Intent();
        doneIntent.setAction("zenbero.salat.alnaby.AudioCache.broadcast.DOWNLOADED");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra("zenbero.salat.alnaby.extra.FROM_URI", key);
        doneIntent.putExtra("zenbero.salat.alnaby.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(doneIntent);
    }

    private void broadcastAlreadyInCache(String url, String path) {
        Intent doneIntent = new Intent();
        doneIntent.setAction("zenbero.salat.alnaby.AudioCache.broadcast.ALREADY_IN_CACHE");
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra("zenbero.salat.alnaby.extra.FROM_URI", url);
        doneIntent.putExtra("zenbero.salat.alnaby.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(doneIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("zenbero.salat.alnaby.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("zenbero.salat.alnaby.extra.FROM_URI", key);
        deletedIntent.putExtra("zenbero.salat.alnaby.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(deletedIntent);
    }

    /**
     * A generic error with an empty FILE extra and no message, for failures that come with no
     * text.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("zenbero.salat.alnaby.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("zenbero.salat.alnaby.extra.FILE", "");
        localBroadcast.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("zenbero.salat.alnaby.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("zenbero.salat.alnaby.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("zenbero.salat.alnaby.extra.FILE", file);
        localBroadcast.sendBroadcast(errorIntent);
    }

    final void broadcastLoaded(String file) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("zenbero.salat.alnaby.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("zenbero.salat.alnaby.extra.FILENAME", file);
        localBroadcast.sendBroadcast(loadedIntent);
    }
    /**
     * Sent for both cancelled saves and cancelled loads, keyed by cache file name.
     */
    final void broadcastCancelled(String file) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("zenbero.salat.alnaby.AudioCache.broadcast.CANCELLED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("zenbero.salat.alnaby.extra.FILENAME", file);
        localBroadcast.sendBroadcast(loadedIntent);
    }

    /**
     * Assigned in onCreate. Every broadcast and receiver registration uses it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager localBroadcast;
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // Creates the notification channel, replaces a missing or EMPTY map, attaches the status
        // listener that the field initializer could not, and registers the four receivers.
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O on. This low-importance channel hides the notification on
        // the lock screen and turns off the badge, lights and vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache", channelName,
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        cacheMap.statusListener = statusListener;
        // Each receiver is registered once, guarded by its null field. For the saver and loader
        // receivers, the matching guard name is reset to empty so that no save or load counts as
        // running.
        if (downloaderReceiver == null) {
            IntentFilter fileFilter = new IntentFilter("zenbero.salat.alnaby.FileDownloader.broadcast.DOWNLOADED");
            fileFilter.addAction("zenbero.salat.alnaby.FileDownloader.broadcast.DOWNLOADING");
            fileFilter.addAction("zenbero.salat.alnaby.FileDownloader.broadcast.PROGRESS");
            fileFilter.addAction("zenbero.salat.alnaby.FileDownloader.broadcast.CANCELLED");
            fileFilter.addAction("zenbero.salat.alnaby.FileDownloader.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcast.registerReceiver(downloaderReceiver, fileFilter);
        }
        if (saverReceiver == null) {
            IntentFilter fileFilter = new IntentFilter("zenbero.salat.alnaby.AudioCacheSaver.broadcast.SAVED");
            fileFilter.addAction("zenbero.salat.alnaby.AudioCacheSaver.broadcast.CANCELLED");
            fileFilter.addAction("zenbero.salat.alnaby.AudioCacheSaver.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, fileFilter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            // Loader events include FILE_NOT_FOUND besides LOADED, CANCELLED and ERROR.
            IntentFilter fileFilter = new IntentFilter("zenbero.salat.alnaby.AudioCacheLoader.broadcast.LOADED");
            fileFilter.addAction("zenbero.salat.alnaby.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            fileFilter.addAction("zenbero.salat.alnaby.AudioCacheLoader.broadcast.CANCELLED");
            fileFilter.addAction("zenbero.salat.alnaby.AudioCacheLoader.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, fileFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Updater events report how the download result for another cache file was applied.
            IntentFilter fileFilter = new IntentFilter("zenbero.salat.alnaby.AudioCacheUpdater.broadcast.SAVED");
            fileFilter.addAction("zenbero.salat.alnaby.AudioCacheUpdater.broadcast.CANCELLED");
            fileFilter.addAction("zenbero.salat.alnaby.AudioCacheUpdater.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcast.registerReceiver(updaterReceiver, fileFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result reaches the service during teardown. A
        // save of a changed map then starts; startSaver registers the map under currentFile, so
        // getCacheMap still finds it after the field is cleared. The listeners are detached so
        // that map never calls back into the destroyed service.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("zenbero.salat.alnaby.AudioCache.action.START")) {
        } else if (action.equals("zenbero.salat.alnaby.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("zenbero.salat.alnaby.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("zenbero.salat.alnaby.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave())
                saveCache(file);
        } else if (action.equals("zenbero.salat.alnaby.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("zenbero.salat.alnaby.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;
            startLoader(file);
        } else if (action.equals("zenbero.salat.alnaby.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("zenbero.salat.alnaby.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("zenbero.salat.alnaby.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("zenbero.salat.alnaby.extra.OVERWRITE", false);
            boolean load = intent.getBooleanExtra("zenbero.salat.alnaby.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("zenbero.salat.alnaby.extra.AUTOPLAY_INTENT");
            startDownload(url, force, load, pi);
        } else if (action.equals("zenbero.salat.alnaby.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("zenbero.salat.alnaby.extra.FROM_URI");
            deleteItem(url);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Each event is used only when its cache file name equals currentFile or its URL is in the
     * active map. A match on the file name also counts the URL as pending when the foreground
     * counter is lowered.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("zenbero.salat.alnaby.extra.AUDIO_CACHE_FILENAME");
            boolean matchesCurrentFile = (file != null && file.equals(currentFile));
            if ("zenbero.salat.alnaby.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("zenbero.salat.alnaby.extra.FROM_URI");
                if (url != null && url.length() > 0 && (matchesCurrentFile || cacheMap.contains(url))) {
                    String path = intent.getStringExtra("zenbero.salat.alnaby.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // A download reported in progress is marked pending, which blocks a duplicate
                    // startDownload; the counter is not changed.
                    trackPendingUrl(url);
                    Intent doneIntent = new Intent();
                    doneIntent.setAction("zenbero.salat.alnaby.AudioCache.broadcast.DOWNLOADING");
                    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    doneIntent.putExtra("zenbero.salat.alnaby.extra.FROM_URI", url);
                    doneIntent.putExtra("zenbero.salat.alnaby.extra.TO_PATH", path);
                    localBroadcast.sendBroadcast(doneIntent);
                }
            } else if ("zenbero.salat.alnaby.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("zenbero.salat.alnaby.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (matchesCurrentFile || cacheMap.contains(url)) {
                        String path = intent.getStringExtra("zenbero.salat.alnaby.extra.TO_PATH");
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        boolean load = intent.getBooleanExtra("zenbero.salat.alnaby.extra.AUTOPLAY", false);
                        // Autoplay fires the PendingIntent passed in by startDownload; a cancelled
                        // PendingIntent is ignored.
                        if (load) {
                            PendingIntent pi = intent.getParcelableExtra("zenbero.salat.alnaby.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Read before the URL leaves the pending set, because isPending would be
                        // false afterwards.
                        boolean wasPending = (matchesCurrentFile || isPending(url));
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        // Only a URL counted as pending lowers the counter. With three downloads
                        // started, the third result takes it from 1 to 0, which saves the map if
                        // changed and removes the notification. A count that would go below zero
                        // is reset to 0.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download made for another cache file is handed to AudioCacheUpdater with
                    // all the original extras plus KEY and PATH, and its outcome returns through
                    // AudioCacheUpdaterReceiver. All three fields must be non-empty. If the URL is
                    // also in the active map, both updates happen.
                    if (!matchesCurrentFile) {
                        String fileField = intent.getStringExtra("zenbero.salat.alnaby.extra.AUDIO_CACHE_FILENAME");
                        String urlField = intent.getStringExtra("zenbero.salat.alnaby.extra.FROM_URI");
                        String pathField = intent.getStringExtra("zenbero.salat.alnaby.extra.TO_PATH");
                        if (fileField != null && !fileField.isEmpty() && urlField != null && !urlField.isEmpty() && pathField != null && !pathField.isEmpty()) {
                            Intent updateIntent = new Intent("zenbero.salat.alnaby.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("zenbero.salat.alnaby.extra.AUDIO_CACHE_FILENAME", fileField);
                            updateIntent.putExtra("zenbero.salat.alnaby.extra.KEY", urlField);
                            updateIntent.putExtra("zenbero.salat.alnaby.extra.PATH", pathField);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("zenbero.salat.alnaby.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("zenbero.salat.alnaby.extra.FROM_URI");
                if (url != null && url.length() > 0 && (matchesCurrentFile || cacheMap.contains(url))) {
                    long completed = intent.getLongExtra("zenbero.salat.alnaby.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("zenbero.salat.alnaby.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("zenbero.salat.alnaby.extra.TO_PATH");
                    // The notification shows the text after the last '/' or, if there is none,
                    // after the last backslash, so /music/a/track.mp3 gives track.mp3. A path with
                    // neither separator is shown whole.
                    String name = "";
                    if (path != null) {
                        name = path;
                        int i = name.lastIndexOf('/');
                        if (i < 0) {
                            i = name.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            name = name.substring(i + 1);
                        }
                    }
                    // Byte counts are narrowed to int for setProgress, so 1,250,000 of 5,000,000
                    // bytes draws a quarter-full bar. notify with the foreground id updates that
                    // notification in place.
                    Notification n = getNotificationBuilder().setContentText(name).setProgress((int)total, (int)completed, false).build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            } else if ("zenbero.salat.alnaby.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("zenbero.salat.alnaby.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (matchesCurrentFile || cacheMap.contains(url)) {
                        // Like DOWNLOADED, a cancellation lowers the counter only for a URL
                        // counted as pending.
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                        if (matchesCurrentFile || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("zenbero.salat.alnaby.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("zenbero.salat.alnaby.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (matchesCurrentFile || cacheMap.contains(url)) {
                        cacheMap.setStatus(url, CacheItem.Status.ERROR);
                        // The downloader's error text is relayed when present; otherwise a generic
                        // error is sent.
                        String error = intent.getStringExtra("zenbero.salat.alnaby.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(url, error);
                        } else {
                            broadcastError();
                        }
                        if (matchesCurrentFile || isPending(url)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to outcomes for the file in savingFile. Every such outcome clears the guard and
     * then starts any load that was deferred until the save ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("zenbero.salat.alnaby.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("zenbero.salat.alnaby.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("zenbero.salat.alnaby.AudioCache.broadcast.SAVED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra("zenbero.salat.alnaby.extra.FILENAME", file);
                    localBroadcast.sendBroadcast(resultIntent);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("zenbero.salat.alnaby.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed save leaves lastSaveTime unchanged. The map still counts
                // as changed, so the next saveIfChanged tries again.
                String file = intent.getStringExtra("zenbero.salat.alnaby.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("zenbero.salat.alnaby.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("zenbero.salat.alnaby.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE marks a load whose cache file is to be folded into the active one and then
     * removed. Other outcomes are used only for currentFile or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("zenbero.salat.alnaby.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("zenbero.salat.alnaby.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean deleteFile = intent.getBooleanExtra("zenbero.salat.alnaby.extra.MERGE_AND_DELETE", false);
                    if (deleteFile) {
                        // Merge the loaded cache into the current one, then delete its file.
                        if (file.equals(currentFile))
                            return;
                        // The registry entry for the loaded file decides the outcome: without one,
                        // nothing changes and no LOADED is sent.
                        boolean removed = false;
                        AudioCacheMap newMap = getCacheMap(file);
                        if (newMap != null) {
                            newMap.deleteListener = deleteListener;
                            newMap.statusListener = statusListener;
                            // merge is called on the loaded map with the active one. The loaded
                            // map then becomes active and is registered under currentFile, so the
                            // old file name no longer has a map of its own.
                            if (newMap != cacheMap && cacheMap != null)
                                newMap.merge(cacheMap);
                            cacheMap = newMap;
                            putCacheMap(currentFile, cacheMap);
                            // The file sits in the app's private files directory. It is deleted
                            // off the calling thread, and the result is not used.
                            File fileToDelete = getFileStreamPath(file);
                            final String savePath = fileToDelete.getAbsolutePath();
                            if (fileToDelete.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean result) {
                                    }
                                });
                                task.execute(savePath);
                            }
                            // The name is flagged as not found and dropped from the registry, so
                            // hasNotFoundFlag reports true for it and getCacheMap returns null.
                            markNotFound(AudioCacheService.this, file);
                            if (file != null && file.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(file);
                            removed = true;
                        }
                        if (removed) {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // combined map under currentFile.
                            lastTouchTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        // A plain LOADED for a file other than currentFile only ends its load, so a
                        // late load never replaces the active map.
                        if (file.equals(currentFile)) {
                            // Both branches take over the loaded map with mergeWithPrevious set,
                            // so merge is called with the map that was active while the load ran.
                            // The pending branch also clears the deferred load.
                            if (file.equals(pendingLoadFile)) {
                                setCurrentFile(file, true);
                                pendingLoadFile = "";
                            } else {
                                setCurrentFile(file, true);
                            }
                            lastTouchTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        } else if (file.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
            } else if ("zenbero.salat.alnaby.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("zenbero.salat.alnaby.extra.FILENAME");
                // A cancelled load is relayed only for the file being loaded.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("zenbero.salat.alnaby.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("zenbero.salat.alnaby.extra.FILENAME");
                boolean deleteFile = intent.getBooleanExtra("zenbero.salat.alnaby.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file only sets the not-found flag. For a normal load
                // of the file being loaded, it ends the load with a generic error.
                if (deleteFile) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("zenbero.salat.alnaby.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("zenbero.salat.alnaby.extra.FILENAME");
                boolean deleteFile = intent.getBooleanExtra("zenbero.salat.alnaby.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are dropped without a broadcast; other errors end the
                // current load with a generic error.
                if (!deleteFile) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * SAVED fires autoplay and always relays DOWNLOADED, while CANCELLED and ERROR send nothing.
     * Any outcome for a pending URL removes it and lowers the counter, with the same handling at
     * zero as the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("zenbero.salat.alnaby.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("zenbero.salat.alnaby.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("zenbero.salat.alnaby.extra.PATH");
                    boolean load = intent.getBooleanExtra("zenbero.salat.alnaby.extra.AUTOPLAY", false);
                    if (load) {
                        PendingIntent pi = intent.getParcelableExtra("zenbero.salat.alnaby.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // When the URL was also in the active map, the DOWNLOADED handler already
                    // removed it and lowered the counter. In that case only the broadcast is sent,
                    // so the count is not lowered twice.
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("zenbero.salat.alnaby.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("zenbero.salat.alnaby.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("zenbero.salat.alnaby.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("zenbero.salat.alnaby.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
