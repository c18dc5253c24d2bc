package zenbero.salat.alnaby;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import zenbero.salat.alnaby.Playlist.PlaylistCache;
import zenbero.salat.alnaby.Playlist.PlaylistCache.CacheState;
import zenbero.salat.alnaby.Playlist.PlaylistExpander;
import zenbero.salat.alnaby.Playlist.PlaylistExpander.ExpanderState;

/**
 * IntentService handles one intent at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread. That is why the shared state fields are volatile.
 */
public class Audio64068_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance. It is replaced only when a load or expansion
	 * is broadcast as successful.
	 */
	private static Playlist currentPlaylist = null;

	private volatile PlaylistCache playlistCache;
	private volatile PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is only ever set to true. Once set, every later load or expansion handled by this
	 * instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public Audio64068_PlaylistManager() {
		super(Audio64068_PlaylistManager.class.getSimpleName());
	}

	// Intent actions
	public static String getActionPrefix() {
		// Actions and broadcasts are built from this prefix, but the extras are not. Changing it
		// therefore leaves the extra keys unchanged.
		return "zenbero.salat.alnaby.Audio64068.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Intent extras
	private static final String EXTRA_FILENAME = "zenbero.salat.alnaby.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "zenbero.salat.alnaby.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "zenbero.salat.alnaby.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "zenbero.salat.alnaby.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "zenbero.salat.alnaby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "zenbero.salat.alnaby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "zenbero.salat.alnaby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = "zenbero.salat.alnaby.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "zenbero.salat.alnaby.PlaylistManager.extra.STATUS";

	private static final String NAME_STATUS_PREFERENCES = "zenbero.salat.alnaby.Audio64068.PlaylistManager";
	private static final String NAME_STATUS_PREFERENCE = "STATUS";

	// Makes an intent that starts the service to load the playlist from the given file, regardless of the file's age.
	static Intent buildLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio64068_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

		return(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set up a broadcaster for local broadcasts to the activity.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * Unless a playlist is being saved, ask a pending or running load to cancel.
		 */
		if (status != PlaylistStatus.SAVING && playlistCache != null
				&& (playlistCache.state == CacheState.READY || playlistCache.state == CacheState.RUNNING))
			playlistCache.state = CacheState.CANCEL_REQUESTED;

		/*
		 * Similar for expanding: cancel a pending or running expansion.
		 */
		if (expander != null && (expander.state == ExpanderState.READY || expander.state == ExpanderState.RUNNING))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();

		/************************
		 * Loading the playlist *
		 ************************/
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);

			// Gather parameters.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only when the extra is absent and is 86,400,000 ms, one day.
			// buildLoadIntent always passes 0, which disables the age check.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// If a higher function has given the order to cancel, do so.
			if (cancelled || (playlistCache != null && playlistCache.isCancelled()) || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// If the playlist was loaded, hand it over. The status has already been set by loadPlaylist().
			if (playlist != null)
				broadcastPlaylistLoaded(playlist, filename);
			else {
				// Could not load playlist from cache: broadcast this fact along with the status.
				final Intent localIntent = new Intent();
				localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(localIntent);
			}
			return;
		}

		/******************************
		 * Expanding the playlist     *
		 * (Generating new track IDs) *
		 ******************************/
		if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);

			// Get the current playlist to base expansion on. It is expected NOT to have expanded track IDs.
			final Playlist baseOnPlaylist = currentPlaylist;

			// Without a current playlist there is nothing to expand.
			if (baseOnPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String baseOnPlaylistID = baseOnPlaylist.id;

			// Gather parameters.
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename still passes this test when the flag is set. savePlaylist then
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;

			/*
			 * A higher function may have given the order to cancel. In that case nothing is expanded and the
			 * cancellation is reported once.
			 */
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, baseOnPlaylistID);
				return;
			}
			else {
				final Resources res = getResources();

				if (res == null)
					playlist = null;
				else
				// Expand tracks in-memory.
				{
					expander = new PlaylistExpander(baseOnPlaylist.id, baseOnPlaylist.size);

					if (expander == null)
						playlist = null;
					else
					{
						// A missing resource ID extra gives 0, and getStringArray rejects 0 with
						// Resources.NotFoundException.
						final String[] files = res.getStringArray(filesResID);
						final String[] titles = res.getStringArray(titlesResID);
						final String[] descriptions = res.getStringArray(descriptionsResID);
						final String[] trackTypes = res.getStringArray(trackTypesResID);

						// Take over the current playlist's attributes.
						expander.attributes = baseOnPlaylist.attributes;
						expander.flags = baseOnPlaylist.flags;
						expander.options = baseOnPlaylist.options;
						expander.settings = baseOnPlaylist.settings;

						// Add tracks from the arrays of values and build the expanded playlist.
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			/*
			 * If a higher function has given the order to cancel expanding the current playlist (possibly in order to load a new one that will be
			 * expanded instead), do so.
			 */
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, baseOnPlaylistID);
				return;
			}

			if (playlist != null) {
				updateStatus(PlaylistStatus.EXPANDED);

				// Notify player.
				AudioService.onPlaylistExpanded(playlist);

				// Broadcast that caller can take over.
				broadcastPlaylistExpanded(playlist);

				// Saving comes after the expanded broadcast, so the status then moves on from
				// EXPANDED to SAVING and SAVED.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			// Could not expand playlist: broadcast this fact and update status accordingly.
			else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, baseOnPlaylistID);
			}
			return;
		}

		/*************************
		 * Saving the playlist   *
		 * (Writing it to file)  *
		 *************************/
		if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);

			// Save the current playlist to file.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}

		/*************************
		 * Cancelling the action *
		 *************************/
		if (ACTION_CANCEL.equals(action)) {
			// Done in onStartCommand().
			return;
		}
	}

	// System calls this each time the service is started by method startService().
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// a load or expansion is still running on the worker thread. The cancel intent is still
		// queued and reaches onHandleIntent, which ignores it.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Set flag so that loading will exit.
				cancelled = true;

				// Ask a running load to cancel.
				if (playlistCache != null)
					playlistCache.state = CacheState.CANCEL_REQUESTED;

				// Stop the playlists expansion process.
				if (expander != null)
					expander.cancel();

				// Terminate the service.
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent.
		return(super.onStartCommand(intent, flags, startId));
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		// Create a new PlaylistCache instance to do the in-memory work.
		playlistCache = new PlaylistCache();

		if (playlistCache == null)
			return(null);

		try {
			// The age is measured from the moment reading started, not from when it finished.
			final long timeFetched = System.currentTimeMillis();
			playlistCache.read(this, filename);

			/*
			 * The caller may have cancelled loading, either via onDestroy() or via an ACTION_CANCEL intent in onStartCommand().
			 */
			// Only if not being cancelled . . .
			if (!playlistCache.isCancelled())
				// . . . and not cancelled already.
				if (playlistCache.state != CacheState.CANCELLED) {
					// Check the cache's age.
					final long ageMilliSecs = timeFetched - playlistCache.timestamp;

					// Check for stale cache; a maximum age of 0 or less disables this check.
					if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						updateStatus(PlaylistStatus.STALE);
						return(null);
					}

					// FRESH is set before AudioService is notified and before the loaded broadcast
					// is sent.
					final Playlist playlist = new Playlist(playlistCache, this);
					updateStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
					return(playlist);
				}
		} catch (final FileNotFoundException exc) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException exc) {
			exc.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}

		// Reached on cancellation or after a caught exception. On cancellation the status is left
		// unchanged here.
		return(null);
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		// This replaces the load cache, so onDestroy and onStartCommand now act on the write
		// cache.
		playlistCache = new PlaylistCache(playlist);
		if (playlistCache == null)
			return;

		try {
			playlistCache.write(this, filename);
			updateStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filename);
		}
		catch (final IOException exc) {
			exc.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist == null)
			return;

		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is set before sending, so receivers calling getCurrentPlaylist see
		// the new one.
		setCurrentPlaylist(playlist);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist == null)
			return;

		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastError(final String filename, final String playlistID) {
		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports whatever status is set at send time, so updateStatus must be called before
		// broadcastError.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * The status is persisted as well as held in the field, so readStatus can query it through any
	 * context.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		writeStatus(NAME_STATUS_PREFERENCE, newStatus);
	}

	private void writeStatus(final String fieldName, final PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(NAME_STATUS_PREFERENCES, MODE_PRIVATE);
		if (settings == null)
			return;

		final SharedPreferences.Editor editor = settings.edit();
		if (editor == null)
			return;

		editor.putString(fieldName, value.name());
		// commit() writes synchronously. That is acceptable here because updateStatus runs on the
		// worker thread, apart from the path through onStartCommand, which never calls it.
		editor.commit();
	}

	/**
	 * The stored value outlives the process, so it shows the last update made rather than proving
	 * that a task is running.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
		final PlaylistStatus fallback = PlaylistStatus.UNKNOWN;

		final SharedPreferences settings = ctxWrapper.getSharedPreferences(NAME_STATUS_PREFERENCES, MODE_PRIVATE);
		if (settings == null || !settings.contains(NAME_STATUS_PREFERENCE))
			return(fallback);

		// A stored name that matches no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		return(PlaylistStatus.valueOf(settings.getString(NAME_STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name())));
	}

	// Shortcut for convenience
	static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);

		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);

		return(status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);

		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}
}
