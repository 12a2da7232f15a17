/*
 * Runs one audio playlist screen: a RecyclerView of tracks, transport buttons, a seek bar and
 * shuffle/repeat toggles, all kept in step with a bound AudioService through its broadcasts.
 * onStart binds the player and cache services and registers four receivers, and onStop saves,
 * unbinds and unregisters them again, so service calls are guarded against a null or stale
 * audioService. The playlist is either built straight from resource arrays in onCreate or loaded
 * and expanded by Audio196035_PlaylistManager, whose broadcasts replace the playlist field, sync
 * it into the service and refresh the adapter. Shuffle and repeat modes persist in shared
 * preferences and are copied onto both the local and the service playlist. Per-track context menu
 * actions cover track info dialogs, sharing, downloads and setting system sounds behind two
 * permission steps.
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
 * The activity is its own click listener for the control buttons and the adapter's row-click and
 * row-menu callback, so onClick, onTrackClick and onCreateTrackMenu receive the user's actions on
 * the list and the controls.
 */
public class Audio196035 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
	private static boolean isFirstRun = true;
	/**
	 * Static, so one helper serves every instance; isParentReachable queries it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentNavigationHelper parentChecker = new MivorioActivity.ParentNavigationHelper();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Also saved under "StatusText" and restored in onCreate, which reapplies it to the title
	 * view; setTrackTitle updates it even when the view is absent.
	 */
	private String statusText; // hold on to this so we can detect blank status
								// after a stop

	private int activeColor = -536870913;
	/**
	 * Both colors begin with the same value and are replaced by applyToolbarTheme, first from
	 * onCreate and again when the toolbar swatch is ready; activeColor tints the controls and the
	 * on state of shuffle/repeat, inactiveColor their off state.
	 */
	private int inactiveColor = -536870913;
	/**
	 * Set only when onToolbarSwatchReady receives a header color other than -1, and then used as
	 * the controls bar background.
	 */
	private int toolbarColor;

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested is raised
	 * before bindService; onStart checks both so a bind in flight is not doubled, and onStop
	 * unbinds if either is set.
	 */
	private boolean serviceBindRequested = false;
	private boolean serviceBound = false;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * The list this screen shows and controls. onServiceConnected may swap it for the service's
	 * own object when isSamePlaylist holds, and the manager receiver replaces it with each loaded
	 * or expanded playlist; it stays null until one of those paths or the static build in onCreate
	 * runs.
	 */
	private Playlist playlist;
	/**
	 * When true, the next service connection or refreshTrackList call starts track 0 and clears
	 * it; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Decided in onCreate from the track type and file arrays and saved across recreation; it
	 * selects the manager path and enables the onRestart reload and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Non-null only while the options menu holds the refresh item; showRefreshProgress and
	 * hideRefreshProgress act through it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A spinner request made before the menu existed; saved as "StartProgressWhenActionReady" so
	 * it survives recreation too.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; true for expandable playlists.
	 */
	private boolean needRefresh;

	/**
	 * The trackInfo fields hold the text of the info dialog: showTrackInfo or the lookup listeners
	 * fill them, refreshTrackInfoViews copies them into the views, and onSaveInstanceState and
	 * onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's ScrollView: captured from the live view in
	 * onSaveInstanceState, zeroed for fresh info, and reapplied after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the info dialog's OK button or cancel; onPrepareDialog refills
	 * the views only while it is set.
	 */
	boolean showingTrackInfo;

	String trackInfoAlbum;

	/**
	 * Resource ID handed to StringResolver.resolve when no share text could be built, both in the
	 * options menu and in the context menu.
	 */
	int shareFallbackResId = -1;

	// Feature flags
	private boolean ringtoneEnabled = false;
	/**
	 * These flags, together with ringtoneEnabled above, decide which sound and share entries
	 * onCreateTrackMenu adds; onContextItemSelected checks the same flag again before acting, so
	 * an entry does nothing once its flag is off.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is pinned as an always-shown action with the share icon; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction = true;

	/**
	 * -1 in both means no sound request is pending. They are set before each permission prompt and
	 * reset when it finishes, is declined or is cancelled; type holds a REQUEST_PERMISSION_* value
	 * and item a playlist position.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;

	/**
	 * IDs for the managed dialogs used with showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it before
	 * retrying the sound request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * These three also serve as requestCode for requestPermissions, so onRequestPermissionsResult
	 * switches on them and setSoundWithPermission maps each to a RingtoneManager type.
	 */
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

	/**
	 * Group IDs for track context menu entries. The entry's item ID carries the row position, so
	 * onContextItemSelected reads the action from the group and the track from the item ID.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Groups for download, transport and cache entries; onContextItemSelected handles each of them
	 * for the row given by the item ID.
	 */
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_RESUME = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESTART = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_CACHED = 19;

	/**
	 * Preferences file for shuffle and repeat modes, keyed "PLAYLIST_MODE" and "REPEAT_MODE"; list
	 * scroll and current track go to getPreferences instead.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev640835.app669193.AudioActivity";

	/**
	 * Interval at which progressUpdater reposts itself while the service plays.
	 */
	private static final long SEEKBAR_UPDATE_INTERVAL_MS = 1000L;
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86400000 ms. Sent as the maximum age with the manager's LOAD
	 * action; onCreate sends 0 instead while track info is being restored.
	 */
	private static final long STALE_PLAYLIST_MS = 86400000L;

	/**
	 * Content view of the info dialog, inflated in onCreateDialog; null until the dialog is first
	 * created.
	 */
	private View trackInfoView;
	/**
	 * Taken from the binder in onServiceConnected and nulled in onDestroy; onServiceDisconnected
	 * keeps it, so callers check it for null rather than relying on serviceBound.
	 */
	private AudioService audioService;
	/**
	 * Each receiver is non-null exactly while it is registered, between onStart and onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Set on cache service connection; the download and delete actions fall back to intents for
	 * AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCache playlistCache;
	/**
	 * A new task runs on each cache service connection; onStop cancels it.
	 */
	private CacheRefreshTask cacheTask;

	/**
	 * Cached title view. onStop and playTrackAt set it to null, which lets the next updateSeekBar
	 * with a prepared track reload the title from the service.
	 */
	private TextView trackTitleView;

	/**
	 * The running info lookup; cancelled from the progress dialog's cancel and in onDestroy, and
	 * cleared by clearTrackInfo or an error.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. onContextItemSelected sets it before showing the progress
	 * dialog, onPrepareDialog reads it, and onSaveInstanceState stores it as a parcelable so
	 * onCreate can tell a lookup was pending.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * URI of the last live stream whose lookup returned no data; isNewHtml compares against it so
	 * that stream is not fetched again. Saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
	 */
	private boolean configChanging;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;

	private boolean blinkVisible = false;
	/**
	 * Each tick flips currentTimeView between visible and invisible, making the elapsed time
	 * blink; blinkVisible holds the state for the next tick. It is started on Paused and stopped
	 * on Preparing, Stopped and Playing, where the view is forced visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio196035.this.currentTimeView != null) {
				if (Audio196035.this.blinkVisible) {
					Audio196035.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio196035.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio196035.this.blinkVisible = !Audio196035.this.blinkVisible;
			}
		}
	});

	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks show
	 * and remove dialogs on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Builds the share text. Example: title "Song", album "A", artist "B" and no year give
	 * "Song (A, B)". A remote item then gets " " plus its uri. With no title the uri alone is
	 * used, and with neither an empty string. The result is always wrapped in the listening_to
	 * string.
	 */
	private String buildShareText(final AudioItem item) {
		if (item != null) {
			String text, result;
			// A non-empty title is needed for the detailed form; otherwise the uri branch or the
			// empty string below applies.
			if (item != null && (text = item.title) != null && text.length() > 0) {
				final String albumName = item.album;
				final String artistName = item.artist;
				final String year = item.year;
				final boolean hasAlbum = albumName != null ? albumName.length() > 0 : false;
				final boolean hasArtist = artistName != null ? artistName.length() > 0 : false;
				final boolean hasYear = year != null ? year.length() > 0 : false;
				// Present parts are joined with ", " in the order album, artist, year, skipping
				// absent ones without a stray comma; for example artist "B" and year "1999" alone
				// give "Song (B, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += albumName;
						if (hasArtist)
							text += ", " + artistName;
						if (hasYear)
							text += ", " + year;
					} else if (hasArtist) {
						text += artistName;
						if (hasYear)
							text += ", " + year;
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isShareableLink()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			} else if ((item.uri != null) && (item.uri.length() > 0)) {
				text = item.uri;
			} else {
				text = "";
			}
			result = text;
			return getString(R.string.listening_to, result);
		}
		return getString(R.string.listening_to, "");
	}

	/**
	 * Player connection. When we hold a playlist, connecting reconciles the two: a service with no
	 * playlist or an empty one receives ours, a service holding the same playlist replaces ours
	 * with its object so both act on one instance, and a service playing another playlist is left
	 * alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;
			updateSeekBar();
			// Blinking follows the service's current state here, since the receiver reacts only to
			// state change broadcasts.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Empty service: hand over our playlist with retries reset and resume playback
					// turned off.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
						// Service has nothing loaded. Give it our playlist.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setResumePlayback(false);
					} else {
						// A different playlist in the service keeps both objects apart; prev/next
						// then act only on the local list.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Use the Playlist object from the service
							playlist = servicePlaylist;
							audioService.retryCount = 0;
							audioService.setResumePlayback(false);
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					// A refresh that waited for the service starts track 0 now.
					if (refreshPending) {
						playTrackAt(0);
						refreshPending = false;
					}
				}
			}
			// Set initial buttons
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag drops; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at this activity's own cache file as soon as it connects, then
	 * brings the cache records in line with the files and the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("Audio196035_cache.dat");
			// activity is set before execute because doInBackground reads every field through it.
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = Audio196035.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			// playlistCache is dropped with the connection.
			playlistCache = null;
		}
	};

	/**
	 * Copies the service position to the seek bar and time label, then reposts itself every
	 * SEEKBAR_UPDATE_INTERVAL_MS while isPlaying holds; the chain ends at the first tick after
	 * playback stops or when the service or seek bar is null.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means no position; the label then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, SEEKBAR_UPDATE_INTERVAL_MS);
					}
				}
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Second step of setting a system sound, reached once write-settings access is known. Without
	 * storage permission it asks for WRITE_EXTERNAL_STORAGE, after a rationale dialog when Android
	 * suggests one, with type as request code, and onRequestPermissionsResult finishes the job;
	 * with permission it calls setSoundForTrack at once and clears the pending fields.
	 */
	private void setSoundWithPermission(final int type, final int position) {
		pendingPermissionType = type;
		pendingPermissionItem = position;
		// Both fields are stored first so the dialog, the permission callback or onActivityResult
		// can pick up the request later.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingPermissionType still equals type here, so the result arrives
							// under the same request code.
							ActivityCompat.requestPermissions(Audio196035.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), onClick, onCancel);

			} else {
				// No rationale needed: request directly; the outcome arrives in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Example: type REQUEST_PERMISSION_SET_ALARM_SOUND (3) becomes
			// RingtoneManager.TYPE_ALARM for the item at pendingPermissionItem.
			switch (type) {
			case REQUEST_PERMISSION_SET_RINGTONE:
				setSoundForTrack(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
				setSoundForTrack(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_SET_ALARM_SOUND:
				setSoundForTrack(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Asks the manager service to load Audio196035_playlist.json no older than staleMillis. The
	 * reply arrives as PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED, which
	 * starts expandPlaylist.
	 */
	private void loadPlaylistIfStale(final long staleMillis) {
		Intent playlistIntent = new Intent("com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.action.LOAD", null, this,
				Audio196035_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", "Audio196035_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.MAX_AGE_MILLISECS", staleMillis);
		startService(playlistIntent);
	}

	/**
	 * Called by the lookup listeners with a result. The work is posted to the handler so dialogs
	 * change on the main thread: the progress dialog is removed, the fields are filled and the
	 * info dialog shown. Example: item title "Radio" with stream song "X" gives "Radio", two line
	 * separators, then "X".
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult track) {
		clearTrackInfo(this);
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// DownloadResult.empty() is compared by identity as the no-data marker. In that
					// case only the item title is shown and the stream section stays blank.
					if (track != null && track != DownloadResult.empty()) {
						String newline = System.getProperty("line.separator");
						if (track.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + track.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status reads as online; the stream block then lists listener
						// counts and bitrate, one per line.
						final String status = track.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						String shoutcastText = status + newline
								+ getString(R.string.metadata_current_listeners, Integer.valueOf(track.currentListeners), Integer.valueOf(track.uniqueListeners))
								+ newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(track.peakListeners)) + newline
								+ getString(R.string.metadata_max_listeners, Integer.valueOf(track.maxListeners)) + newline
								+ getString(R.string.metadata_bitrate, Integer.valueOf(track.bitrate));
						trackInfoShoutcast = shoutcastText;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					resetTrackInfoScroll(Audio196035.this);
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only retints the button; SEQUENTIAL also resets the drawable before applying the off
	 * color.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode playlistMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (playlistMode) {
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, shuffling it when turned on, then to the service
	 * playlist, which is reshuffled only when there is no local one or hasSameOrder reports a
	 * different order. The mode is stored in preferences and a toast shown only for a non-empty
	 * message.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode playlistMode, final String toastMessage) {
		// Local playlist
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(playlistMode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value right after.
				ed.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * ALL_TRACKS and OFF share the repeat icon and differ by tint; ONE_TRACK swaps in the
	 * repeat-one icon.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service takes the mode through its setter, the local playlist by its field; the icon and
	 * preference follow, and a non-empty message is toasted.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share onClick, which tells them apart by its which argument; back or outside
	 * taps go to onCancel.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alertDialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create();
		alertDialog.show();
	}

	/**
	 * Runs before each showing of a managed dialog. For the progress dialog it starts the lookup
	 * for pendingTrackInfoItem along one of three paths: live streams use MetadataFetchTask unless
	 * their uri equals lastBadHtml, asset items read a file descriptor through AssetInfoTask, and
	 * other items use RemoteMetadataTask. Each result reaches showTrackInfo through a listener.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			// Views are refilled only while the dialog is meant to show.
			if (showingTrackInfo) {
				refreshTrackInfoViews(this);
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			if (pendingTrackInfoItem != null) {
				final AudioItem item = pendingTrackInfoItem;
				if (item.type.isLiveStream()) {
					boolean newHtml = isNewHtml(item.uri);
					if (newHtml) {
						// Save it in case user rotates screen
						pendingTrackInfoItem = item;
						Audio196035_MetadataListener listener = new Audio196035_MetadataListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						// The stream gave no data last time, so no fetch: the item goes to
						// Audio196035_ItemInfoRunnable on the handler.
						handler.post(new Audio196035_ItemInfoRunnable(this, item));
					}
				} else {
					// Use asset manager or URI
					// Save it in case user rotates screen
					pendingTrackInfoItem = item;
					Audio196035_TrackInfoListener listener = new Audio196035_TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task;
						trackInfoTask = (task = new AssetInfoTask(listener));
						try {
							String assetFilename = item.uri;
							// Calculate actual file location including folder
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetFilename = assetFolder + "/" + assetFilename;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetFilename);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (final IOException e) {
							// Unreadable asset: drop the request and close the progress dialog.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					} else {
						RemoteMetadataTask task;
						trackInfoTask = (task = new RemoteMetadataTask(listener));
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Ends the pending lookup: its task and item are dropped, so onSaveInstanceState no longer
	 * saves the request.
	 */
	static void clearTrackInfo(final Audio196035 activity) {
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
	}

	/**
	 * The step before the info dialog is shown: it opens scrolled to the top.
	 */
	static void resetTrackInfoScroll(final Audio196035 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Fills the info dialog's views from the trackInfo fields, once the dialog's view exists.
	 */
	static void refreshTrackInfoViews(final Audio196035 activity) {
		final View trackInfoView = activity.trackInfoView;
		if (trackInfoView != null) {
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty or null title shows the track_has_no_title string instead.
				if ((activity.trackInfoTitle != null) && (activity.trackInfoTitle.length() > 0)) {
					textView.setText(activity.trackInfoTitle);
				} else {
					textView.setText(activity.getString(R.string.track_has_no_title));
				}
			}

			// Each optional section is shown with its heading and divider only when its value
			// is non-empty. Otherwise all three views are GONE. showTrackInfo always blanks
			// artist, album and year; only a file's tags (Audio196035_TrackInfoListener) fill them.
			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (activity.trackInfoArtist != null && activity.trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(activity.trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (activity.trackInfoAlbum != null && activity.trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(activity.trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (activity.trackInfoYear != null && activity.trackInfoYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(activity.trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (activity.trackInfoShoutcast != null && activity.trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(activity.trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (activity.trackInfoDescription != null && activity.trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(activity.trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the saved offset is applied after the new text has been laid
						// out.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, activity.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * False for a null uri or one equal to lastBadHtml. Example: after a stream at uri U returned
	 * no data, isNewHtml(U) is false until another stream's failure overwrites lastBadHtml.
	 */
	private boolean isNewHtml(final String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * First step when the app may not write system settings: a dialog leads to the system
	 * write-settings screen for this package, and onActivityResult resumes with
	 * setSoundWithPermission if access was granted and both pending fields are still set.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		pendingPermissionType = type;
		pendingPermissionItem = position;
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev640835.app669193"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
	}

	/**
	 * Gives a newly loaded playlist to the service, keeping its current track and state. If the
	 * service's playlist neither equals the local one nor matches the new one, it returns and the
	 * service keeps its own. Otherwise the service's index is kept when the new list has the same
	 * item there, else the current item is looked up by object and then by uri. Example: service
	 * at index 3 while the new list holds that track at 5 gives index 5.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// -1 from the service, or a different item at that index, triggers the lookup.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// A lookup that found nothing leaves the new playlist's own index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's playing, paused or stopped state over to the new list.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			// Created once with empty text; later calls only change its text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * inputColor -1 means take the control color from the toolbar_theme attribute, leaving
	 * activeColor unchanged if the theme is absent; any other value is used directly.
	 * inactiveColor is then derived from the same theme, or equals activeColor without one, and
	 * shuffle and repeat are tinted with it until their update methods apply the current mode.
	 */
	private void applyToolbarTheme(final int inputColor) {
		if (inputColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getControlColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
			}
		} else {
			activeColor = inputColor;
		}

		inactiveColor = activeColor;
		int toolbarTextTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTextTheme != 0) {
			inactiveColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemeAttributes(this, toolbarTextTheme), activeColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * This screen's own lookup listener role: a track's result, or an error.
	 */
	interface TrackInfoListener {
		void onTrackInfo(DownloadResult track);

		void onError(Throwable t);
	}

	/**
	 * File and asset listener: a result goes straight to showTrackInfo, an error clears the
	 * pending request and closes the progress dialog.
	 */
	private class FileInfoListener implements TrackInfoListener {
		private AudioItem item;

		private FileInfoListener(final AudioItem audioItem) {
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(final DownloadResult track) {
			showTrackInfo(item, track);
		}

		@Override
		public final void onError(final Throwable t) {
			t.printStackTrace();
			trackInfoTask = null;
			pendingTrackInfoItem = null;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Stream listener: like the file one, but a null or empty result also records the uri in
	 * lastBadHtml so the next request for it skips the fetch.
	 */
	private class StreamInfoListener implements TrackInfoListener {
		private AudioItem item;

		private StreamInfoListener(final AudioItem audioItem) {
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(final DownloadResult track) {
			if ((track == null) || (track == DownloadResult.empty())) {
				lastBadHtml = item.uri;
			}
			showTrackInfo(item, track);
		}

		@Override
		public final void onError(final Throwable t) {
			t.printStackTrace();
			trackInfoTask = null;
			pendingTrackInfoItem = null;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Share becomes a pinned action or is removed; refresh stays only when needRefresh, and a
	 * spinner asked for before the menu existed is shown now that refreshMenuItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				int resId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = submenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId;
				switch (repeatMode) {
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case OFF:
				default:
					resId = R.id.repeat_mode_off;
					break;
				}
				menuItem = submenu.findItem(resId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share prefers the service's now-playing text whenever it is prepared, even for another
	 * playlist, and appends a shareable uri; without a prepared service it builds text from the
	 * local current item. Shuffle and repeat entries leave isHandled false so super also receives
	 * them, and repeat needs a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean isHandled = true;
		switch (item.getItemId()) {
		case R.id.share:
			String servicePlayingText = "";
			if ((audioService != null) && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
					servicePlayingText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareableLink()) {
					if (servicePlayingText.length() > 0) {
						servicePlayingText += " ";
					}
					servicePlayingText += currentItem.uri;
				}
			} else {
				if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						servicePlayingText = buildShareText(playlist.getCurrentItem());
					}
				}
			}
			// Nothing built: fall back to the resolved shareFallbackResId text.
			if ((servicePlayingText.length() == 0)) {
				servicePlayingText = getString(R.string.listening_to, StringResolver.resolve(this, shareFallbackResId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, servicePlayingText);
			startActivity(intent);
			break;
		// Stop is sent as an intent to the service rather than a direct call.
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.refresh:
			// Saves scroll and current track, then asks the manager to rebuild the playlist.
			savePlaylistState();
			expandPlaylist();
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			isHandled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			isHandled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else
				isHandled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else
				isHandled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else
				isHandled = false;
			break;
		// This entry only shows a toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			isHandled = false;
			break;
		}
		return isHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * The view is looked up lazily on first use and cached.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the value can still be saved.
	 */
	private void setTrackTitle(final String newTitle) {
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	/**
	 * On return from the write-settings screen: with access, retry the sound request while both
	 * pending fields are set; without it, clear them.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
					setSoundWithPermission(pendingPermissionType, pendingPermissionItem);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play gives the service the local playlist and starts at its current index. Prev and next go
	 * to the service only when it plays this playlist; otherwise they move the local selection and
	 * redraw the list, and with no playlist a toast appears.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// TRACK_INDEX is the local current index, or 0 with no playlist.
					playIntent.putExtra("com.mivorio.dev640835.app669193.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev640835.app669193.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE with a toast for the new mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public void onTrackClick(final int position) {
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	/**
	 * The info dialog's OK and cancel clear showingTrackInfo so it is not refilled later.
	 * Cancelling the progress dialog stops a running lookup and uses removeDialog, which discards
	 * the instance so the next showDialog builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case DIALOG_SHOW_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in trackInfoView so refreshTrackInfoViews and onSaveInstanceState can reach its
			// children.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog trackInfoDialog = new AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			return trackInfoDialog;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					// Only a running lookup is cancelled here; without one the dialog simply
					// closes.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	// Context menu
	@Override
	public void onCreateTrackMenu(final ContextMenu menu, final int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone also needs a device with a phone radio, per hasCellularRadio.
		if (ringtoneEnabled && hasCellularRadio()) {
			menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group ID with the row position from the item ID. Entries with item ID -1
	 * and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean isHandled = true;
		int groupId = item.getGroupId();
		int position = item.getItemId();
		if (position != -1) {
			switch (groupId) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Sound entries check write-settings access first; if present the storage step
					// follows, otherwise the settings dialog runs before it.
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, position);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, position);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = buildShareText(audioItem);
							// The fallback applies only when buildShareText returns an empty
							// string.
							String shareText = nowPlaying.length() == 0
									? getString(R.string.listening_to, StringResolver.resolve(this, shareFallbackResId)) : nowPlaying;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Only marks the item and shows the progress dialog; onPrepareDialog then starts the
			// lookup.
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Downloads non-stream items with autoplay on, through the bound service or, when
			// unbound, a DOWNLOAD intent with AUTOPLAY true; AudioCacheServiceReceiver plays the
			// track once the finished broadcast carries that flag.
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev640835.app669193.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev640835.app669193.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev640835.app669193.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			// Same as the entry above with autoplay off.
			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, false);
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
			// Cancel needs the bound cache service; without it nothing happens.
			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_PLAY:
				playTrackAt(position);
				break;
			case CONTEXT_MENU_GROUP_RESUME:
				playTrackAt(position);
				break;
			// Pause and stop act only on the row that is the current track of the playlist the
			// service is playing.
			case CONTEXT_MENU_GROUP_PAUSE:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.retryCount = 0;
								audioService.setResumePlayback(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.retryCount = 0;
								audioService.setResumePlayback(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
				}
				break;
			// With service and playlist present, restart seeks the service to 0 when the row is
			// the current track and resets the cached playback position to 0 whenever the cache
			// service is bound; the list is redrawn if anything changed.
			case CONTEXT_MENU_GROUP_RESTART:
				if (audioService != null) {
					if (playlist != null) {
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean updated = false;
						if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setResumePlayback(false);
							// Reset to beginning
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
							}
							updated = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
								updated = true;
							}
						}
						if (updated) {
							RecyclerView.Adapter adapter;
							if ((adapter = recyclerView.getAdapter()) != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Deletes the cached copy through the service or, when unbound, a DELETE intent.
			case CONTEXT_MENU_GROUP_DELETE_CACHED:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev640835.app669193.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev640835.app669193.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				isHandled = false;
				break;
			}
		} else {
			isHandled = false;
		}
		return isHandled || super.onContextItemSelected(item);
	}

	/**
	 * Saves scroll and current track each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Save position
		savePlaylistState();
		configChanging = false;
	}

	/**
	 * Finishes the storage step: a grant sets the sound of the pending item; refusal does nothing
	 * here. The pending fields are cleared in every case, including unknown codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISSION_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundForTrack(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundForTrack(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_PERMISSION_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundForTrack(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * On return to an expandable playlist: an EXPANDED status runs a new expansion, a SAVED one
	 * reloads the file if it is older than a day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onActivityRestart();
			PlaylistStatus status = Audio196035_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Update stale playlists
				loadPlaylistIfStale(STALE_PLAYLIST_MS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stops the info lookup and drops the service reference so later callbacks skip service calls.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Binds with BIND_AUTO_CREATE. serviceBindRequested blocks a second bind while the first connection
	 * is still pending. Each receiver is registered at most once per start and unregistered in
	 * onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		// If service is not bound or started, start service so it can live
		// beyond destruction of this activity
		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				// The START action with BIND_AUTO_CREATE creates the service if needed; the
				// connection callback fills audioService.
				Intent startIntent = new Intent("com.mivorio.dev640835.app669193.audio.action.START", null, this, AudioService.class);
				startIntent.putExtra("com.mivorio.dev640835.app669193.extra.PLAYER_TYPE", 0);
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Bind the cache service; the connection starts the cache refresh
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev640835.app669193.AudioCache.action.START", null, this, AudioCacheService.class);
			// cacheServiceBound holds bindService's return, so onStop unbinds only after a bind
			// that was accepted.
			cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Register for broadcasts from audio service
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app669193.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev640835.app669193.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev640835.app669193.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev640835.app669193.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev640835.app669193.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		// Register for the cache service's finished downloads
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app669193.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev640835.app669193.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
		// Register for broadcasts from ringtone service
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app669193.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev640835.app669193.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		// Register for broadcasts from playlist manager service
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter(
					"com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}
		// Refreshes the bar now; if the service is still connecting, onServiceConnected refreshes
		// it again.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds both services, unregisters all receivers and drops the cached title and
	 * seek bar views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio196035_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind cache service
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		// Unbind service
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Unregister for broadcasts from audio service
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Unregister from cache service
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Unregister from ringtone service
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		// Unregister from playlist manager service
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Nulled so the title and seek bar are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Saves the pending lookup, the failed stream uri, the dialog text and flags. The scroll
	 * offset is read from the live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Inflates the controls stub and wires the buttons, restores saved state, then picks the
	 * playlist source: a manager load for expandable playlists, a direct build from resource
	 * arrays otherwise, or, if the manager is already busy, only the flags and spinner.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio196035_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the ID the inflated layout declares rather than assigning a new one.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		boolean showTrackInfoImmediately = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showTrackInfoImmediately = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored title goes straight to the view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		refreshPending = false;
		// A load starts only when the manager is not already loading or expanding.
		if (!Audio196035_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio196035_track_types, R.array.Audio196035_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Update stale playlists
				long staleMs = STALE_PLAYLIST_MS;
				// A restored info dialog or pending lookup forces a reload regardless of age.
				if (showingTrackInfo || showTrackInfoImmediately) {
					staleMs = 0;
				}
				loadPlaylistIfStale(staleMs);
			} else {
				// Load the static playlist
				final String playlistName = "Audio196035/playlist_669193_640835_196035";
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = playlistName;
				expander = expander.addTracks(this, R.array.Audio196035_track_files, R.array.Audio196035_track_titles,
						R.array.Audio196035_track_descriptions, R.array.Audio196035_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();

				playlist = expander.build();
				refreshTrackList();
			}
		} else {
			// Fresh start while the manager is busy: expandability is decided here since no saved
			// flag exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio196035_track_types, R.array.Audio196035_track_files);
				needRefresh = playlistExpandable;
			}
			// An expansion in progress gets its spinner back.
			if (Audio196035_PlaylistManager.isExpanding(this)) {
				// Refresh in progress. Restore indeterminate progress.
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Position.CONTENT);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarTheme take colors from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * The header color, unless -1, becomes the controls background; the swatch color is passed to
	 * applyToolbarTheme, where -1 again means the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchHeaderColor, int swatchColor) {
		if (swatchHeaderColor != -1) {
			toolbarColor = swatchHeaderColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchColor);
	}

	/**
	 * True only when both exist and the service's playlist isSamePlaylist with the local one.
	 */
	private boolean isPlayingThisPlaylist() {
		// Same playlist is currently playing
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Looks the seek bar up on each call. It is enabled only while the service plays this
	 * playlist; then max is the duration, progress and time labels come from the service,
	 * progressUpdater starts if playing, and a listener seeks for user drags. Without a prepared
	 * track progress is 0.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					// -1 positions or durations show as 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, SEEKBAR_UPDATE_INTERVAL_MS);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							String progressText = TimeFormatter.format(progress);
							setCurrentTimeText(progressText);
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Play/pause buttons are refreshed only on the enabled path.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Of play and pause, pause shows only when the service is playing this playlist. Example: a
	 * service playing another playlist gives enablePause false and shows play.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean enablePause = isPlaying ? isPlayingThisPlaylist() : false;
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enablePause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enablePause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Moves the local selection and, if the adapter has an item at that position and a service
	 * exists, gives the service this playlist and sends PLAY with TRACK_INDEX. Without a service
	 * only the selection changes.
	 */
	private void playTrackAt(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setResumePlayback(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev640835.app669193.extra.TRACK_INDEX", position);
				startService(playIntent);
				// Clearing it makes updateSeekBar reload the title for the new track.
				trackTitleView = null;
				// audioService can outlive a lost binding, so a rebind is requested; when bound
				// the bar is refreshed at once.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first call with this activity as all three listeners, otherwise swaps
	 * in the playlist; then restores the scroll row saved as "listIndex" and serves a pending
	 * refresh.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio196035);
				recyclerView.setAdapter(adapter);
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences restoreState = getPreferences(MODE_PRIVATE);
			if (restoreState != null) {
				int index = restoreState.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// A pending refresh starts track 0 if the service is stopped, or paused on another
			// playlist, and is cleared once handled.
			if (refreshPending && (playlist != null) && (audioService != null)) {
				boolean isNowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(0);
				} else if (audioService.isPaused() && !isNowPlaying) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 from the layout manager, when no row is fully visible, is saved as 0.
			int mainPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (mainPos == -1) {
				mainPos = 0;
			}
			SharedPreferences savePosition = getPreferences(MODE_PRIVATE);
			if (savePosition != null) {
				SharedPreferences.Editor ed = savePosition.edit();
				if (ed != null) {
					ed.putInt("listIndex", mainPos);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						int currentTrack = playlist.getCurrentIndex();
						ed.putInt("currentTrack", currentTrack);
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Reads the saved mode, defaulting to SEQUENTIAL; the playlist, service or SEQUENTIAL
	 * fallbacks run only when getSharedPreferences gives null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences restoreState = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (restoreState != null) {
			String playlistModeName = restoreState.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Same pattern as getShuffleMode with default OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences restoreState = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (restoreState != null) {
			String repeatModeName = restoreState.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Starts a manager expansion from the four resource arrays. An expander without tracks builds
	 * the playlist that carries path, source, modes and class name to the manager;
	 * SAVE_AFTER_EXPANDING asks it to store the result. The spinner stays until PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio196035_PlaylistManager.class);
		final String playlistName = "Audio196035/playlist_669193_640835_196035";
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = playlistName;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();

		// The manager reads this playlist through its static slot; the intent carries only
		// resource IDs and the file name.
		Audio196035_PlaylistManager.setPlaylist(expander.build());
		expandPlaylistIntent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILES_RES_ID", R.array.Audio196035_track_files);
		expandPlaylistIntent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio196035_track_titles);
		expandPlaylistIntent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio196035_track_descriptions);
		expandPlaylistIntent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio196035_track_types);
		expandPlaylistIntent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", "Audio196035_playlist.json");
		expandPlaylistIntent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		showRefreshProgress();
	}

	/**
	 * Hands the current playlist to the manager's static slot and asks it to write
	 * Audio196035_playlist.json; the PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist() {
		Intent savePlaylist = new Intent("com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.action.SAVE", null, this,
				Audio196035_PlaylistManager.class);
		savePlaylist.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME", "Audio196035_playlist.json");
		Audio196035_PlaylistManager.setPlaylist(playlist);
		startService(savePlaylist);
	}

	/**
	 * Before Android M no runtime grant is needed to write settings, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean hasPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws, and callers pass
	 * only the three.
	 */
	private String getSoundTypeName(final int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Validates in order: external storage mounted, playlist present, valid position, not a live
	 * stream, and for ringtones a phone radio. Each failure shows its own toast; success passes
	 * the item, folder and type to SetRingtoneService.
	 */
	private void setSoundForTrack(final int position, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					} else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev640835.app669193.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.mivorio.dev640835.app669193.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev640835.app669193.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * If the refresh item does not exist yet, progressPending records the request and
	 * onCreateOptionsMenu applies it when the menu is built.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			// Menu not created yet, so start later
			progressPending = true;
		}
	}

	/**
	 * Also clears progressPending so a later menu build does not restart the spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The filter takes only DOWNLOADED and ALREADY_IN_CACHE: an AUTOPLAY request plays its
			// track as the "Play" entry does, when the track is in this playlist.
			if (playlist != null && intent.getBooleanExtra("com.mivorio.dev640835.app669193.extra.AUTOPLAY", false)) {
				final int index = playlist.indexOf(intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FROM_URI"));
				if (index >= 0) {
					playTrackAt(index);
				}
			}
		}
	}

	/**
	 * Acts only while the service plays this playlist. STATE_CHANGED sets buttons, blink and bar
	 * by state and redraws the list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets
	 * the title; ERROR shows the message as title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String serviceNowPlayingTitle;
			// Update UI when state changes
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev640835.app669193.broadcast.STATE_CHANGED".equals(action)) {
					String playerStateText = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.STATE");
					intent.getIntExtra("com.mivorio.dev640835.app669193.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(playerStateText)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing shows pause and resets progress to 0:00.
						updatePlayPauseButtons(true);

						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// Stopped clears the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(Audio196035.this.getString(R.string.no_track))) {
							// Clear the now-playing text
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
					}

					// Rows redraw after every state change so the current row shows the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev640835.app669193.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev640835.app669193.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String text = TimeFormatter.format(position);
						setCurrentTimeText(text);
					}
				} else if ("com.mivorio.dev640835.app669193.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					serviceNowPlayingTitle = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.NOW_PLAYING_TEXT");
					if (serviceNowPlayingTitle != null && serviceNowPlayingTitle.length() != 0) {
						// Text arriving while stopped becomes blank, matching the Stopped case;
						// empty text shows no_track.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
								&& !statusText.equals(Audio196035.this.getString(R.string.no_track))) {
							serviceNowPlayingTitle = "";
						}
					} else {
						serviceNowPlayingTitle = Audio196035.this.getString(R.string.no_track);
					}
					setTrackTitle(serviceNowPlayingTitle);

				} else if (!"com.mivorio.dev640835.app669193.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev640835.app669193.broadcast.ERROR".equals(action)) {
					serviceNowPlayingTitle = intent.getStringExtra("com.mivorio.dev640835.app669193.extra.ERROR_MESSAGE");
					if (serviceNowPlayingTitle != null) {
						setTrackTitle(serviceNowPlayingTitle);
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for both SetRingtoneService results; neither action changes anything
	 * here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app669193.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do right now
			} else if ("com.mivorio.dev640835.app669193.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do right now
			}
		}
	}

	/**
	 * Background pass that reconciles cache records with files and the player. doInBackground
	 * marks downloaded records whose file is missing as not downloaded, starts queued downloads
	 * when allowed, and when the service exists sets STREAMING, PLAYING or PAUSED on the
	 * now-playing row and STOPPED on other rows left with a playing status. It returns whether any
	 * record changed.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio196035 activity;

		@Override
		protected final Object doInBackground(final Object[] args) {
			boolean result = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean cacheAvailable = NetworkChecker.isAvailable();
				boolean autoDownloadAllowed = NetworkChecker.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isNowPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared and
					// isNowPlaying is false, so no row gets a playing status.
					AudioItem nowPlayingItem = isNowPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isNowPlayingItem = item.isSameTrack(nowPlayingItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								boolean cached = cacheItem.downloaded;
								if (cached) {
									// cacheAvailable is part of the test: while
									// NetworkChecker.isAvailable() is false every downloaded
									// record is marked not downloaded.
									boolean cacheExists = (cacheAvailable && (activity.audioCacheService != null) && ((uri != null) && (uri.length() > 0))
											&& new File(activity.audioCacheService.getFilePath(uri)).exists());
									if (!cacheExists) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										result = true;
									}
								}
								CacheItem.Status status = cacheItem.status;
								// A QUEUED record is downloaded when auto-download is allowed and
								// the item is downloadable and not a stream.
								if (autoDownloadAllowed && (status == CacheItem.Status.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri, false, false);
									}
								} else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
									if (!isNowPlaying || !isNowPlayingItem) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
										result = true;
									}
								}
							}
							// The current row's status follows the player; a stopped player leaves
							// it as set above.
							if (isNowPlaying && isNowPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
										result = true;
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
										result = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// No player service: only the missing-file check runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								boolean cached = cacheItem.downloaded;
								if (cached) {
									boolean cacheExists = (cacheAvailable && (activity.audioCacheService != null) && ((uri != null) && (uri.length() > 0))
											&& new File(activity.audioCacheService.getFilePath(uri)).exists());
									if (!cacheExists) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only if the task was not cancelled and a record changed.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			Boolean listChanged = (Boolean) result;
			if (!isCancelled()) {
				if (listChanged) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED install the manager's playlist with the saved modes, sync it into the
	 * service and refresh the list and icons; LOADED also saves it. NOT_LOADED falls back to an
	 * expansion. EXPANDED and an ERROR_EXPANDING status remove the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Determine if the audio service should take the loaded playlist
				boolean updateService = true;
				// Decided before playlist is replaced, so it compares the service's list with the
				// previous local one. Example: no service gives false; a service with no playlist
				// gives true.
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio196035_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					// syncServicePlaylist may already hand the playlist over; updateService below
					// repeats it when the service held our previous list.
					syncServicePlaylist(playlist);
					refreshTrackList();
					// Set initial buttons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list is written back at once.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist: build it from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Determine if the audio service should take the expanded playlist
				boolean updateService = true;
				if ((audioService == null)
						|| ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist loadedPlaylist = Audio196035_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					// Set initial buttons
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The spinner goes away even when the manager supplied no playlist.
				hideRefreshProgress();
			} else if ("com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev640835.app669193.Audio196035.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on; other statuses leave the spinner as is.
				String statusString = intent.getStringExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * True when the phone type is anything but PHONE_TYPE_NONE, and also when no TelephonyManager
	 * is available.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		}
		return false;
	}
}
