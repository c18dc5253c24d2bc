/*
 * Plain unit tests of AudioCacheMap: least-recently-used eviction with its delete callback,
 * merging, status notifications, and its tab-separated text format read and written through
 * streams.
 */
package zenbero.salat.alnaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dropsTheLeastRecentlyUsedAndDeletesOnlyDownloadedFiles() throws IOException {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the callback records each deleted key with whether the deletion succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File a = folder.newFile("a");
        File b = folder.newFile("b");
        map.setPath("a", a.getPath());
        map.setDownloaded("a", true);
        map.setPath("b", b.getPath());
        // Reading a marks it recently used, so b becomes the oldest.
        map.getItem("a");
        // A third key exceeds capacity 2 and evicts one entry.
        map.setStatus("c", CacheItem.Status.QUEUED);
        // b, used least recently, is dropped; it was not downloaded, so its file stays.
        assertFalse(map.contains("b"));
        assertTrue(b.exists() && deleted.isEmpty());
        // d evicts a, now older than c; a was downloaded, so its file is deleted and the callback
        // hears a true.
        map.setProgress("d", 1);
        assertFalse(map.contains("a") || a.exists());
        assertEquals(List.of("a true"), deleted);
    }

    @Test
    public void mergedEntriesTakeOver() {
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.setPath("a", "/1");
        map.setPath("b", "/1");
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setPath("a", "/2");
        other.setDownloaded("c", true);
        // Entries of other replace those with the same key; keys only in map stay, and keys only
        // in other are added.
        map.merge(other);
        assertEquals("/2", map.getPath("a"));
        assertEquals("/1", map.getPath("b"));
        assertTrue(map.isDownloaded("c"));
    }

    @Test
    public void statusListenerHearsOnlyChanges() {
        List<String> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.statusListener = (key, status) -> heard.add(key + " " + status);
        map.setStatus("a", CacheItem.Status.QUEUED);
        // Repeating QUEUED, even with a new progress, is not reported.
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setProgressAndStatus("a", 50, CacheItem.Status.QUEUED);
        map.setProgressAndStatus("a", 60, CacheItem.Status.DOWNLOADING);
        assertEquals(List.of("a QUEUED", "a DOWNLOADING"), heard);
        // The progress is stored even though that change was not reported.
        assertEquals(60, map.getItem("a").progress);
    }

    @Test
    public void writesAndReadsItsFormatAndRefusesOtherText() throws IOException {
        AudioCacheMap map = new AudioCacheMap(9, null);
        // createPath derives a file path for the URL under the map's directory, keeping the .mp3
        // extension.
        map.setPath("http://h/a.mp3", map.createPath("http://h/a.mp3"));
        map.setDownloaded("http://h/a.mp3", true);
        map.setProgressAndStatus("http://h/b", 7, CacheItem.Status.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);
        AudioCacheMap read = new AudioCacheMap(9, null);
        // A fresh map reads back what write produced.
        read.read(new ByteArrayInputStream(out.toByteArray()));
        CacheItem a = read.getItem("http://h/a.mp3");
        CacheItem b = read.getItem("http://h/b");
        assertTrue(a.downloaded && a.path.startsWith(read.getDirectory()) && a.path.endsWith(".mp3"));
        assertEquals(CacheItem.Status.ERROR + " 7", b.status + " " + b.progress);
        // Different URLs get different paths.
        assertNotEquals(a.path, read.createPath("http://h/b.mp3"));
        // Rejected: too few fields, an unknown status name, and a non-numeric last field.
        for (String text : new String[] {"a\tb\n", "a\t\tfalse\tGONE\t0\n", "a\t\tfalse\tREADY\tx\n"})
            assertThrows(IOException.class, () -> new AudioCacheMap(9, null).read(new ByteArrayInputStream(text.getBytes())));
    }
}
