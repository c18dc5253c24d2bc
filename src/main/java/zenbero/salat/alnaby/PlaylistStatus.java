/*
 * Plain enum of states for loading, expanding and saving playlists, each stage with its own
 * outcome values.
 */
package zenbero.salat.alnaby;

/**
 * The status that Audio64068_PlaylistManager stores while it loads, expands and saves playlists.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
