/*
 * Exercises the Audio64068 playlist IntentService by calling onHandleIntent directly, turning each
 * local broadcast it sends into a short "ACTION STATUS" string. The tests check expanding a
 * playlist from resource arrays, saving it to a file, loading it back, cancelling, the load and
 * save failures, and the status stored in shared preferences. The current playlist is static, so
 * it is cleared before and after every test. After each intent the main looper is idled, because
 * the local broadcasts reach the receiver only then.
 */
package zenbero.salat.alnaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zenbero.salat.alnaby.Playlist.PlaylistCache;
import zenbero.salat.alnaby.Playlist.PlaylistExpander;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The service class name; every intent built here is addressed to it.
	 */
	private static final String M = Audio64068_PlaylistManager.class.getName();
	/**
	 * The prefix that the service's extra keys share; the helpers append a key name such as
	 * FILENAME to it.
	 */
	private static final String X = "zenbero.salat.alnaby.PlaylistManager.extra.";
	private static final String FILE = "playlist.dat";

	private final List<Intent> received = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Audio64068_PlaylistManager.setCurrentPlaylist(null);
		final IntentFilter filter = new IntentFilter();
		for (final String a : new String[] {Audio64068_PlaylistManager.ACTION_PLAYLIST_LOADED,
				Audio64068_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, Audio64068_PlaylistManager.ACTION_PLAYLIST_EXPANDED,
				Audio64068_PlaylistManager.ACTION_PLAYLIST_SAVED, Audio64068_PlaylistManager.ACTION_ERROR})
			filter.addAction(a);
		// Adding the default category lets broadcasts that carry it still match, since every
		// category on an intent must appear in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		Audio64068_PlaylistManager.setCurrentPlaylist(null);
	}

	private static Intent action(final String name, final String filename) {
		// The action is the service's prefix followed by "action." and the name, for example
		// "action.SAVE".
		return new Intent(Audio64068_PlaylistManager.getActionPrefix() + "action." + name).setClassName("zenbero.salat.alnaby", M)
				.putExtra(X + "FILENAME", filename);
	}

	private static Intent expand(final String filename) {
		// Passes the resource ids of the four parallel arrays the expansion reads, and asks for a
		// save straight after expanding.
		return action("EXPAND", filename).putExtra(X + "FILES_RES_ID", R.array.Audio64068_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio64068_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio64068_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio64068_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	// Runs the intent as Android would and returns what was broadcast, "ACTION" or "ACTION STATUS".
	private List<String> handle(final Audio64068_PlaylistManager service, final Intent intent) {
		// Clearing first keeps broadcasts from earlier calls out of this result.
		received.clear();
		service.onHandleIntent(intent);
		// LocalBroadcastManager delivers on the main looper, so received stays empty until the
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> sent = new ArrayList<>();
		for (final Intent i : received) {
			final String status = i.getStringExtra(Audio64068_PlaylistManager.EXTRA_STATUS);
			// Keeps only the text after the action's last dot, so a saved broadcast gives
			// "PLAYLIST_SAVED" and an error with status CANCELLED_LOADING gives "ERROR
			// CANCELLED_LOADING".
			sent.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
		}
		return sent;
	}

	private List<String> handle(final Intent intent) {
		// A new service is created for each call, so no state carries over inside the service
		// object; only static and stored state does.
		return handle(Robolectric.buildIntentService(Audio64068_PlaylistManager.class, intent).create().get(), intent);
	}

	private List<String> expandAndSave() {
		// Expansion needs a current playlist to fill, so one is seeded before the expand intent is
		// sent.
		Audio64068_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("p1", 2).build());
		return handle(expand(FILE));
	}

	private static List<String> lines(final Playlist playlist) {
		final List<String> lines = new ArrayList<>();
		// One header line holding the id and size, then one line per track, ids included, so two
		// playlists compare as plain string lists.
		lines.add(playlist.id + " " + playlist.size);
		for (final Playlist.Track t : playlist.tracks)
			lines.add(t.id + " " + t.file + " " + t.title + " " + t.description + " " + t.type);
		return lines;
	}

	@Test
	public void expandAddsTracksWithNewIdsAndSaves() {
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), expandAndSave());

		final Playlist expanded = Audio64068_PlaylistManager.getCurrentPlaylist();
		assertEquals("p1", expanded.id);
		// The expanded playlist must be the very object that AudioService holds, not a copy.
		assertSame(expanded, AudioService.playlist);
		assertEquals(2, expanded.tracks.size());
		final Playlist.Track second = expanded.tracks.get(1);
		assertEquals("track_2.mp3 Track 2 The second track audio",
				second.file + " " + second.title + " " + second.description + " " + second.type);
		assertNotNull(second.id);
		// Each added track gets its own id: not null, and different from the first track's.
		assertNotEquals(expanded.tracks.get(0).id, second.id);
		assertEquals(PlaylistStatus.SAVED, Audio64068_PlaylistManager.readStatus(app));
	}

	@Test
	public void loadGivesTheSavedTracks() {
		expandAndSave();
		final List<String> saved = lines(Audio64068_PlaylistManager.getCurrentPlaylist());
		// Clearing the current playlist makes sure the one checked next comes from the file.
		Audio64068_PlaylistManager.setCurrentPlaylist(null);

		assertEquals(List.of("PLAYLIST_LOADED"), handle(Audio64068_PlaylistManager.buildLoadIntent(app, FILE)));
		assertEquals(saved, lines(Audio64068_PlaylistManager.getCurrentPlaylist()));
		assertEquals(PlaylistStatus.FRESH, Audio64068_PlaylistManager.readStatus(app));
	}

	@Test
	public void saveWritesTheCurrentPlaylist() {
		Audio64068_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("p2", 0)
				.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"d"}, new String[] {"audio"}).build());
		final List<String> saved = lines(Audio64068_PlaylistManager.getCurrentPlaylist());

		assertEquals(List.of("PLAYLIST_SAVED"), handle(action("SAVE", FILE)));
		handle(Audio64068_PlaylistManager.buildLoadIntent(app, FILE));
		assertEquals(saved, lines(Audio64068_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void cancelMakesALoadAndAnExpansionReportCancelled() {
		expandAndSave();
		final Intent cancel = action("CANCEL", null);
		final Audio64068_PlaylistManager service = Robolectric.buildIntentService(Audio64068_PlaylistManager.class, cancel).create().get();
		// Cancel reaches this service through onStartCommand, and the same service then handles
		// both intents below, so both see that cancel.
		service.onStartCommand(cancel, 0, 1);

		assertEquals(List.of("ERROR CANCELLED_LOADING"), handle(service, Audio64068_PlaylistManager.buildLoadIntent(app, FILE)));
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(service, expand(FILE)));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio64068_PlaylistManager.readStatus(app));
	}

	@Test
	public void loadFailures() throws InterruptedException {
		// A file name with no saved file reports NOT_FOUND, while an empty name reports
		// ERROR_LOADING.
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(Audio64068_PlaylistManager.buildLoadIntent(app, "missing")));
		assertEquals(PlaylistStatus.NOT_FOUND, Audio64068_PlaylistManager.readStatus(app));
		assertEquals(List.of("ERROR ERROR_LOADING"), handle(Audio64068_PlaylistManager.buildLoadIntent(app, "")));

		expandAndSave();
		// Sleeping 20 ms makes the saved file older than the 5 ms maximum age passed below, so the
		// load reports STALE.
		Thread.sleep(20);
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"),
				handle(Audio64068_PlaylistManager.buildLoadIntent(app, FILE).putExtra(X + "MAX_AGE_MILLISECS", 5L)));
	}

	@Test
	public void expandAndSaveFailures() {
		// setUp cleared the current playlist, so there is nothing to expand and the call fails.
		assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(expand(FILE)));
		Audio64068_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("p3", 0).build());
		// Saving with no file name fails with ERROR_SAVING even though a playlist is present.
		assertEquals(List.of("ERROR ERROR_SAVING"), handle(action("SAVE", null)));
	}

	@Test
	public void cancelRequestsStopReadingAndExpanding() throws Exception {
		expandAndSave();
		final PlaylistCache cache = new PlaylistCache();
		// Requesting cancel before the read starts makes the read finish in CANCELLED.
		cache.state = PlaylistCache.CacheState.CANCEL_REQUESTED;
		cache.read(app, FILE);
		assertEquals(PlaylistCache.CacheState.CANCELLED, cache.state);

		final PlaylistExpander expander = new PlaylistExpander("p4", 0);
		expander.cancel();
		// A cancelled expander adds nothing, so build gives a playlist with no tracks.
		assertTrue(expander.addTracks(new String[] {"a"}, new String[] {"a"}, new String[] {"a"}, new String[] {"a"})
				.build().tracks.isEmpty());
	}

	@Test
	public void statusShortcuts() {
		// With no status stored, readStatus gives UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, Audio64068_PlaylistManager.readStatus(app));
		// Each string is a status name, then the expected results of isLoadingOrExpanding,
		// isExpanding and isSavingOrExpanding as 1 or 0; for example EXPANDING is all three,
		// SAVING only the last.
		for (final String s : new String[] {"LOADING 100", "EXPANDING 111", "SAVING 001", "SAVED 000"}) {
			// Writing STATUS straight into the preferences file, with a synchronous commit, sets
			// each status without running the service.
			app.getSharedPreferences("zenbero.salat.alnaby.Audio64068.PlaylistManager", Context.MODE_PRIVATE).edit()
					.putString("STATUS", s.split(" ")[0]).commit();
			assertEquals(s, Audio64068_PlaylistManager.readStatus(app) + " "
					+ (Audio64068_PlaylistManager.isLoadingOrExpanding(app) ? 1 : 0)
					+ (Audio64068_PlaylistManager.isExpanding(app) ? 1 : 0)
					+ (Audio64068_PlaylistManager.isSavingOrExpanding(app) ? 1 : 0));
		}
	}
}
