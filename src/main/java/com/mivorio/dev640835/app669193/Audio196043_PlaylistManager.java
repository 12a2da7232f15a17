package com.mivorio.dev640835.app669193;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio196043_PlaylistManager extends IntentService
{
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private static Playlist playlist;		//	shared by all activities through getPlaylist()
	
	public Audio196043_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super( "Audio196043_PlaylistManager" );
	}

	/**
	 * Accesses the static playlist variable
	 * 
	 * @return
	 * 			The Playlist object
	 */
	static Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Loads the playlist from the specified filename if it has been saved recently enough
	 * 
	 * @param filename
	 * 				The name of the file to load
	 * @param maxAgeMillis
	 * 				The maximum age of the file, 0 or less for no limit
	 * @return
	 * 				The loaded playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
        loader = new Playlist.PlaylistFile();
        if (loader == null)
			return null;

        Playlist p = null;          // Will hold the loaded playlist
        try
        {
            // Taken before loading so that time spent reading the file does not count towards its
            // age.
            long now = System.currentTimeMillis();

            loader.load( this, filename );
            // If the loader reports cancelled or failed, nothing is built. A failure is
            // ERROR_LOADING; on a cancel the status stays as the caller set it.
            if ( !loader.isCancelled() && !loader.isFailed() )
            {
                // Got the file content, now check its modification time with now
                long age = now - loader.lastModified;
                // The age limit applies only when maxAgeMillis is positive. A negative age means
                // the file is dated in the future and is also treated as stale. With the default
                // limit of 86,400,000 ms, a file saved 25 hours ago has an age of 90,000,000 ms
                // and is rejected.
                if ( ( maxAgeMillis > 0 ) && ( age < 0 || age > maxAgeMillis ) )
                {
                    // Too old or it's a future (clock wound back?) so we treat as stale
                    setStatus( PlaylistStatus.STALE );
                }
                else
                {
                    p = loader.createPlaylist( this );
                    setStatus( PlaylistStatus.FRESH );
                }
            }
            else if ( loader.isFailed() )
            {
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }

	    // Null covers stale, not found, load errors and cancellation. The status field tells these
	    // apart.
	    return (p);
	}
	
	/**
	 * Provides access to the current state of the playlist
	 * 
	 * @return
	 * 			The current state of the playlist
	 */
	static PlaylistStatus getStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences( "com.mivorio.dev640835.app669193.Audio196043.PlaylistManager", MODE_PRIVATE);
	    if ( prefs != null )
        {
	        String	statusStr = PlaylistStatus.UNKNOWN.name();
        	if ( prefs.contains( "STATUS" ) )
	            statusStr = prefs.getString( "STATUS", statusStr );
            // Status is stored by enum name. valueOf throws if the stored name is not a current
            // constant, so renaming a constant breaks values already saved. A missing key gives
            // UNKNOWN.
            status = PlaylistStatus.valueOf( statusStr );
        }
		return (status);
	}
	
	/**
	 * Sets the playlist that can be accessed from any activity.
	 * This should really only be called in this intent service.
	 *
	 * @param playlist
	 * 			The Playlist object
	 */
	static void setPlaylist( Playlist playlist )
	{
		Audio196043_PlaylistManager.playlist = playlist;
	}

	/**
	 * Saves the playlist as the specified filename
	 *
	 * @param playlist
	 * 				The Playlist to be saved
	 * @param filename
	 * 				The name of the file to be saved
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( (playlist != null) && (filename != null) && (!"".equals( filename )) )
		{
	        setStatus( PlaylistStatus.SAVING );		        // TODO This doesn't feel right. Whose responsibility is it to set SAVING?

            loader = new Playlist.PlaylistFile( playlist );
            if ( loader == null )
                return;
			
			try
			{
                // SAVED is set only after save returns. Every other path falls through to
                // ERROR_SAVING and an error broadcast.
                loader.save( this, filename );
                setStatus( PlaylistStatus.SAVED );

				// Broadcast that the playlist has been saved
                Intent i = new Intent();
                i.setAction( "com.mivorio.dev640835.app669193.Audio196043.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                i.addCategory( Intent.CATEGORY_DEFAULT );
                i.putExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", filename );
                sendBroadcast( i );
                // Returns so that the error handling below runs only on failure.
                return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
		}

		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	/**
	 * Centralisation of how we set and socialize our Status 
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		status = newStatus;
		
		// The preferences file name and the "STATUS" key must match those in getStatus, which
		// other components use to read the state without a service instance.
		SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev640835.app669193.Audio196043.PlaylistManager", MODE_PRIVATE );
	    if (prefs != null)
        {
	        SharedPreferences.Editor edit = prefs.edit();
	        if ( edit != null )
	        {
	            edit.putString( "STATUS", status.name() );
	            // commit() writes synchronously, so a getStatus call that follows sees the new
	            // value at once.
	            edit.commit(); // Very important
	        }			
        }
	}
	
	/**
	 * Broadcasts the required error message
	 * 
	 * @param filename
	 * 				The name of the file we are trying to load or save
	 * @param playlistID
	 * 				The playlist_id of the playlist we are trying to expand
	 */
	private void broadcastError( String filename, String playlistID )
	{
		Intent i = new Intent();
		i.setAction( "com.mivorio.dev640835.app669193.Audio196043.PlaylistManager.broadcast.ERROR" );
		i.addCategory( Intent.CATEGORY_DEFAULT );
		// The reason is whichever status was set just before this call.
		i.putExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.STATUS", status.name() );
        if (filename != null)
            i.putExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", filename );
        if (playlistID != null)
            i.putExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.PLAYLIST_ID", playlistID );
		sendBroadcast( i );
	}
	
	/**
	 * Provides quick way to test if we are expanding the playlist
	 * 
	 * @return
	 * 			True if we are expanding the playlist, false otherwise
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		// Reads the persisted status, so this works from any component even when the service is
		// not running.
		boolean isExpanding = false;
		PlaylistStatus status = getStatus( context );
		if (status == PlaylistStatus.EXPANDING)
			isExpanding = true;
		return (isExpanding);
	}
	
	/**
	 * Provides quick way to test if we are loading or expanding the playlist
	 * 
	 * @return
	 * 			True if we are loading or expanding the playlist, false otherwise
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = getStatus( context );
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			isLoadingOrExpanding = true;
		return (isLoadingOrExpanding);
	}

	/**
	 * Provides quick way to test if we are saving or expanding the playlist
	 * 
	 * @return
	 * 			True if we are saving or expanding the playlist, false otherwise
	 */
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = getStatus( context );
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			isSavingOrExpanding = true;
		return (isSavingOrExpanding);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// Ensure all tasks working with the file stop work
		if ( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()) )
		{
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		if ( (expander != null) && (expander.isRunning() || expander.isPending()) )
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ( "com.mivorio.dev640835.app669193.Audio196043.PlaylistManager.action.LOAD".equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				String filename = intent.getStringExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME" );
				// The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.MAX_AGE_MILLISECS", ( 24L * 60L * 60L * 1000L ) );
				Playlist p = null;		// Will hold the loaded playlist
				if ( (filename == null) || "".equals( filename ) )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					// TODO Data object
				}
				else
				{
					p = loadPlaylist( filename, maxAgeMillis );
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is discarded.
					if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
						// TODO Data object
					}
					else			// Not cancelled: one or other task, or success or failed as simple as that!
					{
						if ( p != null )
						{
                            if ( p != null )
                            {
                                // Broadcast that the playlist has been loaded
                                Intent i = new Intent();
                                i.setAction("com.mivorio.dev640835.app669193.Audio196043.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast so that receivers calling
                                // getPlaylist() get the new playlist.
                                playlist = p;
                                i.putExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", filename );
                                sendBroadcast( i );
                            }
						}
						else
						{
                            // Broadcast that the playlist could not be loaded, with the reason
                            Intent i = new Intent();
                            i.setAction( "com.mivorio.dev640835.app669193.Audio196043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            // Carries the reason set inside loadPlaylist, such as STALE or
                            // NOT_FOUND.
                            i.putExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.STATUS", status.name() );
                            i.putExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", filename );
                            sendBroadcast( i );
						}
					}
				}
			}
			else if ( "com.mivorio.dev640835.app669193.Audio196043.PlaylistManager.action.EXPAND".equals( action ) )
			{
				String filename = "";
				int filesResID = 0;
				int titlesResID = 0;
				int descriptionsResID = 0;
				int trackTypesResID = 0;
				setStatus( PlaylistStatus.EXPANDING );
				// A local copy, so replacing the shared playlist during expansion does not affect
				// this run.
				Playlist pl = playlist;
				if ( pl != null )
				{
					String playlistID = pl.id;
					Playlist expanded = null;
					// Each resource ID defaults to 0, and getStringArray needs a valid array
					// resource for every one of them.
					filesResID = intent.getIntExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILES_RES_ID", 0 );
					titlesResID = intent.getIntExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.TITLES_RES_ID", 0 );
					descriptionsResID = intent.getIntExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					trackTypesResID = intent.getIntExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					filename = intent.getStringExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME" );
					// A null filename still passes this check when the flag is set. savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals( filename )) && (intent.getBooleanExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ));
					
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, pl.id );
						expanded = null;
					}
					else if ( pl != null )
					{
						Resources res = getResources();
						expanded = null;
						if ( res != null )
						{
							expander = new Playlist.PlaylistExpander( pl.id, pl.title );
							if ( expander != null )
							{
								String[] filesArray = res.getStringArray( filesResID );
								String[] titlesArray = res.getStringArray( titlesResID );
								String[] descriptionsArray = res.getStringArray( descriptionsResID );
								String[] trackTypesArray = res.getStringArray( trackTypesResID );
								expander.imageUrl = pl.imageUrl;
								expander.description = pl.description;
								expander.link = pl.link;
								expander.author = pl.author;
								expanded = expander.expand( filesArray, titlesArray, descriptionsArray, trackTypesArray ).build();
							}
							else
								expanded = null;
						}
						else
							expanded = null;
					}
					
					if ( (expander != null) && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistID );
					}
					else if ( expanded != null )
					{
						setStatus( PlaylistStatus.EXPANDED );

                        if ( expanded != null )
                        {
                            // Broadcast that the playlist has been expanded
                            Intent i = new Intent();
                            i.setAction( "com.mivorio.dev640835.app669193.Audio196043.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            // Replaced before broadcasting so that receivers see the expanded
                            // playlist.
                            playlist = expanded;
                            i.putExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.PLAYLIST_ID", expanded.id );
                            sendBroadcast( i );
                        }
                        
						if ( saveAfterExpanding )
							savePlaylist( expanded, filename );							// TODO test
					}
					else if ( !cancelled )
					{
						// A cancel before expanding is reported above
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistID );
						// TODO data object
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					// TODO data object
				}
			}
			else if ( "com.mivorio.dev640835.app669193.Audio196043.PlaylistManager.action.SAVE".equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
				String filename = intent.getStringExtra( "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME" );
				savePlaylist( playlist, filename );			// This does all its own statusing and broadcasting
			}
			// Cancelling is handled in onStartCommand
			else if ( "com.mivorio.dev640835.app669193.Audio196043.PlaylistManager.action.CANCEL".equals( action ) )
				;
		}
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// A CANCEL intent is caught here because this runs on the main thread while onHandleIntent
		// may still be busy on the single worker thread with an earlier intent. It is still passed
		// to super, so it is also queued and later ignored in onHandleIntent.
		if ( (intent != null) && "com.mivorio.dev640835.app669193.Audio196043.PlaylistManager.action.CANCEL".equals( intent.getAction() ) )
		{
			// Once set, this flag is never cleared in this class, so later LOAD and EXPAND intents
			// handled by the same instance also report cancellation.
			cancelled = true;
			if ( loader != null)
			{
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if ( expander != null )
			{
				expander.cancel();
			}
			stopSelf();
		}
		
		return super.onStartCommand( intent, flags, startId );
	}
}
