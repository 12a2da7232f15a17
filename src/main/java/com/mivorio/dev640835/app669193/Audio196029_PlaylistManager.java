/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist file and keeps it only if it is recent enough. EXPAND builds a new playlist from the
 * current one's id, title and metadata plus four string-array resources, and may save it. SAVE
 * writes the current playlist to a file. Each outcome is stored by setStatus in private shared
 * preferences, where the static is...() checks read it back from any context, and is announced by
 * a broadcast in the default category. Results go into the static currentPlaylist behind
 * getPlaylist and setPlaylist, while a CANCEL intent reaches running work through the volatile
 * loader, expander and cancelled fields.
 */
package com.mivorio.dev640835.app669193;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio196029_PlaylistManager extends IntentService {
    // Data
    private static Playlist currentPlaylist;
    /**
     * The file object for the latest load or save, replaced by each one and kept afterwards. This
     * lets onStartCommand and onDestroy on the main thread mark it CANCELLED while the worker
     * thread is using it; volatile because the two threads share it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Raised by a CANCEL intent on the main thread and read by the worker thread before it reports
     * a load and before it starts an expansion.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio196029_PlaylistManager() {
        super("Audio196029_PlaylistManager");
    }

    // Accesssors

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status last stored by setStatus, so a component with only a context can query it
     * without a reference to the service; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences
                ("com.mivorio.dev640835.app669193.Audio196029.PlaylistManager", MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // valueOf needs the name of a PlaylistStatus constant, which is what setStatus writes
            // under this key.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    // Logic

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish: the loader is marked CANCELLED only when the
        // status is not SAVING and the loader reports that it is loading or saving.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            // Cancel loader
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            // Cancel expansion
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can act on
     * the work onHandleIntent is doing now instead of waiting behind it. The CANCEL intent is
     * still queued by the super call and falls into an empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for cancellation
        if ((intent != null) && ("com.mivorio.dev640835.app669193.Audio196029.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            // Raise cancelled flag
            cancelled = true;
            // Perform additional cancellation if currently performing some activity
            if (loader != null) {
                // loadPlaylist and onHandleIntent test loader.isCancelled() after the load
                // returns; setting this state is how a cancel reaches those checks.
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stop the service
            stopSelf();
        }

        // The super call is what queues the intent for onHandleIntent and returns the
        // IntentService start mode; without it no LOAD, EXPAND or SAVE would run.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app669193.Audio196029.PlaylistManager.action.LOAD".equals(action)) {
                // Set status
                setStatus(PlaylistStatus.LOADING);
                // Load playlist from persistent storage
                final String path = intent.getStringExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME");
                // The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a
                // caller passes 0 or less to accept a file of any age.
                final long maxAge = intent.getLongExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                // An empty path is still added as the FILENAME extra of the ERROR broadcast, while
                // a null one is left out by broadcastError.
                if ((path == null) || ("".equals(path))) {
                    // Set status
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                } else {
                    // Load from persistent storage
                    Playlist playlist = loadPlaylist(path, maxAge);
                    // Check for cancellation
                    if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                        // Signal playlist loaded
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev640835.app669193.Audio196029.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent, so a receiver
                            // that calls getPlaylist on PLAYLIST_LOADED gets the new playlist; the
                            // status stays at the FRESH set by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", path);
                            sendBroadcast(broadcast);
                        } else {
                            // Broadcast warning
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev640835.app669193.Audio196029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist goes with the broadcast, for example
                            // NOT_FOUND for a missing file or STALE for an old one, so a receiver
                            // can tell why nothing was loaded.
                            broadcast.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", path);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Any of the three cancel signals outweighs the load result, even a
                        // playlist read in full: it is dropped and currentPlaylist keeps its
                        // previous value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    }
                }
            } else if ("com.mivorio.dev640835.app669193.Audio196029.PlaylistManager.action.EXPAND".equals(action)) {
                // Set status
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever currentPlaylist holds, set by an earlier LOAD or
                // by setPlaylist; with none it ends in ERROR_EXPANDING and an ERROR broadcast
                // carrying only the status.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    String id = loadedPlaylist.id;
                    // files→titles→descriptions→trackTypes
                    int filesResID = intent.getIntExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResID = intent.getIntExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savePath = intent.getStringExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME");
                    // A null savePath passes the empty-string test, so with SAVE_AFTER_EXPANDING
                    // set savePlaylist is still called and then rejects it with ERROR_SAVING.
                    boolean doSave = ((!"".equals(savePath)) && (intent.getBooleanExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                    // Expand playlist from resource
                    Playlist playlist = null;
                    if (cancelled) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (loadedPlaylist != null) {
                        // Expand
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Copy playlist metadata
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.link = loadedPlaylist.link;
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                // Expand and extract expanded playlist
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Check for cancellation
                    if ((expander != null) && (expander.isCancelled())) {
                        // A cancel that arrived while expanding is reported here with the id
                        // captured before expansion, and any playlist that build returned is
                        // discarded.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        // Set status
                        setStatus(PlaylistStatus.EXPANDED);
                        // Signal playlist expanded
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev640835.app669193.Audio196029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As for LOAD, the static playlist is replaced before
                            // PLAYLIST_EXPANDED is sent so receivers reading getPlaylist see the
                            // expanded one.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Save?
                        if (doSave) {
                            // Saving runs in this same worker call after the expanded broadcast,
                            // moving the status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, savePath);
                        }
                    } else if (!cancelled) {
                        // Warning; a cancel before expanding is reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev640835.app669193.Audio196029.PlaylistManager.action.SAVE".equals(action)) {
                // Set status
                setStatus(PlaylistStatus.SAVING);
                // Save playlist to persistent storage
                final String path = intent.getStringExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds when this intent is handled; a null
                // playlist or a null or empty path ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, path);
            } else if ("com.mivorio.dev640835.app669193.Audio196029.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * <p>Loads the playlist from persistent storage.</p>
     *
     * @param savePath          The path to the saved playlist file on persistent storage.
     * @param maxAge            The maximum age of the saved playlist in milliseconds; 0 or less for any age.
     *
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(String savePath, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            // FileNotFoundException is caught before IOException because it is a subclass of it: a
            // missing file becomes NOT_FOUND, and any other read error becomes ERROR_LOADING.
            try {
                long time = System.currentTimeMillis();
                loader.load(Audio196029_PlaylistManager.this, savePath);
                // A cancelled or failed file yields null. A failed one is ERROR_LOADING; a
                // cancelled one leaves the status at LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Age is the time taken before loading minus the file's lastModified. With the
                    // one-day default, a file written 30 hours earlier gives 108,000,000 >
                    // 86,400,000, so the status is STALE and no playlist is returned. A
                    // lastModified later than now gives a negative age, which is also STALE.
                    long age = (time - loader.lastModified);
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        // Not loading a stale playlist
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read file into instance of Playlist
                        result = loader.createPlaylist(Audio196029_PlaylistManager.this);
                        // Set status
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException exc) {
                // No saved playlist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                // Error
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * <p>Saves the playlist to persistent storage.</p>
     *
     * @param playlist          The playlist.
     * @param savePath          The path to the saved playlist file on persistent storage.
     */
    private void savePlaylist(Playlist playlist, String savePath) {
        // success stays false unless save returns without throwing, so a null playlist, a null or
        // empty path and an IOException all end in the one ERROR_SAVING branch below.
        boolean success = false;

        if ((playlist != null) && (savePath != null) && (!"".equals(savePath))) {
            setStatus(PlaylistStatus.SAVING);
            // The new file object becomes loader, so a CANCEL intent can mark the save; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(Audio196029_PlaylistManager.this, savePath);
                    success = true;
                    // Set status
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev640835.app669193.Audio196029.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", savePath);
                    sendBroadcast(broadcast);
                } catch (IOException exc) {
                    // Error
                    exc.printStackTrace();
                }
            }
        }

        if (!success) {
            // Set status
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast error
            broadcastError(savePath, null);
        }
    }

    /**
     * <p>Sets the current playlist status and saves it for future reference.</p>
     *
     * @param newStatus         The status code.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Set
        status = newStatus;
        // Save
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app669193.Audio196029.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the name of the current status, so every caller calls
     * setStatus with the failing status first; the filename and playlist id extras are added only
     * when they are not null.
     */
    private void broadcastError(String path, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev640835.app669193.Audio196029.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.STATUS", status.name());
        if (path != null) broadcast.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", path);
        if (playlistID != null) broadcast.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(broadcast);
    }
}
