/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * by broadcast. The current playlist sits in a static field, so a later intent or package code
 * calling getPlaylist can use it. The status is held in a volatile field and also in private
 * shared preferences, so getStatus can read it without a service instance. Loading turns down a
 * file that is older than a maximum age. Expanding builds a new playlist from four string-array
 * resources plus the current playlist's metadata, and can save it afterwards. Cancel requests are
 * handled in onStartCommand on the main thread while a queued intent may still be running on the
 * worker.
 */
package com.mivorio.dev640835.app669193;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio196035_PlaylistManager extends IntentService {
	
	/**
	 * IntentService takes a name for its worker thread, and the class's simple name is used here.
	 */
	public Audio196035_PlaylistManager() {
		super(Audio196035_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Name of the preferences file; the only key this class writes to it is "STATUS".
	 */
	private static final String PREFS = "com.mivorio.dev640835.app669193.Audio196035.PlaylistManager";
	
	public static final String ACTION_LOAD = "com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.action.CANCEL";

	public static final String EXTRA_MAX_AGE_MILLISECS ="com.mivorio.dev640835.app669193.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app669193.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app669193.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app669193.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app669193.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev640835.app669193.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app669193.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so a playlist stored by one intent stays available to later EXPAND and SAVE intents
	 * and to getPlaylist after this instance is destroyed, for as long as the process lives.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never reset, so it affects every intent this
	 * instance handles afterwards.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader and expander so the main thread can mark them cancelled while
	 * the worker is using them.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * These checks read the persisted status, so they reflect the last value written by any
	 * instance of the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sends the current status as EXTRA_STATUS, so callers set the failure status before they call
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent in = new Intent();
		in.setAction(BROADCAST_PLAYLIST_ERROR);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			in.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			in.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		sendBroadcast(in);
	}
	
	/**
	 * commit writes synchronously, so getStatus already sees the new value when a broadcast sent
	 * after this call arrives.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, ContextWrapper.MODE_PRIVATE);
		if (prefs == null) {
			return status;
		}
		if (prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns null when the load is stale, cancelled, failed, not found or unreadable. A maxAge of
	 * zero or less turns off the staleness check. Example: with maxAge 86400000 and a file written 25
	 * hours ago, fileage is 90000000, which is greater than maxAge, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured from the start of the
				// load.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load sets no status and returns null, which leaves onHandleIntent to
				// report the cancellation.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileage = timeNow - loader.lastModified;
					// A negative age means the file's time is later than the start of the load,
					// and it is treated as stale too.
					if (maxAge > 0 && (fileage < 0  || fileage > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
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
		return result;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the save. Any path that reaches the end
	 * without the early return reports ERROR_SAVING, and that includes an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent in = new Intent();
					in.setAction(BROADCAST_PLAYLIST_SAVED);
					in.addCategory(Intent.CATEGORY_DEFAULT);
					in.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(in);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING, so a save already in
		// progress can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isSaving() || loader.isLoading()) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
			}
		}

		// A running or pending expansion is cancelled when the service is destroyed.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The maximum age defaults to one day when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					/* filename is not null */
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a playlist that loaded fully is still
					// thrown away if a cancel arrived during the load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							Intent in = new Intent();
							in.setAction(BROADCAST_PLAYLIST_LOADED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load; receivers
							// read it through getPlaylist.
							currentPlaylist = result;
							in.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(in);
						}
					} else {
						// Covers STALE, NOT_FOUND and ERROR_LOADING. Receivers tell these apart
						// by EXTRA_STATUS.
						Intent in = new Intent();
						in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						in.putExtra(EXTRA_STATUS, status.name());
						in.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(in);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so the expansion works on one playlist even if the static
				// field is replaced meanwhile.
				final Playlist originalPlaylist = currentPlaylist;
				String playlistId = null;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// A cancel that arrived before this point skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the original id and title, and author,
							// description, imageUrl and link are copied across below.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								final String[] filesList = res.getStringArray(filesResID);
								final String[] titlesList = res.getStringArray(titlesResID);
								final String[] descriptionsList = res.getStringArray(descriptionsResID);
								final String[] trackTypesList = res.getStringArray(trackTypesResID);
								expander.author = originalPlaylist.author;
								expander.description = originalPlaylist.description;
								expander.imageUrl = originalPlaylist.imageUrl;
								expander.link = originalPlaylist.link;
								playlist = expander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();
							}
						}
					}
					
					// A cancel during expansion takes priority even when a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent in = new Intent();
							in.setAction(BROADCAST_PLAYLIST_EXPANDED);
							in.addCategory(Intent.CATEGORY_DEFAULT);
							// The broadcast carries only the id, and receivers fetch the new
							// playlist through getPlaylist.
							currentPlaylist = playlist;
							in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(in);
						}
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so receivers get
							// EXPANDED before SAVED or ERROR.
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						// A cancel before expanding is reported above
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					}
				} else {
					// With no current playlist there is nothing to expand, and the error carries a
					// null playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last successful load or expansion stored, read at the moment
				// this intent is handled.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/* cancelling is handled in onStartCommand */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while an
		// earlier intent is still being handled.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, and onDestroy then cancels any loader or expander that
				// is still active.
				stopSelf();
			}
		}
		// The superclass queues every intent for the worker thread, the cancel intent included,
		// and onHandleIntent ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}
}
