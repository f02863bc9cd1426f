package com.Dalmevo.music.miiiido;

/**
 * The state of the playlist service's last job, persisted by Audio521004_PlaylistManager.
 */
enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	STALE,
	FRESH,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	SAVED,
	ERROR_SAVING
}
