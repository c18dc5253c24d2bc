/*
 * Robolectric tests of how the audio cache's files are saved, loaded, merged and updated by its
 * intent services. Each test sends actions to the service or runs a loader, saver, updater or
 * downloader with an explicit intent. It then checks the broadcasts received and the map read back
 * from the private file with AudioCacheLoader.read.
 */
package zenbero.salat.alnaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

public class AudioCacheFilesTest extends AudioCacheTestBase {
    /**
     * Writes raw text to a private app file so a loader can be fed hand-made cache content.
     */
    private void writeFile(String file, String content) throws IOException {
        try (OutputStream out = app.openFileOutput(file, 0)) {
            out.write(content.getBytes());
        }
    }

    private static void assertForeground(Service started) {
        // A started service counts as foreground only if its last foreground notification uses the
        // audio_cache channel.
        assertEquals("audio_cache", shadowOf(started).getLastForegroundNotification().getChannelId());
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfChanged() throws Exception {
        // Gives the service an item k, so the save has content to write.
        service.setItemMerged("k", true);
        service.setItemStatus("k", CacheItem.Status.DOWNLOADED);
        send("SAVE_CACHE", "FILENAME", "a");
        assertForeground(runNext(AudioCacheSaver.class));
        assertEquals("a", received("SAVED").get(0).getStringExtra(X + "FILENAME"));
        assertTrue(AudioCacheLoader.read(app, "a").isDownloaded("k"));
        Intent onlyIfChanged = new Intent("zenbero.salat.alnaby.AudioCache.action.SAVE_CACHE")
                .putExtra(X + "FILENAME", "a").putExtra(X + "ONLY_IF_CHANGED", true);
        send(onlyIfChanged);
        // No started service means no saver ran for the unchanged map.
        assertNull(shadowOf(app).getNextStartedService());
        // The sleep keeps the next change from sharing a millisecond with the save just made.
        SystemClock.sleep(1);
        service.setItemStatus("k", CacheItem.Status.READY);
        send(onlyIfChanged);
        // A change made while the saver runs is still unsaved once it reports SAVED.
        Intent saver = next(AudioCacheSaver.class);
        Thread.sleep(2);
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        run(AudioCacheSaver.class, saver);
        send(onlyIfChanged);
        next(AudioCacheSaver.class);
    }

    @Test
    public void endOfTheLastDownloadSavesTheMap() throws IOException {
        // Registers an in-memory map under the name a, holding up to 9 items and with no delete
        // callback, before making it current.
        AudioCacheService.putCacheMap("a", new AudioCacheMap(9, null));
        service.setCurrentFile("a", false);
        send("DOWNLOAD", "FROM_URI", url("a.mp3"));
        runNext(FileDownloader.class);
        // The saver starts only after the downloader ends, and what it writes already marks the
        // URL downloaded.
        runNext(AudioCacheSaver.class);
        assertTrue(AudioCacheLoader.read(app, "a").isDownloaded(url("a.mp3")));
        // A download already in cache is no download: the end of the next one still saves.
        send("DOWNLOAD", "FROM_URI", url("a.mp3"));
        send("DOWNLOAD", "FROM_URI", url("b.mp3"));
        runNext(FileDownloader.class);
        next(AudioCacheSaver.class);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundCallerSetsASavedFileAndItLoads() throws IOException {
        // Each line is key, path, downloaded flag, status name and a number, tab-separated; q has
        // no path and is not downloaded.
        writeFile("saved", "k\t/p/k.mp3\ttrue\tREADY\t0\nq\t\tfalse\tERROR\t0\n");
        // The binder from onBind returns the service itself, so its methods are called directly.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.setCurrentFile("saved", false);
        runNext(AudioCacheLoader.class);
        assertEquals("saved", received("LOADED").get(0).getStringExtra(X + "FILENAME"));
        AudioCacheApi api = bound;
        // q is known but not cached, matching its false downloaded flag.
        assertTrue(api.isCached("k") && !api.isCached("q") && api.hasItem("q"));
        assertEquals("/p/k.mp3", api.getFilePath("k"));
    }

    @Test
    public void loadOfAMissingFileIsAnError() {
        send("LOAD_CACHE", "FILENAME", "none");
        runNext(AudioCacheLoader.class);
        // A missing file yields exactly one ERROR broadcast under the AudioCache prefix.
        assertEquals(1, received("ERROR").size());
    }

    @Test
    public void loadedWithMergeAndDeleteMergesDeletesAndFlags() throws IOException {
        AudioCacheService.putCacheMap("a", new AudioCacheMap(9, null));
        service.setCurrentFile("a", false);
        service.setItemMerged("k", true);
        writeFile("old", "o\t/p/o.mp3\ttrue\tREADY\t0\n");
        // MERGE_AND_DELETE makes the loader merge old into the current map a and then remove old.
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "old").putExtra(X + "MERGE_AND_DELETE", true));
        assertTrue(service.isCached("k") && service.isCached("o"));
        assertTrue(AudioCacheService.getCacheMap("a").isDownloaded("o"));
        assertNull(AudioCacheService.getCacheMap("old"));
        assertFalse(app.getFileStreamPath("old").exists());
        // Besides deleting the file, the service records a not-found flag for the name old.
        assertTrue(AudioCacheService.hasNotFoundFlag(app, "old"));
        assertEquals("old", received("LOADED").get(0).getStringExtra(X + "FILENAME"));
    }

    @Test
    public void downloadEndingAfterTheFileChangedGoesToItsOwnFile() throws IOException {
        AudioCacheService.putCacheMap("a", new AudioCacheMap(9, null));
        AudioCacheService.putCacheMap("b", new AudioCacheMap(9, null));
        service.setCurrentFile("a", false);
        String url = url("a.mp3");
        // The download is queued while a is current, then the current file switches to b before it
        // runs.
        send("DOWNLOAD", "FROM_URI", url);
        service.setCurrentFile("b", false);
        runNext(FileDownloader.class);
        assertForeground(runNext(AudioCacheUpdater.class));
        assertEquals(url, received("DOWNLOADED").get(0).getStringExtra(X + "FROM_URI"));
        AudioCacheMap saved = AudioCacheLoader.read(app, "a");
        assertEquals(AudioCacheService.getCacheMap("a").getPath(url), saved.getPath(url));
        // The entry lands in file a, where it was queued, and not in the now current map b.
        assertTrue(saved.isDownloaded(url) && !service.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(url).status);
    }

    @Test
    public void fileServicesFallBackAndReportErrors() throws IOException {
        // No map registered: the updater adds to the one in the file.
        writeFile("b", "o\t/p/o.mp3\ttrue\tREADY\t0\n");
        run(AudioCacheUpdater.class, new Intent(app, AudioCacheUpdater.class).putExtra(X + "AUDIO_CACHE_FILENAME", "b")
                .putExtra(X + "KEY", "k").putExtra(X + "PATH", "/p/k.mp3"));
        AudioCacheMap map = AudioCacheLoader.read(app, "b");
        assertTrue(map.isDownloaded("o") && map.isDownloaded("k"));
        // An unreadable file, and a save with no map registered, are errors.
        writeFile("bad", "not a cache\n");
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "bad").putExtra(X + "MERGE_AND_DELETE", true));
        // The loader's own error broadcast carries back the MERGE_AND_DELETE flag of the request.
        assertTrue(received("zenbero.salat.alnaby.AudioCacheLoader.broadcast.ERROR").get(0).getBooleanExtra(X + "MERGE_AND_DELETE", false));
        run(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class).putExtra(X + "FILENAME", "bad"));
        assertEquals(1, received("zenbero.salat.alnaby.AudioCacheSaver.broadcast.ERROR").size());
    }
}
