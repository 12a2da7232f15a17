package com.mivorio.dev640835.app669193;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread.
 */
public class Audio196033_PlaylistManager extends IntentService {

	/** Currently loaded playlist, expanded or null if none loaded. */
	private static Playlist cachedPlaylist;

	/** Manager used for loading and saving playlist data. */
	private volatile Playlist.PlaylistFile loader;

	/** Manager used for expanding a playlist. */
	private volatile Playlist.PlaylistExpander expander;

	/** Current status of the playlist manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Flag set by onStartCommand() when a cancel request is received. */
	private volatile boolean cancelled;

	public Audio196033_PlaylistManager() {
		super("Audio196033_PlaylistManager");
	}

	/**
	 * Gets the cached playlist.
	 * @return Cached playlist or null if none loaded.
	 */
	static Playlist getCachedPlaylist() {
		// The cache is static, so it is shared by every service instance in the process and is not
		// saved to disk.
		return cachedPlaylist;
	}

	/**
	 * Loads a Playlist from a file.
	 * <br>Will set manager status to STALE if the file is older than a given age or FRESH if the file is valid and not too old.
	 * @param filename Name of the file to load from.
	 * @param maxAge Maximum age of the file. If 0 or less, age is ignored, otherwise if file is older than maxAge status is set to STALE. 
	 * @return Playlist object on success or null on failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				// The current time is read before opening, so time spent opening the file does not
				// count toward its age.
				loader.load(this, filename);
				// If the loader reports an error, the status is ERROR_LOADING. If it reports
				// cancelled, no status is set here and it stays as the caller left it.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Not been cancelled
					// Check age of file
					long age = now - loader.lastModified;
					// A maxAge of 0 or less accepts any age. A negative age (file time in the
					// future) counts as stale. Example: maxAge 86400000 and a file modified 25
					// hours ago gives age 90000000, so the status is STALE and null is returned.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						// Fresh
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Stale (too old)
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Gets current status of playlist manager.
	 * @param ctx Context, for accessing shared preferences.
	 * @return Playlist manager status.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Status is kept in shared preferences, not only in the field, so it can be read from any
		// context, even when no service instance is running.
		SharedPreferences sp = ctx.getSharedPreferences("com.mivorio.dev640835.app669193.Audio196033.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			// Previously saved status
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Sets the current cached playlist. Use to clear, load or expand the cached playlist.
	 * @param p Playlist to cache, pass in null to clear cached value.
	 */
	static void setCachedPlaylist(Playlist p) {
		cachedPlaylist = p; 
	}

	/**
	 * Saves a playlist to a given file.
	 * <br>Sets manager status to SAVING, SAVED or ERROR_SAVING.
	 * 
	 * @param p Playlist to save.
	 * @param filename Destination of file.
	 * <p>On success, a PLAYLIST_SAVED broadcast is sent.</p>
	 * <p>On failure, an ERROR broadcast is sent and current status set to ERROR_SAVING.</p>
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, null filename or empty filename skips the write and goes straight to
		// ERROR_SAVING with an ERROR broadcast.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// --- Send playlist saved broadcast ---
				Intent saved = new Intent();
				saved.setAction("com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saved);

				// Returning here skips the error status and broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets current status of playlist manager.
	 * @param newStatus Status to set for manager.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Save status for retrieval later.
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev640835.app669193.Audio196033.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so a getStatus() call made right after this one
				// sees the new value.
				ed.commit();
			}
		}
	}

	/**
	 * Sends an ERROR broadcast message.
	 * @param filename Name of file, if applicable.
	 * @param playlistId ID of the associated playlist.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status goes with the error so receivers can tell which step failed.
		error.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(error);
	}

	/**
	 * Returns true if the playlist is being expanded.
	 * @param ctx Context, for accessing shared preferences.
	 * @return True if expanding, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist is being loaded from disk.
	 * @param ctx Context, for accessing shared preferences.
	 * @return True if loading, false otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding().
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist is being saved to disk.
	 * @param ctx Context, for accessing shared preferences.
	 * @return True if saving, false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus s = getStatus(ctx);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// If a save is not occurring then cancel any active loader
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isSaving() || loader.isLoading())) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.action.LOAD".equals(action)) {
				// --- Load playlist from file ---
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME");
				// The default maximum age, 86400000 ms, is 24 hours.
				long maxAge = intent.getLongExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					// Load playlist, status is expected to be set by loadPlaylist()
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Only do below if not cancelled
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// Success / failure handled below
						if (playlist != null) {
							// --- Send broadcast to indicate load done ---
							if (playlist != null) {
								Intent loaded = new Intent();
								loaded.setAction("com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The cache is replaced before the broadcast is sent, so receivers
								// calling getCachedPlaylist() see the new playlist.
								setCachedPlaylist(playlist);
								loaded.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loaded);
							}
						} else {
							// --- Send broadcast to indicate playlist was not loaded ---
							Intent notLoaded = new Intent();
							notLoaded.setAction("com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							notLoaded.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.STATUS", status.name());
							notLoaded.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoaded);
						}
					} else {
						// A cancel wins over the load result: even a loaded playlist is dropped
						// and not cached.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.action.EXPAND".equals(action)) {
				// --- Expand playlist ---
				setStatus(PlaylistStatus.EXPANDING);

				Playlist p = getCachedPlaylist();
				if (p != null) {
					// If playlist not cleared
					String id = p.id;
					Playlist result = null;

					// Resource IDs of tracks
					int filesResId = intent.getIntExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleListId = intent.getIntExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.TITLES_RES_ID", 0);
					int fileDescriptionListId = intent.getIntExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesListId = intent.getIntExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename still passes this check,
					// and savePlaylist() then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (p != null) {
						Resources res = getResources();
						if (res != null) {
							// Set up expander
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								expander.author = p.author;
								expander.imageUrl = p.imageUrl;
								expander.link = p.link;
								expander.description = p.description;

								// File names and titles to expand with
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titleListId);
								String[] descriptions = res.getStringArray(fileDescriptionListId);
								String[] trackTypes = res.getStringArray(trackTypesListId);
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancel during expansion
					// reports CANCELLED_EXPANDING even if a result was produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);

					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// --- Send broadcast to indicate expansion complete ---
						if (result != null) {
							Intent expanded = new Intent();
							expanded.setAction("com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							setCachedPlaylist(result);
							expanded.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(expanded);
						}
						// Save playlist
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so the status moves on
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(result, filename);
						}
					} else if (!cancelled) {
						// A cancel before expanding is reported above
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}

				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.action.SAVE".equals(action)) {
				// --- Save playlist to disk ---
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME");
				// The cached playlist may be null, in which case savePlaylist() reports
				// ERROR_SAVING.
				savePlaylist(getCachedPlaylist(), filename);
				// Status set by savePlaylist();

			} else if ("com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.action.CANCEL".equals(action)) {
				// --- Cancel is handled in onStartCommand() ---
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel here
		if (intent != null && "com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Set on the main thread and read by the worker thread, which is why the field is
			// volatile.
			cancelled = true;

			// Stop any current operation immediately
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The intent is still queued, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
