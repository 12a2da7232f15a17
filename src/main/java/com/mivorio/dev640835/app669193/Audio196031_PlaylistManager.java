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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio196031_PlaylistManager extends IntentService {
    // *****************************************************
    // Actions for incoming intents:
    // *****************************************************

    /*
     * Loads the specified playlist
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev640835.app669193.Audio196031.PlaylistManager.action.LOAD";

    /*
     * Expands the current playlist
     */
    public static final String ACTION_EXPAND =
            "com.mivorio.dev640835.app669193.Audio196031.PlaylistManager.action.EXPAND";

    /*
     * Saves the current playlist
     */
    public static final String ACTION_SAVE =
            "com.mivorio.dev640835.app669193.Audio196031.PlaylistManager.action.SAVE";

    /*
     * Cancels any running load or expand operation and stops the service
     */
    public static final String ACTION_CANCEL =
            "com.mivorio.dev640835.app669193.Audio196031.PlaylistManager.action.CANCEL";


    // *****************************************************
    // Broadcasts for outgoing intents:
    // *****************************************************

    /*
     * Broadcast when a playlist is successfully loaded from a file. Calling code should check
     * the filename to see if this is the playlist it wants. If it is then it can load it using
     * {@link getCurrentPlaylist}
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev640835.app669193.Audio196031.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /*
     * Broadcast when a playlist cannot be loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev640835.app669193.Audio196031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /*
     * Broadcast when a playlist is successfully expanded. Calling code should check
     * the playlist id to see if this is the playlist it wants. If it is then it can load it using
     * {@link getCurrentPlaylist}
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev640835.app669193.Audio196031.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /*
     * Broadcast when a playlist is successfully saved to file. Calling code should check
     * the filename to see if this is the playlist it wants. If it is then it can load it using
     * {@link getCurrentPlaylist}
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev640835.app669193.Audio196031.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /*
     * Broadcast when a playlist operation is unsuccessful. Calling code should check
     * the filename or playlist id to see if this is the playlist it wants, and then check
     * the status to see why the operation failed.
     */
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev640835.app669193.Audio196031.PlaylistManager.broadcast.ERROR";

    // *****************************************************
    // Extras for incoming intents:
    // *****************************************************

    /*
     * Name of the playlist file
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME";

    /*
    Set to true to save the playlist immediately after it expands successfully
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev640835.app669193.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * Maximum age in milliseconds of a saved playlist file for it to be loaded
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev640835.app669193.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /*
     * Resource id of the string array containing the playlist track files
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILES_RES_ID";

    /*
     * Resource id of the string array containing the playlist track titles
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev640835.app669193.PlaylistManager.extra.TITLES_RES_ID";

    /*
     * Resource id of the string array containing descriptions for the playlist tracks.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev640835.app669193.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /*
     * Resource id of the string array containing the type of each track
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev640835.app669193.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    // *****************************************************
    // Extras for outgoing intents:
    // *****************************************************

    /*
     * Id of the playlist which has been successfully expanded, when that broadcast intent is returned
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev640835.app669193.PlaylistManager.extra.PLAYLIST_ID";

    /*
     * Status of the manager when an error occurs. Calling code should compare this value
     * to values in the enum {@link PlaylistStatus} to determine the type of error.
     */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev640835.app669193.PlaylistManager.extra.STATUS";

    /**
     * The status lives in shared preferences rather than only in a field, so the static readStatus
     * helpers can query it from any ContextWrapper without reaching the running service instance.
     */
    private static final String SHARED_PREFS_NAME =
            "com.mivorio.dev640835.app669193.Audio196031.PlaylistManager";

    private static final String SHARED_PREF_STATUS = "STATUS";


    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue drains. It is the only hand-off to receivers of the LOADED and EXPANDED
     * broadcasts, which read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    //These are set when one of the asynchronous methods is running (load, expand or save)
    // so it can be cancelled or queried for status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy write these from the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREF_STATUS))
            s = PlaylistStatus.valueOf(
                    prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return s;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading, since an expand replaces the current playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING also counts as saving, because an expand ends in savePlaylist when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio196031_PlaylistManager() {
        super("Audio196031_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        //Don't cancel a save operation - the service can be shut down once that has been scheduled

        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        // The expander is cancelled whatever the status, including SAVING.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread, so a cancel reaches the job that is running now instead of waiting
     * in the IntentService queue behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean serviceShutdown = false;

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                serviceShutdown = true;
                // Never reset on this instance. Every expand or load still queued after a cancel
                // reports itself as cancelled.
                cancelled = true;

                if (loader != null) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null) expander.cancel();
            }
        }

        //Shut down the service
        if (serviceShutdown) stopSelf();

        // The super call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null unless a fresh playlist was read. The status ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING (also when the loader failed without throwing), and stays LOADING if the loader
     * was cancelled. A max age of zero or less turns the age check off. With the one-day
     * default (86,400,000 ms), a file modified 90,000,000 ms ago is STALE. A negative age, from a
     * modification time in the future, is STALE too.
     */
    private Playlist loadPlaylist(String filename, long maxOfflinePlaylistAgeInMillisecs) {
        Playlist p = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {//Only continue if loading was neither cancelled nor failed

                    long fileAge = now - loader.lastModified;
                    //A file older than the maximum age is stale and isn't used
                    if (maxOfflinePlaylistAgeInMillisecs > 0L && (fileAge < 0 || fileAge > maxOfflinePlaylistAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.createPlaylist(this);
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

        return p;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. Every call ends
     * with exactly one broadcast: SAVED or ERROR.
     */
    private void savePlaylist(Playlist p, String filename) {
        if ((p != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(p);
            if (loader != null) {

                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    //Announce the fact by broadcast
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    // Skips the error status and error broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that
     * follows, and receivers calling readStatus see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences.Editor ed = null;
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) ed = prefs.edit();
        if (ed != null) {
            ed.putString(SHARED_PREF_STATUS, status.name());
            ed.commit();
        }
    }


    /**
     * Sends the current status field, so setStatus must be called before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so an empty filename passes through LOADING to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, saved playlists older than one day are treated as stale.
                final long maxOfflineAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxOfflineAge);

                    //Broadcast only if loading wasn't cancelled
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {

                        //Announce the fact by broadcast
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on a successful, uncancelled load. A stale or missing
                            // file leaves the previous playlist in place.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Receivers use this status to tell a stale file from a missing or
                            // unreadable one.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = currentPlaylist;
                String playlistId = null;
                if (p != null) {
                    playlistId = p.id;
                    // All four resource ids are needed. A missing extra leaves id 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING after the EXPANDED broadcast.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expanded = null;
                    // Set by an earlier ACTION_CANCEL, so expands still in the queue end at once
                    // without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);

                        //Don't do anything more...
                    } else {
                        //Rebuild the playlist using the resources sent in the intent
                        Resources r = getResources();
                        if (r != null) {
                            // The constructor takes only the id and title. The remaining metadata
                            // is copied from the current playlist just below.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(fileListResId);
                                String[] titles = r.getStringArray(titleListResId);
                                String[] descriptions = r.getStringArray(descriptionListResId);
                                String[] trackTypes = r.getStringArray(trackTypeListResId);
                                expander.description = p.description;
                                expander.imageUrl = p.imageUrl;
                                expander.author = p.author;
                                expander.link = p.link;
                                expanded = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes
                                ).build();
                            }
                        }
                    }

                    //Broadcast only if the expansion wasn't cancelled
                    if (expander != null && expander.isCancelled()) {
                        // Checked before the result, so a cancel wins even when a playlist came
                        // back.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        //Announce the fact by broadcast
                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers calling
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expanded;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast. The status then moves on to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) savePlaylist(expanded, filename);
                    } else if (!cancelled) {
                        // A cancel before expanding is reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself for valid input. This line also covers a
                // missing playlist or filename before the error.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand
            }
        }
    }
}
