/*
 * Holds an immutable playlist of tracks and two helpers around it. PlaylistCache moves a
 * playlist's fields to and from a private app file in a fixed binary order, and a Playlist is
 * rebuilt from a cache once read has filled it. PlaylistExpander collects new tracks with fresh
 * random IDs, and build copies them into a Playlist. Both helpers keep a volatile state, so
 * another thread can stop a long read or addTracks between tracks.
 */
package zenbero.salat.alnaby;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A playlist of audio tracks. PlaylistCache reads and writes it in one of the app's private files,
 * and PlaylistExpander builds an expanded one with new tracks.
 */
public class Playlist {

	/**
	 * One track of a playlist.
	 */
	public static class Track {
		public final String id;
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(final String id, final String file, final String title, final String description, final String type) {
			this.id = id;
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	public final String id;
	public final int size;
	public final int attributes;
	public final int flags;
	public final int options;
	public final int settings;
	public final List<Track> tracks;

	private Playlist(final String id, final int size, final int attributes, final int flags, final int options,
			final int settings, final List<Track> tracks) {
		this.id = id;
		this.size = size;
		this.attributes = attributes;
		this.flags = flags;
		this.options = options;
		this.settings = settings;
		// The list is copied before being wrapped, so later changes to the cache's or expander's
		// list never reach this playlist, and callers cannot modify tracks.
		this.tracks = Collections.unmodifiableList(new ArrayList<Track>(tracks));
	}

	/**
	 * Takes over the playlist that the cache has read. The context is not needed for that.
	 */
	public Playlist(final PlaylistCache cache, final Context context) {
		// Reads the cache's private fields directly, which the nesting allows; with only the
		// no-arg constructor used, they are still null and zero.
		this(cache.id, cache.size, cache.attributes, cache.flags, cache.options, cache.settings, cache.tracks);
	}

	/**
	 * Reads a playlist from, or writes it to, one of the app's private files.
	 */
	public static class PlaylistCache {

		public enum CacheState { READY, RUNNING, CANCEL_REQUESTED, CANCELLED }

		// Another thread may set CANCEL_REQUESTED; read then stops and sets CANCELLED.
		public volatile CacheState state = CacheState.READY;
		// When the file was written, in milliseconds since the epoch.
		public long timestamp;

		private String id;
		private int size;
		private int attributes;
		private int flags;
		private int options;
		private int settings;
		private final List<Track> tracks = new ArrayList<Track>();

		public PlaylistCache() {
		}

		public PlaylistCache(final Playlist playlist) {
			id = playlist.id;
			size = playlist.size;
			attributes = playlist.attributes;
			flags = playlist.flags;
			options = playlist.options;
			settings = playlist.settings;
			tracks.addAll(playlist.tracks);
		}

		// True once cancelling is requested or done.
		public boolean isCancelled() {
			return(state == CacheState.CANCEL_REQUESTED || state == CacheState.CANCELLED);
		}

		// Sets CANCELLED if cancelling is requested, and tells whether it is.
		private boolean stopIfRequested() {
			if (state == CacheState.CANCEL_REQUESTED)
				state = CacheState.CANCELLED;

			return(state == CacheState.CANCELLED);
		}

		/**
		 * Reads the file that write made. A missing file throws FileNotFoundException.
		 */
		public void read(final Context context, final String filename) throws IOException {
			// The file is opened before the try, so an open failure throws without touching state
			// or any field.
			final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));

			try {
				// Only READY becomes RUNNING: a cancel already requested is kept and ends the read
				// at the first track, or at the end if there are none.
				if (state == CacheState.READY)
					state = CacheState.RUNNING;

				timestamp = in.readLong();
				id = in.readUTF();
				size = in.readInt();
				attributes = in.readInt();
				flags = in.readInt();
				options = in.readInt();
				settings = in.readInt();

				tracks.clear();
				// The count comes from the file; zero or a negative count reads no tracks.
				for (int count = in.readInt(); count > 0; count--) {
					// Stopping here leaves the header fields set and tracks holding only what was
					// read so far.
					if (stopIfRequested())
						return;

					// Java evaluates the arguments left to right, so the five strings are read in
					// the order write put them.
					tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				// Catches a cancel requested after the last track was read.
				stopIfRequested();
			}
			finally {
				in.close();
			}
		}

		/**
		 * Writes the playlist to the file, stamped with the time of writing.
		 */
		public void write(final Context context, final String filename) throws IOException {
			// The stamp is taken before the file opens, so a failed write still changes timestamp.
			timestamp = System.currentTimeMillis();

			// MODE_PRIVATE replaces earlier content; writeUTF throws on a null string or one over
			// 65535 encoded bytes, so id and every track string must be set.
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));

			try {
				out.writeLong(timestamp);
				out.writeUTF(id);
				out.writeInt(size);
				out.writeInt(attributes);
				out.writeInt(flags);
				out.writeInt(options);
				out.writeInt(settings);

				out.writeInt(tracks.size());
				for (final Track track : tracks) {
					out.writeUTF(track.id);
					out.writeUTF(track.file);
					out.writeUTF(track.title);
					out.writeUTF(track.description);
					out.writeUTF(track.type);
				}
			}
			finally {
				out.close();
			}
		}
	}

	/**
	 * Builds an expanded playlist: the given ID and size, the attributes set on it, and new tracks,
	 * each with a new track ID.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState { READY, RUNNING, CANCELLED }

		// Another thread may cancel; addTracks then adds no more tracks.
		public volatile ExpanderState state = ExpanderState.READY;

		/**
		 * Copied into the playlist only when build runs, so they may be set before or after
		 * addTracks.
		 */
		public int attributes;
		public int flags;
		public int options;
		public int settings;

		private final String id;
		private final int size;
		private final List<Track> tracks = new ArrayList<Track>();

		public PlaylistExpander(final String id, final int size) {
			this.id = id;
			this.size = size;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return(state == ExpanderState.CANCELLED);
		}

		/**
		 * Adds one track per entry of the arrays, which have the same length.
		 */
		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] trackTypes) {
			if (state == ExpanderState.READY)
				state = ExpanderState.RUNNING;

			// Checked before each track, so a cancel from another thread keeps the tracks already
			// added; the other arrays are indexed like files.
			for (int i = 0; i < files.length && !isCancelled(); i++)
				tracks.add(new Track(UUID.randomUUID().toString(), files[i], titles[i], descriptions[i], trackTypes[i]));

			return(this);
		}

		public Playlist build() {
			// Each call makes an independent copy, so tracks added later do not appear in
			// playlists already built.
			return(new Playlist(id, size, attributes, flags, options, settings, tracks));
		}
	}
}
