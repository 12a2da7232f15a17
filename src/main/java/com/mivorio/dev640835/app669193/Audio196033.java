/*
 * Shows a playlist in a scrolling list and plays it through a bound AudioService, while a bound
 * AudioCacheService tracks each item's download and play status. An expandable playlist is loaded
 * or expanded by Audio196033_PlaylistManager, which leaves it in a static cache and announces it
 * to PlaylistManagerReceiver; otherwise the playlist is built at once from resource arrays.
 * onStart binds both services and registers four receivers, and onStop releases them after saving
 * the playlist. In between, taps and menu choices become service intents, and service broadcasts
 * drive the seek bar, title, buttons and blinking time. Track information is fetched behind
 * progress dialog 3 and shown in dialog 2.
 */
package com.mivorio.dev640835.app669193;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself to AudioListAdapter for track taps and track context menus, and to each control
 * button as its click listener. All user input therefore arrives in onTrackClick,
 * onCreateTrackMenu and onClick of this one object.
 */
public class Audio196033
    extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
      AudioListAdapter.OnTrackMenuListener
{
    /**
     * Named preferences file that the repeat and shuffle getters and setters read and write. List
     * position and current track go instead to the activity's own getPreferences file, so the two
     * groups of keys never share a file.
     */
    private final static String SHARED_PREFS_NAME =
      "com.mivorio.dev640835.app669193.AudioActivity";

    /**
     * The stored value is the enum constant's name, read back with valueOf, so renaming a
     * RepeatMode or ShuffleMode constant makes an old stored value throw.
     */
    private final static String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Shuffle mode is stored under this key string; changing the string loses every saved shuffle
     * setting.
     */
    private final static String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    /**
     * List keys hold the first fully visible row, the current track index and the player state
     * name, written by saveListState on each pause.
     */
    private final static String LIST_INDEX_PREF = "listIndex";
    private final static String CURRENT_TRACK_PREF = "currentTrack";
    private final static String PLAYER_STATE_PREF = "playerState";
    
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it with the "material" argument.
     */
    private static MivorioActivity.ParentNavigationHelper parentChecker =
      new MivorioActivity.ParentNavigationHelper();

    /**
     * Set in onCreate. playTrack, the receivers and the context menu call getAdapter on it without
     * a null check, so they expect onCreate to have run.
     */
    protected RecyclerView recyclerView;
    /**
     * Reads the first fully visible row when pausing and scrolls back to it in refreshList.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, or null while the menu is not built or when the refresh item was
     * removed. showRefreshProgress and hideRefreshProgress put a spinner action view on it and
     * take it off again.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was null. onCreateOptionsMenu shows the
     * spinner once the item exists, and the flag is kept in the saved instance state so a
     * recreated activity replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh option in the menu. It is set for expandable playlists; otherwise
     * onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that needs the manager. It decides whether
     * onCreate loads or builds the list, whether onRestart checks the manager again and whether
     * onStop saves the playlist.
     */
    private boolean playlistExpandable;
    private Playlist playlist;
    private AudioCache audioCache;
    /**
     * When true, the next refreshList or service connection starts track 0 and clears the flag
     * again; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * True while the activity hands out a retained instance for a configuration change; cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Taken from the binder in onServiceConnected. It is kept after a disconnect and only cleared
     * in onDestroy, so code that uses it still checks for null.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService was called. onStart binds only when neither this flag nor
     * serviceBound is set, and onStop unbinds when either is set, so a binding that has not
     * connected yet is still released.
     */
    private boolean bindPending = false;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so a second
     * onStart never registers twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Switches for the track context menu. onCreateTrackMenu adds an entry only when its switch is
     * on, and onContextItemSelected checks the same switch again before acting. shareMenuEnabled
     * controls the share option of the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Both colors start as the same ARGB value until applyThemeColors replaces them. activeColor
     * paints the buttons and times; inactiveColor paints the shuffle and repeat indicators when
     * they are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Last toolbar swatch color, painted behind the music controls.
     */
    private int controlsBackgroundColor;
    /**
     * Resource whose text fills the share message when no track text is available; -1 is passed to
     * StringResolver as it is.
     */
    int titleResId = -1;
    /**
     * Type of the pending sound request: 1 for ringtone, 2 for notification, 3 for alarm, -1 for
     * none. It doubles as the request code of the storage permission request, so
     * onRequestPermissionsResult can map the answer back to a sound type.
     */
    private int pendingPermissionType = -1;
    /**
     * Row position of the pending sound request, cleared to -1 together with the type on every
     * path that finishes or drops the request.
     */
    private int pendingTrackIndex = -1;
    /**
     * Display rotation recorded when the activity is created.
     */
    private int lastRotation = -1;

    /**
     * One toast is kept for showToast, so a new message replaces the text of the toast on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Phase of the blink, flipped on every tick of blinkTimer.
     */
    private boolean blinkState = false;

    /**
     * Makes the current time blink while playback is paused. Each tick shows the view when
     * blinkState is true and hides it otherwise, then flips the flag, so starting from false the
     * ticks go hidden, shown, hidden. The timer may stop on a hidden tick, so callers that stop it
     * set the view visible themselves.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view is looked up lazily in setCurrentTimeText, so it may still be null
            // when the first tick arrives.
            if (currentTimeView != null)
            {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and the current time while a track is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // One pass copies the service position into the bar and the time text; -1 stands for
            // no known position and shows 0:00.
            int position;
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
    
                    // Reposts itself one second later only while the service plays, so pausing or
                    // stopping ends the loop. updateSeekBar starts the loop again when playback
                    // resumes.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * On connect it stores the service and refreshes the seek bar, then reconciles playlists. An
     * empty service gets ours, and a service already holding the same playlist gives us its
     * instance, so index and state changes made by the service show in the list. A service playing
     * some other playlist is left alone.
     */
    private ServiceConnection audioConnection =
      new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Both service connections expect a LocalBinder holding a reference to the service.
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.service.get();
            // bindPending stays true while connected and only onStop clears it, so onStart does
            // not bind again.
            serviceBound = true;
            updateSeekBar();

            // A paused track keeps the current time blinking
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Before a playlist exists, for instance while the manager is still loading, the
            // service is left as it is; mergePlaylist hands it the list when the manager's
            // broadcast arrives.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes our playlist, with the retry count and the resume
                // flag reset the same way playTrack resets them.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                }
                else
                {
                    // For the same playlist, the service's object replaces ours and is given to
                    // the adapter, so from here on both refer to one instance. A different
                    // playlist is neither replaced nor handed over.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        
                        // The list shows the service's playlist from now on
                        AudioListAdapter adapter =
                          (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh requested before the service connected starts track 0 now.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            
            // The indicators follow the saved preferences rather than the service's modes, which
            // matches what the toggle buttons read.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Each time the cache service connects, it selects this activity's cache file and starts a
     * fresh CacheSyncTask to bring item states up to date. The task's activity field is set before
     * execute because doInBackground reads it on a worker thread.
     */
    private ServiceConnection cacheConnection =
      new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            LocalBinder binder = (LocalBinder)service;
            cacheService = (AudioCacheService)binder.service.get();
            cacheServiceBound = true;
            // Selects the cache file named for this activity before the sync task looks up any
            // item.
            cacheService.switchCache("Audio196033_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio196033.this;
            cacheSyncTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // The cache service reference is kept; only audioCache and the flag are cleared.
            audioCache = null;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread, where dialogs are shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Shows exactly one of the play and pause buttons. The buttons are found lazily and skipped
     * when absent. Example: while the service plays another playlist, playing becomes false here
     * and the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // We only switch buttons when the playing track came from this activity.
        // Otherwise we just let it run.
        playing = playing && isPlaylistActive();
        
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the seek bar again on every call, because onStop sets it to null. When the service
     * holds our playlist, it enables the bar; once the track is prepared, it sets the maximum to
     * the duration, fills in the position and both times, and starts progressUpdater if the track
     * is playing. Otherwise the bar is disabled, so a track from another list cannot be sought
     * from here.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            boolean playListActive = audioService != null && isPlaylistActive();
            if (playListActive)
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when trackTitleView is null, which is the case on
                    // the first call and after playTrack or onStop cleared it. Titles that arrived
                    // by broadcast are left untouched at other times.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, and the bar and the text then show
                    // the start.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                        setTotalTimeText("0:00");
    
                    // Starts the per-second updater after a connect or a Playing broadcast.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    // The track is not prepared yet, so the bar returns to the start and the time
                    // texts keep their previous values.
                    seekBar.setProgress(0);
                }
                
                // A new listener replaces the previous one on each call. Only a drag by the user
                // seeks, because progress set by code arrives with fromUser false. The time text
                // follows the thumb even when no seek is sent.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    
                    @Override
                    public void onProgressChanged(
                      SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistActive())
                                audioService.seekTo(progress);
    
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                
                // audioService is not null here, because playListActive required it.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }
    
    /**
     * Sends the playlist to the manager service to be saved as JSON. The playlist does not travel
     * in the intent: it goes into the manager's static cache first, and the intent carries only
     * the file name.
     */
    private void savePlaylist()
    {
        Intent msgIntent = new Intent(
          "com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.action.SAVE",
          null, this, Audio196033_PlaylistManager.class);

        msgIntent.putExtra(
          "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME",
          "Audio196033_playlist.json");

        Audio196033_PlaylistManager.setCachedPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (the method returns -1,
     * for example for an empty list), plus the current index and the player state when a playlist
     * exists. Returns at once if the layout manager has not been created yet.
     */
    private void saveListState()
    {
        if (layoutManager == null)
            return;

        int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (itemIndex == -1)
            itemIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt(LIST_INDEX_PREF, itemIndex);
                if (playlist != null)
                {
                    editor.putString(PLAYER_STATE_PREF,
                      playlist.playerState.name());
                
                    editor.putInt(CURRENT_TRACK_PREF,
                      playlist.getCurrentIndex());
                }
                
                // commit writes synchronously, so the values are stored before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound, a playlist is loaded and the service's playlist counts
     * as the same by isSamePlaylist. Controls, the seek bar and the broadcasts use this check to
     * act only on playback of this activity's list.
     */
    private boolean isPlaylistActive()
    {
        boolean result = true;
        if (!(audioService != null && playlist != null &&
          playlist.isSamePlaylist(audioService.getPlaylist())))
          result = false;

        return result;
    }
    
    /**
     * Both buttons share one handler, which tells them apart by its which argument. The cancel
     * listener covers back presses and touches outside the dialog, which reach neither button.
     */
    private void showConfirmDialog(String message,
      DialogInterface.OnClickListener btnHandler,
      DialogInterface.OnCancelListener cancelHandler)
    {
        android.support.v7.app.AlertDialog.Builder dlgBuilder =
          new android.support.v7.app.AlertDialog.Builder(this);
        dlgBuilder.setMessage(message)
          .setPositiveButton(android.R.string.ok, btnHandler)
          .setNegativeButton(android.R.string.cancel, btnHandler)
          .setOnCancelListener(cancelHandler);

        dlgBuilder.create().show();
    }

    /**
     * Remembers the request and asks the user to open the system write-settings screen. OK opens
     * that screen for this package; Cancel, any other button and a cancelled dialog drop the
     * pending request.
     */
    private void ensureWriteSettingsPermission(final int type, final int pos)
    {
        pendingPermissionType = type;
        pendingTrackIndex = pos;
        
        showConfirmDialog(
          getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                          Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                          "package:com.mivorio.dev640835.app669193"));
                        // Request code 50 is what onActivityResult checks before going on to the
                        // storage permission step.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Remembers the request and checks external storage write permission. Without it, the code
     * shows a rationale dialog when the platform advises one and otherwise asks directly, using
     * the type as the request code. With the permission already granted, the sound is saved at
     * once and the pending values are cleared. Only types 1 to 3 save anything; any other type
     * just clears.
     */
    private void ensureStoragePermission(final int type, final int pos)
    {
        pendingPermissionType = type;
        pendingTrackIndex = pos;
        
        if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED)
        {
            // No permission to save. See if we need to ask.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, which
                                // onRequestPermissionsResult turns back into a ringtone type.
                                ActivityCompat.requestPermissions(
                                  Audio196033.this,
                                  new String[] {
                                  Manifest.permission.WRITE_EXTERNAL_STORAGE
                                   }, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Request permission
                ActivityCompat.requestPermissions(this,
                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  type);
            }
        }
        else
        {
            // We have permission so just do the work
            switch (type)
            {
                case 1:
                    saveAsSound(
                      pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    saveAsSound(
                      pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    saveAsSound(
                      pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after the save starts, so a later permission result cannot repeat it.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds "title (artist, album, year)" and leaves out absent parts, then adds a shareable URI
     * after a space; with no title it uses the URI alone. Example: title "Song", no artist, album
     * "B", year "2001" gives "Song (B, 2001)"; with no artist, album or year only "Song" remains.
     * The text always passes through the listening_to format, even when it is empty.
     */
    private String buildShareText(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
    
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
    
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
    
                if (album != null && album.length() > 0)
                    hasAlbum = true;
    
                if (year != null && year.length() > 0)
                    hasYear = true;
    
                result = item.title;
    
                // Parentheses are added only when at least one of the three parts exists, so no
                // empty "()" appears.
                if (hasArtist || hasAlbum || hasYear)
                {
                    result += " (";
                    if (hasArtist)
                    {
                        result += artist;
                        if (hasAlbum)
                        {
                            result += ", ";
                            result += album;
                        }
                        
                        if (hasYear)
                        {
                            result += ", ";
                            result += year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        result += album;
                        if (hasYear)
                        {
                            result += ", ";
                            result += year;
                        }
                    }
                    else if (hasYear)
                    {
                        result += year;
                    }
                    
                    result += ")";
                }
                
                // The URI follows after a single space, as in "Song (B) " followed by the URI.
                if (item.isShareableLink())
                {
                    if (result.length() > 0)
                        result += " ";
                    result += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // Without a title the URI alone is used, and the shareable-link check is not
                // applied.
                result = item.uri;
            }
        }
        
    	result =
          getString(R.string.listening_to,
          result);

        return result;
    }

    /**
     * Sets the mode on our playlist and on the service's, and reshuffles ours when turning shuffle
     * on. The service's list is reshuffled only when its order differs from ours, so a list that
     * already has our order is not shuffled a second time. The mode is saved to the named
     * preferences, the indicator is updated, and a toast appears only for a non-empty message; the
     * options menu passes none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            
            // If we are setting shuffle mode to 'on' then we must shuffle
            // the playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            
            // Shuffle the service playlist unless it already has the
            // order of our playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffled = true;
                if (playlist != null)
                    shuffled = !servicePlaylist.hasSameOrder(playlist);
                
                if (shuffled)
                    servicePlaylist.shuffle();
            }
        }

        // The indicator is updated even when neither playlist exists, so it always shows the
        // chosen mode.
        updateShuffleIndicator(mode);

        SharedPreferences prefs =
            getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(
                    SHUFFLE_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The service gets the mode through its setter and our playlist through its field; the
     * indicator, the preference and the optional toast then follow as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs =
            getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SHUFFLE only recolors the icon with the active color and keeps the current drawable. The
     * other modes restore the plain shuffle drawable in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                      getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                      inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(
                      activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                      getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                      inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any other value use the plain repeat icon in the inactive color. ONE_TRACK switches
     * to the repeat-one icon, and ALL_TRACKS keeps the plain icon; both use the active color, so
     * only the color tells ALL_TRACKS apart from OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored name, with OFF as the default. The playlist, service and OFF fallbacks
     * apply only when no preferences object is returned. valueOf throws IllegalArgumentException
     * for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;
        
        SharedPreferences prefs =
          getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            String modeString = prefs.getString(REPEAT_MODE_PREF, 
              Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeString);
        }
        
        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
            
        return result;
    }

    /**
     * Same scheme for shuffle, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        
        SharedPreferences prefs =
          getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            String modeString = prefs.getString(SHUFFLE_MODE_PREF,
              Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeString);
        }
        
        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return result;
    }

    /**
     * Shows the current playlist in the list and restores the saved
     * scroll position.
     */
    private void refreshList()
    {
        // Returns at once before onCreate has found the list view.
        if (recyclerView == null)
            return;

        // The first call creates the adapter over the current playlist; later calls only swap the
        // playlist inside the existing adapter.
        if (recyclerView.getAdapter() == null)
        {
            AudioListAdapter adapter = new AudioListAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio196033);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Index written by saveListState; 0, the top, when nothing was saved.
            int itemIndex = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(itemIndex);
        }

        if (pendingRefresh && playlist != null && audioService != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean alreadyLoaded = playlist.isSamePlaylist(servicePlaylist);
            // Reads as isStopped() || (isPaused() && !alreadyLoaded). A stopped service always
            // restarts from track 0, while a paused one does so only when it holds another
            // playlist, so a paused track of this list is not restarted.
            if (audioService.isStopped() ||
              audioService.isPaused() && !alreadyLoaded)
                playTrack(0);
            
            pendingRefresh = false;
        }
    }

    /**
     * Chooses the active color: a given swatch color is used as it is, while -1 means none and
     * takes the toolbar theme's control color when that theme attribute is set, keeping the
     * previous value otherwise. The inactive color starts equal to the active one and is replaced
     * by the indicator color that the toolbar theme derives from it. Both colors are then painted
     * onto the controls.
     */
    private void applyThemeColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            // Swatch color wasn't available so use the color of the toolbar
            int toolbarTheme =
              ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor =
                  ThemeUtils.getControlColor(
                    ThemeUtils.getThemeAttributes(this, toolbarTheme));
        }
        else
            activeColor = swatchColor;

        // Repeat and shuffle icons get a color derived from the toolbar
        // and the active color
        inactiveColor = activeColor;
        {
            int toolbarTheme =
              ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                inactiveColor =
                  ThemeUtils.getIndicatorColor(
                    ThemeUtils.getThemeAttributes(this, toolbarTheme),
                    activeColor);
        }

        // Playback buttons and times take the active color; the shuffle and repeat indicators
        // below take the inactive one until updateShuffleIndicator or updateRepeatIndicator
        // recolors them.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(
              activeColor,
              PorterDuff.Mode.SRC_IN);
        
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(
              activeColor,
              PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(
              activeColor,
              PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(
              activeColor,
              PorterDuff.Mode.SRC_IN);

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(
              inactiveColor,
              PorterDuff.Mode.SRC_IN);
            
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(
              inactiveColor,
              PorterDuff.Mode.SRC_IN);

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);
    }

    /**
     * Negative positions are ignored; any other position goes straight to playTrack.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position >= 0)
            playTrack(position);
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row position, which onContextItemSelected reads back: 6 track info, 1 ringtone,
     * 2 notification sound, 3 alarm sound, 4 share. Nothing is added for an invalid index, and
     * track info is added only when the item exists.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
        	if (item != null)
        	{
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        	}
        	else
        	    menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // The ringtone entry appears only when hasPhoneService returns true.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Makes the position current in our playlist, hands the playlist to the service and sends a
     * play intent with the track index. The item comes from the adapter, and nothing is sent when
     * there is no item or no service. trackTitleView is cleared so the next updateSeekBar writes
     * the new title. When unbound, it binds with the same intent and the connection refreshes the
     * seek bar; otherwise the bar refreshes at once.
     */
    private void playTrack(int position)
    {
        // Start track in service
        if (playlist != null)
            playlist.setCurrentIndex(position);
        
        // getAdapter is called on recyclerView without a check, so this must not run before
        // onCreate has set up the list.
        AudioListAdapter listAdapter =
          (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (listAdapter != null)
            item = (AudioItem)listAdapter.getItem(position);
        
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePlayback(false);
            
            Intent msgIntent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
            msgIntent.putExtra(
              "com.mivorio.dev640835.app669193.extra.TRACK_INDEX",
              position);
            startService(msgIntent);
            
            trackTitleView = null;
            if (!serviceBound)
            {
                bindPending = true;
                bindService(msgIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A playlist shell
     * with path, source, saved modes and this class name goes into the manager's static cache
     * first. The intent names the arrays, the JSON file and save-after-expanding. The spinner
     * shown here is hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent msgIntent = new Intent(
          "com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.action.EXPAND",
          null, getApplicationContext(), Audio196033_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio196033/playlist_669193_640835_196033";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = this.getClass().getName();

        Audio196033_PlaylistManager.setCachedPlaylist(expander.build());
        msgIntent.putExtra(
          "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILES_RES_ID",
          R.array.Audio196033_track_files);
        msgIntent.putExtra(
          "com.mivorio.dev640835.app669193.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Audio196033_track_titles);
        msgIntent.putExtra(
          "com.mivorio.dev640835.app669193.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audio196033_track_descriptions);
        msgIntent.putExtra(
          "com.mivorio.dev640835.app669193.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
          R.array.Audio196033_track_types);
        msgIntent.putExtra(
          "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME",
          "Audio196033_playlist.json");
        msgIntent.putExtra(
          "com.mivorio.dev640835.app669193.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
          true);
        startService(msgIntent);
        
        showRefreshProgress();
    }

    /**
     * Asks the manager to read the saved JSON playlist if it is no older than maxAge. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     * onCreate passes one day normally and 0 when track info was being fetched or shown.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent msgIntent = new Intent(
          "com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.action.LOAD",
          null, this, Audio196033_PlaylistManager.class);

        msgIntent.putExtra(
          "com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME",
          "Audio196033_playlist.json");
        msgIntent.putExtra(
          "com.mivorio.dev640835.app669193.PlaylistManager.extra.MAX_AGE_MILLISECS",
          maxAge);
        startService(msgIntent);
    }

    /**
     * Merges the state of the service's playlist (current track and
     * playback state) into the new playlist and hands it to the service.
     */
    private void mergePlaylist(Playlist playlist)
    {
        // The parameter shadows the field. Both receiver calls set the field to the same list
        // first, so this.playlist and playlist are one object there.
        if (audioService == null || playlist == null)
            return;
        
        // A service without a playlist simply receives the new one below.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.sync();
            
            if (!servicePlaylist.isEqualTo(this.playlist))
            {
                // A service playing a different playlist is left untouched, because the method
                // returns before setPlaylist.
                if (!servicePlaylist.isSamePlaylist(playlist))
                    return;

                // The service's index is used only while its item in the new list is the one the
                // service is playing. Otherwise the playing item is looked up in the new list, first as an
                // item and then by URI.
                int index = servicePlaylist.getCurrentIndex();
                
                // Find the service's current track in the new playlist
                if (index == -1 || !AudioItem.areSame(
                  playlist.getItem(index),
                  audioService.getCurrentItem()))
                {
                    AudioItem activeItem = audioService.getCurrentItem();
                    if (activeItem != null)
                    {
                        index = playlist.indexOf(activeItem);
                        if (index == -1)
                        {
                            // If not, check URI instead of identifier
                            index = playlist.indexOf(activeItem.uri);
                        }
                    }
                    else
                        index = -1;
                }
                
                // Example: the service is at index 3 playing item X, and the new list holds X at
                // index 5. The item at 3 differs, so indexOf finds 5 and 5 becomes current. Had X
                // been missing, its URI would be searched next, and a result of -1 changes
                // nothing.
                if (playlist.isValidIndex(index))
                {
                    playlist.setCurrentIndex(index);
                }
            }
            
            // The player state is copied whether or not an index search took place.
            playlist.playerState = audioService.getState();
        }
        
        // Only the retry count is reset here; unlike in playTrack, the resume flag is left as it
        // is.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
    }
    
    /**
     * Ignores null or empty messages. The toast is created once with empty text and then reused.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(Audio196033.this,
                     "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Reports false only when a TelephonyManager exists and says the phone type is NONE; a missing
     * TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager =
          (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	return telephonyManager == null ||
    	  telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when the cache service is bound and a file exists at the path it gives for the URI;
     * false for a null or empty URI. CacheSyncTask calls this from its worker thread.
     */
    private boolean isCachedFile(String uri)
    {
        boolean result = false;
        if (cacheService != null && uri != null && uri.length() > 0)
        {
            File file = new File(cacheService.getFilePath(uri));
            if (file.exists())
                result = true;
        }
        
        return result;
    }

    /**
     * Display name for one of the three RingtoneManager types. Any other type throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String result = null;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result =
                    getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result =
                    getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType);
        }
        return result;
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the position gives an
     * item, the item is not a live stream, and a ringtone is not requested on a device without
     * phone service. Each failure shows a long toast. If all checks pass, SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void saveAsSound(int position, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        boolean storageAvailable =
            Environment.MEDIA_MOUNTED.equals(state);
        if (storageAvailable)
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Unable to save live stream as sound
                        Toast.makeText(Audio196033.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType ==
                      RingtoneManager.TYPE_RINGTONE)
                    {
                        // Unable to save ringtone on a device without phone
                        Toast.makeText(Audio196033.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Let a service set the sound
                        Intent msgIntent =
                          new Intent(Audio196033.this, SetRingtoneService.class);
                        
                        msgIntent.putExtra(
                          "com.mivorio.dev640835.app669193.SetRingtoneService.AUDIO_ITEM",
                          item);
                        msgIntent.putExtra(
                          "com.mivorio.dev640835.app669193.SetRingtoneService.AUDIO_FOLDER",
                          playlist.folder);
                        msgIntent.putExtra(
                          "com.mivorio.dev640835.app669193.SetRingtoneService.RINGTONE_TYPE",
                          ringtoneType);
                        startService(msgIntent);
                    }
                }
                else
                {
                    Toast.makeText(Audio196033.this,
                      R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio196033.this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio196033.this,
                getString(R.string.unable_to_set_no_external_storage,
                        getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    private static boolean firstRun = true;
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 comes back from the write-settings screen. The result code is not used;
     * instead the permission is checked again, and the request goes on to the storage step only
     * while both pending values are still set.
     */
    @Override
    protected void onActivityResult(int requestCode,
      int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // Check that we now have write settings permission
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    // Continue saving the sound
                    ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Before Android M there is no separate write-settings grant to check, so the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
                result = false;
        }
        
        return result;
    }

    /**
     * Decodes context menu choices: the item id is the row position and the group id the action.
     * Groups 1 to 3 first ensure write-settings, then storage, then save the sound. 4 shares and 6
     * fetches track info. 11 and 12 download with or without autoplay, 13 cancels a download, 14
     * and 15 play. 16 and 17 pause or stop the current track of our active playlist. 18 resets the
     * play position and 19 deletes the cached file. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int position = item.getItemId();
        // Items without a row position carry id -1 and belong to the superclass.
        if (position == -1)
          return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
          case 1:
          {
              // Save as ringtone
              if (ringtoneEnabled)
              {
                  if (!canWriteSettings())
                      ensureWriteSettingsPermission(1, position);
                  else
                      ensureStoragePermission(1, position);
              }

              break;
          }

          case 2:
          {
              // Save as notification sound
              if (notificationEnabled)
              {
                  if (!canWriteSettings())
                      ensureWriteSettingsPermission(2, position);
                  else
                      ensureStoragePermission(2, position);
              }
              break;
          }

          case 3:
          {
              // Save as alarm sound
              if (alarmEnabled)
              {
                  if (!canWriteSettings())
                      ensureWriteSettingsPermission(3, position);
                  else
                      ensureStoragePermission(3, position);
              }
              
              break;
          }

          case 4:
          {
              // Share
              if (shareContextEnabled)
              {
                  Intent sendIntent = null;
                  if (playlist != null)
                  {
                      AudioItem track = playlist.getItem(position);
                      if (track != null)
                      {
                          String shareText = buildShareText(track);
                          // Falls back to the listening_to text around the resolved title
                          // resource.
                          if (shareText.length() == 0)
                          {
                              shareText =
                                  getString(R.string.listening_to,
                                          StringResolver.resolve(this, titleResId));
                          }
                          
                          sendIntent = new Intent(Intent.ACTION_SEND);
                          sendIntent.setType("text/plain");
                          sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                      }
                      else
                      {
                          Toast.makeText(Audio196033.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                      }
                  }
                  else
                  {
                      Toast.makeText(Audio196033.this, R.string.error_no_playlist,
                          Toast.LENGTH_LONG).show();
                  }
                  
                  if (sendIntent != null)
                    startActivity(sendIntent);
              }
              
              break;
          }

          case 6:
          {
              // Track information. The information is fetched and the
              // dialog shown in onPrepareDialog.
              if (playlist != null)
              {
                  AudioItem item2 = playlist.getItem(position);
                  if (item2 != null)
                  {
                      item2.type.isLiveStream();
                      // The item is stored before showDialog(3), because onPrepareDialog reads
                      // trackInfoItem to choose and start the fetch task.
                      trackInfoItem = item2;
                      showDialog(3);
                  }
              }
              
              break;
          }

          case 11:
          {
              // Download and play
              if (playlist != null)
              {
                  AudioItem item2 = playlist.getItem(position);
                  // Live streams and items that are not downloadable are never queued for
                  // download.
                  if (item2 != null && item2.isDownloadable() &&
                    !item2.type.isLiveStream())
                  {
                      // A bound cache service is called directly; otherwise the request goes out
                      // as a DOWNLOAD intent, which starts the service when needed.
                      if (cacheService != null)
                      {
                          cacheService.startDownload(item2.uri, false, true);
                      }
                      else
                      {
                          Intent msgIntent = new Intent(
                              "com.mivorio.dev640835.app669193.AudioCache.action.DOWNLOAD",
                              null, this.getApplicationContext(),
                              AudioCacheService.class);
                          msgIntent.putExtra(
                              "com.mivorio.dev640835.app669193.extra.FROM_URI",
                              item2.uri);
                          // With AUTOPLAY true, the cache broadcast that follows carries the flag
                          // back, and AudioCacheServiceReceiver then plays the track.
                          msgIntent.putExtra("com.mivorio.dev640835.app669193.extra.AUTOPLAY",
                              true);
                          startService(msgIntent);
                      }
                  }
              }
              
              break;
          }

          case 12:
          {
              // Download without playing
              if (playlist != null)
              {
                  AudioItem item2 = playlist.getItem(position);
                  if (item2 != null && item2.isDownloadable() &&
                    !item2.type.isLiveStream())
                  {
                      if (cacheService != null)
                      {
                          cacheService.startDownload(item2.uri, false, false);
                      }
                      else
                      {
                          Intent msgIntent = new Intent(
                              "com.mivorio.dev640835.app669193.AudioCache.action.DOWNLOAD",
                              null, this.getApplicationContext(),
                              AudioCacheService.class);
                          msgIntent.putExtra(
                              "com.mivorio.dev640835.app669193.extra.FROM_URI",
                              item2.uri);
                          msgIntent.putExtra("com.mivorio.dev640835.app669193.extra.AUTOPLAY",
                              false);
                          startService(msgIntent);
                      }
                  }
              }
              
              break;
          }

          case 13:
          {
              // Cancel download
              if (playlist != null && cacheService != null)
              {
                  AudioItem item2 = playlist.getItem(position);
                  if (item2 != null)
                  {
                      cacheService.cancelDownload(item2.uri);
                  }
              }
              
              break;
          }

          case 14:
          {
              playTrack(position);
              break;
          }

          case 15:
          {
              playTrack(position);
              break;
          }

          case 16:
          {
              // Pause the selected item if it is the current track
              if (audioService != null && playlist != null)
              {
                  // Pause applies only to the current track of the playlist the service holds; a
                  // row that is not current is ignored. Stop below follows the same rule.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()))
                  {
                      if (playlist.isCurrentIndex(position))
                      {
                          audioService.retryCount = 0;
                          audioService.setResumePlayback(false);
                          Intent msgIntent = new Intent(audioService.getPauseAction(),
                                  null, this, audioService.getClass());
                          startService(msgIntent);
                      }
                  }
              }
              break;
          }

          case 17:
          {
              // Stop the selected item if it is the current track
              if (audioService != null && playlist != null)
              {
                  if (playlist.isSamePlaylist(audioService.getPlaylist()))
                  {
                      if (playlist.isCurrentIndex(position))
                      {
                          audioService.retryCount = 0;
                          audioService.setResumePlayback(false);
                          Intent msgIntent = new Intent(audioService.getStopAction(),
                                  null, this, audioService.getClass());
                          startService(msgIntent);
                      }
                  }
              }
              break;
          }

          case 18:
          {
              // Reset the play position of the selected item
              if (audioService != null && playlist != null)
              {
                  boolean modified = false;
                  // The current track of the active list is also sought back to the start. Any
                  // other track only has its stored position cleared, which needs the cache
                  // service to be bound.
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                  {
                      audioService.retryCount = 0;
                      audioService.setResumePlayback(false);
                      audioService.seekTo(0);
                      if (cacheService != null)
                      {
                          cacheService.setPlaybackPosition(
                                  playlist.getItemUri(position),
                                  0);
                      }
                      modified = true;
                  }
                  else if (cacheService != null)
                  {
                      cacheService.setPlaybackPosition(
                        playlist.getItemUri(position),
                        0);
                      modified = true;
                  }

                  // The list is redrawn only when something changed, so the rows show the reset
                  // position.
                  if (modified)
                  {
                      RecyclerView.Adapter adapter = recyclerView.getAdapter();
                      if (adapter != null)
                          adapter.notifyDataSetChanged();
                  }
              }
              
              break;
          }

          case 19:
          {
              // Delete cached file
              if (playlist != null)
              {
                  AudioItem item2 = playlist.getItem(position);
                  if (item2 != null)
                  {
                      if (cacheService != null)
                      {
                          cacheService.deleteItem(item2.uri);
                      }
                      else
                      {
                          Intent msgIntent = new Intent(
                              "com.mivorio.dev640835.app669193.AudioCache.action.DELETE",
                              null, this.getApplicationContext(),
                              AudioCacheService.class);
                          msgIntent.putExtra("com.mivorio.dev640835.app669193.extra.FROM_URI",
                              item2.uri);
                          startService(msgIntent);
                      }
                  }
              }
              
              break;
          }
          
          default:
            return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    /**
     * Handles the control buttons. Play hands the playlist to the service and sends the current
     * index; pause and stop forward the matching actions. Previous and next go to the service when
     * our list is active; otherwise they only move the list's current index and redraw. Shuffle
     * toggles between SHUFFLE and SEQUENTIAL, and repeat cycles through its modes; both read the
     * saved preference first.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
                // Start playing current or selected list
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // Without a playlist the index sent is 0; with one, getCurrentIndex is sent as
                    // it is.
                    int playTrackIndex = 0;
                    if (playlist != null)
                        playTrackIndex = playlist.getCurrentIndex();
                    
                    Intent msgIntent = new Intent(audioService.getPlayAction(),
                      null, Audio196033.this, audioService.getClass());
                    msgIntent.putExtra(
                      "com.mivorio.dev640835.app669193.extra.TRACK_INDEX",
                      playTrackIndex);
                    msgIntent.putExtra(
                      "com.mivorio.dev640835.app669193.extra.PLAYER_TYPE", 
                      0);
                    startService(msgIntent);
                }
    	        break;
    	        
            case R.id.pause:
                if (audioService != null)
                {
                    Intent msgIntent = new Intent(
                      audioService.getPauseAction(), null, Audio196033.this,
                      audioService.getClass());
                    
                    startService(msgIntent);
                }
    	        break;
    	        
    	    case R.id.stop:
    	    	if (audioService != null)
    	    	{
    	    	    Intent msgIntent = new Intent(audioService.getStopAction(),
                      null, Audio196033.this, audioService.getClass());
    	    	    
    	    		startService(msgIntent);
    	    	}
    	        break;
    	        
    	    case R.id.prev:
                // isPlaylistActive being true implies that audioService is not null.
                if (isPlaylistActive())
                {
                   Intent msgIntent = new Intent(audioService.getRewindAction(),
                     null, Audio196033.this, audioService.getClass());
                   
                   startService(msgIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Audio196033.this, R.string.error_no_playlist,
                          Toast.LENGTH_LONG).show();
                    }
                }
                break;
                
    	    case R.id.next:
                if (isPlaylistActive())
                {
                    Intent msgIntent = new Intent(audioService.getSkipAction(),
                      null, Audio196033.this, audioService.getClass());
                    
                    startService(msgIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        	adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Audio196033.this, R.string.error_no_playlist,
                          Toast.LENGTH_LONG).show();
                    }
                }
                break;
                
    	    case R.id.indicator_shuffle:
    	    {
    	        // Toggle shuffle mode
                Playlist.ShuffleMode prefsMode = getSavedShuffleMode();
                if (prefsMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                      getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                      getString(R.string.audio_shuffle_is_off));
                }
    	        break;
    	    }

    	    case R.id.indicator_repeat:
    	    {
                Playlist.RepeatMode prefsMode = getSavedRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (prefsMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
                        break;
                        
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                          getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, 
                          getString(R.string.repeat_is_off));
                        break;
                }
    	        break;
    	    }
    	}
    }

    /**
     * Inflates and wires the controls, sets up the list, restores track info and menu flags, and
     * decides where the playlist comes from. If the manager is already loading or expanding, no
     * new request is made. Otherwise an expandable playlist is requested from the manager and a
     * plain one is built at once from resource arrays. Volume keys, ads, rotation and colors are
     * set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio196033_activity_title);

      // Inflate the music controls
      {
          ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
          if (stub != null)
          {
              // Inflate it
              stub.setLayoutResource(R.layout.music_controls);
              // With NO_ID the inflated view keeps the id from its own layout instead of taking
              // the stub's id.
              stub.setInflatedId(View.NO_ID);
              // inflate returns the inflated root view; if it returns null, the stub is hidden.
              if (stub.inflate() == null)
                  // We don't want to show it at all
                  stub.setVisibility(View.GONE);
          }
      }
      
      if (playButton == null)
          playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
          playButton.setOnClickListener(this);

      if (pauseButton == null)
          pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
          pauseButton.setOnClickListener(this);

      ImageButton ib = (ImageButton)findViewById(R.id.prev);
      if (ib != null)
          ib.setOnClickListener(this);

      ib = (ImageButton)findViewById(R.id.next);
      if (ib != null)
          ib.setOnClickListener(this);

      ib = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (ib != null)
          ib.setOnClickListener(this);

      ib = (ImageButton)findViewById(R.id.indicator_repeat);
      if (ib != null)
          ib.setOnClickListener(this);
            
          // A saved bundle means the activity is being recreated, for example after rotation. The
          // track info and the menu flags are then read back under the keys onSaveInstanceState
          // writes.
          boolean restoringState =
            savedInstanceState != null;

          recyclerView = (RecyclerView)findViewById(R.id.recycler);
          recyclerView.setHasFixedSize(true);
          layoutManager = new LinearLayoutManager(this);
          recyclerView.setLayoutManager(layoutManager);

          boolean gettingTrackInfo = false;

          if (restoringState)
          {
              showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
              // Key must match "LastBad7Html" in onSaveInstanceState.
              lastBadHtml = savedInstanceState.getString("LastBad7Html");

              // A stored item means a fetch was in progress, and gettingTrackInfo then makes the
              // playlist load ignore the saved file's age.
              trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
              if (trackInfoItem != null)
                gettingTrackInfo = true;

              trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
              trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
              trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
              trackInfoYear = savedInstanceState.getString("TrackInfoYear");
              trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
              trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
              trackInfoScrollY =
                  savedInstanceState.getInt("TrackInfoScrollY", 0);
              // The last title appears again at once, before the service reports one.
              statusText = savedInstanceState.getString("StatusText");
              if (statusText != null)
                  setTrackTitle(statusText);

              startProgressWhenReady =
              savedInstanceState.getBoolean("StartProgressWhenActionReady");
              needRefreshAction =
              savedInstanceState.getBoolean("NeedRefreshAction");
              playlistExpandable =
              savedInstanceState.getBoolean("PlaylistIsExpandable");
          }

          pendingRefresh = false;
          // After a rotation the manager may still be working for the previous instance. In that
          // case no new request is started, and this instance waits for the broadcast.
          if (!Audio196033_PlaylistManager.isLoadingOrExpanding(this))
          {
              playlistExpandable = Playlist.isExpandable(
                      this, R.array.Audio196033_track_types,
                      R.array.Audio196033_track_files);
              if (playlistExpandable)
              {
                  needRefreshAction = true;
                  // One day, which is 86,400,000 ms; it drops to 0 while track info is showing or
                  // being fetched.
                  long maxAge = DateUtils.DAY_IN_MILLIS;
                  if (showingTrackInfo || gettingTrackInfo)
                      maxAge = 0;
                  loadPlaylist(maxAge);
              }
              else
              {
                  // A non-expandable playlist needs no manager: its tracks come straight from the
                  // arrays and the list is filled at once.
                  Playlist.PlaylistExpander expander =
                      new Playlist.PlaylistExpander(this);
                  expander.path = "Audio196033/playlist_669193_640835_196033";
                  Playlist.PlaylistExpander resourceExpander =
                      expander.addTracks(
                      this, R.array.Audio196033_track_files,
                      R.array.Audio196033_track_titles,
                      R.array.Audio196033_track_descriptions,
                      R.array.Audio196033_track_types);
                  resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                  resourceExpander.shuffleMode = getSavedShuffleMode();
                  resourceExpander.repeatMode = getSavedRepeatMode();
                  resourceExpander.activityClassName = this.getClass().getName();
                  playlist = resourceExpander.build();
                  refreshList();
              }
          }
          else
          {
              // Playlist is loading so update state on what to do
              if (savedInstanceState == null)
              {
                  // On a fresh start both flags take the expandability of the arrays; on
                  // recreation they were restored from the bundle above.
                  needRefreshAction = playlistExpandable =
                      Playlist.isExpandable(this,
                          R.array.Audio196033_track_types,
                              R.array.Audio196033_track_files);
              }
              
              // May still be expanding
              if (Audio196033_PlaylistManager.isExpanding(this))
                  showRefreshProgress();
          }

          // Ensure that volume control is wired to stream we want to control.
          setVolumeControlStream(AudioManager.STREAM_MUSIC);

          LinearLayout contentAdLayout = (LinearLayout)findViewById(
                  R.id.contentAdLayout);
          ActivityTracker.setupAds(this, contentAdLayout, AdConfig.Position.CONTENT);

          Display display =
              ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
          if (display != null)
              lastRotation = display.getRotation();
          
          // -1 tells applyThemeColors that no swatch is known yet; onToolbarSwatchReady repaints
          // later.
          applyThemeColors(-1);
    }

    /**
     * This binds to AudioService and AudioCacheService, registers the four receivers and
     * refreshes the controls. onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
       super.onStart();
       playerMode = PodcastPreferences.getPlayMode(this);

       // Binds only when neither bound nor already binding, so repeated starts do not stack
       // bindings.
       if (!serviceBound && !bindPending)
       {
           bindPending = true;
           
           Intent msgIntent = new Intent(
             "com.mivorio.dev640835.app669193.audio.action.START", null, this,
             AudioService.class);
           
           msgIntent.putExtra(
             "com.mivorio.dev640835.app669193.extra.PLAYER_TYPE", 0);
           bindService(msgIntent, audioConnection, Context.BIND_AUTO_CREATE);
       }
       // The flag takes the return value of bindService, so a failed bind leaves it false and
       // onStop does not unbind.
       if (!cacheServiceBound)
           cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
             cacheConnection, Context.BIND_AUTO_CREATE);
       
       // The audio service broadcasts state, now-playing text, position, track changes and errors;
       // all five go to one receiver.
       if (audioServiceReceiver == null)
       {
           IntentFilter filter = new IntentFilter(
             "com.mivorio.dev640835.app669193.broadcast.STATE_CHANGED");
           filter.addAction(
             "com.mivorio.dev640835.app669193.broadcast.NOW_PLAYING_TEXT_CHANGED");
           filter.addAction("com.mivorio.dev640835.app669193.broadcast.POSITION_CHANGED");
           filter.addAction("com.mivorio.dev640835.app669193.broadcast.TRACK_CHANGED");
           filter.addAction("com.mivorio.dev640835.app669193.broadcast.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);
           
           audioServiceReceiver = new AudioServiceReceiver();
           if (audioServiceReceiver != null)
               registerReceiver(audioServiceReceiver, filter);
       }
       
       if (cacheReceiver == null)
       {
           IntentFilter filter = new IntentFilter(
             "com.mivorio.dev640835.app669193.AudioCache.broadcast.DOWNLOADED");
           filter.addAction("com.mivorio.dev640835.app669193.AudioCache.broadcast.ALREADY_IN_CACHE");
           filter.addCategory(Intent.CATEGORY_DEFAULT);
           cacheReceiver = new AudioCacheServiceReceiver();
           registerReceiver(cacheReceiver, filter);
       }
       
       if (ringtoneReceiver == null)
       {
           IntentFilter filter =
             new IntentFilter(
                     "com.mivorio.dev640835.app669193.SetRingtoneService.RINGTONE_SET");
           filter.addAction("com.mivorio.dev640835.app669193.SetRingtoneService.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);
           ringtoneReceiver = new SetRingtoneReceiver();
           if (ringtoneReceiver != null)
               registerReceiver(ringtoneReceiver, filter);
       }

       if (playlistManagerReceiver == null)
       {
           IntentFilter filter =
             new IntentFilter(
               "com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.broadcast.PLAYLIST_LOADED");
           filter.addAction(
               "com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
           filter.addAction(
               "com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.broadcast.PLAYLIST_SAVED");
           filter.addAction(
               "com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
           filter.addAction(
               "com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.broadcast.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);
           playlistManagerReceiver = new PlaylistManagerReceiver();
           if (playlistManagerReceiver != null)
               registerReceiver(playlistManagerReceiver, filter);
       }

       // On a first start this runs before the connection arrives, so the bar stays disabled until
       // onServiceConnected calls updateSeekBar again.
       updateSeekBar();
    }

    /**
     * A swatch of -1 leaves the background of the controls alone. The text color is passed on, and
     * a text color of -1 makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            controlsBackgroundColor = swatchColor;

            LinearLayout lv = (LinearLayout)findViewById(R.id.music_controls);
            if (lv != null)
              lv.setBackgroundColor(controlsBackgroundColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onResume()
    {
      super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Request codes 1 to 3 are the pending types from ensureStoragePermission. A granted result
     * saves the pending track as the matching sound; a denied or empty result does nothing. The
     * pending values are cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    saveAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The share item is forced into the action bar with an icon, or removed. The refresh item is
     * kept only for expandable playlists and then replays a spinner requested earlier. When the
     * item is removed, refreshMenuItem becomes null, so later spinner requests are deferred.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
      MenuInflater infl = getMenuInflater();
      infl.inflate(R.menu.audio_list_options_menu, menu);
      if (shareMenuEnabled)
      {
          MenuItem item = menu.findItem(R.id.share);
          if (item != null)
          {
              item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
                item.setShowAsAction(
                  MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(
                  R.drawable.ic_share_black_24dp);
            }
          }
      }
      else
        menu.removeItem(R.id.share);

      if (needRefreshAction)
      {
          refreshMenuItem =
            menu.findItem(R.id.refresh);
          if (startProgressWhenReady)
            showRefreshProgress();
      }
      else
      {
          refreshMenuItem = null;
          menu.removeItem(R.id.refresh);
      }
        
        return super.onCreateOptionsMenu(infl, menu, false);
    }

    /**
     * Each time the menu opens, this checks the radio items that match the saved shuffle and
     * repeat modes, so the menu agrees with the toggle buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null)
      {
          SubMenu subMenu = menuItem.getSubMenu();
          if (subMenu != null)
          {
          	Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            int itemId = (shuffleMode ==
              Playlist.ShuffleMode.SEQUENTIAL) ?
              R.id.shuffle_mode_off :
              R.id.shuffle_mode_on;
            MenuItem item = subMenu.findItem(itemId);
            if (item != null)
              item.setChecked(true);
          }
      }
      
      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null)
      {
          SubMenu subMenu = menuItem.getSubMenu();
          if (subMenu != null)
          {
          	Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
                case OFF:
                  itemId = R.id.repeat_mode_off;
                  break;

                case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;

                case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;
            }

            MenuItem item = subMenu.findItem(itemId);
            if (item != null)
              item.setChecked(true);
          }
      }
        
      return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With the refresh item present, the spinner replaces its icon at once; otherwise the request
     * is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
      if (refreshMenuItem != null)
      {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
          startProgressWhenReady = false;
      }
      else
          startProgressWhenReady = true;
    }

    /**
     * Also drops a deferred request, so a spinner requested earlier does not appear after the work
     * is done.
     */
    private void hideRefreshProgress()
    {
      if (refreshMenuItem != null)
          MenuItemCompat.setActionView(refreshMenuItem, (View)null);
      startProgressWhenReady = false;
    }

	/**
	 * On return from the background, an expandable playlist checks the manager's status: EXPANDED
	 * expands again and SAVED reloads with a one-day limit. Other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Ask the playlist manager if there is a newer playlist
		if (playlistExpandable)
		{
		    ActivityTracker.onActivityRestart();
		    
		    PlaylistStatus status =
		      Audio196033_PlaylistManager.getStatus(this);
		    if (status == PlaylistStatus.EXPANDED)
		      expandPlaylist();
		    else if (status == PlaylistStatus.SAVED)
		      loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // List position and current track are stored on every pause for refreshList to restore.
        saveListState();
        retainingInstance = false;
    }

    /**
     * A running fetch is cancelled so its result no longer reaches this activity, and the service
     * reference is dropped.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters all four receivers and forgets
     * the cached views. Each step is guarded by its flag or null check.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable && !
          Audio196033_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Including bindPending also releases a binding whose connection has not arrived yet.
        if (serviceBound || bindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The next updateSeekBar looks these views up again and writes the title once more.
        trackTitleView = null;
        seekBar = null;
        
        // Make sure no progress spinner stays visible
        hideRefreshProgress();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the info dialog's
     * scroll view while it is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(
                R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY",
                    trackInfoScrollY);
            }            	
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString(
            "TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
          startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }

    /**
     * Refresh saves the list state and expands the playlist. The shuffle items set the mode and
     * leave handled false, so the superclass also sees them. The repeat items are handled only
     * when a playlist exists. goto_current_track only shows a toast, stop goes to the service, and
     * share builds its text from the service's track, else from our current item, else from the
     * title resource.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean handled = true;
        
        switch (item.getItemId())
        {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                break;
                
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

    		case R.id.goto_current_track:
    			Toast.makeText(Audio196033.this, R.string.no_current_track,
                  Toast.LENGTH_LONG).show();
    			break;
    			
    		case R.id.stop:
    			if (audioService != null)
    			{
                    Intent msgIntent = new Intent(audioService.getStopAction(),
                      null, Audio196033.this, audioService.getClass());
    			    
    				startService(msgIntent);
    			}
    			break;

    		case R.id.share:
    		{
    			String shareText = "";
    			// A prepared service supplies the now-playing text, which is ignored when it
    			// equals the no_track placeholder, and a shareable URI from its current item.
    			if (audioService != null && audioService.isPrepared())
    			{
	    			String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && 
					  !trackName.equals(getString(R.string.no_track)))
						shareText =
                                    getString(R.string.listening_to,
                                    trackName);
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareableLink())
					{
	                	if (shareText.length() > 0)
	                		shareText += " ";
	
	                	shareText += currentItem.uri;
					}
    			}
                else if (playlist != null)
                {
                    // Without a prepared service, our playlist's current item is described by
                    // buildShareText; -1 means there is no current item.
                    if (playlist.getCurrentIndex() != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildShareText(currentItem);
                    }
                }

                if (shareText.length() == 0)
                {
                    shareText =
                                  getString(R.string.listening_to,
                                          StringResolver.resolve(this, titleResId));
                }
    			
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        		startActivity(sendIntent);
    			break;
    		}
            
    		default:
				handled = false;
				break;
    	}
        
        // Unhandled items still reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Dialog 2 shows track info in a view kept in trackInfoView for refreshTrackInfoLabels; its OK
     * button and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops the fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                  R.layout.audio_track_info, null);
                
                // Build a dialog to show the information
                android.support.v7.app.AlertDialog.Builder builder =
                  new android.support.v7.app.AlertDialog.Builder(this);
                result = builder.setCancelable(true).setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3:
            {
                ProgressDialog dlg = new ProgressDialog(this);
                result = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog drops the managed dialog, so the next showDialog(3)
                            // builds it again.
                            removeDialog(3);
                        }
                    }
                });
                
                break;
            }
                
            default:
                result = super.onCreateDialog(id);
                break;
        }
        
        return result;
    }
    
    /**
     * Fills dialog 2's views from the trackInfo fields; before the dialog has been created there
     * are no views to fill.
     */
    void refreshTrackInfoLabels()
    {
        if (trackInfoView != null)
        {
            TextView labelView = (TextView)trackInfoView.findViewById(
              R.id.title_text);
            if (labelView != null)
            {
                String title;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    title = trackInfoTitle;
                else
                    title =
                      getString(R.string.track_has_no_title);
                labelView.setText(title);
            }
            
            View headView = null;
            View lineView = null;
            
            // Each optional field (artist, album, year, shoutcast, description) shows its heading,
            // divider and text only when non-empty and hides all three otherwise, so an empty
            // section takes no space.
            headView =
                trackInfoView.findViewById(R.id.artist_heading);
            lineView =
                trackInfoView.findViewById(R.id.artist_line);
                TextView textView =
             (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)    
            {
                if (headView != null)
                    headView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headView != null)
                    headView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            
            headView =
                trackInfoView.findViewById(R.id.album_heading);
            lineView =
                trackInfoView.findViewById(R.id.album_line);
            textView =
                (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (headView != null)
                    headView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headView != null)
                    headView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            
            headView =
                trackInfoView.findViewById(R.id.year_heading);
            lineView =
                trackInfoView.findViewById(R.id.year_line);
            textView =
                (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (headView != null)
                    headView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headView != null)
                    headView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            
            headView =
                trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView =
                trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
             (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (headView != null)
                    headView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headView != null)
                    headView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            
            headView =
                trackInfoView.findViewById(R.id.description_heading);
            lineView =
                trackInfoView.findViewById(R.id.description_line);
                textView =
             (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (headView != null)
                    headView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                      (ScrollView)trackInfoView.findViewById(
                        R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted, so the saved scroll offset is applied after the new text has
                        // been laid out.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }                
                }
            }
            else
            {
                if (headView != null)
                    headView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dialog 2 is filled only while showingTrackInfo is true. Dialog 3 starts a fetch for
     * trackInfoItem. A live stream uses MetadataFetchTask unless its URI equals lastBadHtml, in
     * which case the item's own data shows at once. An asset file is read through AssetInfoTask,
     * and any other file goes to RemoteMetadataTask. Without an item the progress dialog is
     * removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo)
                refreshTrackInfoLabels();
        }
        else if (id == 3)
        {
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // This is a live stream item
                    if (hasNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        MetadataFetchTask.ResultListener listener = new TrackLoadResultListener(this, item);
                        trackInfoTask = new MetadataFetchTask(listener);
                        ((MetadataFetchTask)trackInfoTask).execute(
                          new String[] {item.uri});    
                    }
                    else
                    {
                        // A URI equal to lastBadHtml starts no fetch; TrackInfoShowRunnable is
                        // posted for the item instead.
                        handler.post(new TrackInfoShowRunnable(this, item));
                    }
                }
                else
                {
                    // This is a file item
                    trackInfoItem = item;
                    InfoListener listener = new TrackInfoReadyListener(this, item);
                    if (item.isAsset())
                    {
                        // This is an asset file
                        boolean canGetTrackInfo = false;
                        trackInfoTask = new AssetInfoTask(listener);
                        try
                        {
                            String assetPath = item.uri;
                            String folder =
                              playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the URI alone.
                            if (folder == null || "".equals(folder))
                              assetPath = item.uri;
                            else
                              assetPath = folder + "/" + item.uri;
                            
                            // openFd throws IOException, for instance for a missing asset, and
                            // canGetTrackInfo then stays false.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        	((AssetInfoTask)trackInfoTask).execute(
                        	  new AssetFileDescriptor[] { afd });
                        	canGetTrackInfo = true;
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                        }
                        
                        // On failure the pending request is cleared and TrackInfoShowRunnable is
                        // posted for the item.
                        if (!canGetTrackInfo)
                        {
                            // We couldn't get info. Clear the request data.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoShowRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // This is a remote file
                        trackInfoTask = new RemoteMetadataTask(listener);
                        ((RemoteMetadataTask)trackInfoTask).execute(
                          new String[] {item.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // Posted, so the removal runs after this prepare call has returned.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * The view is found lazily and kept; a missing view drops the text.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText keeps the last title for the saved state and for the no_track checks in the
     * receiver.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }
    
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    
    /**
     * Updates the controls from service broadcasts, but only while the service holds our playlist;
     * otherwise every broadcast is ignored. After a STATE_CHANGED the list is redrawn so the rows
     * show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
		    if (isPlaylistActive())
		    {
	            if ("com.mivorio.dev640835.app669193.broadcast.STATE_CHANGED".equals(action))
	            {
	                String stateDescriptor = intent.getStringExtra(
	                  "com.mivorio.dev640835.app669193.extra.STATE");
	                intent.getIntExtra(
                            "com.mivorio.dev640835.app669193.extra.PLAYER_TYPE", 0);
	
	                // valueOf needs the STATE extra to hold an exact PlaybackState name.
	                AudioService.PlaybackState state =
	                    AudioService.PlaybackState.valueOf(stateDescriptor);
	                switch (state)
	                {
	                    case Playing:
	                    {
	                        // updateSeekBar restarts progressUpdater. The blink stops and the time
	                        // is forced visible, because the timer may have stopped on a hidden
	                        // tick.
	                        updateSeekBar();    
                            updatePlayPauseButtons(true);
	
	                        if (blinkTimer != null && currentTimeView != null)
	                        {
	                            blinkTimer.stop();
	                            currentTimeView.setVisibility(View.VISIBLE);
	                        }
	                        break;
	                    }
	                    
	                    // Paused brings back the play button and starts the blink; progressUpdater
	                    // stops on its own.
	                    case Paused:
	                    {
	                        updatePlayPauseButtons(false);
	
	                        if (blinkTimer != null)
	                            blinkTimer.start();
	                        break;
	                    }
	                    
	                    // Preparing takes the title from the service, shows the pause button and
	                    // resets the times to 0:00.
	                    case Preparing:
	                    {
	                        if (audioService != null)
	                            setTrackTitle(audioService.getNowPlayingText());

	                        updatePlayPauseButtons(true);
	                        
	                        if (blinkTimer != null && currentTimeView != null)
	                        {
		                        blinkTimer.stop();
		                        currentTimeView.setVisibility(View.VISIBLE);
	                        }
	
	                        if (seekBar != null)
                                seekBar.setProgress(0);
	                        setCurrentTimeText("0:00");
	                        break;
	                    }
	                    
	                    // Stopped looks the bar up again before resetting it, because onStop may
	                    // have set it to null.
	                    case Stopped:
	                    {
	                        if (seekBar == null)
	                            seekBar = 
	                              (SeekBar)findViewById(R.id.seekbar);  
	                        if (seekBar != null)
	                            seekBar.setProgress(0);
	                            
	                        setCurrentTimeText("0:00");
	
	                        updatePlayPauseButtons(false);
	                        
	                        if (blinkTimer != null && currentTimeView != null)
	                        {
	                            blinkTimer.stop();
	                            currentTimeView.setVisibility(View.VISIBLE);
	                        }
	
	                        // Clear the title unless it shows that there is no track
	                        if (statusText != null &&
	                          !statusText.equals(getString(R.string.no_track)))
	                            setTrackTitle("");
	                        break;
	                    }
	                }
	
	                RecyclerView.Adapter listAdapter =
	                  recyclerView.getAdapter();
	                if (listAdapter != null)
	                    listAdapter.notifyDataSetChanged();
	            }
	            else if ("com.mivorio.dev640835.app669193.broadcast.POSITION_CHANGED".equals(action))
	            {
	                // Progress set here arrives with fromUser false, so it does not turn back into
	                // a seek.
	                if (seekBar != null)
	                {
	                    int progress = intent.getIntExtra(
	                      "com.mivorio.dev640835.app669193.extra.SEEK_POSITION", 0);
	                    seekBar.setProgress(progress);
	                    setCurrentTimeText(TimeFormatter.format(progress));
	                }
	            }
	            else if ("com.mivorio.dev640835.app669193.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
              {
                  String nowPlayingTxt = intent.getStringExtra(
                    "com.mivorio.dev640835.app669193.extra.NOW_PLAYING_TEXT");
  
                  // Empty text becomes the no_track placeholder. While stopped, any other text is
                  // replaced by empty text unless the title already shows the placeholder.
                  if (nowPlayingTxt == null || nowPlayingTxt.length() == 0)
                      nowPlayingTxt = getString(R.string.no_track);
                  else if (audioService != null && audioService.getState() == 
                    AudioService.PlaybackState.Stopped)
                  {
                      // A stopped player clears the text unless it shows
                      // that there is no track
                      if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                          nowPlayingTxt = "";
                  }
                  setTrackTitle(nowPlayingTxt);
              }
              else if ("com.mivorio.dev640835.app669193.broadcast.TRACK_CHANGED".equals(action))
              {
              }
              else if ("com.mivorio.dev640835.app669193.broadcast.ERROR".equals(action))
              {
                  // The error text takes the title's place.
                  String errorMessage = intent.getStringExtra(
                    "com.mivorio.dev640835.app669193.extra.ERROR_MESSAGE");
                  if (errorMessage != null)
                      setTrackTitle(errorMessage);                
              }
		    }
		}   	
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app669193.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev640835.app669193.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Registered in onStart for the DOWNLOADED and ALREADY_IN_CACHE broadcasts and unregistered in
     * onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The filter takes only DOWNLOADED and ALREADY_IN_CACHE: an AUTOPLAY request plays its
            // track as the "Play" entry does, when the track is in this playlist.
            if (playlist != null && intent.getBooleanExtra(
              "com.mivorio.dev640835.app669193.extra.AUTOPLAY", false))
            {
                // indexOf by URI returns -1 when the track is not in this playlist, and then
                // nothing plays.
                int index = playlist.indexOf(intent.getStringExtra(
                  "com.mivorio.dev640835.app669193.extra.FROM_URI"));
                if (index >= 0)
                    playTrack(index);
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both adopt the cached playlist with the
     * saved modes, merge it with the service state, refresh the list and indicators, and hand it
     * to a service that was running our list. LOADED also saves the list back and refreshes the
     * seek bar and blink; EXPANDED hides the spinner. NOT_LOADED falls back to expanding, and an
     * ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares against the old
                // list; a service with no playlist counts as running ours.
                boolean playlistIsRunning = audioService != null &&
                  (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the playlist we cached in the manager class
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist downloadedPlaylist =
                  Audio196033_PlaylistManager.getCachedPlaylist();
                if (downloadedPlaylist != null)
                {
                    // The saved modes override whatever modes the loaded file held.
                    playlist = downloadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // mergePlaylist also reads the field, which now points to this same list.
                    mergePlaylist(playlist);

                    // refreshList() starts track from zero if a refresh is pending
                    refreshList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    
                    // The loaded list is written back to the JSON file.
                    savePlaylist();

                    if (playlistIsRunning)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    
                    // A paused track keeps the current time blinking
                    if (audioService != null)
                    {
                        if (isPlaylistActive())
                        {
		                    if (audioService.getState() ==
		                      AudioService.PlaybackState.Paused)
		                    {
		                        if (blinkTimer != null)
		                            blinkTimer.start();
	                        }
		                }
		            }
                }
            }
            else if ("com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist instead; it is saved after expanding
                expandPlaylist();
            }
            else if ("com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistIsRunning = audioService != null &&
                  (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the playlist we cached in the manager class
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist downloadedPlaylist =
                  Audio196033_PlaylistManager.getCachedPlaylist();
                if (downloadedPlaylist != null)
                {
                    playlist = downloadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    mergePlaylist(playlist);

                    // refreshList() starts track from zero if a refresh is pending
                    refreshList();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playlistIsRunning)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner goes away even when no playlist was cached.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev640835.app669193.Audio196033.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra(
                    "com.mivorio.dev640835.app669193.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf on the STATUS extra throws for a name that is not a PlaylistStatus
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the
     * player and with the files on disk.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; doInBackground reads its fields from a worker
         * thread.
         */
        Audio196033 activity;
        
        /**
         * Walks the playlist and returns true when any cache entry changed. With the audio service
         * bound, a downloaded entry loses its downloaded flag when there is no network or no file.
         * Queued entries start downloading when allowed. Entries marked playing or streaming that
         * are not the running track become STOPPED. The running track takes PLAYING, STREAMING or
         * PAUSED from the player. Without the service, only the downloaded check runs.
         * Cancellation ends the loop between items.
         */
        @Override
        protected Object doInBackground(Object... params)
        {
            boolean result = false;
            
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean networkAvailable = NetworkChecker.isAvailable();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
                
                if (activity.audioService != null)
                {
                    boolean playlistIsRunning =
                      activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Used as the playing track when our list is not running, so isSameTrack
                    // always receives an item.
                    AudioItem playingTrack = AudioItem.empty();
                    if (playlistIsRunning)
                        playingTrack = activity.audioService.getCurrentItem();    
                    
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        
                        String itemUri = item.uri;
                        // isSameTrack decides which single row counts as the running track.
                        boolean isRunningTrack = item.isSameTrack(playingTrack);
                        
                        if (activity.cacheService.hasItem(itemUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                            // A file that is no longer on disk is no longer
                            // downloaded
                            if (cacheItem.downloaded)
                            {
                                // Missing network or a missing file clears the downloaded flag.
                                if (!networkAvailable || !activity.isCachedFile(itemUri))
                                {
                                    activity.cacheService.setItemDownloaded(itemUri, false);
                                    result = true;
                                }
                            }

                            CacheItem.Status status = cacheItem.status;
                            // Queued entries start only when the network checker allows downloads;
                            // live streams and items that are not downloadable stay queued.
                            if (downloadAllowed && status == CacheItem.Status.QUEUED)
                            {
                                // Start downloading queued items
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.startDownload(item.uri, false, false);
                            }
                            else if (status == CacheItem.Status.PLAYING ||
                              status == CacheItem.Status.STREAMING)
                            {
                                // Stop items that are marked as playing but
                                // aren't the current track
                                if (!playlistIsRunning || !isRunningTrack)
                                {
                                    activity.cacheService.setItemStatus(itemUri, 
                                      CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        
                        // Mark the current track with the player's state
                        if (playlistIsRunning && isRunningTrack)
                        {
                            // isPlaying is checked before isPaused, and a stopped player sets
                            // nothing for the running track. Each status written here counts as a
                            // change, even when the entry already had that status.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setItemStatus(itemUri,
                                      CacheItem.Status.STREAMING);
                                    result = true;
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(itemUri,
                                      CacheItem.Status.PLAYING);
                                    result = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(itemUri,
                                  CacheItem.Status.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // No service is running so verify that all downloaded
                    // items exist on disk
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        
                        String itemUri = item.uri;

                        if (activity.cacheService.hasItem(itemUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                            if (cacheItem.downloaded)
                            {
                                if (!networkAvailable || !activity.isCachedFile(itemUri))
                                {
                                    activity.cacheService.setItemDownloaded(itemUri, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // The Boolean reaches onPostExecute as its result.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A cancelled task never redraws; otherwise the list is redrawn only when something
            // changed.
            if (!isCancelled())
            {
                boolean modified = ((Boolean)result).booleanValue();
                if (modified)
                {
                    if (activity.recyclerView != null)
                    {
                      RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                      if (adapter != null)
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected void onCancelled()
        {
        }
    }

    // The track info fields
    int trackInfoScrollY;
    
    /**
     * Texts shown in dialog 2. setTrackInfo fills them, and onSaveInstanceState and onCreate carry
     * them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
     * labels only while this is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose information is being fetched. It is non-null while a fetch runs and is saved
     * under "GettingTrackInfo".
     */
    AudioItem trackInfoItem;
    /**
     * View inflated in onCreateDialog(2); null until that dialog exists.
     */
    private View trackInfoView;
    /**
     * The running fetch task, set to a MetadataFetchTask, AssetInfoTask or RemoteMetadataTask. It
     * is cancelled on destroy or when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    
    // The last page that gave no usable metadata
    volatile String lastBadHtml;
    /**
     * Last title passed to setTrackTitle.
     */
    private String statusText;

    /**
     * A null or empty result keeps only the item title and empties the shoutcast field. Otherwise
     * the fetched song title follows the item title after two line separators, and the shoutcast
     * field lists status, current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are always emptied, and the description comes from the item. Example:
     * item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune".
     */
    private void setTrackInfo(AudioItem item, DownloadResult result)
    {
        if (result == null || result == DownloadResult.empty())
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String lineSeparator =
                System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = item.title +
                lineSeparator + lineSeparator + result.getSongTitle();
            else
                trackInfoTitle = item.title;
            
            String status = "";
            // Any non-zero status counts as online.
            if (result.status != 0)
                status =
                 getString(R.string.metadata_status_online);
            else
                status =
                 getString(R.string.metadata_status_offline);
            status += lineSeparator;
            status += getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners);
            status +=  lineSeparator;
            status += getString(R.string.metadata_peak_listeners,
                result.peakListeners);
            status +=  lineSeparator;
            status += getString(R.string.metadata_max_listeners,
                result.maxListeners);
            status +=  lineSeparator;
            status +=  getString(R.string.metadata_bitrate, result.bitrate);
            trackInfoShoutcast = status;
        }
        trackInfoArtist = ""; 
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * True only for a non-null string that differs from lastBadHtml, and false for null, so no
     * fetch starts for a null URI. Example: with lastBadHtml "a", the argument "b" gives true and
     * "a" gives false.
     */
    private boolean hasNewHtml(String html)
    {
        boolean isNewBadHtml = false;
        if (html != null)
        {
            if (!html.equals(lastBadHtml))
                isNewBadHtml = true;
        }
        
        return isNewBadHtml;
    }
    
    /**
     * Ends the pending fetch: no task and no item wait for track info any more.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The step before dialog 2 is shown: its fields are displayed from the top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fetch at once. Then, on the main thread, it removes the progress dialog,
     * fills the fields, scrolls to the top and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                removeDialog(3);
                setTrackInfo(item, result);
                
                // Display fields from the top
                trackInfoScrollY = 0;
                // Set before showDialog(2), so onPrepareDialog fills the labels.
                showingTrackInfo = true;
                showDialog(2);
                
                hasNewHtml(item.uri);
                }
            });
        }
    }
}
