/*
 * Runs as an Android service that owns the audio cache (an AudioCacheMap) and hands saving,
 * loading, downloading and file deletion to other services or a task, reacting to their results
 * through three broadcast receivers registered in onCreate. Saving and loading are asynchronous:
 * saveCache and loadCache record the file name in flight and start AudioCacheSaver or
 * AudioCacheLoader, and the matching receiver acts only on a result whose FILENAME equals that
 * recorded name. switchCache chains the two by storing the target in pendingFileName and saving
 * the loaded cache; the saver receiver then loads the pending file once the save ends. Downloads
 * go to FileDownloader, whose result broadcasts update item statuses, and every status change of
 * the map is rebroadcast and also passed to an optional listener. The AudioCache methods forward
 * to the current map and return empty values once onDestroy has cleared it.
 */
package com.mivorio.dev640835.app669193;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache
{
    /**
     * Name of the file the current map was last loaded from. It stays empty until a LOADED result
     * arrives, and switchCache treats empty as nothing loaded yet.
     */
    private String loadedFileName = "";
    /**
     * Name of the save in flight. saveCache sets it, and it is reset to empty when the saver
     * reports SAVED, CANCELLED or ERROR for that name; a second save of the same name is ignored
     * while it is set.
     */
    private String savingFileName;
    /**
     * Name of the load in flight. loadCache sets it, and the loader receiver clears it on any
     * result for that name; a second load of the same name is ignored while it is set.
     */
    private String loadingFileName;
    /**
     * File that switchCache wants loaded after the current map has been saved; empty means no
     * switch is waiting.
     */
    private String pendingFileName = "";
    /**
     * Map that every AudioCache call is forwarded to. It is replaced outright by the map a loader
     * returns and set to null in onDestroy.
     */
    private AudioCache cache = new AudioCacheMap();
    /**
     * Outside listener told of item status changes, after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCache.Listener listener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set alongside savingFileName; the decisions in this class test the name, not this flag.
     */
    private boolean isSaving;
    /**
     * Set alongside loadingFileName; the decisions in this class test the name, not this flag.
     */
    private boolean isLoading;
    private final Handler handler = new Handler();
    
    public AudioCacheService()
    {
    }
    
    @Override
    public void onCreate() 
    {
        // The field initializer already creates a map, so this only replaces a null or the shared
        // EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap();
        }
        // Each item status change becomes a STATUS_CHANGE broadcast and is then passed to the
        // outside listener. The loader receiver repeats this wiring because a loaded map replaces
        // this one and arrives without it.
        cache.setListener(new AudioCache.Listener()
        {
            @Override
            public final void onStatusChanged(String url, CacheItem.Status status) 
            {
                broadcastStatusChange(url, status);
                if (listener != null)
                {
                    listener.onStatusChanged(url, status);
                }
            }
        });
        // The null checks skip creating and registering a receiver that already exists; onDestroy
        // nulls them after unregistering.
        if (downloaderReceiver == null)
        {
            // Matches the four FileDownloader result actions that FileDownloaderReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app669193.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev640835.app669193.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev640835.app669193.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev640835.app669193.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null)
        {
            // Matches the three save outcomes; each one ends the save in flight, so none is left
            // pending after a result for its file.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app669193.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev640835.app669193.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev640835.app669193.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, intentFilter);
                isSaving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            // Matches the three load outcomes handled by AudioCacheLoaderReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app669193.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app669193.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev640835.app669193.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, intentFilter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On TIRAMISU and later, each receiver is registered with RECEIVER_NOT_EXPORTED, so only
     * broadcasts from this app reach it. Earlier releases have no such flag and use the
     * two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) 
    {
        // Each bind returns a new LocalBinder built from this instance, for clients that call the
        // public methods directly.
        return new LocalBinder<>(this);
    }
    
    /**
     * Ends a save started by saveCache. Results for any other file name are ignored. Each of the
     * three outcomes clears the in-flight name and then starts the load that switchCache left in
     * pendingFileName, so a switch goes ahead even after a failed or cancelled save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName;
            
            if ("com.mivorio.dev640835.app669193.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                fileName = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FILENAME");
                // Example: during switchCache("b.dat") with "a.dat" loaded, savingFileName is
                // "a.dat". A SAVED result for "a.dat" passes this check and is rebroadcast as
                // AudioCache SAVED, and then loadCache("b.dat") runs.
                if (fileName != null && fileName.equals(savingFileName))
                {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev640835.app669193.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev640835.app669193.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent);
                    isSaving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        // loadCache already clears a matching pendingFileName, but it does nothing
                        // when that name is already loading. Clearing it here leaves it empty in
                        // either case.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev640835.app669193.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                fileName = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    isSaving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev640835.app669193.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                fileName = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // The rebroadcast error carries an empty FILE extra rather than the file name.
                    broadcastError();
                    isSaving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    
    /**
     * Starts AudioCacheSaver with the whole map as a Parcelable extra plus the target name. The
     * cast needs an AudioCacheMap, which is the only type this class stores in cache. The call is
     * dropped for a null or empty name, a null cache, or a name equal to the save in flight. A
     * save under a different name replaces savingFileName, so results of the earlier save are
     * ignored afterwards.
     */
    private void saveCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cache != null)
            {
                if (!fileName.equals(savingFileName))
                {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    saveIntent.putExtra("com.mivorio.dev640835.app669193.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    saveIntent.putExtra("com.mivorio.dev640835.app669193.extra.FILENAME", fileName);
                    isSaving = true;
                    savingFileName = fileName;
                    startService(saveIntent);
                }
            }
        }
    }
    
    /**
     * Ends a load started by loadCache. On LOADED for the expected name, the received map replaces
     * the current one outright, including any items changed in memory since the last save, and it
     * gets its listener before the LOADED rebroadcast goes out. CANCELLED and ERROR leave the
     * current map and loadedFileName as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName;
            
            if ("com.mivorio.dev640835.app669193.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                fileName = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    // loadedFileName is updated here, so a later switchCache or onDestroy saves
                    // the map under the name it was loaded from.
                    loadedFileName = fileName;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev640835.app669193.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName))
                    {
                        pendingFileName = "";
                    }
                    // Same forwarding as set up in onCreate; without it, status changes in the new
                    // map would reach neither broadcasts nor the listener.
                    cache.setListener(new AudioCache.Listener()
                    {
                        @Override
                        public final void onStatusChanged(String url, CacheItem.Status status) 
                        {
                            broadcastStatusChange(url, status);
                            if (listener != null)
                            {
                                listener.onStatusChanged(url, status);
                            }
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev640835.app669193.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.mivorio.dev640835.app669193.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent);
                    isLoading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev640835.app669193.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                fileName = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    isLoading = false;
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev640835.app669193.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                fileName = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }
    
    /**
     * Starts AudioCacheLoader for the named file and records it as the load in flight. The call is
     * ignored for a null or empty name, a null cache, or the name already loading. The current map
     * stays in use until the LOADED result swaps it.
     */
    final void loadCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cache != null)
            {
                if (!fileName.equals(loadingFileName))
                {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.mivorio.dev640835.app669193.extra.FILENAME", fileName);
                    isLoading = true;
                    loadingFileName = fileName;
                    startService(loadIntent);
                    // Clearing a matching pendingFileName keeps the saver receiver from starting
                    // the same load again when a save finishes later.
                    if (fileName.equals(pendingFileName))
                    {
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    
    /**
     * Switches to another cache file. If nothing is loaded yet, the file is loaded at once. If
     * another file is loaded, that map is first saved under its own name and the new file loads
     * when the saver reports back. Asking for the file already loaded only cancels a waiting
     * switch. Example: with "a.dat" loaded, switchCache("b.dat") sets pending to "b.dat" and saves
     * "a.dat". newCacheFile must not be null, because length() is called on it.
     */
    public final void switchCache(String newCacheFile)
    {
        if (newCacheFile.length() > 0)
        {
            if (loadedFileName == null || loadedFileName.length() == 0)
            {
                loadCache(newCacheFile);
            }
            else 
            {
                if (!newCacheFile.equals(loadedFileName))
                {
                    // save the current cache first; the new one is loaded once saving ends
                    pendingFileName = newCacheFile;
                    saveCache(loadedFileName);
                }
                else
                {
                    pendingFileName = "";
                }
            }
        }
    }
    
    /**
     * The receivers are unregistered before the final save, so its SAVED result is not handled
     * here. Resetting savingFileName first keeps that save from being skipped as a duplicate of
     * one in flight, and nothing is saved when no file was loaded. Afterwards the map's listener
     * is dropped and cache becomes null, which turns every forwarding method into its empty
     * default.
     */
    @Override
    public void onDestroy() 
    {
        if (downloaderReceiver != null)
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        saveCache(loadedFileName);
        if (cache != null)
        {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Dispatches started-service commands by action. SAVE_CACHE and LOAD_CACHE fall back to the
     * package-named default file when FILENAME is missing or empty. DOWNLOAD reads the overwrite
     * and autoplay flags, each defaulting to false. With START_NOT_STICKY the system does not
     * restart a killed service with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        
        if (action.equals("com.mivorio.dev640835.app669193.AudioCache.action.START"))
        {
            // nothing to do, the service is just started
        }
        else if (action.equals("com.mivorio.dev640835.app669193.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
            {
                fileName = "com.mivorio.dev640835.app669193_cache.dat";
            }
            saveCache(fileName);
        }
        else if (action.equals("com.mivorio.dev640835.app669193.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
            {
                fileName = "com.mivorio.dev640835.app669193_cache.dat";
            }
            loadCache(fileName);
        }
        else if (action.equals("com.mivorio.dev640835.app669193.AudioCache.action.SET_ITEM"))
        {
            // not handled
        }
        else if (action.equals("com.mivorio.dev640835.app669193.AudioCache.action.DOWNLOAD"))
        {
            final String uri;
            
            uri = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FROM_URI");
            startDownload(uri, intent.getBooleanExtra("com.mivorio.dev640835.app669193.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev640835.app669193.extra.AUTOPLAY", false));
        }
        else if (action.equals("com.mivorio.dev640835.app669193.AudioCache.action.DELETE"))
        {
            deleteItem(intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FROM_URI"));
        }
        
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) 
    {
        return true;
    }
    
    /**
     * Chooses between a fresh download and reporting a file already present. A download starts
     * when overwrite is set, the uri is not in the cache, or its recorded file is missing on disk.
     * Otherwise the item is marked READY and ALREADY_IN_CACHE is broadcast with its path. Returns
     * true on either branch, and false for a null cache, a null or empty uri, or no network;
     * without network nothing changes, including the status.
     */
    public final boolean startDownload(final String uri, boolean overwrite, boolean autoplay)
    {
        boolean result = false;
        
        if (cache != null && uri != null && uri.length() > 0)
        {
            // Example: a cached uri whose file was removed from storage fails the exists() check
            // and is downloaded again even with overwrite false.
            if (overwrite || !isInCache(uri) || !(new File(getFilePath(uri))).exists())
            {
                if (NetworkChecker.isAvailable())
                {
                    // Status and path are stored in the map before FileDownloader starts, and the
                    // cache directory is created so the target path has a parent to write into.
                    cache.setItemStatus(uri, CacheItem.Status.QUEUED);
                    (new File(cache.getCachePath())).mkdirs();
                    final String storeFilePath = cache.createFilePath(uri);
                    cache.setItemPath(uri, storeFilePath);
                    Intent downloadFileIntent = new Intent(this, FileDownloader.class);
                    downloadFileIntent.putExtra("com.mivorio.dev640835.app669193.extra.FROM_URI", uri);
                    // TO_PATH is read back through getFilePath after setItemPath has stored
                    // storeFilePath for this uri.
                    downloadFileIntent.putExtra("com.mivorio.dev640835.app669193.extra.TO_PATH", getFilePath(uri));
                    downloadFileIntent.putExtra("com.mivorio.dev640835.app669193.extra.ACCEPT_HEADER", "audio/*");
                    downloadFileIntent.putExtra("com.mivorio.dev640835.app669193.extra.AUTOPLAY", autoplay);
                    downloadFileIntent.putExtra("com.mivorio.dev640835.app669193.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    downloadFileIntent.putStringArrayListExtra("com.mivorio.dev640835.app669193.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(downloadFileIntent);
                    result = true;
                }
            }
            else
            {
                cache.setItemStatus(uri, CacheItem.Status.READY);
                Intent finishedIntent = new Intent();
                finishedIntent.setAction("com.mivorio.dev640835.app669193.AudioCache.broadcast.ALREADY_IN_CACHE");
                finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                finishedIntent.putExtra("com.mivorio.dev640835.app669193.extra.FROM_URI", uri);
                final String filePath = getFilePath(uri);
                finishedIntent.putExtra("com.mivorio.dev640835.app669193.extra.TO_PATH", filePath);
                finishedIntent.putExtra("com.mivorio.dev640835.app669193.extra.AUTOPLAY", autoplay);
                sendBroadcast(finishedIntent);
                result = true;
            }
        }
        return result;
    }

    /**
     * Sends a CANCEL command to FileDownloader only for an item in DOWNLOADING state; any other
     * status leaves the item alone. The item's CANCELLED status is set later, by
     * FileDownloaderReceiver, when the downloader reports back.
     */
    public final void cancelDownload(final String uri)
    {
        if (cache != null && uri != null && uri.length() > 0)
        {
            final CacheItem.Status status = cache.getItemStatus(uri);
            if (status == CacheItem.Status.QUEUED)
            {
                // queued items are not cancelled
            }
            else if (status == CacheItem.Status.DOWNLOADING)
            {
                // This Intent constructor takes the action, a null data uri, and the explicit
                // FileDownloader component.
                Intent intent =  new Intent("com.mivorio.dev640835.app669193.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev640835.app669193.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }    
    
    /**
     * Removes the downloaded file of a cached uri and marks the item as not downloaded and READY.
     * It does nothing and returns false when there is no network, the cache is null, the uri is
     * empty, or the uri is not cached. It returns true as soon as the uri is cached, before
     * deletion ends and even when the path is empty. FileDeleteTask deletes an existing file and
     * its outcome is broadcast later as DELETED or ERROR; if the file is already gone, the item is
     * updated at once without a broadcast.
     */
    public final boolean deleteItem(final String uri)
    {
        boolean result = false;
        
        if (cache != null && uri != null && uri.length() > 0)
        {
            if (NetworkChecker.isAvailable())
            {
                if (cache.isInCache(uri))
                {
                    result = true;
                    final String filePath = cache.getFilePath(uri);
                    if (filePath != null && filePath.length() > 0)
                    {
                        final File file;
                        file = new File(filePath);
                        if (file.exists())
                        {
                            // The callback runs after the delete task ends and uses the uri, path
                            // and cache captured here, so neither a switch nor onDestroy changes
                            // what it updates.
                            final AudioCache itemCache = cache;
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public final void onDeleteFinished(boolean deleted) 
                                {
                                    if (deleted)
                                    {
                                        itemCache.setItemDownloaded(uri, false);
                                        itemCache.setItemStatus(uri, CacheItem.Status.READY);
                                        Intent deletedIntent = new Intent();
                                        deletedIntent.setAction("com.mivorio.dev640835.app669193.AudioCache.broadcast.DELETED");
                                        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        deletedIntent.putExtra("com.mivorio.dev640835.app669193.extra.FROM_URI", uri);
                                        deletedIntent.putExtra("com.mivorio.dev640835.app669193.extra.TO_PATH", filePath);
                                        sendBroadcast(deletedIntent);
                                    }
                                    else
                                    {
                                        // The message comes from a string resource with the file
                                        // path as its argument, and FILE carries the uri, the same
                                        // way as downloader error broadcasts.
                                        String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                        Intent errorIntent = new Intent();
                                        errorIntent.setAction("com.mivorio.dev640835.app669193.AudioCache.broadcast.ERROR");
                                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        errorIntent.putExtra("com.mivorio.dev640835.app669193.extra.ERROR_MESSAGE", errorMessage);
                                        errorIntent.putExtra("com.mivorio.dev640835.app669193.extra.FILE", uri);
                                        sendBroadcast(errorIntent);
                                    }
                                }
                            });
                            deleteTask.execute(filePath);
                        }
                        else
                        {
                            cache.setItemDownloaded(uri, false);
                            cache.setItemStatus(uri, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * This and the forwarding methods below pass calls to the current map. Once onDestroy has set
     * cache to null, setters do nothing and getters return an empty string, false, Status.NONE or
     * CacheItem.empty().
     */
    @Override
    public final String getTempPath(final String uri)
    {
        if (cache != null)
        {
            return cache.getTempPath(uri);
        }
        else
        {
            return "";
        }
    }

    @Override
    public final void setItemDownloaded(final String uri, boolean downloaded)
    {
        if (cache != null)
        {
            cache.setItemDownloaded(uri, downloaded);
        }
    }

    @Override
    public final void setItemPath(final String uri, final String path)
    {
        if (cache != null)
        {
            cache.setItemPath(uri, path);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setItemStatus(uri, status);
        }
    }

    @Override
    public final void setItemStatus(String uri, int percentComplete, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setItemStatus(uri, percentComplete, status);
        }
    }

    @Override
    public final void setItemProgress(String uri, int percentComplete)
    {
        if (cache != null)
        {
            cache.setItemProgress(uri, percentComplete);
        }
    }

    @Override
    public final void setPlaybackPosition(String uri, int positionMs)
    {
        if (cache != null)
        {
            cache.setPlaybackPosition(uri, positionMs);
        }
    }

    /**
     * The listener is kept on the service rather than on the map, so it survives a load that
     * replaces the map; the map's own listener forwards to it.
     */
    @Override
    public final void setListener(AudioCache.Listener listener) 
    {
        this.listener = listener;
    }

    @Override
    public final boolean hasItem(String url)
    {
        if (cache != null)
        {
            return cache.hasItem(url);
        }
        else
        {
            return false;
        }
    }

    @Override
    public final boolean isInCache(String url)
    {
        if (cache != null)
        {
            return cache.isInCache(url);
        }
        else
        {
            return false;
        }
    }

    @Override
    public final CacheItem.Status getItemStatus(String uri) 
    {
        if (cache != null)
        {
            return cache.getItemStatus(uri);
        }
        else
        {
            return CacheItem.Status.NONE;
        }
    }

    @Override
    public final String getFilePath(String uri)
    {
        if (cache != null)
        {
            return cache.getFilePath(uri);
        }
        else
        {
            return "";
        }
    }

    @Override
    public final CacheItem getItem(String uri) 
    {
        if (cache != null)
        {
            return cache.getItem(uri);
        }
        else
        {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getCachePath() 
    {
        if (cache != null)
        {
            return cache.getCachePath();
        }
        else
        {
            return "";
        }
    }

    @Override
    public final String createFilePath(String uri) 
    {
        if (cache != null)
        {
            return cache.createFilePath(uri);
        }
        else
        {
            return "";
        }
    }
    
    /**
     * Copies FileDownloader results into item statuses and rebroadcasts them under AudioCache
     * actions. Results for uris the map does not hold are dropped. DOWNLOADING is tested by its
     * own if and the other actions by a separate chain; each intent has one action, so at most one
     * branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent) 
        {
            final String action = intent.getAction();
            String uri;
            
            if ("com.mivorio.dev640835.app669193.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                uri = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FROM_URI");
                // cache is not null-checked here; onDestroy unregisters this receiver before it
                // sets cache to null.
                if (uri != null && uri.length() > 0 && cache.hasItem(uri))
                {
                    final String filePath = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.TO_PATH");
                    cache.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
                    Intent updateStatusIntent = new Intent();
                    updateStatusIntent.setAction("com.mivorio.dev640835.app669193.AudioCache.broadcast.DOWNLOADING");
                    updateStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    updateStatusIntent.putExtra("com.mivorio.dev640835.app669193.extra.FROM_URI", uri);
                    updateStatusIntent.putExtra("com.mivorio.dev640835.app669193.extra.TO_PATH", filePath);
                    sendBroadcast(updateStatusIntent);
                }
            }
            if ("com.mivorio.dev640835.app669193.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                uri = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri))
                {
                    final String filePath = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.TO_PATH");
                    // The map records the file as downloaded before its status moves to
                    // DOWNLOADED. TO_PATH and AUTOPLAY are passed on unchanged from the
                    // downloader's broadcast.
                    cache.setItemDownloaded(uri, true);
                    cache.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev640835.app669193.extra.AUTOPLAY", false);
                    Intent finishedIntent = new Intent();
                    finishedIntent.setAction("com.mivorio.dev640835.app669193.AudioCache.broadcast.DOWNLOADED");
                    finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    finishedIntent.putExtra("com.mivorio.dev640835.app669193.extra.FROM_URI", uri);
                    finishedIntent.putExtra("com.mivorio.dev640835.app669193.extra.TO_PATH", filePath);
                    finishedIntent.putExtra("com.mivorio.dev640835.app669193.extra.AUTOPLAY", autoplay);
                    sendBroadcast(finishedIntent);
                }
            }
            else if ("com.mivorio.dev640835.app669193.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                uri = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri))
                {
                    // A cancelled download only changes the item status; this branch sends no
                    // broadcast of its own.
                    cache.setItemStatus(uri, CacheItem.Status.CANCELLED);
                }
            }
            else if ("com.mivorio.dev640835.app669193.FileDownloader.broadcast.ERROR".equals(action))
            {
                uri = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && cache.hasItem(uri))
                {
                    cache.setItemStatus(uri, CacheItem.Status.ERROR);
                    // A downloader message is forwarded with the uri as FILE. Without a message,
                    // the generic error with an empty FILE is sent instead.
                    final String error = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev640835.app669193.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev640835.app669193.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.mivorio.dev640835.app669193.extra.FILE", uri);
                        sendBroadcast(errorIntent);
                    }
                    else
                    {
                        broadcastError();
                    }
                }
            }
        }
    }
    
    /**
     * Called from the map's listener. The status is sent as its enum name, so receivers get a
     * string rather than the enum, and status must not be null.
     */
    final void broadcastStatusChange(final String uri, final CacheItem.Status status)
    {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.mivorio.dev640835.app669193.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.mivorio.dev640835.app669193.extra.STATUS", status.name());
        statusIntent.putExtra("com.mivorio.dev640835.app669193.extra.FILE", uri);
        sendBroadcast(statusIntent);
    }
    
    /**
     * Generic error with no message and an empty FILE extra, used wherever no message or file is
     * at hand.
     */
    final void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev640835.app669193.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev640835.app669193.extra.FILE", "");
        sendBroadcast(errorIntent);
    }
    
    /**
     * Shared by save and load cancellations; only the file name tells receivers which one was
     * cancelled.
     */
    final void broadcastCancelled(final String fileName)
    {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev640835.app669193.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.mivorio.dev640835.app669193.extra.FILENAME", fileName);
        sendBroadcast(cancelledIntent);
    }
}
