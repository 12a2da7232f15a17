/*
 * Runs one audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * drives the bound AudioService with start-service intents for play, pause, stop, skip and seek.
 * Track lists come either straight from resource arrays or, for expandable tracks, from
 * Audio196037_PlaylistManager. Its LOADED, NOT_LOADED and EXPANDED broadcasts replace the local
 * list and reconcile it with the service through syncPlaylist. AudioService and AudioCacheService
 * are bound in onStart and released in onStop, together with three broadcast receivers that keep
 * the controls, the status line and the cache state current. Row actions run a permission chain
 * before SetRingtoneService is started, and track info flows from dialog 3, which starts a lookup
 * task, to dialog 2, which shows the track* fields the lookup's listener filled.
 */
package com.mivorio.dev640835.app669193;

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
 * Audio screen 7: plays its playlist through AudioService, with a control bar, a track list whose
 * rows open track info, share and cache actions, and an options menu.
 */
public class Audio196037 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
		AudioListAdapter.OnTrackMenuListener {

	/**
	 * Preferences file shared by every instance of this screen. It holds PLAYLIST_MODE and
	 * REPEAT_MODE as enum names: setShuffleMode and setRepeatMode write them with commit(), and
	 * loadShuffleMode and loadRepeatMode read them back.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev640835.app669193.AudioActivity";

	/**
	 * Last text passed to setStatusText, kept even when the title view is missing. The service
	 * receiver compares it with the no_track string to decide whether a stop, or a new now-playing
	 * text, blanks the status line.
	 */
	private String statusText;

	/**
	 * Starts at -1 and is only read, through StringResolver.resolve, to build the fallback share
	 * text when a track label comes out empty.
	 */
	int titleResId = -1;

	/**
	 * Last swatch colour other than -1 from onToolbarSwatchReady, painted as the background of the
	 * control bar.
	 */
	private int toolbarColor;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered. onStart creates
	 * and registers a receiver only when its field is null, and onStop unregisters it and sets the
	 * field back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Background pass created each time the cache service connects. onStop cancels it with
	 * interruption and drops the reference, and the task checks isCancelled on every playlist
	 * item.
	 */
	private CacheRefreshTask cacheRefreshTask;

	/**
	 * -1 means no request is pending. These fields carry a set-as-sound request across permission
	 * dialogs and the settings screen, and every exit path resets them.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackPosition = -1;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog. It stays null until that dialog has
	 * been built, and updateTrackInfoText and onSaveInstanceState skip their view work while it is
	 * null.
	 */
	private View trackInfoView;
	/**
	 * Vertical offset of the info dialog's ScrollView. resetTrackInfoScroll sets it to 0 for new
	 * info, onSaveInstanceState refreshes it from the view while the dialog shows, and
	 * updateTrackInfoText scrolls back to it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the info dialog: the title plus the artist, album, year, shoutcast and
	 * description sections. The track-info listeners and showTrackInfo fill them, and
	 * updateTrackInfoText shows each section only for a non-empty string. All six survive
	 * recreation through instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Managed dialog ids. Showing dialog 3 starts a lookup from onPrepareDialog; the lookup's
	 * listener or runnable removes it and shows dialog 2 with the result.
	 */
	private final static int TRACK_INFO_DIALOG = 2;
	private final static int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Item whose info is being looked up. The track-info menu entry sets it before showing dialog
	 * 3, onPrepareDialog reads it to pick the kind of lookup, and it is saved in instance state.
	 * clearTrackInfo, a cancel of dialog 3 and onDestroy set it back to null.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running lookup, kept so that cancelling dialog 3 or destroying the activity can cancel it.
	 * The stream, asset and remote branches of onPrepareDialog all store their task here before
	 * executing it.
	 */
	TrackInfoTask infoTask;
	/**
	 * The stream address that last gave no status page (Audio196037_MetadataListener writes it for
	 * codes -1 and -3), so the next request for it shows the item alone.
	 */
	volatile String errorMessage;

	/**
	 * Instance-state keys. GETTING_TRACK_INFO holds pendingTrackItem, LAST_METADATA_HTML holds
	 * errorMessage, START_PROGRESS_WHEN_ACTION_READY holds progressSpinning and
	 * NEED_REFRESH_ACTION holds refreshActionPending. onCreate reads each value back under the
	 * same key.
	 */
	private final static String LAST_METADATA_HTML = "LastBad7Html";
	private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String STATUS_TEXT = "StatusText";
	private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	
	/**
	 * Decides whether the playlist goes through the manager and is saved on stop. It is kept in
	 * instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate and consumed by refreshTrackList or onServiceConnected.
	 */
	private boolean startPending;

	/**
	 * Its adapter is an AudioListAdapter that refreshTrackList creates once and later only gives
	 * new playlists. Several handlers redraw the whole list through notifyDataSetChanged.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used in both directions for the list position: savePlaylistState reads the first fully
	 * visible row from it, and refreshTrackList scrolls back to the saved row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Null unless the refresh action is in the menu.
	 */
	private MenuItem refreshItem;
	/**
	 * A spinner was requested before the refresh item existed.
	 */
	private boolean progressSpinning;
	/**
	 * Whether the refresh action belongs in the options menu. It is true for expandable playlists
	 * and restored from instance state, and onCreateOptionsMenu reads it to keep or remove the
	 * refresh item.
	 */
	private boolean refreshActionPending;
	/**
	 * True from the moment new info is ready until dialog 2's button or cancel clears it.
	 * onPrepareDialog fills the dialog only while it is set, and onCreate passes 0 to
	 * startPlaylistLoad when it was set before recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * The list the adapter shows. Once onServiceConnected finds the service holding the same
	 * playlist, this field points at the service's own object, so changes through either reference
	 * are shared.
	 */
	private Playlist playlist;

	/**
	 * audioService is null until playerConnection delivers it and is cleared in onDestroy;
	 * cacheService is null until cacheServiceConnection delivers it. Callers check both for null,
	 * and several cache actions fall back to start-service intents when cacheService is missing.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Views cached on first lookup. onStop nulls titleView and seekBar so they are looked up
	 * again, and a null titleView also tells updateSeekBar to copy the service's now-playing text
	 * into the title.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * Created on first use by showToast and then reused for every later message.
	 */
	private Toast toast = null;

	/**
	 * applyToolbarColors overwrites both values. accentColor keeps this value only when no swatch
	 * is given and no toolbar theme is found.
	 */
	private int accentColor = -536870913;
	private int indicatorTint = -536870913;

	/**
	 * serviceBinding marks a bind in progress. onStop unbinds and clears both flags, bound or not yet.
	 */
	private boolean serviceBound = false;
	/**
	 * Set just before bindService in onStart and in playTrackAt. serviceBound is set by
	 * onServiceConnected and cleared by onServiceDisconnected.
	 */
	private boolean serviceBinding = false;

	/**
	 * Gates for the row context menu: onCreateTrackMenu adds an entry only when its flag is true,
	 * and onContextItemSelected checks the same flag again before acting. showShareItem decides
	 * whether the toolbar share action is kept or removed.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareItem = true;

	/**
	 * Phase of the paused-time blink. Each tick shows the time when it is true, hides it when
	 * false, then flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction, on the main thread, so runnables posted to it from lookup
	 * callbacks run on the main thread and may touch views and dialogs.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Static and shared by all instances. isParentReachable asks it whether the material parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ParentNavigationHelper navigationHelper = new MivorioActivity.ParentNavigationHelper();

	/**
	 * Play, pause, prev, next, title and times use the accent colour. The shuffle and repeat
	 * indicators get the dimmed tint, which the indicator updaters switch to accent while a mode
	 * is on. Every view is optional.
	 */
	private void applyToolbarColors(int swatchColor) {
		// -1 means no swatch colour: the accent is taken from the toolbar theme if one is set.
		if (swatchColor == -1) {
			// The accent is read from the toolbar theme's control colour. With no toolbar theme,
			// the field keeps its previous value.
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemeAttributes(this, toolbarTheme));
			}
		} else {
			accentColor = swatchColor;
		}
		// The indicator tint starts equal to the accent, so it has a value even without a toolbar
		// theme.
		indicatorTint = accentColor;
		// The theme is looked up again so the indicator colour is derived from the final accent on
		// both paths, including when a swatch colour was given.
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorTint = ThemeUtils.getIndicatorColor(ThemeUtils.getThemeAttributes(this, toolbarTheme), accentColor);
		}
		// Each control is looked up by id and skipped when the layout lacks it, so a partial
		// control bar still gets coloured.
		ImageView icon;
		icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(accentColor);
		}
	}

	/**
	 * Hands newPlaylist to the service and carries over the service's current track and playback
	 * state. It returns without touching the service when the service holds a different playlist,
	 * so another list keeps playing undisturbed. Callers assign the field playlist before calling,
	 * which makes the matches() check below compare against the same list.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// With no playlist in the service, the comparisons are skipped and the new list is
			// installed as it is.
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.sync();
				// When the service already holds an equal list, no index search is needed and only
				// the playback state is copied below.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (oldPlaylist.isSamePlaylist(newPlaylist)) {
						// Keep the current track in the new playlist if we can find it
						int oldIndex = oldPlaylist.getCurrentIndex();
						// The old index is used only if it points, in the new list, at the item the
						// service is actually playing. Otherwise the current item is looked up in the new
						// list, first as an item and then by uri.
						if (oldIndex == -1
								|| !AudioItem.areSame(newPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
							// Example: the service plays its item 4, but item 4 of the new list is
							// a different track. The playing item is searched for in the new list,
							// found at 7, and 7 becomes the new current index.
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								oldIndex = newPlaylist.indexOf(currentItem);
								if (oldIndex == -1) {
									oldIndex = newPlaylist.indexOf(currentItem.uri);
								}
							} else {
								// With no current item in the service, no index can be carried
								// over.
								oldIndex = -1;
							}
						}
						// If the track is not found, the index stays -1 and the new playlist keeps
						// whatever current index it already had.
						if (newPlaylist.isValidIndex(oldIndex)) {
							// setCurrentIndex is called only for an index inside the new list, so
							// -1 never reaches it.
							newPlaylist.setCurrentIndex(oldIndex);
						}
					} else {
						// The service holds a different playlist: nothing is copied, and
						// setPlaylist below is skipped.
						return;
					}
				}
				// Copying the service's state keeps the new list from reporting stopped while the
				// service is in fact playing or paused.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// The retry counter is reset every time a list is handed to the service, as the play
			// paths also do.
			audioService.retryCount = 0;
		}
	}

	/**
	 * False for a null or empty uri, or when no cache service is bound.
	 */
	private boolean cachedFileExists(String uri) {
		// The path comes from the cache service for this uri; only the file's presence is tested.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * One Toast is reused, so rapid toggles replace its text instead of queueing toasts. Null or
	 * empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created with empty text and given its text on each call.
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
	 * statusText is stored even when the view is missing, because it is saved in instance state.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			// Looked up again after onStop cleared the field.
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Caches the current-time view on first use and does nothing when the layout lacks it.
	 * progressTicker, updateSeekBar and the service receiver all write through here.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Same lazy lookup as setCurrentTimeText, for the total-time view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager
				)getSystemService(Context.TELEPHONY_SERVICE);
		// Example: a tablet reporting PHONE_TYPE_NONE returns false, which hides the ringtone
		// entry and makes setAsSound refuse a ringtone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Always true below API 23.
	 */
	private boolean canWriteSettings() {
		boolean granted = true;

		// We need WRITE_SETTINGS permission from API level 23 onwards
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Settings.System.canWrite exists from API 23 onwards, so it is called only behind the
			// version check.
			granted = Settings.System.canWrite(this);
		}

		return granted;
	}

	/**
	 * Stores the request first, because the grant arrives in a separate callback. The positive
	 * button opens the system write-settings screen, and onActivityResult continues from there.
	 * Negative, any other button, or cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int position) {
		// Stored before the dialog opens, so that the return from the settings screen can resume
		// this exact request.
		this.pendingRequestType = requestType;
		this.pendingTrackPosition = position;
		String request = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio196037.this.pendingRequestType = -1;
						Audio196037.this.pendingTrackPosition = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE: {
						// Let the user grant WRITE_SETTINGS on the system settings screen
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI must name this app's own package, or the settings screen
						// opens for another app.
						intent.setData(Uri.parse("package:com.mivorio.dev640835.app669193"));
						Audio196037.this.startActivityForResult(intent,
								REQUEST_WRITE_SETTINGS);
						break;
					}
					default:
						Audio196037.this.pendingRequestType = -1;
						Audio196037.this.pendingTrackPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio196037.this.pendingRequestType = -1;
				Audio196037.this.pendingTrackPosition = -1;
			}
		};
		showChoiceDialog(request, clickListener, cancelListener);
	}

	/**
	 * The request type doubles as the runtime permission request code, so
	 * onRequestPermissionsResult can tell ringtone, notification and alarm apart. The position
	 * survives only in pendingTrackPosition, because the result carries just the code.
	 */
	private void saveWithStoragePermission(final int requestType, final int position) {
		// The request is stored on every path, including when the permission is already held; that
		// branch clears it again after acting.
		this.pendingRequestType = requestType;
		this.pendingTrackPosition = position;
		// Do we have the permission?
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We do not have the permission - if the Android system thinks we should
			// then show a rationale for the user
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation why we want the permission
				String request = this.getString(R.string.file_save_permission_request);
				// Rationale dialog: the permission is requested only from its positive button, and
				// negative or cancel drop the pending request.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								Audio196037.this.pendingRequestType = -1;
								Audio196037.this.pendingTrackPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio196037.this,
										new String[]{
												android.Manifest.permission.WRITE_EXTERNAL_STORAGE
										},
										Audio196037.this.pendingRequestType);
								break;
							}
							default:
								Audio196037.this.pendingRequestType = -1;
								Audio196037.this.pendingTrackPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio196037.this.pendingRequestType = -1;
						Audio196037.this.pendingTrackPosition = -1;
					}
				};
				showChoiceDialog(request, clickListener, cancelListener);
			} else {
				// No explanation needed; we can request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						requestType);
			}
		} else {
			// Permission already held: act at once and clear the pending request. Unknown request
			// types do nothing.
			switch (requestType) {
				// Example: REQUEST_SET_ALARM_SOUND with position 2 calls setAsSound(2, TYPE_ALARM)
				// at once, with no dialog.
				case REQUEST_SET_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingRequestType = -1;
			this.pendingTrackPosition = -1;
		}
	}

	/**
	 * Needs mounted external storage, rejects live streams, and rejects ringtones on devices
	 * without a phone. The sound is set by SetRingtoneService, whose result comes back as
	 * RINGTONE_SET or ERROR broadcasts. type must be one of the three RingtoneManager types, or
	 * soundTypeName throws.
	 */
	private void setAsSound(int position, int type) {
		// Checked first, so missing storage gives its own toast even for a missing playlist or a
		// live stream.
		boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (storageAvailable) {
			if (this.playlist != null) {
				AudioItem item = null;
				// An out-of-range position leaves item null and leads to the could-not-get-item
				// toast instead of an exception.
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				}
				if (item != null) {
					// Live streams are refused for all three sound types; the toast names the type
					// through soundTypeName.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(
								R.string.unable_to_set_live_stream, soundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The sound is set by a service in the background
						Intent intent = new Intent(this, SetRingtoneService.class);
						// Extra keys must match the ones SetRingtoneService reads.
						intent.putExtra("com.mivorio.dev640835.app669193.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev640835.app669193.SetRingtoneService.AUDIO_FOLDER",
								this.playlist.folder);
						intent.putExtra("com.mivorio.dev640835.app669193.SetRingtoneService.RINGTONE_TYPE", type);
						// The service does the work in the background and answers by broadcast, so
						// no result is awaited here.
						this.startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					this.soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Registers a playlist shell with path and modes through the manager's static setter before
	 * starting the service. The service reads it and fills in tracks from the resource ids. The
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		// The EXPAND action goes to this activity's own playlist manager class.
		Intent intent = new Intent(
				"com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio196037_PlaylistManager.class);
		// Only path, source, modes and activity class are set. No tracks are added, because the
		// manager fills them in from the resource arrays passed below.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same path as onCreate uses for the directly built playlist.
		expander.path = "Audio196037/playlist_669193_640835_196037";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		// Modes come from preferences, so the rebuilt list keeps the user's current choices.
		expander.shuffleMode = this.loadShuffleMode();
		expander.repeatMode = this.loadRepeatMode();
		expander.activityClassName = this.getClass().getName();
		Audio196037_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio196037_track_files);
		intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio196037_track_titles);
		intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio196037_track_descriptions);
		intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio196037_track_types);
		// The same file name as savePlaylist and startPlaylistLoad, so the expanded list is saved
		// where a later load looks for it.
		intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME",
				"Audio196037_playlist.json");
		intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// If the options menu does not exist yet, this only sets progressSpinning, and the spinner
		// starts when the menu is created.
		showProgressSpinner();
	}

	/**
	 * Called by the stream listener (Audio196037_MetadataListener), maybe from a task callback, so
	 * the UI work is posted to the handler. Ending the pending fetch first means a cancel or a saved state no
	 * longer sees the finished fetch.
	 */
	static void showTrackInfo(final Audio196037 activity, final AudioItem item, final DownloadResult trackData) {
		clearTrackInfo(activity);
		if (activity.uiHandler != null) {
			activity.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed first, so only the result dialog remains on
					// screen.
					activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
					// null or the empty() instance means no stream metadata. The title stands
					// alone and the shoutcast section stays empty, which hides it in
					// onPrepareDialog.
					if (trackData == null || trackData == DownloadResult.empty()) {
						// Example: with no stream data, the dialog shows just the item title and
						// its description.
						activity.trackTitle = item.title;
						activity.trackShoutcast = "";
					} else {
						// Line breaks use the system separator, both in the title and between the
						// status lines.
						String newLine = System.getProperty("line.separator");
						// The song title goes after a blank line, for example "Station\n\nSong".
						if (trackData.getSongTitle().length() > 0) {
							activity.trackTitle = item.title + newLine + newLine + trackData.getSongTitle();
						} else {
							activity.trackTitle = item.title;
						}
						// One line each for status, current listeners with slots, peak listeners,
						// max listeners and bitrate.
						StringBuilder builder = new StringBuilder();
						// A status of 0 shows the offline line; any other value shows online.
						builder.append(trackData.status != 0
								? activity.getString(R.string.metadata_status_online)
								: activity.getString(R.string.metadata_status_offline));
						builder.append(newLine);
						// The current-listeners line takes two numbers, for example 12 current and
						// 10 unique listeners.
						builder.append(activity.getString(R.string.metadata_current_listeners,
								trackData.currentListeners, trackData.uniqueListeners));
						builder.append(newLine);
						builder.append(activity.getString(R.string.metadata_peak_listeners,
								trackData.peakListeners));
						builder.append(newLine);
						builder.append(activity.getString(R.string.metadata_max_listeners,
								trackData.maxListeners));
						builder.append(newLine);
						builder.append(activity.getString(R.string.metadata_bitrate, trackData.bitrate));
						activity.trackShoutcast = builder.toString();
					}
					// Artist, album and year are always blank here, so their sections are hidden.
					// Scroll starts at the top for new info.
					activity.trackArtist = "";
					activity.trackAlbum = "";
					activity.trackYear = "";
					// The description always comes from the item, as on the other info paths.
					activity.trackDescription = item.description;
					resetTrackInfoScroll(activity);
					activity.showingTrackInfo = true;
					// showingTrackInfo is set before showDialog because onPrepareDialog fills
					// dialog 2 only while the flag is true.
					activity.showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	/**
	 * Ends the pending fetch: no task or item is left to cancel or save.
	 */
	static void clearTrackInfo(Audio196037 activity) {
		activity.infoTask = null;
		activity.pendingTrackItem = null;
	}

	/**
	 * New info starts at the top of the dialog.
	 */
	static void resetTrackInfoScroll(Audio196037 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * True for a non-null value that differs from errorMessage. A null errorMessage makes every
	 * non-null value new.
	 */
	private boolean hasNewHtml(String htmlUrl) {
		// Example: when errorMessage equals a stream's uri, a new request for that stream returns
		// false, and the item is shown without a fetch.
		return htmlUrl != null && !htmlUrl.equals(errorMessage);
	}

	/**
	 * SHUFFLE keeps the current drawable and only recolours it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// Layouts without a shuffle indicator return null here, and then nothing changes.
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				// Any other mode is drawn like SEQUENTIAL, with the standard icon and the dimmed
				// tint.
				default:
					button.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Changes the local list, then the service's list, the indicator and the saved preference, in
	 * that order. The toast appears only when a message is given; the menu passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (this.playlist != null) {
			// The local list is changed and shuffled first, so the service's list below is
			// compared against its new order.
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist p;
		if (this.audioService != null) {
			// The service's list may be a different object, or the same one after
			// onServiceConnected adopted it.
			p = this.audioService.getPlaylist();
		} else {
			p = null;
		}
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null) {
					// The service's list is reshuffled only when its order differs from the local
					// one. A list shared with the service has just been shuffled above.
					if (!p.hasSameOrder(this.playlist)) {
						p.shuffle();
					}
				} else {
					// Without a local list there is nothing to compare against, so the service's
					// list is always shuffled.
					p.shuffle();
				}
			}
		}
		// The indicator follows the requested mode even when neither list exists.
		updateShuffleIndicator(mode);
		SharedPreferences sharedPreferences =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				// Stored by enum name, which loadShuffleMode parses back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit() writes synchronously, so loadShuffleMode read right after sees the new
				// value.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF uses the dim tint. ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon,
	 * both in the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service directly, since the service may hold a different Playlist
	 * object.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (this.audioService != null) {
			// The service's own setter is used here, whereas setShuffleMode writes the field on
			// the service's list directly.
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			// The local copy is kept in step for the next time the list is handed to the service.
			this.playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences sharedPreferences =
				this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				// Stored by enum name. onClick's cycle reads it back on the next tap through
				// loadRepeatMode, and commit makes the new value visible at once.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	/**
	 * Stored as the enum name, defaulting to SEQUENTIAL. valueOf throws if a stored name no longer
	 * exists. The fallbacks run only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences sharedPreferences =
				this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String modeName = sharedPreferences.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// Example: with nothing stored, the default name SEQUENTIAL is returned and parses to
			// SEQUENTIAL.
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stored as the enum name, defaulting to OFF. Same rules as loadShuffleMode.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences sharedPreferences =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String modeName = sharedPreferences.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Uses the per-activity preferences, not PREFS_NAME. refreshTrackList reads listIndex back,
	 * and when no row is fully visible, 0 is saved. Player state and current track are written
	 * only when a playlist exists.
	 */
	private void savePlaylistState() {
		// Save the list position and the player state
		if (this.layoutManager != null) {
			// The first fully visible row is saved, so a partly scrolled row at the top is not
			// restored as the first row.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (this.playlist != null) {
						// Both are written only when a playlist exists; the index may be -1 when
						// no track is current.
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A web link appends "
	 * " and its uri. An untitled item falls back to its uri, and the label is always wrapped in
	 * the listening_to string.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String label = "";
		String title;
		String artist;
		String album;
		String year;
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;
		if (audioItem != null) {
			title = audioItem.title;
			if (title != null && title.length() > 0) {
				artist = audioItem.artist;
				album = audioItem.album;
				year = audioItem.year;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				// The bracket part lists only the non-empty fields, joined by a comma and a space.
				label = title;
				if (hasArtist || hasAlbum || hasYear) {
					label += " (";
					if (hasArtist) {
						label += artist;
						if (hasAlbum) {
							label += ", " + album;
						}
						if (hasYear) {
							label += ", " + year;
						}
					} else {
						if (hasAlbum) {
							label += album;
							if (hasYear) {
								label += ", " + year;
							}
						} else {
							if (hasYear) {
								label += year;
							}
						}
					}
					label += ")";
				}
				if (audioItem.isShareableLink()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += audioItem.uri;
				}
			} else {
				// Untitled item: the label is the uri alone, or empty when the uri is empty too,
				// and no link suffix is added.
				title = audioItem.uri;
				if (title != null && title.length() > 0) {
					label = audioItem.uri;
				}
			}
		} else {
			label = "";
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing this activity's
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean mayBePlaying) {

		// The service's playing flag counts only for this activity's playlist, so while another
		// list plays, the play button stays visible.
		boolean playing = mayBePlaying && this.isPlayingOurPlaylist();

		if (this.playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True whenever the service holds this activity's playlist, whether playing, paused or
	 * stopped. Callers check playback state separately.
	 */
	private boolean isPlayingOurPlaylist() {
		boolean isOurPlaylist = (this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
		return isOurPlaylist;
	}

	/**
	 * Play hands this activity's playlist to the service, replacing any other list, and starts at
	 * the current index, or 0 without a playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					// The local list replaces whatever the service held, so play always switches
					// the service to this screen's tracks.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.retryCount = 0;
					Intent intent = new Intent(
							this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					intent.putExtra("com.mivorio.dev640835.app669193.extra.TRACK_INDEX",
							this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					// Player type 0 is the same value onStart sends when binding.
					intent.putExtra("com.mivorio.dev640835.app669193.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				}
			} else if (id == R.id.pause) {
				// Pause and stop are sent without checking whose list the service holds, so they
				// also act on another screen's playback.
				if (this.audioService != null) {
					this.startService(new Intent(
							this.audioService.getPauseAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(
							this.audioService.getStopAction(), null, this,
							this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is on another playlist, prev and next only move the local
				// selection and redraw the list. Nothing plays.
				if (this.isPlayingOurPlaylist()) {
					this.startService(new Intent(
							this.audioService.getRewindAction(), null, this,
							this.audioService.getClass()));
				} else {
					if (this.playlist != null) {
						// Only the selection moves: previous() and next(MANUAL) change the current
						// index, and the redraw shows it.
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (this.isPlayingOurPlaylist()) {
					this.startService(new Intent(
							this.audioService.getSkipAction(), null, this,
							this.audioService.getClass()));
				} else {
					if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The current mode is read from preferences rather than from the playlist, so the
				// toggle also works before any list exists.
				Playlist.ShuffleMode mode = this.loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				Playlist.RepeatMode mode = this.loadRepeatMode();
				switch (mode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF,
								this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Negative indexes, such as no position, are ignored.
	 */
	@Override
	public void onTrackClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
		}
	}

	/**
	 * Moves the local current index even when no play request can be sent, for example without an
	 * adapter item or a bound service. Resume playback is turned off so the track starts from the
	 * beginning.
	 */
	private void playTrackAt(int index) {
		// Send an Intent to start the service
		if (this.playlist != null) {
			// The local index moves first, so the list highlights the chosen row even if no play
			// request is sent.
			this.playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter =
				(AudioListAdapter) this.recyclerView.getAdapter();
		// The adapter item is fetched only to confirm that the index holds a track; the play
		// intent carries the index.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && this.audioService != null) {
			// The local list replaces whatever list the service held, as with the play button.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.retryCount = 0;
			this.audioService.setResumePlayback(false);
			Intent intent = new Intent(
					this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			intent.putExtra("com.mivorio.dev640835.app669193.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing titleView makes the next updateSeekBar refresh the title with the service's
			// now-playing text.
			titleView = null;
			// When not yet bound, the play intent is reused for binding. updateSeekBar then runs
			// from onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				// When already bound, the seek bar, title and buttons are refreshed at once
				// instead of waiting for onServiceConnected.
				updateSeekBar();
			}
		}
	}

	/**
	 * Only a valid position gets entries. Track info needs a non-null item, and the ringtone entry
	 * also needs a phone.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// An invalid position, for example -1, leaves the menu empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			String title = "";
			if (item != null) {
				title = item.title;
				menu.setHeaderTitle(title);
				menu.add(GROUPID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				// A null item still gets the action entries below, under a generic header.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(GROUPID_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(GROUPID_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(GROUPID_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(GROUPID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the track position, and -1 goes straight to super. Set-as-sound actions need
	 * the write-settings permission first, then storage.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Starts true; only the default case and the -1 id set it to false.
		boolean handled = true;

		Intent intent;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case GROUPID_SET_RINGTONE: {
					if (ringtoneAllowed) {
						// We need WRITE_SETTINGS API 23 onwards
						if (canWriteSettings()) {
							// and WRITE_EXTERNAL_STORAGE API 23 onwards
							saveWithStoragePermission(REQUEST_SET_RINGTONE, position);
						} else {
							// Example on API 23 or later without write access: the explanation
							// dialog opens, the user grants access on the settings screen, and
							// onActivityResult continues with saveWithStoragePermission for the
							// same position.
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
						}
					}
					break;
				}
				case GROUPID_SET_NOTIFICATION: {
					if (notificationAllowed) {
						// We need WRITE_SETTINGS API 23 onwards
						if (canWriteSettings()) {
							// and WRITE_EXTERNAL_STORAGE API 23 onwards
							saveWithStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
						}
					}
					break;
				}
				case GROUPID_SET_ALARM: {
					if (alarmAllowed) {
						// We need WRITE_SETTINGS API 23 onwards
						if (canWriteSettings()) {
							// and WRITE_EXTERNAL_STORAGE API 23 onwards
							saveWithStoragePermission(REQUEST_SET_ALARM_SOUND, position);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
						}
					}
					break;
				}
				case GROUPID_SHARE: {
					intent = null;
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem selectedAudioItem = playlist.getItem(position);
							if (selectedAudioItem != null) {
								String text = buildTrackLabel(selectedAudioItem);
								// Falls back to the source name when the label is empty.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, StringResolver.resolve(this, titleResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case GROUPID_TRACK_INFO: {
					if (playlist != null) {
						AudioItem selectedTrackItem = playlist.getItem(position);
						if (selectedTrackItem != null) {
							// Showing dialog 3 makes onPrepareDialog start the lookup for this
							// item.
							pendingTrackItem = selectedTrackItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;
				}
				// Caching and download differ only in the autoplay flag. With a bound cache
				// service the call is direct; otherwise a DOWNLOAD intent starts the service.
				case GROUPID_CACHING: {
					if (playlist != null) {
						AudioItem selectedTrackItem = playlist.getItem(position);
						if (selectedTrackItem != null && selectedTrackItem.isDownloadable()
								&& !selectedTrackItem.type.isLiveStream()) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as an intent.
							if (cacheService != null) {
								cacheService.startDownload(selectedTrackItem.uri, false, true);
							} else {
								Context context = this.getApplicationContext();
								intent = new Intent(
										"com.mivorio.dev640835.app669193.AudioCache.action.DOWNLOAD", null,
										context, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app669193.extra.FROM_URI",
										selectedTrackItem.uri);
								intent.putExtra("com.mivorio.dev640835.app669193.extra.AUTOPLAY", true);
								this.startService(intent);
							}
						}
					}
					break;
				}
				case GROUPID_DOWNLOAD: {
					if (playlist != null) {
						AudioItem selectedTrackItem = playlist.getItem(position);
						if (selectedTrackItem != null && selectedTrackItem.isDownloadable()
								&& !selectedTrackItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(selectedTrackItem.uri, false, false);
							} else {
								Context context = this.getApplicationContext();
								intent = new Intent(
										"com.mivorio.dev640835.app669193.AudioCache.action.DOWNLOAD", null,
										context, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app669193.extra.FROM_URI",
										selectedTrackItem.uri);
								intent.putExtra("com.mivorio.dev640835.app669193.extra.AUTOPLAY", false);
								this.startService(intent);
							}
						}
					}
					break;
				}
				case GROUPID_CLEAR_CACHE: {
					if (playlist != null && cacheService != null) {
						AudioItem selectedTrackItem = playlist.getItem(position);
						if (selectedTrackItem != null) {
							cacheService.cancelDownload(selectedTrackItem.uri);
						}
					}
					break;
				}
				case GROUPID_PLAY_TRACK: {
					// Both play entries go through playTrackAt, which also binds the service when
					// needed.
					playTrackAt(position);
					break;
				}
				case GROUPID_PLAY_TRACK_NOW: {
					playTrackAt(position);
					break;
				}
				case GROUPID_PAUSE_NOW: {
					// Acts only when the row is the current track of this playlist in the service;
					// for any other row nothing is sent.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setResumePlayback(false);
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case GROUPID_STOP_NOW: {
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setResumePlayback(false);
						Intent stopPlayingIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopPlayingIntent);
					}
					break;
				}
				// Resets the track's saved play position to 0. For the current track of this
				// playlist, the service also seeks to the start.
				case GROUPID_NEW_PLAY_POINT: {
					boolean changed = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							changed = true;
							if (cacheService != null) {
								cacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
							}
						} else {
							if (cacheService != null) {
								cacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
								changed = true;
							}
						}
						// The list is redrawn only when a saved position was actually reset, so
						// rows can show the new point.
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case GROUPID_DELETE: {
					if (playlist != null) {
						AudioItem selectedTrackItem = playlist.getItem(position);
						if (selectedTrackItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(selectedTrackItem.uri);
							} else {
								Context context = this.getApplicationContext();
								intent = new Intent(
										"com.mivorio.dev640835.app669193.AudioCache.action.DELETE", null,
										context, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app669193.extra.FROM_URI",
										selectedTrackItem.uri);
								this.startService(intent);
							}
						}
					}
					break;
				}
				default:
					handled = false;
					break;
			}
		} else {
			handled = false;
		}
		// Handled items return true without calling super; unknown groups and the -1 id are passed
		// to super.
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Settings read by MivorioActivity: custom window colour handling is off for this screen.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Whether the parent screen can be reached is left to the shared helper, which is queried with
	 * the material name.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent screens are listed in the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Without a refresh item, the request is remembered in progressSpinning and replayed by
	 * onCreateOptionsMenu.
	 */
	private void showProgressSpinner() {
		if (refreshItem != null) {
			// The refresh item's icon is replaced by the indeterminate progress layout until
			// hideProgressSpinner runs.
			MenuItemCompat.setActionView(refreshItem,
					R.layout.actionbar_indeterminate_progress);
			progressSpinning = false; // no longer needed
		} else {
			// We will start the progress spinner when the
			// "refresh" action becomes available
			progressSpinning = true;
		}
	}

	private void hideProgressSpinner() {
		if (refreshItem != null) {
			// Remove the progress action view
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		// Cleared even without a menu, so onCreateOptionsMenu does not start a spinner that is no
		// longer wanted.
		progressSpinning = false;
	}

	/**
	 * Creates the adapter once, then only swaps its playlist, and restores the scroll position
	 * saved by savePlaylistState.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// The adapter is built once with this screen's row layout; later calls keep it and
				// its scroll state.
				recyclerView.setAdapter(new AudioListAdapter(this, this, this,
						playlist,
						R.layout.audio_list_row_audio196037));
			} else {
				AudioListAdapter adapter = (AudioListAdapter)
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// listIndex defaults to 0, so a screen opened for the first time starts at the
				// top.
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// Plays from track 0 only if the service is stopped, or paused on another playlist.
			// The flag is cleared either way, so the start is attempted at most once.
			if (startPending && playlist != null && audioService != null) {
				boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: the service is paused on another screen's list, so isOurPlaylist is
				// false and track 0 starts. If it is paused on this list, nothing starts and the
				// paused track keeps its place.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isOurPlaylist)) {
					// Start from the beginning
					this.playTrackAt(0);
				}
				startPending = false;
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static setter, so it must be set before
	 * the service starts. The filename matches the one used for loading and expanding.
	 */
	private void savePlaylist() {
		// Ask the playlist manager to save our playlist
		Intent intent = new Intent(
				"com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.action.SAVE", null,
				this, Audio196037_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME",
				"Audio196037_playlist.json");
		Audio196037_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void updateSeekBar() {
		// Looked up on every call, because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service holds this playlist; otherwise it is
			// disabled and left as it is.
			if (audioService != null && isPlayingOurPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's range is the track duration, so progress values are positions in
					// the same unit as getCurrentPosition.
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only after titleView was cleared by playTrackAt or
					// onStop. Otherwise broadcasts keep it up to date.
					if (titleView == null) {
						setStatusText(audioService.getNowPlayingText());
					}
					final int currentPosition = audioService.getCurrentPosition();
					// -1 means the position is unknown, shown as 0 and "0:00".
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
					// Start the timer only if the media is playing back
					if (audioService.isPlaying()) {
						// Starts progressTicker, which keeps rescheduling itself while the service
						// plays.
						seekBar.postDelayed(progressTicker, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is installed on every call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service holds this playlist.
						// Programmatic setProgress calls from the ticker arrive with fromUser
						// false.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingOurPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing to do
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing to do
					}
				});
				// Runs whether or not the media is prepared, so the buttons follow the service's
				// playing flag.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The playlist is not playing
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument; back or
	 * an outside touch goes to cancelListener.
	 */
	private void showChoiceDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Restores saved state before deciding how to obtain the playlist, because the track-info
	 * flags change the load request below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio196037_activity_title);

		// Inflate the music controls
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			// The control bar is inflated from music_controls in place of the stub.
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Set-up control clicklisteners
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler. It is used without a null check here and in later
		// callbacks.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			errorMessage = savedInstanceState.getString(LAST_METADATA_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// True when a track-info dialog was open or being fetched before recreation.
			trackInfoPending = pendingTrackItem != null || showingTrackInfo;
			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			// The restored status is shown at once, so the title line is filled before the service
			// sends any broadcast.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				this.setStatusText(statusText);
			}
			// A spinner that was running when state was saved is started again once the new menu
			// exists.
			progressSpinning =
					savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshActionPending =
					savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			// Restored here, but recomputed below whenever the manager is idle.
			playlistExpandable =
					savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}

		startPending = false;

		// While the manager is still loading or expanding, its broadcast will bring the playlist,
		// so no new request is made.
		if (!Audio196037_PlaylistManager.isLoadingOrExpanding(this)) {
			// The manager is not loading a playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio196037_track_types,
					R.array.Audio196037_track_files);
			// Expandable tracks are resolved by the playlist manager, and the result arrives as a
			// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
			if (playlistExpandable) {
				// The refresh action is offered for every expandable playlist.
				refreshActionPending = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. 0 is passed instead while a
				// track-info dialog is pending.
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending
						? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Without expandable tracks, the playlist is built right away from the four
				// resource arrays. These arrays must stay index-aligned.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				// The same path string as expandPlaylist, so both ways of building give the list
				// the same path.
				expander.path = "Audio196037/playlist_669193_640835_196037";
				expander = expander.addTracks(this, R.array.Audio196037_track_files,
						R.array.Audio196037_track_titles,
						R.array.Audio196037_track_descriptions,
						R.array.Audio196037_track_types);
				// Modes come from preferences, so a fresh list keeps the user's last shuffle and
				// repeat choice.
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = this.loadShuffleMode();
				expander.repeatMode = this.loadRepeatMode();
				expander.activityClassName = this.getClass().getName();
				// Assigned before refreshTrackList, which hands the list to the adapter.
				playlist = expander.build();
				this.refreshTrackList();
			}

		} else {
			// Only a fresh start recomputes these flags. A recreated activity keeps the values
			// restored above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio196037_track_types,
						R.array.Audio196037_track_files);
				refreshActionPending = playlistExpandable;
			}
			// A recreated activity shows the spinner again while the manager is still expanding.
			if (Audio196037_PlaylistManager.isExpanding(this)) {
				// We are expanding the playlist so show a spinner
				showProgressSpinner();
			}
		}

		// Make sure the volume keys change the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Provide an ad if necessary
		ActivityTracker.setupAds(this,
				(LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.Position.CONTENT);

		// -1 means no swatch yet: colours come from the toolbar theme until onToolbarSwatchReady.
		applyToolbarColors(-1);
	}

	/**
	 * Binds with BIND_AUTO_CREATE, so the service starts if it is not running. The null checks
	 * keep receivers from being registered twice, and onStop unregisters and nulls them.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Bind to the audio service, starting it if it is not already running
		if (!serviceBound && !serviceBinding) {
			// Set before binding so a second onStart before the connection arrives does not bind
			// again.
			serviceBinding = true;
			// This intent only binds: bindService does not pass it to onStartCommand, so the START
			// action here does not begin playback.
			Intent intent = new Intent(
					"com.mivorio.dev640835.app669193.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev640835.app669193.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Bind to the cache service, which keeps this activity's downloaded tracks
		bindService(new Intent("com.mivorio.dev640835.app669193.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// The audio filter covers state, now-playing text, position, track and error broadcasts.
		// AudioServiceReceiver ignores all of them unless the service holds this playlist.
		if (audioServiceReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev640835.app669193.broadcast.STATE_CHANGED");
			f.addAction("com.mivorio.dev640835.app669193.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.mivorio.dev640835.app669193.broadcast.POSITION_CHANGED");
			f.addAction("com.mivorio.dev640835.app669193.broadcast.TRACK_CHANGED");
			f.addAction("com.mivorio.dev640835.app669193.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, f);
			}
		}
		// Cache broadcasts matter only for AUTOPLAY requests, which start their track when it is
		// in this list.
		if (cacheReceiver == null) {
			IntentFilter f = new IntentFilter("com.mivorio.dev640835.app669193.AudioCache.broadcast.DOWNLOADED");
			f.addAction("com.mivorio.dev640835.app669193.AudioCache.broadcast.ALREADY_IN_CACHE");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			this.registerReceiver(cacheReceiver, f);
		}
		// Playlist manager broadcasts deliver loaded or expanded lists and report expansion
		// errors.
		if (playlistReceiver == null) {
			IntentFilter f = new IntentFilter(
					"com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				this.registerReceiver(playlistReceiver, f);
			}
		}

		// Before the connection arrives, audioService is usually null and this just disables the
		// seek bar.
		this.updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, then releases the service,
	 * receivers and cached views. These are all reacquired in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it can be expanded
		if (playlistExpandable && !Audio196037_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		// Cancelled before unbinding, so the background pass stops touching the cache service once
		// the activity stops.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// A bind still in progress also holds the connection, so it is undone as well.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unbound on every stop because onStart binds the cache service on every start, with no
		// flag.
		unbindService(cacheServiceConnection);
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Release memory
		titleView = null;
		seekBar = null;

		// Also clears progressSpinning, so the next menu creation does not restart the spinner.
		this.hideProgressSpinner();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saved on every pause, so the list position and player state are current when
		// refreshTrackList or a new instance reads them.
		this.savePlaylistState();
	}

	/**
	 * Reloads or re-expands an expandable playlist on return to the activity. EXPANDED re-expands,
	 * SAVED reloads with a one-day limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Re-generate or reload the playlist when the activity is started again
		if (playlistExpandable) {
			ActivityTracker.onActivityRestart();
			PlaylistStatus status = Audio196037_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// The same one-day limit as a fresh start with no pending track info.
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Return from the system write-settings screen. resultCode is not used; the permission is
	 * checked again directly, and on success the pending request moves on to the storage
	 * permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// A request already cleared to -1 by the dialog is not resumed.
				if (pendingRequestType != -1 && pendingTrackPosition != -1) {
					saveWithStoragePermission(pendingRequestType, pendingTrackPosition);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackPosition = -1;
			}
		}
		// super sees every result, including REQUEST_WRITE_SETTINGS.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes here are the REQUEST_SET_* values passed by saveWithStoragePermission. The
	 * track position comes from the pending field, and both pending fields are cleared after any
	 * result, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				// Only the first result is checked, since exactly one permission is requested. A
				// denial, or an empty array from an interrupted request, sets no sound but still
				// clears the pending request below.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * The refresh item is kept only while a refresh action is pending. A spinner requested before
	 * the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem shareItem;
		if (showShareItem) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// The share action is forced onto the toolbar with the share icon.
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// We deal with the progress spinner if it is needed
		if (this.refreshActionPending) {
			// Kept so that showProgressSpinner can swap its action view. Spinner requests made
			// before this point only set progressSpinning.
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressSpinning) {
				this.showProgressSpinner();
			}
		} else {
			this.refreshItem = null;
			// Without a pending refresh action the item is removed and refreshItem is cleared, so
			// spinner calls only record the request.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Radio states are re-read from preferences every time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the appropriate modes
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				item = subMenu.findItem(
						this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId;
				// Read from preferences, the same source the indicator buttons use, so the menu
				// and the indicators agree.
				Playlist.RepeatMode repeatMode = this.loadRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		AudioItem currentItem;
		String trackLabel;
		String text = "";
		boolean processed = true;

		switch (item.getItemId()) {
			// Prefers the service's now-playing text, skipping the no_track placeholder, then the
			// playlist's current item, then the source name.
			case R.id.share:
				// A prepared service's text is used even when the service plays another screen's
				// list.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					// no_track is the placeholder the receiver sets for an empty text, so it is
					// never shared as a title.
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, title);
					}
					currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareableLink()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}  else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used only without a prepared service, and only when the list has a current
					// track.
					currentItem = playlist.getCurrentItem();
					text = buildTrackLabel(currentItem);
				}
				trackLabel = text;
				if (trackLabel.length() == 0) {
					trackLabel = this.getString(R.string.listening_to,
							StringResolver.resolve(this, this.titleResId));
				}
				// ACTION_SEND with plain text lets the user pick any app that accepts shared text.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
				this.startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(
							this.audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;
			case R.id.refresh:
				// Saves the list position first so the rebuilt list scrolls back to it.
				savePlaylistState();
				expandPlaylist();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// processed stays false so the item also reaches super.onOptionsItemSelected.
				processed = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			case R.id.repeat_mode_off:
				// Without a playlist the mode is not changed and the item goes to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					processed = false;
				}
				break;
			// Always answers with the no_current_track toast; the list is not scrolled.
			case R.id.goto_current_track:
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				processed = false;
				break;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * Cancels a running track-info fetch so its callback does not post into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;

		// Cleared so that callbacks arriving after destruction find no service.
		audioService = null;
	}

	/**
	 * The scroll position is read only while the info dialog is showing. Otherwise the stored
	 * trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// A fetch in progress is saved so the recreated activity can start it again.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		// Saved even when null, so the recreated activity skips the fetch for the same streams.
		savedInstanceState.putString(LAST_METADATA_HTML, errorMessage);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
	    if (showingTrackInfo && trackInfoView != null) {
	    	View scrollView = trackInfoView.findViewById(R.id.scrollview);
	    	if (scrollView != null) {
	    		trackInfoScrollY = scrollView.getScrollY();
	    		savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
	    	}
	    }
		// The strings are saved whether or not the dialog is showing, so a reopened dialog shows
		// the same text.
		savedInstanceState.putString(TRACK_INFO_TITLE, trackTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressSpinning);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshActionPending);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Each section's heading, line and text are shown or hidden together, depending on whether its
	 * string is non-empty. Nothing is filled before the dialog's view exists.
	 */
	static void updateTrackInfoText(Audio196037 activity) {
		TextView textView;

		if (activity.trackInfoView != null) {
			    // The title is never hidden: an empty or null title shows track_has_no_title.
			    textView = (TextView)activity.trackInfoView.findViewById(R.id.title_text);
			    if (textView != null) {
				    if (activity.trackTitle != null && activity.trackTitle.length() > 0) {
						textView.setText(activity.trackTitle);
				    } else {
						textView.setText(activity.getString(R.string.track_has_no_title));
				    }
			    }
				// Artist, album, year, shoutcast and description follow one pattern: non-empty
				// text shows the heading, line and text, and empty or null text hides all three.
				View heading = activity.trackInfoView.findViewById(R.id.artist_heading);
				View underline = activity.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)activity.trackInfoView.findViewById(R.id.artist_text);
			    if (activity.trackArtist != null && activity.trackArtist.length() > 0) {
			    	if (heading != null) {
			    		heading.setVisibility(View.VISIBLE);
			    	}
			    	if (underline != null) {
			    		underline.setVisibility(View.VISIBLE);
			    	}
				    if (textView != null) {
						textView.setText(activity.trackArtist);
			    		textView.setVisibility(View.VISIBLE);
				    }
			    } else {
			    	if (heading != null) {
			    		heading.setVisibility(View.GONE);
			    	}
			    	if (underline != null) {
			    		underline.setVisibility(View.GONE);
			    	}
				    if (textView != null) {
			    		textView.setVisibility(View.GONE);
				    }
			    }
				heading = activity.trackInfoView.findViewById(R.id.album_heading);
				underline = activity.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)activity.trackInfoView.findViewById(R.id.album_text);
			    if (activity.trackAlbum != null && activity.trackAlbum.length() > 0) {
			    	if (heading != null) {
			    		heading.setVisibility(View.VISIBLE);
			    	}
			    	if (underline != null) {
			    		underline.setVisibility(View.VISIBLE);
			    	}
				    if (textView != null) {
						textView.setText(activity.trackAlbum);
			    		textView.setVisibility(View.VISIBLE);
				    }
			    } else {
			    	if (heading != null) {
			    		heading.setVisibility(View.GONE);
			    	}
			    	if (underline != null) {
			    		underline.setVisibility(View.GONE);
			    	}
				    if (textView != null) {
			    		textView.setVisibility(View.GONE);
				    }
			    }
				heading = activity.trackInfoView.findViewById(R.id.year_heading);
				underline = activity.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)activity.trackInfoView.findViewById(R.id.year_text);
			    if (activity.trackYear != null && activity.trackYear.length() > 0) {
			    	if (heading != null) {
			    		heading.setVisibility(View.VISIBLE);
			    	}
			    	if (underline != null) {
			    		underline.setVisibility(View.VISIBLE);
			    	}
				    if (textView != null) {
						textView.setText(activity.trackYear);
			    		textView.setVisibility(View.VISIBLE);
				    }
			    } else {
			    	if (heading != null) {
			    		heading.setVisibility(View.GONE);
			    	}
			    	if (underline != null) {
			    		underline.setVisibility(View.GONE);
			    	}
				    if (textView != null) {
			    		textView.setVisibility(View.GONE);
				    }
			    }
				heading = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
				underline = activity.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)activity.trackInfoView.findViewById(R.id.shoutcast_text);
			    if (activity.trackShoutcast != null && activity.trackShoutcast.length() > 0) {
			    	if (heading != null) {
			    		heading.setVisibility(View.VISIBLE);
			    	}
			    	if (underline != null) {
			    		underline.setVisibility(View.VISIBLE);
			    	}
				    if (textView != null) {
						textView.setText(activity.trackShoutcast);
			    		textView.setVisibility(View.VISIBLE);
				    }
			    } else {
			    	if (heading != null) {
			    		heading.setVisibility(View.GONE);
			    	}
			    	if (underline != null) {
			    		underline.setVisibility(View.GONE);
			    	}
				    if (textView != null) {
			    		textView.setVisibility(View.GONE);
				    }
			    }
				heading = activity.trackInfoView.findViewById(R.id.description_heading);
				underline = activity.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)activity.trackInfoView.findViewById(R.id.description_text);
			    if (activity.trackDescription != null && activity.trackDescription.length() > 0) {
			    	if (heading != null) {
			    		heading.setVisibility(View.VISIBLE);
			    	}
			    	if (underline != null) {
			    		underline.setVisibility(View.VISIBLE);
			    	}
				    if (textView != null) {
						textView.setText(activity.trackDescription);
			    		textView.setVisibility(View.VISIBLE);
			    		// Only the description branch restores the saved scroll, so without a
			    		// description the offset is not applied.
			    		final ScrollView scrollView =
			    				(ScrollView)activity.trackInfoView.findViewById(R.id.scrollview);
			    		if (scrollView != null) {
			    			// Posted so the scroll runs after layout, once the description's
			    			// height is known.
			    			scrollView.post(new Runnable() {
			    				@Override
			    				public void run() {
			    					// The field is read when the post runs, so its latest value is
			    					// used.
			    					scrollView.scrollTo(0, activity.trackInfoScrollY);
			    				}
			    			});
			    		}
				    }
			    } else {
			    	if (heading != null) {
			    		heading.setVisibility(View.GONE);
			    	}
			    	if (underline != null) {
			    		underline.setVisibility(View.GONE);
			    	}
				    if (textView != null) {
			    		textView.setVisibility(View.GONE);
				    }
			    }
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is refilled each time it is shown, not only when it is created.
		if (id == TRACK_INFO_DIALOG && this.showingTrackInfo) {
			updateTrackInfoText(this);
		} else if (id == GETTING_TRACK_INFO_DIALOG) {
			// Copied to a final local so the listener and the runnables keep this item even if the
			// field changes.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					// Live stream
					if (hasNewHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio196037_MetadataListener(this, trackItem));
						// Stored before execute, so a cancel of dialog 3 can stop the task.
						infoTask = metadataTask;
						metadataTask.execute(new String[]{trackItem.uri});
					} else {
						// Posted, so it runs after showDialog returns and can remove the dialog
						// that is being prepared.
						uiHandler.post(new Audio196037_ItemInfoRunnable(this, trackItem));
					}
				} else {
					pendingTrackItem = trackItem;
					// Asset and remote lookups share one listener, which copies the result into
					// the fields and shows dialog 2.
					InfoListener listener = new Audio196037_TrackInfoListener(this, trackItem);
					if (trackItem.isAsset()) {
						// Asset file
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							// Asset names are relative to the playlist folder. For example, folder
							// "audio" and uri "a.mp3" open "audio/a.mp3". A playlist not yet loaded
							// after a rotation gives no folder.
							String filename = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							// openFd runs here, before the task starts, so a missing asset raises
							// IOException into the handler below and no task runs.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							// The pending lookup is ended before the failure toast, so no task or
							// item is left to cancel or save.
							clearTrackInfo(this);
							if (uiHandler != null) {
								uiHandler.post(new Audio196037_TrackInfoFailedRunnable(this));
							}
						}
					} else {
						// Regular track
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
						infoTask = remoteTask;
						// Any item that is neither a live stream nor an asset is looked up
						// remotely by its uri.
						remoteTask.execute(new String[]{trackItem.uri});
					}
				}
			} else {
				// With nothing to look up, the dialog is closed with a toast on the next pass of
				// the message loop.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							Toast.makeText(Audio196037.this, R.string.track_info_unable_to_access,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
	 * scroll position. The button and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated with no parent because the AlertDialog supplies the container.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				// Indeterminate, since the lookup reports no progress. It stays until a result, a
				// failure or a cancel removes it.
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog builds
				// a fresh one and starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers a full
	 * expansion.
	 */
	private void startPlaylistLoad(long maxAgeInMilliseconds) {
		// Try to load the playlist from a cached one that we saved
		Intent intent = new Intent(
				"com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.action.LOAD", null,
				this, Audio196037_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.FILENAME",
				"Audio196037_playlist.json");
		// Passed as a long; callers use one day or 0.
		intent.putExtra("com.mivorio.dev640835.app669193.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * A -1 swatch leaves the controls' background unchanged. The icon colour is passed on, where
	 * -1 means theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		// Runs even for a -1 swatch, so colours are recomputed from the icon colour every time.
		applyToolbarColors(iconColor);
	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a LocalBinder; its service reference gives the AudioService
			// instance.
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;

			updateSeekBar();

			// A service that is already paused starts the blinking time at once, as a Paused
			// broadcast would.
			if (audioService.getState() ==
					AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Both the list and the service must exist. Before the playlist arrives, the manager
			// broadcast handlers reconcile it with the service instead.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service with no tracks takes this activity's playlist. A service holding a
				// different playlist is left alone.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// Set the audio player with our default playlist
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSamePlaylist(currentPlaylist)) {
					// After this, the activity and the service share one Playlist object, so index
					// and mode changes through either reference apply to both.
					playlist = currentPlaylist;
					audioService.retryCount = 0;
					audioService.setResumePlayback(false);
					// Indicate that the playlist has changed
					AudioListAdapter adapter =
							(AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// startPending is consumed by whichever runs first with both playlist and service
				// available, either here or in refreshTrackList.
				if (startPending) {
					// We're starting playing anyway so start at the beginning
					playTrackAt(0);
					startPending = false;
				}
			}
			// Indicators are drawn from preferences, not from the service's modes.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		// Clearing serviceBound makes a later playTrackAt bind again.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder)service;
			cacheService = (AudioCacheService)binder.service.get();
			// The cache file name ties cached entries to this activity's playlist.
			cacheService.switchCache("Audio196037_cache.dat");
			// The cache can be read now: match its entries with what is playing
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Audio196037.this;
			cacheRefreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	// Makes the current time blink while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Ticks that arrive before the view is looked up do nothing, and blinkVisible is not
			// flipped either.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Redraws position once a second. The loop ends as soon as the service stops playing or the
	 * seek bar is released in onStop.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Reads the service directly, so the bar moves even without POSITION_CHANGED
					// broadcasts.
					int position = audioService.getCurrentPosition();
					// An unknown position (-1) shows "0:00" as the time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Rescheduling stops once the service is not playing; a later Playing
					// broadcast restarts it through updateSeekBar.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// Broadcast processor to handle messages from our service
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service holds this activity's playlist, so another
		 * list's state never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Checked on every broadcast, since the service can switch lists between two
			// broadcasts.
			if (isPlayingOurPlaylist()) {
				if ("com.mivorio.dev640835.app669193.broadcast.STATE_CHANGED".equals(action)) {
					String stateDescription = intent.getStringExtra(
							"com.mivorio.dev640835.app669193.extra.STATE");
					// The STATE extra must be a PlaybackState name. valueOf throws on null or an
					// unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
							stateDescription);

					switch (state) {
						case Playing:
							updateSeekBar();    // This sets up the play/pause controls as well
							updatePlayPauseButtons(true); // Just to make sure
							// Stopping the blinker can leave the time invisible, so callers force
							// it visible again.
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// The bar keeps its position while paused; only the buttons and the
						// blinking time change.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						// Stopped rewinds the bar and the time display to zero.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The status is blanked on stop unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(Audio196037.this.getString(R.string.no_track))) {
								setStatusText("");
							}
							break;
						// Preparing already shows the pause button and takes the title from the
						// service while the track loads.
						case Preparing:
							if (audioService != null) {
								setStatusText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true); // Just to make sure
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						default:
							break;
					}

					// The list shows the playing state of the tracks
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.mivorio.dev640835.app669193.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing SEEK_POSITION extra reads as 0.
						int position = intent.getIntExtra(
								"com.mivorio.dev640835.app669193.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}

				} else if ("com.mivorio.dev640835.app669193.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String playName = intent.getStringExtra(
							"com.mivorio.dev640835.app669193.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows no_track. A stopped player blanks the status
					// unless it already shows no_track.
					if (playName == null || playName.length() == 0) {
						playName = Audio196037.this.getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(Audio196037.this.getString(R.string.no_track))) {
							playName = "";
						}
					}
					setStatusText(playName);
				} else if (!"com.mivorio.dev640835.app669193.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev640835.app669193.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra(
							"com.mivorio.dev640835.app669193.extra.ERROR_MESSAGE");
					// A null ERROR_MESSAGE leaves the status as it is.
					if (error != null) {
						setStatusText(error);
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
			if (playlist != null && intent.getBooleanExtra("com.mivorio.dev640835.app669193.extra.AUTOPLAY", false)) {
				// Looked up by uri string; a uri not in this list gives -1, and nothing plays.
				int index = playlist.indexOf(intent.getStringExtra("com.mivorio.dev640835.app669193.extra.FROM_URI"));
				if (index >= 0) {
					playTrackAt(index);
				}
			}
		}
	}

	// Broadcast processor to handle returning from creating a playlist
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist newPlaylist;
			if ("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before playlist is replaced, so it compares the service's playlist
				// against the previous local one. A null service playlist also counts as
				// connected.
				boolean connectedToAudioService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Get the new playlist but make sure we still have the
				// settings we had before
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// Modes are read from preferences before the swap and overwrite whatever the
				// loaded list carried.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				newPlaylist = Audio196037_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Only the loaded branch saves here. The expand request already asks the
					// manager to save after expanding.
					savePlaylist();
					// Also hands over the list when syncPlaylist returned early, as long as the
					// service held the previous local list or none.
					if (connectedToAudioService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					// The blink starts only once the service is confirmed to hold this list.
					if (audioService != null && isPlayingOurPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}

			} else if ("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When the manager cannot load a saved list, the list is built by expansion
				// instead, with the spinner.
				expandPlaylist();
				
			} else if ("com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// As for PLAYLIST_LOADED, this is evaluated against the playlist that is about to
				// be replaced.
				boolean connectedToAudioService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Get the new playlist but make sure we still have the
				// settings we had before
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				newPlaylist = Audio196037_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (connectedToAudioService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Hidden even when the manager returned no playlist.
				hideProgressSpinner();

			} else if (!"com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev640835.app669193.Audio196037.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING hides the
				// spinner.
				String statusString = intent.getStringExtra(
						"com.mivorio.dev640835.app669193.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideProgressSpinner();
							break;
						default:
							// Do nothing
							break;
					}
				}
			}
		}
	}

	/**
	 * This is an activity request code, while REQUEST_SET_* 1 to 3 are permission request codes.
	 * It must stay distinct from them, because onActivityResult checks only this value.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * These serve both as values of pendingRequestType and as permission request codes; -1 in
	 * pendingRequestType means no request.
	 */
	static final int REQUEST_SET_RINGTONE = 1;
	static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	static final int REQUEST_SET_ALARM_SOUND = 3;	

	/**
	 * Group ids mark the action in the context menu, and the item id carries the track position.
	 * onContextItemSelected decodes both, so any new group needs a case there.
	 */
	private static final int GROUPID_SET_RINGTONE 	 = 1;
	private static final int GROUPID_SET_NOTIFICATION= 2;
	private static final int GROUPID_SET_ALARM       = 3;
	private static final int GROUPID_SHARE 			 = 4;
	private static final int GROUPID_TRACK_INFO   	 = 6;
	private static final int GROUPID_CACHING		 = 11;
	private static final int GROUPID_DOWNLOAD	     = 12;
	private static final int GROUPID_CLEAR_CACHE	 = 13;
	private static final int GROUPID_PLAY_TRACK   	 = 14;
	private static final int GROUPID_PLAY_TRACK_NOW  = 15;
	private static final int GROUPID_PAUSE_NOW       = 16;
	private static final int GROUPID_STOP_NOW    	 = 17;
	private static final int GROUPID_NEW_PLAY_POINT  = 18;
	private static final int GROUPID_DELETE		     = 19;

	/**
	 * Reconciles cache entries with playback on a background thread, reading the activity's fields
	 * directly, so activity must be set before execute(). It returns true when the list needs a
	 * redraw.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, AudioItem,
			Boolean> {
		
		/**
		 * Must be set before execute; doInBackground dereferences it without a check.
		 */
		Audio196037 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			
			boolean recyclerViewInvalid;
			
			if (activity.playlist != null && activity.cacheService != null) {
	        	// Network state is read once for the whole pass.
	        	boolean networkAvailable = NetworkChecker.isAvailable();
	        	boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
	        	if (activity.audioService != null) {
	        		boolean thisIsOurPlaylist =
	        				activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	        		// When another list plays, AudioItem.empty() takes the playing item's place.
	        		// The current-track status step below then never runs, because
	        		// thisIsOurPlaylist is false.
	        		AudioItem playingItem = thisIsOurPlaylist
	        				? activity.audioService.getCurrentItem() : AudioItem.empty();
	        		int playlistCount = activity.playlist.size();
	        		recyclerViewInvalid = false;
	        		// Cancellation is checked on every item, so cancel(true) in onStop ends the
	        		// loop early.
	        		for (int index = 0; index < playlistCount && !isCancelled(); index++) {
	        			AudioItem playlistItem = activity.playlist.getItem(index);
	        			if (playlistItem != null) {
	        				String originalUri = playlistItem.uri;
	        				boolean thisIsCurrentTrack = playlistItem.isSameTrack(playingItem);
	        				// Rows without a cache entry skip the download and status checks but
	        				// still reach the current-track status step below.
	        				if (activity.cacheService.hasItem(originalUri)) {
	        					CacheItem cacheItem = activity.cacheService.getItem(originalUri);
	        					// A downloaded entry is removed unless a network is available and its
	        					// cached file exists.
	        					if (cacheItem.downloaded
	        							&& !(networkAvailable && activity.cachedFileExists(originalUri))) {
	        						activity.cacheService.setItemDownloaded(originalUri, false);
	        						recyclerViewInvalid = true;
	        					}
	        					CacheItem.Status status = cacheItem.status;
	        					// When downloading is allowed, a queued entry is started as a download if
	        					// the track is downloadable and not a live stream.
	        					if (downloadAllowed && status == CacheItem.Status.QUEUED) {
	        						// Queued entries are started with the same arguments as the
	        						// download menu entry.
	        						if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
	        							activity.cacheService.startDownload(playlistItem.uri, false, false);
	        						}
	        					} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
	        							&& (!thisIsOurPlaylist || !thisIsCurrentTrack)) {
	        						// Items can only legitimately be playing or streaming
	        						// on our playlist and should be the current track
	        						activity.cacheService.setItemStatus(originalUri, CacheItem.Status.STOPPED);
	        						recyclerViewInvalid = true;
	        					}
	        				}
	        				// Set the status of the currently playing or paused track
	        				if (thisIsOurPlaylist && thisIsCurrentTrack) {
	        					// Example: this list playing its current track from a stream marks
	        					// the row STREAMING and flags a redraw. A stopped current track
	        					// keeps its status.
	        					if (activity.audioService.isPlaying()) {
	        						if (activity.audioService.isStreaming()) {
	        							activity.cacheService.setItemStatus(originalUri, CacheItem.Status.STREAMING);
	        						} else {
	        							activity.cacheService.setItemStatus(originalUri, CacheItem.Status.PLAYING);
	        						}
	        						recyclerViewInvalid = true;
	        					} else if (activity.audioService.isPaused()) {
	        						activity.cacheService.setItemStatus(originalUri, CacheItem.Status.PAUSED);
	        						recyclerViewInvalid = true;
	        					}
	        				}
	        			}
	        		}
	        	} else {
	        		// Without a bound player, only the downloaded flags are checked; statuses are
	        		// left as they are.
	        		int playlistCount = activity.playlist.size();
	        		recyclerViewInvalid = false;
	        		for (int index = 0; index < playlistCount && !isCancelled(); index++) {
	        			AudioItem playlistItem = activity.playlist.getItem(index);
	        			if (playlistItem != null) {
	        				String originalUri = playlistItem.uri;
	        				if (activity.cacheService.hasItem(originalUri)
	        						&& activity.cacheService.getItem(originalUri).downloaded
	        						&& !(networkAvailable && activity.cachedFileExists(originalUri))) {
	        					activity.cacheService.setItemDownloaded(originalUri, false);
	        					recyclerViewInvalid = true;
	        				}
	        			}
	        		}
	        	}
			} else {
				recyclerViewInvalid = false;
			}

			return new Boolean(recyclerViewInvalid);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The list is redrawn only for an uncancelled run that changed something.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
