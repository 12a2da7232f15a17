/*
 * Runs an audio screen that shows one playlist in a RecyclerView and controls playback by sending
 * intents to AudioService, which it binds in onStart and unbinds in onStop along with
 * AudioCacheService and four broadcast receivers. The playlist is either built at once from
 * resource arrays or, when expandable, loaded or expanded by Audio196028_PlaylistManager, which
 * hands it back through a static field and a broadcast. Service broadcasts drive the title, seek
 * bar, play/pause buttons and the blinking time label, but only while the service plays this same
 * playlist. After each player state change CacheSyncTask brings the cached-track statuses in line
 * with the player. Ringtone actions pass through a write-settings step and a storage permission
 * step, carried between callbacks by pendingRequestCode and pendingRequestArg. Track info is
 * fetched while METADATA_DIALOG shows progress and is then displayed in TRACK_INFO_DIALOG.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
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
 * Audio screen 1: plays its playlist through AudioService, with a control bar, a track list whose
 * rows open track info, share and cache actions, and an options menu.
 */
public class Audio196028 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ParentNavigationHelper parentChecker = new MivorioActivity.ParentNavigationHelper();

    /**
     * Dialog ids for showDialog. onCreateDialog and onPrepareDialog switch on them, so they must
     * differ.
     */
    private static final int METADATA_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Resource id that StringResolver.resolve turns into the fallback share text when a share
     * label comes out empty, in both the context-menu and the options-menu share paths. It is -1
     * until assigned, and being package-private it can be set from within the package.
     */
    int shareFallbackResId = -1;
    /**
     * Type code (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone request that
     * is waiting on a permission. -1 in both means nothing is pending. Every path that ends a
     * request, whether granted, refused or cancelled, resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Set in onServiceConnected from the LocalBinder and cleared only in onDestroy.
     * onServiceDisconnected leaves it set, so a non-null value does not prove the connection is
     * live; serviceBound tells that.
     */
    private AudioService audioService;
    /**
     * Set on every cache connection. Nothing in this class clears it, so after onStop unbinds it
     * still refers to the last connected instance.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * The most recent cache sync. syncCache cancels it before starting a replacement, and onStop
     * cancels it and drops the reference.
     */
    private Audio196028.CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private Toast toast = null;

    /**
     * Color for the play, pause, prev and next icons and the time and title labels.
     * applyToolbarTheme replaces this starting value with the swatch or the toolbar theme's
     * control color.
     */
    private int accentColor = -536870913;
    /**
     * Derived from accentColor in applyToolbarTheme, through the toolbar theme's indicator color
     * when the theme exists; the repeat and shuffle indicators use it for their off state.
     */
    private int tintColor = -536870913;  // will be (hopefully) replaced by onToolbarSwatchReady

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called from onStart or playTrackAt, before the connection arrives,
     * and left set after a disconnect until onStop.
     */
    private boolean serviceBindRequested = false;

    /**
     * Each of these three flags gates both the matching context-menu entry in onCreateTrackMenu
     * and the matching action in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the share entry of the track context menu and its handling in group 4.
     */
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with its icon; when
     * false the item is removed from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * The visibility the next blink tick applies; it is flipped after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Set in onCreate. layoutManager is the list's LinearLayoutManager, which savePosition reads
     * and refreshList scrolls to restore the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last toolbar swatch other than -1, used as the background of the music control bar.
     */
    private int toolbarColor;
    /**
     * The refresh entry of the options menu; null before the menu is created and when
     * refreshAction is false, in which case spinner requests wait in progressPending.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh entry; set for expandable playlists and saved
     * across recreation as NeedRefreshAction.
     */
    private boolean refreshAction;

    /**
     * The list this screen shows. onServiceConnected may make it the very object the service
     * holds, after which index, state and mode changes made on either side are seen by both.
     */
    private Playlist playlist;

    /**
     * Player bar views, looked up lazily where they are used. onStop clears seekBar and
     * trackTitleView so they are found again on the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Result of Playlist.isExpandable on the track types and files arrays. It decides whether the
     * playlist goes through the playlist manager, whether onStop saves it and whether onRestart
     * refreshes it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts playing from track 0; both
     * places clear it afterwards.
     */
    private boolean refreshPending;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * touch views safely from any caller.
     */
    private final Handler handler = new Handler();
    /**
     * Last text given to setTrackTitle. It is saved as StatusText, and the receivers compare it
     * with no_track to decide whether a stop clears the title.
     */
    private String statusText;
    private View trackInfoView;

    /**
     * True while the info dialog is meant to be visible. It is saved and restored, and
     * onPrepareDialog refills the dialog's texts only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's content. onSaveInstanceState records it and
     * updateTrackInfoText restores it through a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * These texts feed updateTrackInfoText, which hides any section whose text is null or empty.
     * showTrackInfo or the info listeners fill them, and they are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. The track-info entry sets it, onPrepareDialog reads it to
     * pick a fetch, and resetTrackInfo, the progress dialog's cancel and onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch currently running for pendingTrackItem. The progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by hasNewHtml. volatile makes a write from any thread visible to it.
     */
    volatile String lastBadHtml;

    /**
     * Shares the playlist with the audio service once bound and brings the player bar in line with
     * the service's state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // Bound to the audio service, get its instance
            audioService = (AudioService) ((LocalBinder) service).service.get();

            serviceBound = true;
            // Runs before the playlist is shared below, so the bar is enabled here only if the
            // service was already on this playlist; later broadcasts update it.
            updateSeekBar();

            // A paused service starts the current-time label blinking whichever playlist it holds.
            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Share the playlist with the service
            if(playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // Only a missing or empty service playlist is replaced here. Autoplay is turned
                // off, so binding alone never starts audio. A different non-empty playlist already
                // in the service is left playing.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Each hand-over of a playlist to the service also resets retryCount and turns
                    // resume playback off.
                    audioService.retryCount = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // Adopting the service's instance makes the list and the service share one
                    // Playlist object. Current-index and state changes made by either side are
                    // then seen by both.
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the active playlist and service
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);

                        // The adapter is pointed at the adopted object too, so its rows read the
                        // same index and state the service changes.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                        if(adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }

                if(refreshPending) {
                    // Start the refreshed playlist from its first track
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Update indicators
            updateShuffleIndicator(getShuffleMode());
            // Both indicators show the modes stored in preferences, not the ones carried by the
            // service's playlist.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // audioService stays set here. serviceBindRequested also stays true until onStop, so
            // onStart does not bind a second time in between.
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at this screen's cache file and resyncs track statuses whenever the
     * connection is made.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // Bound to the cache service, get its instance
            cacheService = (AudioCacheService) ((LocalBinder) service).service.get();
            // The switch runs on every connection, so a rebound service always points at this
            // activity's data file.
            cacheService.switchCache("Audio196028_cache.dat");
            // Runs the first sync as soon as the cache is usable; syncCache calls made before the
            // first connection find cacheService null and change nothing.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Each tick flips the current-time label's visibility, which makes it blink while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run () {
            // A tick does nothing until setCurrentTime or another lookup has found the
            // current-time label.
            if (currentTimeView != null) {
                if (blinkVisible)	currentTimeView.setVisibility(View.VISIBLE);
                else				currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Mirrors the service position on the seek bar and the current-time label once a second while
     * the service plays.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // A seekBar cleared by onStop or a missing service ends the chain at this run.
            if(audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();

                // -1 means the service has no position, and the label then shows 0:00.
                if(currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    // setProgress receives -1 here, which ProgressBar clamps to 0, matching the
                    // 0:00 label.
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                // The updater reschedules itself only while playing. After a pause or stop the
                // chain ends, and updateSeekBar has to start it again.
                if(audioService.isPlaying()) {
                    // Playing, so update again in a second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" text. It is the title followed by "(album, artist, year)" with
     * empty parts left out, then the URI when the item is a shareable link. Example: title "Song",
     * album "", artist "Band", year "1999" gives "Song (Band, 1999)". With no title, the URI alone
     * is used and no link is appended.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackTitle = "";

        // A null item leaves trackTitle empty, so the result is listening_to formatted with an
        // empty argument.
        if(item != null) {
            trackTitle = item.title;

            if(trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = item.album;
                String albumArtistName = item.artist;
                String year = item.year;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasAlbumArtist = albumArtistName != null && albumArtistName.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: album "Hits", no artist, year "2001" appends " (Hits, 2001)"; with
                // artist "Band" as well it appends " (Hits, Band, 2001)".
                if(hasAlbum || hasAlbumArtist || hasYear) {
                    trackTitle += " (";

                    if(hasAlbum) {
                        trackTitle += albumTitle;

                        if(hasAlbumArtist) {
                            trackTitle += ", " + albumArtistName;
                        }

                        if(hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if(hasAlbumArtist) {
                        trackTitle += albumArtistName;

                        if(hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if(hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                // A shareable link is appended whether or not a parenthesis part was added; title
                // "Song" with no other fields gives "Song " followed by the URI.
                if(item.isShareableLink()) {
                    // Separate the link from the title
                    if(trackTitle.length() > 0) trackTitle += " ";

                    trackTitle += item.uri;
                }
            } else {
                String uri = item.uri;

                if(uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        }

        // The label always passes through the listening_to format, so callers receive the
        // formatted sentence rather than the bare title.
        return getString(R.string.listening_to, trackTitle);
    }

    private void requestRingtonePermission(int type, int trackIndex) {
        // The request is stored before any dialog or system prompt, because the dialog callbacks
        // and onRequestPermissionsResult have only these fields to find it.
        pendingRequestCode = type;
        pendingRequestArg = trackIndex;

        // Check for WRITE_EXTERNAL_STORAGE permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // With the permission already held, the ringtone is set at once and the pending fields are
        // cleared.
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the confirm dialog explains first. Accepting
            // requests the permission with the type code as request code, and any other answer
            // drops the request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(Audio196028.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode, set above, becomes the request code,
                                        // so onRequestPermissionsResult receives the same 1, 2 or
                                        // 3.
                                        ActivityCompat.requestPermissions(Audio196028.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt is shown directly; its answer reaches
                // onRequestPermissionsResult with type as the request code.
                ActivityCompat.requestPermissions(Audio196028.this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            type);
            }
        } else {
            // A type outside 1 to 3 sets nothing here but still clears the pending fields below.
            switch(type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    private void loadPlaylistIfStale(long maxAge) {
        // Asks Audio196028_PlaylistManager to load the saved playlist file. The answer arrives at
        // PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.action.LOAD", null,
                Audio196028.this, Audio196028_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", "Audio196028_playlist.json");
        // maxAge is passed in milliseconds, and 0 asks for no saved copy to be reused.
        intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The UI work is posted to the handler, which belongs to the thread that created the activity,
     * so this may be called from any thread. Clearing trackInfoTask and pendingTrackItem first
     * means the cancel listener and onSaveInstanceState no longer see a running fetch.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        resetTrackInfo();

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(METADATA_DIALOG) builds a new one through onCreateDialog.
                    removeDialog(METADATA_DIALOG);

                    // DownloadResult.empty() is compared by reference, so only that shared
                    // instance counts as no result.
                    if(result != null && result != DownloadResult.empty()) {
                        // Build ShoutCast text
                        String newline = System.getProperty("line.separator");

                        // Example: item title "Radio X" and song title "Live Set" give "Radio X",
                        // two line separators, then "Live Set".
                        if(result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status shows the stream as online.
                        String shoutCastText = result.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        // Each line has its own format string, filled straight from the result's
                        // listener counts and bitrate.
                        shoutCastText += newline + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        shoutCastText += newline + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutCastText += newline + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutCastText += newline + getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = shoutCastText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on this path, so only the title, the
                    // ShoutCast text and the description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    resetTrackInfoScroll();
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // dialog only while the flag is true; a dialog created earlier is reused and
                    // refilled.
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * False for a null URI, so such an item never starts a metadata fetch.
     */
    private boolean hasNewHtml(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the URI is null or empty.
     */
    private boolean isCachedFilePresent(String uri) {
        // getFilePath maps the URI to its cache file, and the file's presence on disk decides the
        // result; the cache entry's downloaded flag is not consulted.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indexes are ignored.
        if(trackIndex >= 0) {
            // The index is the row position reported by AudioListAdapter through
            // OnTrackClickListener.
            this.playTrackAt(trackIndex);
        }

    }

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queueing behind
     * it.
     */
    private void showToast (String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(Audio196028.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch, so the accent comes from the toolbar theme's control color. If the theme
     * gives no resource, the previous accentColor is kept. Play, pause, prev, next and the time
     * and title labels take accentColor. The shuffle and repeat indicators take tintColor, the
     * color of their off state.
     */
    private void applyToolbarTheme(int toolbarSwatchColor) {
        if(toolbarSwatchColor == -1) {
            // Try to match against known themes
            int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(Audio196028.this, R.attr.toolbar_theme);

            if(toolbarThemeResourceId != 0) {
                // getControlColor reads the control color out of the toolbar theme's attributes.
                accentColor = ThemeUtils.getControlColor(
                        ThemeUtils.getThemeAttributes(Audio196028.this, toolbarThemeResourceId));
            }
        } else {
            accentColor = toolbarSwatchColor;
        }

        // Icon tint
        tintColor = accentColor;
        // The theme is looked up again even when a swatch was given, because tintColor comes from
        // the theme on both paths; without a theme it stays equal to accentColor.
        int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(Audio196028.this, R.attr.toolbar_theme);

        if(toolbarThemeResourceId != 0) {
            tintColor = ThemeUtils.getIndicatorColor(
                    ThemeUtils.getThemeAttributes(Audio196028.this, toolbarThemeResourceId), accentColor);
        }

        // Each view is tinted only if the layout contains it, so a layout lacking some controls
        // still works.
        ImageView playImageView = (ImageView)findViewById(R.id.play);

        if(playImageView != null) {
            // SRC_IN keeps the icon's shape and replaces its colors with the filter color.
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);

        if(pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);

        if(titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }

        TextView positionTextView = (TextView)findViewById(R.id.time_current);

        if(positionTextView != null) {
            positionTextView.setTextColor(accentColor);
        }

        ImageView prevImageView = (ImageView)findViewById(R.id.prev);

        if(prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView)findViewById(R.id.next);

        if(nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if(shuffleImageView != null) {
            shuffleImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);

        if(repeatImageView != null) {
            repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);

        if(totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(Audio196028.this, "material");
    }

    /**
     * Only the three RingtoneManager types are accepted, and anything else throws.
     */
    private String getRingtoneTypeName(final int type) {
        String typeName;

        // Callers pass RingtoneManager types here, not the 1 to 3 codes used for menu groups and
        // permission requests.
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private void expandPlaylist() {
        // Rebuilds the playlist from the track resource arrays in the playlist manager. The result
        // comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both hide the
        // progress shown at the end.
        Intent intent = new Intent("com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio196028_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio196028.this);
        expander.path = "Audio196028/playlist_669193_640835_196028";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The stored modes are built into the new playlist; the EXPANDED handler sets them again
        // from preferences when the list arrives.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The playlist to expand goes to the manager through its static setter, so it must be set
        // before startService.
        Audio196028_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio196028_track_files);
        intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio196028_track_titles);
        intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio196028_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio196028_track_types);
        intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", "Audio196028_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    private void refreshList() {
        // Does nothing before onCreate has found the RecyclerView.
        if(recyclerView != null) {
            // The adapter is created once. Later calls only hand the new playlist to the existing
            // adapter.
            if(recyclerView.getAdapter() == null) {
                // The activity is passed three times: it is the context and also implements both
                // listener interfaces the adapter reports to.
                recyclerView.setAdapter(new AudioListAdapter(this, this,
                        this, playlist,
                        R.layout.audio_list_row_audio196028));
            } else {
                AudioListAdapter adapter =
                        (AudioListAdapter)recyclerView.getAdapter();

                if(adapter != null) adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if(preferences != null) {
                // Restores the row saved by savePosition, or 0 when none was saved.
                int listIndex = preferences.getInt("listIndex", 0);

                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if(refreshPending) {
                if(playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    final boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

                    // A refresh restarts from track 0 only when the player is stopped, or paused
                    // on a different playlist. A paused copy of this list keeps its position.
                    if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        // Start the refreshed playlist from its first track
                        playTrackAt(0);
                    }

                    refreshPending = false;
                }
            }

            // Every refresh resyncs the cache statuses for the new list contents.
            syncCache();
        }
    }

    /**
     * Repeat mode is stored in a fixed-name preference file, not in getPreferences like the list
     * position, so it is not tied to this activity's class. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode constant, so writers must
     * store name().
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app669193.AudioActivity", MODE_PRIVATE);

        if(preferences != null) {
            // Example: a stored "ALL_TRACKS" gives ALL_TRACKS, and no stored value gives OFF.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        // mode is null only when getSharedPreferences returned null. Any successful read yields a
        // mode, with OFF as the default.
        if(mode == null) {
            if(playlist != null) {
                // Use the mode from the current playlist, if it exists
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                // Use whatever the service's playlist is
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same storage and fallback rules as getRepeatMode, with key PLAYLIST_MODE and default
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app669193.AudioActivity", MODE_PRIVATE);

        if(preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(playlist != null) {
                // Use the mode from the current playlist, if it exists
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                // Use whatever the service's playlist is
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and 0
            // is stored instead.
            if(listIndex == -1) listIndex = 0;

            // Save current preferences for this activity
            final SharedPreferences activityPreferences = getPreferences(MODE_PRIVATE);

            if(activityPreferences != null) {
                SharedPreferences.Editor editor = activityPreferences.edit();

                if(editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gates every control that should act only when the service's playlist is this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it is already on. If
     * the service holds a playlist that differs from both the current one and the new one, it
     * returns without changing anything.
     */
    private void setPlaylistIfNeeded(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null) {
                Playlist.sync();

                // When the service already holds a list equal to the current one, the index search
                // is skipped and only the state copy and the hand-over below happen.
                if(!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist unrelated to the new one is never replaced here.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if the item at that index in the new list
                    // is the service's current item. Otherwise the item is looked up in the new list,
                    // first as an item and then by URI. Example: the service is on index 3, but
                    // its current item sits at index 5 in the new list, so index 5 is selected. An
                    // index that is not valid in the new list leaves the new list's current index
                    // unchanged.
                    if(index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if(index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so the new playlist reports the same Playing/Paused
                // state as the service.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached whenever the service is bound and newPlaylist is non-null, including when
            // the service had no playlist, except through the early return above.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem curItem) {
        boolean handled;
        final int id = curItem.getItemId();

        // The item id carries the track index and the group id the action. An id of -1 has no
        // track and goes to super.
        if(id != -1) {
            final int groupId = curItem.getGroupId();

            switch(groupId) {
                // Group ids 1, 2 and 3 are also the ringtone type codes passed on below.
                // requestRingtonePermission uses that code as the permission request code, and
                // onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and
                // alarm. All three places must keep the same numbering.
                case 1:   // Set Ringtone
                    if(ringtoneEnabled) {
                        // With write access to system settings already held, the storage
                        // permission step comes next; otherwise the settings screen is offered
                        // first and onActivityResult resumes with the same code and index.
                        if(canWriteSettings()) {
                            requestRingtonePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:   // Set Notification Sound
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:   // Set Alarm Sound
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            requestRingtonePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:    // Share Track title
                    if(shareEnabled) {
                        Intent shareIntent = null;

                        if(playlist != null) {
                            // id is the track index that onCreateTrackMenu gave the entry.
                            final AudioItem item = playlist.getItem(id);

                            if(item != null) {
                                String trackName = buildTrackLabel(item);

                                if(trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to, StringResolver.resolve(Audio196028.this, shareFallbackResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if(playlist != null) {
                        final AudioItem item = playlist.getItem(id);

                        if(item != null) {
                            // The item is only recorded here; showing the progress dialog makes
                            // onPrepareDialog start the fetch that fits it.
                            pendingTrackItem = item;
                            showDialog(METADATA_DIALOG);
                        }
                    }
                    break;
                // Groups 11 and 12 differ only in the autoplay flag given to the download. Without
                // a bound cache service, the same request is sent as a DOWNLOAD intent, which
                // starts that service. Live streams and items that are not downloadable are
                // ignored.
                case 11:
                    if(playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);

                        if(audioItem != null) {
                            if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if(cacheService != null) {
                                    // The third argument carries the autoplay choice, matching the
                                    // AUTOPLAY extra sent by the fallback intent of the same
                                    // group.
                                    cacheService.startDownload(audioItem.uri, false, true);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev640835.app669193.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);

                                    cacheIntent.putExtra("com.mivorio.dev640835.app669193.extra.FROM_URI", audioItem.uri);
                                    // AudioCacheServiceReceiver plays a track only when the
                                    // broadcast it receives has AUTOPLAY true.
                                    cacheIntent.putExtra("com.mivorio.dev640835.app669193.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }

                    break;
                case 12:
                    if(playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);

                        if(audioItem != null) {
                            if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if(cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, false);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev640835.app669193.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);

                                    cacheIntent.putExtra("com.mivorio.dev640835.app669193.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev640835.app669193.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }

                    break;
                // Cancelling needs a bound cache service. With none, the selection is consumed
                // without effect.
                case 13:
                    if(playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                    playTrackAt(id);
                    break;
                case 15:
                    playTrackAt(id);
                    break;
                case 16:    // Pause
                    // Pause and stop act only on the track the service is currently playing from
                    // this playlist. Any other selection is consumed without effect.
                    if(audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
                        // The same resets as in playTrackAt come before any command to the
                        // service.
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:    // Stop
                    if(audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:    // Rewind to the start
                    boolean updateUi = false;

                    if(audioService != null && playlist != null) {
                        // A track that is playing is also seeked to 0. Otherwise only the stored
                        // resume position is reset, which needs the cache service.
                        if(isPlayingThisPlaylist() && playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);

                            // The stored position is reset as well, so a later play of this track
                            // also starts from 0.
                            if(cacheService != null) cacheService.setPlaybackPosition(playlist.getItemUri(id), 0);

                            updateUi = true;
                        } else if(cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemUri(id), 0);
                            updateUi = true;
                        }

                        if(updateUi) {
                            // The whole list is redrawn so the reset position shows in the row.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if(adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if(playlist != null) {
                        final AudioItem item = playlist.getItem(id);

                        if(item != null) {
                            if(cacheService != null) {
                                // Removes the track from the cache through the bound service or,
                                // with none, through a DELETE intent that starts it.
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev640835.app669193.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev640835.app669193.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups return super's result directly and skip handled = true.
                default:
                    return super.onContextItemSelected(curItem);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(curItem);
        }

        return handled;
    }

    private void savePlaylist() {
        // Save current playlist
        Intent saveIntent = new Intent("com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.action.SAVE", null, this, Audio196028_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", "Audio196028_playlist.json");
        // Same static handoff as expandPlaylist. The playlist must be set before the SAVE intent
        // is sent.
        Audio196028_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With write access now granted, the pending request goes on to the storage permission
        // check. Otherwise it is dropped.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                // Both fields must still be set, so a request that was already dropped does
                // nothing.
                if(pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        // super receives every result, code 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are saved here, and not while the playlist manager reports a
        // save in progress.
        if(playlistExpandable && !Audio196028_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            // A cancelled AsyncTask skips onPostExecute, and the worker loop also stops at its
            // next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so that onStart binds again. The receivers below are
        // unregistered here because onStart registers them, keeping the two calls paired.
        if(serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The cache connection is unbound on every stop, matching the unconditional bind in
        // onStart.
        unbindService(cacheConnection);

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these views forces them to be looked up again. A null trackTitleView also makes
        // updateSeekBar refresh the title from the service.
        trackTitleView = null;
        seekBar = null;
        // The spinner and progressPending are cleared; onRestart may start a new expand that shows
        // progress again.
        hideRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs before onStop, so the saved row is current even if the activity is destroyed
        // afterwards.
        savePosition();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // serviceBindRequested stops a second bind while the first is still connecting. It is
        // cleared only when onStop unbinds.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent audioIntent = new Intent("com.mivorio.dev640835.app669193.audio.action.START", null, this,
                    AudioService.class);

            // PLAYER_TYPE 0 is the same value the play button sends.
            audioIntent.putExtra("com.mivorio.dev640835.app669193.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop unbinds it, so each start connects the cache service again.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are created only when null. onStop nulls them after unregistering, so each
        // start registers each receiver exactly once.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app669193.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640835.app669193.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640835.app669193.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640835.app669193.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app669193.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app669193.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev640835.app669193.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app669193.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640835.app669193.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Can run before the connection arrives; with audioService still null it only disables the
        // bar, and onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            final int id = view.getId();
            Intent serviceIntent;

            if(id == R.id.play) {
                if(audioService != null) {
                    // The play button hands this screen's playlist to the service, replacing
                    // whatever list the service held.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked for track 0.
                    serviceIntent.putExtra("com.mivorio.dev640835.app669193.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev640835.app669193.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    // Pause and stop go to the service whichever playlist it is playing.
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if(id == R.id.prev) {
                // When the service plays another list, prev and next only move this playlist's
                // index and redraw the list, without starting audio.
                if(isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Audio not playing, skip and update UI manually
                    if(playlist != null) {
                        // Only the local index moves; the next press of play sends this new
                        // current index to the service.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Audio not playing, skip and update UI manually
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if(adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode mode = getShuffleMode();

                // Any mode other than SEQUENTIAL counts as on, so a tap turns shuffle off.
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = getRepeatMode();

                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch(mode) {
                    case OFF:
                        // OFF -> SINGLE TRACK
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // SINGLE TRACK -> all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // All tracks -> OFF
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio196028_activity_title);

        // The music control bar is a ViewStub inflated here, so its buttons can be found only
        // after this step.
        ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);

        if(musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) keeps the id from the inflated layout's root instead of giving it
            // the stub's id.
            musicControlsViewStub.setInflatedId(View.NO_ID);

            if(musicControlsViewStub.inflate() == null) {
                // Hide the music control area
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches them; the
        // other buttons only need this activity as their click listener.
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks throughout, so audio_main must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip full
        // relayouts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Becomes true when a fetch was pending at save time; it forces a fresh playlist load
        // below.
        boolean trackInfoPending = false;

        if(savedInstanceState != null) {
            // Keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html" exactly as spelled.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown at once, before any service broadcast arrives.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation; nothing restored from the bundle sets it.
        refreshPending = false;

        // There are three cases. An expandable list is loaded or expanded through the playlist
        // manager and arrives by broadcast. A fixed list is built right here. If the manager is
        // already loading, this call only restores the progress indicator and waits for its
        // broadcast.
        if(!Audio196028_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio196028_track_types, R.array.Audio196028_track_files);
            if(playlistExpandable) {
                // Manual track list has expandable playlist albums
                refreshAction = true;
                // Reload at once while restoring track info, else accept a saved playlist up to a day old
                final long maxAge = showingTrackInfo || trackInfoPending ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(maxAge);
            } else {
                // Manual track list - no expandable playlists
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio196028/playlist_669193_640835_196028";
                final Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio196028_track_files,
                        R.array.Audio196028_track_titles,
                        R.array.Audio196028_track_descriptions,
                        R.array.Audio196028_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.activityClassName = getClass().getName();
                // The fixed list is complete at once, so the adapter is filled without waiting for
                // a broadcast.
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // Manual track list is currently loading
            if(savedInstanceState == null) {
                // This is the first launch
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio196028_track_types, R.array.Audio196028_track_files);
                // A load already under way keeps running; this instance only works out
                // expandability and the refresh entry, then waits for the manager's broadcast.
                refreshAction = playlistExpandable;

                // The spinner is shown for an expand, not for a plain load.
                if(Audio196028_PlaylistManager.isExpanding(this)) {
                    showRefreshProgress();
                }
            } else if(Audio196028_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Position.CONTENT);
        // -1 means no swatch yet. onToolbarSwatchReady calls this again with the real color.
        applyToolbarTheme(-1);
    }

    /**
     * Starts a new CacheSyncTask in place of one still running.
     */
    private void syncCache() {
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }

        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Background pass that brings the cache entries in line with the playlist and the player. It
     * drops unusable cached flags, starts queued downloads, and moves the PLAYING/STREAMING/PAUSED
     * status onto the track the service is actually on. It returns whether anything changed, so
     * the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute. doInBackground reads its fields on the worker thread
         * without a null check.
         */
        Audio196028 activity;

        @Override
        protected final Object doInBackground(Object... parameters) {
            boolean listChanged;

            if(activity.playlist != null && activity.cacheService != null) {
                // Read once per pass, so every queued item in this pass gets the same answer.
                final boolean downloadAllowed = NetworkChecker.isDownloadAllowed();

                if(activity.audioService != null) {
                    final boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, isPlayingThisPlaylist is false. The status
                    // reset below then fires for every PLAYING or STREAMING entry, whatever
                    // isSameTrack returns for the empty item.
                    final AudioItem selectedItem = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    listChanged = false;

                    // isCancelled is checked on each iteration, so the cancel in onStop ends the
                    // loop at the next track.
                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null) {
                            final String uri = item.uri;
                            final boolean isSelectedItem = item.isSameTrack(selectedItem);

                            // The status update further down runs even for a track without a cache
                            // entry.
                            if(activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // The cached flag is dropped only when its file is gone. With no
                                // network a file on disk stays cached, so it still plays offline.
                                if(cacheItem.downloaded && !activity.isCachedFilePresent(uri)) {
                                    // The cached file is unusable, so remove the cached item
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    listChanged = true;
                                }

                                final CacheItem.Status status = cacheItem.status;

                                // Queued downloads start only when NetworkChecker allows
                                // downloading. Otherwise they stay QUEUED for a later pass.
                                if(downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    // Start the queued download
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if(status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // Example: track 2 is STREAMING and the service moves to track
                                    // 3; track 2 is set STOPPED here and track 3 gets its status
                                    // in the block below.
                                    if(!isPlayingThisPlaylist || !isSelectedItem) {
                                        // Remove the PLAYING, and STREAMING statuses if the items
                                        // are not playing
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // Any player state other than playing or paused leaves the current
                            // item's status unchanged.
                            if(isPlayingThisPlaylist && isSelectedItem) {
                                // Update the status of the currently playing item
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                        listChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                        listChanged = true;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player bound, only the missing-file cleanup runs and no status
                    // is touched.
                    final int size = activity.playlist.size();
                    listChanged = false;

                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null) {
                            final String uri = item.uri;

                            if(activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !activity.isCachedFilePresent(uri)) {
                                // The cached file is unusable, so remove the cached item
                                activity.cacheService.setItemDownloaded(uri, false);
                                listChanged = true;
                            }
                        }
                    }
                }
            } else {
                listChanged = false;
            }

            return new Boolean(listChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean)result;

            // A cancelled task, or one that changed nothing, leaves the list untouched.
            if(!isCancelled() && listChanged && activity.recyclerView != null) {
                // onPostExecute runs on the UI thread, so the adapter can be notified here.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the audio service's state, position, now-playing text, track and
     * error broadcasts, and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are acted on only while the service plays this activity's playlist, so
            // events from another list never touch these controls.
            String action = intent.getAction();

            // Is this the active playlist?
            if(isPlayingThisPlaylist()) {
                if("com.mivorio.dev640835.app669193.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.STATE");

                    // valueOf throws if STATE is not a PlaybackState name, and a missing extra
                    // gives null, which also throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    switch(playbackState) {
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Preparing counts as playing for the buttons, so Pause shows while
                            // the track loads.
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // resetSeekBar looks the bar up again if onStop cleared it.
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // The no_track message survives a stop, while any other title is
                            // cleared.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        case Playing:
                            // updateSeekBar restarts progressUpdater, whose chain ended at the
                            // last pause or stop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    // After every state change the list is redrawn and the cache statuses
                    // resynced, so the row icons follow the player.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if(adapter != null) adapter.notifyDataSetChanged();
                    syncCache();
                } else if("com.mivorio.dev640835.app669193.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        // A missing SEEK_POSITION extra counts as position 0.
                        int progress = intent.getIntExtra("com.mivorio.dev640835.app669193.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                } else if("com.mivorio.dev640835.app669193.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.NOW_PLAYING_TEXT");

                    // Empty text shows no_track. When the service is stopped and the title shows
                    // something other than no_track, the title is cleared instead of showing the
                    // stale text.
                    if(nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if("com.mivorio.dev640835.app669193.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.mivorio.dev640835.app669193.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.ERROR_MESSAGE");

                    if(errorMessage != null) {
                        // A null message leaves the title as it was.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter takes only DOWNLOADED and ALREADY_IN_CACHE: an AUTOPLAY request plays its
            // track as the "Play" entry does, when the track is in this playlist.
            if(playlist != null && intent.getBooleanExtra("com.mivorio.dev640835.app669193.extra.AUTOPLAY", false)) {
                // indexOf with a String looks the track up by URI; it gives -1 when the URI is not
                // in this list, and nothing is played.
                final int index = playlist.indexOf(intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FROM_URI"));

                if(index >= 0) {
                    playTrackAt(index);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev640835.app669193.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.mivorio.dev640835.app669193.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The comparison with the service playlist is made before playlist is replaced, so
                // it is against the list the activity held until now.
                final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
                // Example: with no bound service this is false; with a bound service holding no
                // playlist it is true, so the new list is handed over below.
                final boolean isSameAsServicePlaylist = audioService != null && (servicePlaylist == null ||
                        servicePlaylist.isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through its static current-playlist field, not
                // through the intent.
                final Playlist newPlaylist = Audio196028_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes come from preferences, so the last user choice overrides whatever
                    // the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylistIfNeeded runs before refreshList, so the new list already carries
                    // the service's current index and state when the adapter first draws it.
                    setPlaylistIfNeeded(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved right back, which also stores the preference modes
                    // just applied.
                    savePlaylist();

                    // If our current audio service playlist is the same, update it
                    if(isSameAsServicePlaylist) {
                        // Runs even when setPlaylistIfNeeded returned early, as long as the
                        // service's list matched the previous one.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    final boolean isPlaying = audioService != null && isPlayingThisPlaylist();

                    // A paused service that is on the new list makes the label blink, as
                    // onServiceConnected would.
                    if(isPlaying && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if("com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the track resources.
                expandPlaylist();
            } else if("com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
                final boolean isSameAsServicePlaylist = audioService != null && (servicePlaylist == null ||
                        servicePlaylist.isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio196028_PlaylistManager.getCurrentPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike LOADED, there is no save here, because expandPlaylist asks the
                    // manager to save after expanding.
                    setPlaylistIfNeeded(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If our current audio service playlist is the same, update it
                    if(isSameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Progress is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            } else if("com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.mivorio.dev640835.app669193.Audio196028.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.STATUS");

                if(statusName != null) {
                    // valueOf throws for an unknown name, so the sender must use PlaylistStatus
                    // constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch(status) {
                        // Only an expansion error hides the spinner; other statuses leave the
                        // screen as it is.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists. Its reference is kept so the
        // progress view can be attached later.
        if(refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // handled starts true, so cases that never assign it count as handled.
        boolean handled = true;
        final int id = menuItem.getItemId();

        switch(id) {
            case R.id.share:        // Tell Friends button
                String trackTitle = "";

                // Prefers the service's now-playing text and link when it is prepared. Otherwise
                // it uses the playlist's current item, and finally the app's display name.
                if(audioService != null && audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();

                    if(audioTitle != null && audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, audioTitle);
                    }

                    final AudioItem item = audioService.getCurrentItem();

                    if(item != null && item.isShareableLink()) {
                        // Separate the link from the title
                        if(trackTitle.length() > 0) trackTitle += " ";

                        trackTitle += item.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached when there is no service or it is not prepared; the current playlist
                    // item then supplies the label.
                    trackTitle = buildTrackLabel(playlist.getCurrentItem());
                }

                if(trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, StringResolver.resolve(Audio196028.this, shareFallbackResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio196028.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

                handled = true;
                break;
            case R.id.refresh:
                // Resume at the same place in the list
                savePosition();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false, so the superclass also receives these items after the mode
                // change.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when there is a playlist; otherwise
                // super receives them as well.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default: handled = false;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Shuffles this playlist and the service's one. A service playlist that is the same list as
     * this one is not shuffled a second time. The mode is saved under PLAYLIST_MODE, which
     * getShuffleMode reads back.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SEQUENTIAL only changes the mode field; the shuffled order is not
                // restored here.
                playlist.shuffle();
            }
        }

        if(audioService != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;

                // Example: when the field and the service share one object, the shuffle above
                // already gave both the same order, so no second shuffle happens; with no
                // playlist, the service's list is shuffled.
                if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    // If our current playlist is not the service playlist, shuffle that one
                    if(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app669193.AudioActivity", MODE_PRIVATE);

        if(preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {
                // Stored by name, so getShuffleMode can read it back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applied to the service and the playlist and saved under REPEAT_MODE. A null or empty
     * toastMessage shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app669193.AudioActivity", MODE_PRIVATE);

        if(preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status expands again, and
        // a SAVED one reloads if the saved copy is too old.
        if(playlistExpandable) {
            ActivityTracker.onActivityRestart();

            final PlaylistStatus status = Audio196028_PlaylistManager.readStatus(this);

            // Any other status, such as a load or expand still running, starts nothing here.
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                final long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylistIfStale(maxAge);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a metadata fetch is pending. onCreate treats its presence as a fetch to
        // resume and asks for a fresh playlist load with max age 0.
        if(pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is open. Otherwise onCreate falls
        // back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The track info texts are saved whether or not the dialog is open, so a dialog reopened
        // after recreation shows them again.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        // The framework calls this on the first showDialog for an id, and again after removeDialog
        // has dropped it.
        switch(id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Building the dialog around the kept view lets updateTrackInfoText change the
                // texts later without rebuilding the dialog.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing and cancelling clear the flag, so the saved
                                // instance state records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case METADATA_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog= progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since the fetch reports no progress.
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running fetch and forgets the
                        // pending item.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(METADATA_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs before every showing of a managed dialog, so each
        // showDialog(METADATA_DIALOG) starts a fetch.
        if(id == TRACK_INFO_DIALOG) {
            if(showingTrackInfo) {
                updateTrackInfoText();
            }
        } else if(id == METADATA_DIALOG) {
            final AudioItem item = pendingTrackItem;

            if(item != null) {
                if(item.type.isLiveStream()) {
                    // Live streams fetch ShoutCast metadata unless the URI equals lastBadHtml. For
                    // that URI, or a null one, the info dialog opens with only the item's own
                    // fields.
                    if(hasNewHtml(item.uri)) {
                        // ShoutCast info task
                        pendingTrackItem = item;
                        final Audio196028_MetadataListener callback = new Audio196028_MetadataListener(Audio196028.this, item);
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        // trackInfoTask is set before execute so that cancelling the progress
                        // dialog can reach the running task.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        // Skip metadata search for the same address
                        handler.post(new Audio196028_ItemInfoRunnable(Audio196028.this, item));
                    }
                } else {
                    // Other items read their tags locally when they are assets and through
                    // RemoteMetadataTask otherwise; the listener hands the result back to this
                    // activity.
                    pendingTrackItem = item;
                    final Audio196028_TrackInfoListener callback = new Audio196028_TrackInfoListener(Audio196028.this, item);

                    if(item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String assetPath = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;

                            // Append folder if available
                            if(folder != null && !"".equals(folder)) {
                                // Asset URIs are relative to the playlist folder when one is set.
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                                assetPath = folder + "/" + assetPath;
                            }

                            // openFd throws IOException for a missing asset and for one stored
                            // compressed, and the catch below handles both.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch(IOException io_ex) {
                            io_ex.printStackTrace();
                            // Clears the task set above, so the cancel listener finds no fetch to
                            // stop.
                            resetTrackInfo();

                            // Audio196028_TrackInfoFailedRunnable is posted rather than run, so its
                            // removeDialog runs after the current prepare step has returned.
                            if(handler != null) {
                                handler.post(new Audio196028_TrackInfoFailedRunnable(this));
                            }
                        }
                    } else {
                        final RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a cancel, the progress dialog is closed
                // instead of starting a fetch.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(METADATA_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ends the pending fetch: the task and the item waiting for its info are forgotten, so the
     * cancel listener and onSaveInstanceState no longer see a running fetch.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Fills the info dialog's views from the trackInfo fields, hiding the parts that are empty.
     * Does nothing before the dialog's view exists.
     */
    void updateTrackInfoText() {
        if(trackInfoView != null) {
            // This local variable shadows the field of the same name, which holds the player bar's
            // title view.
            TextView trackTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);

            if(trackTitleView != null) {
                if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    trackTitleView.setText(trackInfoTitle);
                } else {
                    // A missing title shows track_has_no_title instead of hiding the section,
                    // unlike the sections below.
                    trackTitleView.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistHorizontalLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

            // Each section switches its heading, divider and text together, so an empty field
            // leaves no empty heading behind.
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
                if(artistHorizontalLineView != null) artistHorizontalLineView.setVisibility(View.VISIBLE);

                if(artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
                if(artistHorizontalLineView != null) artistHorizontalLineView.setVisibility(View.GONE);
                if(artistTextView != null) artistTextView.setVisibility(View.GONE);
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumHorizontalLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
                if(albumHorizontalLineView != null) albumHorizontalLineView.setVisibility(View.VISIBLE);

                if(albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
                if(albumHorizontalLineView != null) albumHorizontalLineView.setVisibility(View.GONE);
                if(albumTextView != null) albumTextView.setVisibility(View.GONE);
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearHorizontalLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

            if(trackInfoYear != null && trackInfoYear.length() > 0) {
                if(yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
                if(yearHorizontalLineView != null) yearHorizontalLineView.setVisibility(View.VISIBLE);

                if(yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
                if(yearHorizontalLineView != null) yearHorizontalLineView.setVisibility(View.GONE);
                if(yearTextView != null) yearTextView.setVisibility(View.GONE);
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastHorizontalLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                if(shoutcastHorizontalLineView != null) shoutcastHorizontalLineView.setVisibility(View.VISIBLE);

                if(shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
                if(shoutcastHorizontalLineView != null) shoutcastHorizontalLineView.setVisibility(View.GONE);
                if(shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionHorizontalLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
                if(descriptionHorizontalLineView != null) descriptionHorizontalLineView.setVisibility(View.VISIBLE);

                if(descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if(scrollView != null) {
                        // The scroll is restored in a post so it runs after layout. Before the
                        // text is measured, scrollTo is clamped to an empty content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
                if(descriptionHorizontalLineView != null) descriptionHorizontalLineView.setVisibility(View.GONE);
                if(descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The step before the info dialog is shown: it opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is absent, so the text is still saved and
        // restored later.
        statusText = trackTitle;

        if(trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);

        if(trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if(imageView != null) {
            // OFF and ALL_TRACKS share the repeat icon and differ only in color; ONE_TRACK uses
            // the repeat-one icon.
            switch(repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // Without mounted external storage, a message naming the sound type is shown and no
        // service is started.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                // An invalid index gives a null item and the could-not-get-selected-item message.
                final AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;

                if(item != null) {
                    // A live stream cannot be set as any of the three sound types; the message
                    // names the type through getRingtoneTypeName.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if(!isCellular()) {
                        // On a device without telephony a ringtone is refused with a message,
                        // while notification and alarm sounds still go to SetRingtoneService. The
                        // context menu also hides the ringtone entry on such devices.
                        if(ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio196028.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev640835.app669193.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev640835.app669193.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev640835.app669193.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type, and SetRingtoneReceiver listens for its
                        // RINGTONE_SET and ERROR broadcasts.
                        final Intent intent = new Intent(Audio196028.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640835.app669193.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev640835.app669193.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev640835.app669193.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // position is the track index and becomes each entry's item id. The group ids used here
        // must match the cases in onContextItemSelected.
        if(playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if(item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is added only when the item exists; the other entries
                // depend on the index alone.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony.
            if(ringtoneEnabled && isCellular()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void requestWriteSettingsPermission(final int type, final int selectedIndex) {
        // The request is stored first so onActivityResult can continue it after the settings
        // screen returns.
        pendingRequestCode = type;
        pendingRequestArg = selectedIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package, so the settings screen
                                // opens on this app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev640835.app669193"));
                                // Request code 50 is matched in onActivityResult. If write access
                                // was granted on the settings screen, the pending ringtone request
                                // continues from there.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android 6.0 (API 23), writing system settings needs no runtime grant, so this is
        // always true there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as cellular, so only a device that reports PHONE_TYPE_NONE
     * is treated as having no phone.
     */
    private boolean isCellular() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int actionBarSwatchColor) {
        // -1 means no swatch, and the music control bar keeps its background.
        if(toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);

            if(musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The action bar swatch, not the toolbar one, colors the controls; -1 there falls back to
        // the theme's colors.
        applyToolbarTheme(actionBarSwatchColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * If the refresh menu item does not exist yet, the request is kept in progressPending and
     * replayed by onCreateOptionsMenu. The flag is also saved across recreation.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            // A null action view puts back the menu item's normal icon.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        // Cleared even with no menu item, so a menu created later shows no spinner.
        progressPending = false;
    }

    private void startBlinking() {
        if(blinker != null) {
            blinker.start();
        }
    }

    /**
     * Leaves the label visible after blinking stops. It does nothing until currentTimeView has
     * been looked up.
     */
    private void stopBlinking() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // seekBar may be null after onStop, so it is looked up again.
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if(seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A cancelled AsyncTask never runs onPostExecute, so the listener is not called for this
        // destroyed activity.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        // Only the reference is dropped; onStop has already unbound the service.
        audioService = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The track index comes from pendingRequestArg, stored when the request began, not from
        // the result. Both pending fields are reset to -1 after the switch, whatever the outcome.
        switch(requestCode) {
            // Example: a notification request stored code 2 and index 5; a grant sets track 5 as
            // the notification sound, and a refusal sets nothing.
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if(shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();

            if(subMenu != null) {
                // Each time the menu is shown, the submenu entry matching the stored shuffle mode
                // is checked.
                final int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem item = subMenu.findItem(itemId);

                if(item != null) item.setChecked(true);
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if(repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();

            if(subMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;

                // A mode matching none of the cases checks the off entry.
                switch(repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                final MenuItem item = subMenu.findItem(id);

                if(item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if(imageView != null) {
            // SHUFFLE keeps whatever drawable is shown and only recolors it with the accent color.
            switch(mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }

        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause is shown only when playing and the service is on this playlist. Every other state
        // shows Play.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * seekBar is looked up again on each call because onStop clears it. The bar is disabled unless
     * the service plays this playlist, and a drag by the user seeks only in that case.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null) {
            if(audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                final boolean isPrepared = audioService.isPrepared();

                if(isPrepared) {
                    // The bar's range is the track duration, in the same unit as
                    // getCurrentPosition, so the position maps straight onto progress.
                    seekBar.setMax(audioService.getDuration());

                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    // A duration of -1 shows 0:00, like a missing position.
                    if(duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        // Playing, so update in a second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser) {
                            if(audioService != null) {
                                if(isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                // The label follows the drag whenever a service is bound; the seek
                                // itself is sent only for this playlist.
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // With the service on this list, the buttons follow its playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The index is set on the playlist first, so the service, given the same object, starts at
     * that track. When the service is not bound, the play intent also serves as the bind intent.
     */
    private void playTrackAt(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        // The item comes from the adapter, so nothing plays before refreshList has created it or
        // for an index it returns no item for.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

        if(adapter != null) item = (AudioItem)adapter.getItem(trackIndex);

        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePlayback(false);

            // Send an intent to the service
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app669193.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the view makes the next updateSeekBar take the new track's title from the
            // service.
            trackTitleView = null;

            if(!serviceBound) {
                serviceBindRequested = true;
                // Reached only when audioService is still set after a disconnect; the new
                // connection then updates the seek bar through onServiceConnected.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
}
