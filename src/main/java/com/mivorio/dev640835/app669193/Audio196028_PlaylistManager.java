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
 * IntentService that loads, expands and saves the single shared playlist. onHandleIntent runs one
 * intent at a time on a worker thread. Cancel is handled in onStartCommand on the main thread, so
 * it can reach an operation that is running. That is why the shared fields are volatile. Each
 * status change is also stored in shared preferences so that activities can read it.
 */
public class Audio196028_PlaylistManager extends IntentService {

	/**
	 * Action to load the playlist from a file
	 */
	private static final String ACTION_LOAD_PLAYLIST =
			"com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.action.LOAD";

	/**
	 * Action to expand the current playlist
	 */
	private static final String ACTION_EXPAND_PLAYLIST =
			"com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.action.EXPAND";

	/**
	 * Action to save the current playlist to a file
	 */
	private static final String ACTION_SAVE_PLAYLIST =
			"com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.action.SAVE";

	/**
	 * Action to cancel the current operation
	 */
	private static final String ACTION_CANCEL_OPERATION =
			"com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast sent when the playlist has been loaded
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			"com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast sent when the playlist could not be loaded
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent when the playlist has been expanded
	 */
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast sent when the playlist has been saved
	 */
	private static final String ACTION_PLAYLIST_SAVED =
			"com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast sent when an operation failed or was cancelled
	 */
	private static final String ACTION_ERROR =
			"com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra holding the playlist file name
	 */
	private static final String EXTRA_PARAM_FILENAME =
			"com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME";

    /**
	 * Extra holding the playlist ID
	 */
	private static final String EXTRA_PARAM_PLAYLIST_ID =
			"com.mivorio.dev640835.app669193.PlaylistManager.extra.PLAYLIST_ID";

    /**
	 * Extra holding the string array resource with the file list
	 */
	private static final String EXTRA_PARAM_FILES_RES_ID =
			"com.mivorio.dev640835.app669193.PlaylistManager.extra.FILES_RES_ID";

    /**
	 * Extra holding the string array resource with the title list
	 */
	private static final String EXTRA_PARAM_TITLES_RES_ID =
			"com.mivorio.dev640835.app669193.PlaylistManager.extra.TITLES_RES_ID";

    /**
	 * Extra holding the string array resource with the description list
	 */
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev640835.app669193.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
	 * Extra holding the string array resource with the track type list
	 */
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
			"com.mivorio.dev640835.app669193.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra holding the maximum age of the playlist file
	 */
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
			"com.mivorio.dev640835.app669193.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra flag telling whether to save the playlist after expanding it
	 */
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev640835.app669193.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra holding the status of the Playlist Manager
	 */
	private static final String EXTRA_PARAM_STATUS =
			"com.mivorio.dev640835.app669193.PlaylistManager.extra.STATUS";

	/**
	 * Shared preferences file storing the status
	 */
	private static final String PREF_PLAYLIST_STATUS =
			"com.mivorio.dev640835.app669193.Audio196028.PlaylistManager";

	/**
	 * Status of the Playlist Manager and file
	 */
	private volatile PlaylistStatus status;

	/**
	 * File reader or writer for the playlist
	 */
	private volatile Playlist.PlaylistFile playlistReader;

	/**
	 * Playlist expander for processing the playlist file contents
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Flag showing whether the current load or expand has been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * We use a single playlist for the lifetime of the application; it is
	 * either the loaded playlist or an expanded playlist.
	 */
	private static Playlist currentPlaylist;

	public Audio196028_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Audio196028_PlaylistManager");
		// Start in the unknown state
		status = PlaylistStatus.UNKNOWN;
	}

    /**
     * Get the current playlist in use by the plugin
     *
     * @return current playlist
     */
	static Playlist getCurrentPlaylist() {
		// This static is shared for the whole process. It is written on the worker thread by
		// onHandleIntent and by setCurrentPlaylist.
		return currentPlaylist;
	}

    /**
     * Set the current playlist in use by the plugin
     *
     * @param playlist to be set as the current playlist
     */
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * Read the status from the shared preferences so that it can be used in
	 * any activity.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// A missing preferences file or key yields UNKNOWN. valueOf throws
		// IllegalArgumentException if the stored text names no constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREF_PLAYLIST_STATUS, MODE_PRIVATE);
		// Read the status value from the shared preferences
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusText);
		}
		return status;
	}

    /**
     * Load the playlist from a playlist file stored locally.
     *
     */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		// Create file access through a PlaylistFile instance
		Playlist playlist = null;
		// The reader is kept in a field so that onStartCommand and onDestroy can cancel it.
		playlistReader = new Playlist.PlaylistFile();
		if (playlistReader != null) {
			// A cancelled or failed read returns null. A failed one is ERROR_LOADING; a cancelled
			// one leaves the status to the caller's cancel check.
			try {
				// Get the current time so that we can tell if we exceed a
				// file age timeout limit
				long currentTime = System.currentTimeMillis();
				// Read the playlist from file
				playlistReader.load(this, filename);
				// Check to see if reading the playlist has been cancelled
				if ((playlistReader.isCancelled()) ||
						(playlistReader.isFailed())) {
					if (playlistReader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
                    // Check the age of the playlist file and ignore it if too old
                    // or if its time lies in the future.
                    long ageMillisecs = currentTime - playlistReader.lastModified;
					// The age check applies only when the max age is above 0. Example: with a
					// one-day limit, a file modified 25 hours ago, or one with a future time,
					// becomes STALE and null is returned.
					if ((maxPlaylistAgeMillisecs > 0) &&
							((ageMillisecs < 0) || (ageMillisecs > maxPlaylistAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistReader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Each failure has its own status so that the NOT_LOADED broadcast can carry the
				// reason.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when the read is cancelled, fails or is stale, or when the file is missing.
		return playlist;
	}

	/**
	 * Save the playlist to local storage
	 *
	 * @param filename to save the playlist in
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// error starts true, so a null playlist, an empty filename or a write IOException all end
		// in ERROR_SAVING plus an error broadcast.
		boolean error = true;
		if ((playlistToSave != null) && (filename != null) &&
				(!"".equals(filename))) {
			// The SAVING status also keeps onDestroy from cancelling the writer.
			setStatus(PlaylistStatus.SAVING);
			// Create the playlist writer
			playlistReader = new Playlist.PlaylistFile(playlistToSave);
			if (playlistReader == null) {
				return;
			}
			else {
				try {
					playlistReader.save(this, filename);
					// Playlist saved all good
					error = false;
					// The status is stored before the broadcast, so receivers that read
					// preferences see SAVED.
					setStatus(PlaylistStatus.SAVED);
					// Broadcast that the playlist is saved
					Intent saved = new Intent();
					saved.setAction(ACTION_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_PARAM_FILENAME, filename);
					sendBroadcast(saved);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast that saving failed
			broadcastError(filename, null);
		}
	}

	/**
	 * Record the status so that it can be recovered in any other activities
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Update the current value
		status = newStatus;
		// Store it in shared preferences in case activities need to re-attach
		// after an orientation change or in the case where the Activities are
		// not being destroyed (a setting on some devices which causes the
		// orientation changes to not destroy activities).
		SharedPreferences prefs = getSharedPreferences(
				PREF_PLAYLIST_STATUS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit is synchronous, so the stored status is in place before any broadcast
				// sent after setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast the Status
	 */
	private void broadcastError(String filename, String playlistID) {
		// Broadcast that an error occurred
		Intent error = new Intent();
		// Error broadcasts always carry the current status. Filename and playlist id are added
		// only when non-null, so callers set the status first.
		error.setAction(ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_PARAM_STATUS, status.name());
		if (filename != null) {
            error.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
		if (playlistID != null) {
            error.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistID);
        }
		sendBroadcast(error);
	}

	/**
	 * Provide helper function for querying if the Playlist Manager is currently
	 * expanding a playlist based on the status stored in shared preferences.
	 *
	 *
	 * @return true if the playlist is currently being expanded, false otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Status in shared preferences outlives the process, so a value stored mid-operation stays
		// until the next setStatus.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Provide helper function for querying if the Playlist Manager is currently
	 * saving or expanding a playlist based on the status stored in shared
	 * preferences.
	 *
	 *
	 * @return true if the playlist is currently being saved or expanded, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio196028_PlaylistManager.readStatus(
				contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Provide helper function for querying if the Playlist Manager is currently
	 * loading or expanding a playlist based on the status stored in shared
	 * preferences.
	 *
	 *
	 * @return true if the playlist is currently being loaded or expanded, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio196028_PlaylistManager.readStatus(
				contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Clean up after playlist manager destroyed.
	 *
	 */
	@Override
	public void onDestroy() {
		// The reader is cancelled by setting its state directly, the expander through cancel().
		if ((status != PlaylistStatus.SAVING) && (playlistReader != null) &&
				(playlistReader.isLoading() || playlistReader.isSaving())) {
			// Cancel only if not saving - cancelling a save leads to corrupted files
			playlistReader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() ||
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				Playlist playlist = null;
				// LOADING is stored before the read so that isLoadingOrExpanding reports true
				// during it.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// When the extra is absent the max age defaults to one day.
				long maxPlaylistAgeMillisecs = intent.getLongExtra(
						EXTRA_PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename ends in ERROR_LOADING without any read.
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename,
							maxPlaylistAgeMillisecs);
					// cancelled is set only in onStartCommand and never cleared in this class, so
					// it covers every later intent this instance handles.
					if (cancelled || (playlistReader != null && playlistReader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Finished loading file okay
						if (playlist != null) {
							// Broadcast that playlist is complete
							Intent loaded = new Intent();
							loaded.setAction(ACTION_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when a load succeeds.
							currentPlaylist = playlist;
							loaded.putExtra(EXTRA_PARAM_FILENAME, filename);
							sendBroadcast(loaded);
						}
					}
					else {
						// Failed to load playlist or it was stale
						Intent notLoaded = new Intent();
						notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carried is STALE, NOT_FOUND or ERROR_LOADING.
						notLoaded.putExtra(EXTRA_PARAM_STATUS, status.name());
						notLoaded.putExtra(EXTRA_PARAM_FILENAME, filename);
						sendBroadcast(notLoaded);
					}
				}
				else {
					// Bad playlist filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
                // Load the current playlist before it changes
                Playlist origPlaylist = currentPlaylist;
                if (origPlaylist != null) {
                    String playlistID = origPlaylist.id;
                    // Get resource IDs from the intent
                    int filesResID = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(
                            EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // Saving after expansion requires a non-empty filename and the flag.
                    boolean doSave = ("".equals(filename) ?
                            false :
                            intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // When a cancel has already arrived, expansion is skipped entirely.
                        broadcastError(null, origPlaylist.id);
                    }
                    else if (origPlaylist != null) {
                        // Playlist seems valid
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in a field so that a cancel can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                            if (playlistExpander != null) {
                                // Load the main resource string arrays
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Expand the playlist
                                playlistExpander.description = origPlaylist.description;
                                playlistExpander.imageUrl = origPlaylist.imageUrl;
                                playlistExpander.author = origPlaylist.author;
                                playlistExpander.link = origPlaylist.link;

                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expansion leaves currentPlaylist unchanged.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        // Cancelled and leaving original unchanged
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist != null) {
                        // Finished expanding new playlist okay
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Broadcast that playlist is complete
                            Intent expanded = new Intent();
                            expanded.setAction(ACTION_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = playlist;
                            expanded.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                            sendBroadcast(expanded);
                        }
                        // Now, should we save the playlist
                        if (doSave) {
                            // The save runs after the EXPANDED broadcast, and the status then ends
                            // as SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled) {
                        // Expanding the playlist failed; a cancel before it is reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// savePlaylist sets SAVING again. A null currentPlaylist or an empty filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL_OPERATION.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Cancel the loading or expanding when the cancel action is received.
	 *
	 * @return the result of the base implementation
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread for every start, before the intent is queued. A cancel
		// intent is still queued afterwards and does nothing in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_OPERATION.equals(action)) {
				cancelled = true;
				// Cancelled so stop the playlist file from being read
				// if in process.
				if (playlistReader != null) {
					// Cancel so stop reading the file as soon as possible.
					playlistReader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					// Cancel so stop the playlist expansion as soon as possible.
					playlistExpander.cancel();
				}
				// stopSelf() without a start id asks the service to stop whatever start ids are
				// still pending, which leads to onDestroy.
				stopSelf();
			}
		}
		// The base implementation queues the intent for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
