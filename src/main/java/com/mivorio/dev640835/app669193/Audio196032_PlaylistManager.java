/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the latest playlist in a static field shared across service instances and reports each
 * outcome as a broadcast with the default category. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers can read the state from
 * any ContextWrapper. A load sets currentPlaylist. An expand needs a playlist already loaded or
 * set, replaces it with an expanded copy built from four string-array resources, and can then save
 * that copy. A save writes whatever currentPlaylist holds. A cancel intent is acted on in
 * onStartCommand as soon as it arrives, and onDestroy repeats the cancellation unless a save is
 * under way.
 */
package com.mivorio.dev640835.app669193;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev640835.app669193.Playlist.PlaylistExpander;
import com.mivorio.dev640835.app669193.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio196032_PlaylistManager extends IntentService {
    /**
     * Request actions handled by onHandleIntent; ACTION_CANCEL takes effect in onStartCommand, and
     * its queued copy does nothing.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev640835.app669193.Audio196032.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev640835.app669193.Audio196032.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev640835.app669193.Audio196032.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev640835.app669193.Audio196032.PlaylistManager.action.CANCEL";
    /**
     * Extras for an expand request; each of the four names a string-array resource id.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app669193.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app669193.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app669193.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app669193.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Load requests use one day when this extra is absent; zero or a negative value turns the age
     * check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev640835.app669193.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preferences file holding only the last status under KEY_STATUS, so it can still be read
     * after this service has stopped.
     */
    private static final String DEFAULT_PREFERENCES_NAME = "com.mivorio.dev640835.app669193.Audio196032.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * Broadcasts sent to receivers; the error broadcast carries the status name and, when known,
     * the filename or playlist id.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev640835.app669193.Audio196032.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app669193.Audio196032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev640835.app669193.Audio196032.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app669193.Audio196032.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = "com.mivorio.dev640835.app669193.Audio196032.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.mivorio.dev640835.app669193.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app669193.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
     * nothing resets it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so a loaded playlist survives from one request, or one service instance, to the next
     * and is reachable through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Both handles are replaced by each expand, load or save, so onStartCommand and onDestroy can
     * cancel whichever operation is current.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistFile fileHandler;

    public Audio196032_PlaylistManager() {
        super("Audio196032_PlaylistManager");
    }

    /**
     * Returns UNKNOWN until some status has been stored; after that, it returns the stored enum
     * name parsed back into a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(DEFAULT_PREFERENCES_NAME, MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains(KEY_STATUS)) {
                String statusString = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusEnum = readStatus(contextWrapper);

        return statusEnum == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand request can
     * end by saving the expanded playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusEnum = readStatus(contextWrapper);

        return statusEnum == PlaylistStatus.LOADING || statusEnum == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus statusEnum = readStatus(contextWrapper);

        return statusEnum == PlaylistStatus.SAVING || statusEnum == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file loads and passes the age check; every other outcome
     * returns null and sets STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileHandler = new PlaylistFile();

        if (fileHandler != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward its
                // age.
                final long now = System.currentTimeMillis();
                fileHandler.load(this, filename);

                // A cancelled or failed load returns null. A failed one is ERROR_LOADING; a
                // cancelled one leaves the status as it was set before the call.
                if (!fileHandler.isCancelled() && !fileHandler.isFailed()) {
                    long age = now - fileHandler.lastModified;

                    // With the default one day (86,400,000 ms), a file last modified 90,000,000 ms
                    // ago is STALE and no playlist is built; a modification time later than now
                    // also counts as stale.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileHandler.createPlaylist(Audio196032_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileHandler.isFailed()) {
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
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING; on success the
     * method broadcasts PLAYLIST_SAVED and returns early, so the error path runs only on failure.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileHandler = new PlaylistFile(list);

            if (fileHandler != null) {
                try {
                    fileHandler.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for invalid arguments or when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns;
     * blocking here is acceptable on the worker thread.
     */
    private void setStatus(PlaylistStatus statusEnum) {
        status = statusEnum;
        SharedPreferences sp = getSharedPreferences(DEFAULT_PREFERENCES_NAME, MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(KEY_STATUS, statusEnum.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; otherwise an active load or save is marked CANCELLED
        // through the handler's state field.
        if (status != PlaylistStatus.SAVING) {
            if (fileHandler != null && (fileHandler.isLoading() || fileHandler.isSaving())) {
                fileHandler.state = PlaylistFile.FileState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancel sources turns the outcome into CANCELLED_LOADING,
                    // and a playlist that was already read is discarded; the expander may be one
                    // left over from an earlier expand in this instance.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // Not cancelled but no playlist: the status extra tells receivers
                            // whether the file was stale, missing or unreadable.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local snapshot, so a setCurrentPlaylist call during the expand does
                // not change the source list.
                Playlist list = currentPlaylist;

                if (list != null) {
                    final String playlistId = list.id;

                    // All four ids must name string-array resources; an absent extra reads as 0,
                    // which getStringArray rejects with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;

                    // A cancel that arrived before this point skips expansion, and the expander
                    // stays null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.id);
                    } else if (list != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Each request gets a new expander seeded with the source playlist's
                            // id and title, plus its other metadata; build yields the expanded
                            // playlist.
                            expander = new PlaylistExpander(list.id, list.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                PlaylistExpander playlistExpander = expander;
                                playlistExpander.description = list.description;
                                playlistExpander.imageUrl = list.imageUrl;
                                playlistExpander.author = list.author;
                                playlistExpander.link = list.link;
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expanding, so a cancel during expansion overrides a result
                    // that was already built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        // Only a successful expand replaces currentPlaylist, and the broadcast
                        // goes out before any save, so receivers learn of the new playlist even if
                        // the save then fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }
                    else if (!cancelled) {
                        // A cancel before expanding is reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist has been loaded or set yet, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the last load, expand or setCurrentPlaylist left in the static
                // field; with none, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (fileHandler != null) {
                    fileHandler.state = PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service without waiting for queued requests, and onDestroy then runs
                // its own cancellation.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
