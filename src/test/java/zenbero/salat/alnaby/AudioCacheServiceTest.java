/*
 * Robolectric tests of AudioCacheService against the base class's local HTTP server. They cover
 * queued downloads with their notification and autoplay broadcast, requests already cached, and
 * failures from HTTP status, content type and connection. They also cover deletion, the bound API
 * with its status broadcasts, and eviction past a map's capacity. send queues downloads and
 * runNext runs them one at a time, so each step can be checked in between.
 */
package zenbero.salat.alnaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AudioCacheServiceTest extends AudioCacheTestBase {
    /**
     * Queues and runs one download and returns the full URL of the named file.
     */
    private String download(String name) {
        send("DOWNLOAD", "FROM_URI", url(name));
        runNext(FileDownloader.class);
        return url(name);
    }

    @Test
    public void downloadsTwoUrlsShowsProgressAndSendsAutoplay() throws Exception {
        // The test later expects this broadcast once the AUTOPLAY download completes.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        send(new Intent("zenbero.salat.alnaby.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", url("a.mp3"))
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        send("DOWNLOAD", "FROM_URI", url("b.mp3"));
        runNext(FileDownloader.class);
        // The second download still runs, so the notification shows the first one's progress.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        assertEquals(service.getFileName(url("a.mp3")), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The server sends "audio bytes of /a.mp3", 15 + 6 = 21 bytes, so the progress maximum is
        // 21.
        assertEquals(body("/a.mp3").length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        runNext(FileDownloader.class);
        List<String> downloaded = new ArrayList<>();
        for (Intent intent : received("DOWNLOADED"))
            downloaded.add(intent.getStringExtra(X + "FROM_URI"));
        assertEquals(List.of(url("a.mp3"), url("b.mp3")), downloaded);
        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url(name)).status);
            assertArrayEquals(body("/" + name), Files.readAllBytes(new File(service.getFilePath(url(name))).toPath()));
        }
        // The PendingIntent's broadcast is the first one sent through the app.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // With both downloads done, the notification is cancelled.
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void secondDownloadIsAlreadyInCache() {
        String url = download("a.mp3");
        send("DOWNLOAD", "FROM_URI", url);
        // A second request for a cached URL downloads nothing: it broadcasts ALREADY_IN_CACHE,
        // leaves the foreground and starts no downloader.
        assertEquals(url, received("ALREADY_IN_CACHE").get(0).getStringExtra(X + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void notFoundAndHtmlAnswersAreErrors() {
        // The server answers /missing.mp3 with 404 and page.html as text/html, and both must fail.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            // Cleared each round so get(0) is this URL's error.
            received.clear();
            String url = download(name);
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            Intent error = received("ERROR").get(0);
            // The ERROR broadcast names the URL under FILE, not FROM_URI.
            assertEquals(url, error.getStringExtra(X + "FILE"));
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains(url));
            assertFalse(service.isCached(url) || new File(service.getFilePath(url)).exists());
        }
    }

    @Test
    public void downloaderKeepsAnExistingFileAndReportsIoFailures() throws Exception {
        // A file already at the path is kept: nothing is fetched.
        String kept = url("kept.mp3");
        // AudioCacheMap.EMPTY.createPath gives the path the service uses for this URL, so a file
        // can be planted there first.
        File file = new File(AudioCacheMap.EMPTY.createPath(kept));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "old".getBytes());
        download("kept.mp3");
        assertTrue(service.isCached(kept));
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        // With OVERWRITE the server's bytes replace it at the same path.
        send(new Intent("zenbero.salat.alnaby.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", kept).putExtra(X + "OVERWRITE", true));
        runNext(FileDownloader.class);
        assertArrayEquals(body("/kept.mp3"), Files.readAllBytes(file.toPath()));
        // Nothing listens at the port: an I/O failure, and no file is left.
        int port;
        // Port 0 asks the system for a free port; the socket is closed at once, freeing it again.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + port + "/x.mp3";
        send("DOWNLOAD", "FROM_URI", refused);
        runNext(FileDownloader.class);
        assertEquals(CacheItem.Status.ERROR, service.getItem(refused).status);
        assertTrue(received("ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE").contains("Connect"));
        assertFalse(new File(service.getFilePath(refused)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        String url = download("a.mp3");
        String path = service.getFilePath(url);
        send("DELETE", "FROM_URI", url);
        assertFalse(new File(path).exists() || service.isCached(url));
        // DELETED reports the removed path under TO_PATH.
        assertEquals(path, received("DELETED").get(0).getStringExtra(X + "TO_PATH"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundCallerReadsItemsAndStatusesAreBroadcast() {
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        String url = url("a.mp3");
        assertTrue(api.download(url));
        runNext(FileDownloader.class);
        assertTrue(api.isCached(url) && api.hasItem(url));
        assertEquals(api.getFilePath(url), api.getItem(url).path);
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received("STATUS_CHANGE"))
            statuses.add(intent.getStringExtra(X + "STATUS"));
        // Each status change is broadcast once, in order, with the status name.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
    }

    @Test
    public void mapPastItsCapacityDeletesItsOldestFile() throws Exception {
        // A map holding one item, so a second key evicts the first.
        AudioCacheService.putCacheMap("small", new AudioCacheMap(1, null));
        service.setCurrentFile("small", false);
        String url = download("a.mp3");
        String path = service.getFilePath(url);
        service.setItemStatus(url("b.mp3"), CacheItem.Status.QUEUED);
        // Running the main looper lets the background delete deliver its result and the DELETED
        // broadcast.
        idle();
        assertFalse(new File(path).exists() || service.hasItem(url));
        // Eviction's DELETED names the URL under FROM_URI, unlike a DELETE request's TO_PATH.
        assertEquals(url, received("DELETED").get(0).getStringExtra(X + "FROM_URI"));
    }
}
