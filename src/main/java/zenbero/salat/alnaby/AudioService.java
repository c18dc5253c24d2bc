/*
 * Keeps the most recently handed-over playlist in one volatile static field. Loaded and expanded
 * playlists both simply replace it, so the last call wins.
 */
package zenbero.salat.alnaby;

/**
 * The app's audio player is not part of this code. Audio64068_PlaylistManager hands it each
 * playlist it loads or expands, and it keeps that playlist for the player. No playback is written.
 */
class AudioService {

	// The playlist last handed over.
	static volatile Playlist playlist;

	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}
}
