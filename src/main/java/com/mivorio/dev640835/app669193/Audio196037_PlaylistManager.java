/*
 * Loads, expands and saves one shared Playlist on a worker thread in response to LOAD, EXPAND,
 * SAVE and CANCEL action intents, reporting each outcome with a broadcast and a status name
 * persisted in SharedPreferences. The static currentPlaylist carries state between requests: LOAD
 * and EXPAND replace it on success, while EXPAND and SAVE read it. CANCEL takes effect in
 * onStartCommand on the calling thread by setting a flag and cancelling the active file or
 * expander. The worker thread then sees the flag at its next check. Static helpers such as
 * readStatus and isExpanding let other components poll the last stored status without binding to
 * the service.
 */
package com.mivorio.dev640835.app669193;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio196037_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is shared with package code through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them from the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and never cleared here, so any LOAD or EXPAND still handled by
	 * this instance reports a cancel.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Creates an Audio196037_PlaylistManager instance.
	 */
	public Audio196037_PlaylistManager() {
		// IntentService uses this string to name its worker thread.
		super("Audio196037_PlaylistManager");
		
	}
	
	/**
	 * Returns the most recently loaded or expanded Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Retrieves a Playlist from a storage file if it exists and, optionally, if it
	 * is no older than a specified time limit.
	 * @param filename	the name of the file from which the Playlist is read.
	 * @param maxAgeMillis	the maximum age in ms. This is ignored unless it is positive.
	 * @return	the Playlist that was read, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist nextPlaylist = null;
		long currentAgeMillis;
		playlistFile = new Playlist.PlaylistFile();
		
		try {
			if (playlistFile != null) {
				// The time is taken before reading, so the file's age is measured from when the
				// load started.
				long time = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A stopped or failed file returns null. A failed one is ERROR_LOADING; a stopped
				// one keeps its status, so the caller's cancel check decides what is reported.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: with maxAgeMillis at one day (86,400,000) and a file modified
				// 90,000,000 ms before the load, the age exceeds the limit and the result is
				// STALE. A negative age, meaning a modification time in the future, is also
				// treated as stale.
				currentAgeMillis = time - playlistFile.lastModified;
				if (maxAgeMillis > 0) {
					if (currentAgeMillis < 0 || currentAgeMillis > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				nextPlaylist = playlistFile.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return nextPlaylist;
	}
	
	/**
	 * Gets the status of the last Playlist operation or
	 * PlaylistStatus.UNKNOWN if the status cannot be detected.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev640835.app669193.Audio196037.PlaylistManager", Context.MODE_PRIVATE);
		// With no stored STATUS key, UNKNOWN is returned.
		if (prefs != null && prefs.contains("STATUS")) {
			lastStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return lastStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a Playlist to local storage.
	 * @param playlist	the Playlist to be saved.
	 * @param filename	the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty name skips the file entirely. The error broadcast then omits the
		// FILENAME extra when the name is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onStartCommand can mark it cancelled. onDestroy leaves it
			// alone while the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates the manager's status and stores it in the shared preferences,
	 * where {@link #readStatus(ContextWrapper)} can read it.
	 * @param newStatus the new status value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev640835.app669193.Audio196037.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is already in place when a
				// following broadcast reaches receivers that call readStatus.
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra is the current field value, so callers set the failure status before
		// calling this.
		intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save underway is not interrupted by destruction. A load, or a save begun while the
		// status is something other than SAVING, is marked cancelled instead.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME");
				// Without the extra, files older than one day are rejected. A zero or negative
				// value turns the age check off.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist nextPlaylist = loadPlaylist(filename, maxAgeMillis);
					// The cancel check comes after loading and covers the flag, a cancelled file,
					// and an expander cancelled during an earlier EXPAND on this instance.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (nextPlaylist != null) {
							Intent loadedIntent = null;
							if (nextPlaylist != null) {
								loadedIntent = new Intent();
								loadedIntent.setAction("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Only a successful load replaces the shared playlist, so a failed
								// or stale load keeps the previous one.
								currentPlaylist = nextPlaylist;
								loadedIntent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist stored, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if ("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so the whole expansion works on one playlist even if the
				// static field changes.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					final String originalPlaylistId = originalPlaylist.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savedPlaylistFilename = intent.getStringExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME");
					// A missing FILENAME extra is null, which passes this test. If the flag is
					// set, savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(savedPlaylistFilename) &&
													   intent.getBooleanExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so a CANCEL or onDestroy arriving mid-expansion
							// can call cancel on it.
							playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = originalPlaylist.author;
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.imageUrl = originalPlaylist.imageUrl;
								playlistExpander.link = originalPlaylist.link;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, because a cancelled expander may still return a
					// playlist that must not be published.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers calling
							// getCurrentPlaylist see the expanded playlist. The optional save runs
							// only after the broadcast.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, savedPlaylistFilename);
						}
					} else if (!cancelled) {
						// A cancel before expanding is reported above
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				String savedPlaylistFilename = intent.getStringExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, savedPlaylistFilename);
			} else if ("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it can stop a request
			// the worker is still handling. The queued CANCEL intent later does nothing in
			// onHandleIntent.
			if ("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				// Asks the service to stop, which leads to onDestroy cancelling any remaining file
				// or expander work.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
