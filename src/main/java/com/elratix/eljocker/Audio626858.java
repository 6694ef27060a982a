/*
 * Shows a list of audio tracks with player controls and drives playback by binding to AudioService
 * and sending it action intents through startService. The playlist is either built at once from
 * resource arrays or, when those arrays mark it expandable, loaded or expanded in the background
 * by Audio626858_PlaylistManager; PlaylistManagerReceiver then swaps the result in and hands it to
 * the service. Player state reaches the screen through AudioServiceReceiver broadcasts and the
 * bound service reference, which updatePlayerUi and progressTask read to set the seek bar, times,
 * title and buttons. Context menu actions set ringtones through a two-step permission flow, share
 * text, manage downloads through AudioCacheService, or open a track info dialog filled by
 * background tasks. onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters them.
 */
package com.elratix.eljocker;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.elratix.eljocker.Playlist.RepeatMode;
import com.elratix.eljocker.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The adapter reports taps and context menu requests through the two PlaylistAdapter interfaces,
 * always as playlist positions. The activity also serves as the click listener for every control
 * button wired in onCreate.
 */
public class Audio626858 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * One resolver shared by all instances; isParentReachable asks it whether the parent screen
	 * can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

	/**
	 * 24 h × 60 min × 60 s × 1000 ms. It is sent as the MAX_AGE_MILLISECS extra when the saved
	 * playlist file is loaded on a fresh start or on restart.
	 */
	private static final long ONE_DAY_MILLIS = 86400000L;

	// Context menu groups
	private static final int OPTIONS_GROUP_RINGTONE = 1;
	/**
	 * Each group id selects a branch in onContextItemSelected, and each menu item's own id is the
	 * playlist position it acts on.
	 */
	private static final int OPTIONS_GROUP_NOTIFICATION = 2;
	private static final int OPTIONS_GROUP_ALARM = 3;
	private static final int OPTIONS_GROUP_SHARE = 4;
	private static final int OPTIONS_GROUP_TRACK = 6;
	/**
	 * onCreateItemContextMenu adds only groups 1 to 4 and 6. The download, playback and delete
	 * groups below are handled in onContextItemSelected for any menu item that carries those group
	 * ids.
	 */
	private static final int OPTIONS_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int OPTIONS_GROUP_DOWNLOAD = 12;
	private static final int OPTIONS_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int OPTIONS_GROUP_PLAY = 14;
	private static final int OPTIONS_GROUP_PLAY_NOW = 15;
	private static final int OPTIONS_GROUP_PAUSE = 16;
	private static final int OPTIONS_GROUP_STOP = 17;
	private static final int OPTIONS_GROUP_REWIND = 18;
	private static final int OPTIONS_GROUP_DELETE = 19;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Two managed dialog ids. Showing DIALOG_GETTING_TRACK_INFO makes onPrepareDialog start the
     * metadata fetch, and showTrackInfo later swaps that progress dialog for DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Intent request codes
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	/**
	 * Codes 1 to 3 double as runtime permission request codes for external storage, and the code
	 * that comes back selects the sound type to set.
	 */
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
	/**
	 * Activity result code used when the system write-settings screen returns to onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	// Instance variables
	int appId = -1;
	/**
	 * Both fields are -1 when no sound request is waiting. pendingPermissionType holds the
	 * playlist position of the chosen track, not a sound type; the sound type follows from the
	 * request code.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Text last put in the title view. It is saved in the bundle and compared with the no_track
	 * string to decide whether the service's now-playing text may replace it.
	 */
	private String statusText;
	/**
	 * accentColor tints play, pause, previous, next, the title and both times; iconColor is the
	 * inactive tint for the shuffle and repeat indicators. applyThemeColors overwrites both during
	 * onCreate.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * Set when the connection is made and kept after a disconnect; only onDestroy clears it. Most
	 * uses test it for null first.
	 */
	private AudioService playerService;
	/**
	 * When the service already holds a playlist that isSame as this one, this field is pointed at
	 * the service's instance, so both share one current index and player state.
	 */
	private Playlist playlist;
	/**
	 * serviceBound becomes true once connected; bindRequested becomes true as soon as bindService
	 * is called. onStop unbinds when either is set, so a bind still in flight is released as well.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
    private boolean cacheBound;
	/**
	 * True when the resource arrays describe a playlist that must be expanded. It selects loading
	 * over direct building, makes onStop save the playlist and makes onRestart reload it, and it
	 * is kept in the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the service connects or the list is refreshed, and the
	 * flag is then cleared so the start happens only once.
	 */
	private boolean playFirstTrack;
	private boolean retainingInstance;
	/**
	 * These flags gate the context menu entries and the toolbar share action; with all of them
	 * true, every entry is offered, the ringtone entry still depending on telephony.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blink tick, so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so everything posted to it
	 * runs on the UI thread, where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
	 * onStop unregisters and clears it.
	 */
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Null until cacheConnection connects. While it is null, download and delete requests go to
	 * AudioCacheService as intents instead of direct calls.
	 */
	private AudioCacheService cacheService;
	private int rotation = -1;
	/**
	 * One Toast is reused by showToast, so a new mode message replaces the previous one instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, by either
	 * the service connection or refreshPlaylistView, and then reset.
	 */
	private int autoPlayTrack = -1;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Swatch color received in onToolbarSwatchReady and painted behind the music controls bar.
     */
    private int toolbarColor;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	private CacheCallback pendingCacheHolder;

	// Views
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Set only when the refresh item is kept in the menu; while it is null, showRefreshAction
	 * records the request in progressStartPending instead.
	 */
	private MenuItem refreshItem;

	// Save state on track info dialog
	private View trackInfoView;
	/**
	 * The fields below hold what the track info dialog shows. They are saved in the bundle and
	 * restored in onCreate, so an open dialog comes back with the same content and scroll position
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a fetch is in progress. It is saved as a
	 * Parcelable, and on restore it makes onCreate treat the track info as pending.
	 */
	AudioItem pendingItem;
	/**
	 * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * The stream URI whose fetch last failed. isNewUri compares against it so the same stream is not
	 * fetched twice.
	 */
	volatile String lastFailedUri;
	boolean showingTrackInfo;
	/**
	 * Set when refresh progress should show before the options menu exists; onCreateOptionsMenu
	 * applies it once the refresh item is available.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	// Tasks
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position once per run and reposts itself after 1000 ms while the service
	 * reports playing; once playback stops, or the seek bar is gone, the chain ends.
	 */
	private Runnable progressTask = new Runnable() {
        @Override
		public void run() {
			if (playerService == null) return;
			if (seekBar != null) {
				int seekPosition = playerService.getCurrentPosition();
				// A position of -1 means the service has none, so the time text shows 0:00.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				if (playerService.isPlaying()) seekBar.postDelayed(progressTask, 1000L);
			}
		}
	};

	// Service connections
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service through serviceRef; every later use below still
			// checks playerService for null.
			playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();

			// Check for blink
			if (playerService != null && isPlayingThisPlaylist()) {
				switch (playerService.getState()) {
					case Paused:
						if (blinkTask != null) blinkTask.start();
						break;
				}
			}

			// If service had a different playlist or had no playlist, replace its playlist
			if (playlist != null && playerService != null) {
				Playlist servicePlaylist = playerService.getPlaylist();
				// An empty service gets this playlist. If the service already holds the same
				// playlist, this activity adopts the service's instance and passes it to the
				// adapter, so the rows show the service's current track. A service holding a
				// different playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					playerService.setPlaylist(playlist);
					playerService.retryCount = 0;
					playerService.setAutoStart(false);
				} else if (playlist.isSame(servicePlaylist)) {
					playlist = servicePlaylist;
					playerService.retryCount = 0;
					playerService.setAutoStart(false);
					// And update the adapter
					PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}
				// A requested autoplay track wins over playFirstTrack, and both are cleared so a
				// later reconnect does not start playback again. For example, launching with
				// AutoPlayTrack 3 plays position 3.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					// Play the first track
					playTrackAt(0);
					playFirstTrack = false;
				}
			}
			// The indicators are redrawn here because the effective modes can now fall back to the
			// service's values.
			updateShuffleIndicator(getEffectiveShuffleMode());
			updateRepeatIndicator(getEffectiveRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// playerService is kept; only the bound flag drops, and onStop still unbinds through
			// bindRequested.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// mergeFile is called on the shared cache file before switchToFile moves the service
			// to this activity's own file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.mergeFile("audio_cache.dat");
			cacheService.switchToFile("Audio626858_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag and the pending holder are dropped; cacheService itself keeps
			// its last value.
			cacheBound = false;
			pendingCacheHolder = null;
		}
	};

	/**
	 * Returns "audio_event": "Audio" lowercased, followed by the suffix.
	 */
	private static String broadcastStateChanged() {
		return "Audio".toLowerCase() + "_event";
	}

	// Interface methods

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;
		// Play track
		playTrackAt(position);

		broadcastStateChanged();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// An invalid position adds no entries. Each entry's item id is the position, which
		// onContextItemSelected reads back to find the track.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Track info is offered only when an item exists at the position; otherwise the header
			// falls back to the generic title.
			menu.add(OPTIONS_GROUP_TRACK, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a telephony device; notification and alarm sounds do not.
		if (showRingtoneItem && hasTelephony()) {
			menu.add(OPTIONS_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (showNotificationItem) {
			menu.add(OPTIONS_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (showAlarmItem) {
			menu.add(OPTIONS_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (showShareItem) {
			menu.add(OPTIONS_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	// AndromoActivity overrides

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio626858_activity_title);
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
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared resolver whether the parent can be reached under the "material" key.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reached when the system write-settings screen returns. Its result code is not used;
		// canWriteSettings re-reads the grant instead.
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_SETTINGS:
				// On a grant, the stored request resumes with the storage permission step; on a
				// refusal, the stored request is dropped.
				if (canWriteSettings()) {
					// Permission granted - go process request
					if (pendingRequestCode != -1 && pendingPermissionType != -1)
						requestRingtonePermission(pendingRequestCode, pendingPermissionType);
				} else {
					// Permission denied - just clear pending request. Nothing else to do.
					pendingRequestCode = -1;
					pendingPermissionType = -1;
				}
				break;
			default: {}
		}
		// super still runs for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// OnClickListener interface methods
	@Override
	public void onClick(View v) {
		// Dispatches by button id; an id not listed does nothing.
		if (v == null) return;
		switch (v.getId()) {
			case R.id.play:
				// Hands this playlist to the service and sends the play action for the current
				// index, or 0 when there is no playlist. The intent names the service class
				// explicitly and carries no data URI.
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.retryCount = 0;
					Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					intent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
					startService(intent);
					broadcastStateChanged();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (playerService != null) {
					startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
				}
				break;

			case R.id.stop:
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}
				break;

			case R.id.prev:
				// When the service is playing this playlist it moves to the previous track itself.
				// Otherwise only the local current index moves and the list is redrawn to mark it.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(playerService.getPrevAction(), null, this, playerService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// Same split as previous: the service advances when it owns this playlist, otherwise
			// the local index advances as a manual step.
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				// Toggle shuffle mode. This also toggles the shuffle indicator and persists the new setting.
				if (getEffectiveShuffleMode() == ShuffleMode.SEQUENTIAL) {
	                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
			// a message for the new mode.
			case R.id.indicator_repeat:
				// Cycle through repeat modes. This also cycles the repeat indicator and persists the new setting.
				RepeatMode mode = getEffectiveRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

    /**
	 * Handle menu item selection for context menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position set in onCreateItemContextMenu. An id of -1 marks an item that
		// isn't a track entry, so the base class handles it.
		int position = item.getItemId();
		Intent msg;
        // Only the groups listed below are handled here; unknown groups also go to super in the
        // default branch.
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog starts the fetch for
            // pendingItem.
            case OPTIONS_GROUP_TRACK:
                if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
						pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Step one of the sound flow: on API 23 and later the app must be allowed to write
            // system settings; after that, requestRingtonePermission checks storage access and
            // sets the sound.
            case OPTIONS_GROUP_RINGTONE:
                if (showRingtoneItem) {
                    // Write to device ringtone
                    if (canWriteSettings())
                        requestRingtonePermission(PERMISSION_REQUEST_RINGTONE, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                }
                break;
            case OPTIONS_GROUP_NOTIFICATION:
                if (showNotificationItem) {
                     // Write to device sound
                    if (canWriteSettings())
                        requestRingtonePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                }
                break;
            case OPTIONS_GROUP_ALARM:
                if (showAlarmItem) {
                    if (canWriteSettings())
                        requestRingtonePermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                }
                break;
            // Shares text from buildListeningText; an empty result falls back to listening_to with
            // the app name.
            case OPTIONS_GROUP_SHARE:
                if (showShareItem) {
                    Intent share = null;
                    if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildListeningText(audioItem);
                            if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (share != null) startActivity(share);
                }
                break;

            // Only remote tracks that are not live streams can be downloaded. The service play
            // intent is wrapped in a PendingIntent for the cache service to fire after the
            // download, carrying the position, playlist id, manager prefix, optional title and a
            // nested PendingIntent that starts the playlist manager loading
            // Audio626858_playlist.json.
            case OPTIONS_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Prepare a pending intent that will start the audio service to play the item
                        int intentId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent play = new Intent("com.elratix.eljocker.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", position);
                        play.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            play.putExtra("com.elratix.eljocker.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        play.putExtra("com.elratix.eljocker.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio626858_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.elratix.eljocker.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio626858_PlaylistManager.createLoadIntent(this, "Audio626858_playlist.json");
                        play.putExtra("com.elratix.eljocker.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, intentId, play, 0);

                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // travels as a DOWNLOAD intent with the autoplay PendingIntent
                            // attached.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                // Ask the cache service to download this track and play it afterwards
                                msg = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msg.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
                                msg.putExtra("com.elratix.eljocker.extra.AUTOPLAY", true);
                                msg.putExtra("com.elratix.eljocker.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(msg);
                            }
                            broadcastStateChanged();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without autoplay, restricted to the same remote, non-live tracks as above.
            case OPTIONS_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            msg = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            msg.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
                            msg.putExtra("com.elratix.eljocker.extra.AUTOPLAY", false);
                            startService(msg);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling requires the bound cache service; without it the selection does nothing.
            case OPTIONS_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) cacheService.cancelDownload(audioItem.uri);
                }
                break;

            case OPTIONS_GROUP_PLAY:
            case OPTIONS_GROUP_PLAY_NOW:
                playTrackAt(position);
                broadcastStateChanged();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when the selected row is the service's current track in
            // this same playlist; any other row is ignored.
            case OPTIONS_GROUP_PAUSE:
                if (playerService != null && playlist != null && playlist.isSame(playerService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    playerService.retryCount = 0;
                    playerService.setAutoStart(false);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
                break;

            case OPTIONS_GROUP_STOP:
                if (playerService != null && playlist != null && playlist.isSame(playerService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    playerService.retryCount = 0;
                    playerService.setAutoStart(false);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                break;

            // For the service's current track this seeks to 0 and resets the cache flags. For any
            // other track it only resets the flags, and only when the cache service is bound. The
            // list is redrawn only when something changed.
            case OPTIONS_GROUP_REWIND:
                if (playerService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSame(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        playerService.retryCount = 0;
                        playerService.setAutoStart(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setFlags(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setFlags(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached download, directly or through a DELETE intent when the cache
            // service is not bound.
            case OPTIONS_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            msg = new Intent("com.elratix.eljocker.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            msg.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
                            startService(msg);
                        } else {
                            cacheService.deleteDownload(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
		// Every handled group reports true, even when a guard inside it skipped the action.
		return true;
	}

	/**
	 * Views and the list are set up first, then saved state is restored, then intent extras are
	 * read, and only then is the playlist located, because the playlist step reads the restored
	 * track info flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
		// Initialize UI and service
		setToolbarTitle(R.string.Audio626858_activity_title);
		// The controls layout is inflated into the stub. With an inflated id of NO_ID, the
		// inflated root keeps the id from its own layout, which onToolbarSwatchReady then looks
		// up.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
            View result = stub.inflate();
			if (result == null) stub.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler is assumed present; the calls below would throw if the layout lacked it.
		recycler = (RecyclerView)findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (appId == -1) appId = AppInfo.getAppId(this);

		boolean trackInfoPending;
		// Bundle keys here must match those written in onSaveInstanceState. A saved pendingItem
		// means a fetch was running, so it counts as pending track info.
		if (savedInstanceState != null) {
			// Restore persistent state
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastFailedUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown right away.
			if (statusText != null) setTrackTitleText(statusText);
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Check intent extras
		Intent intent = getIntent();
		// Extras are read only on first creation, so a recreated activity does not replay the
		// autoplay request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Locate or create the track list
		playFirstTrack = false;
		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// file and any other playlist is built right here.
		if (!Audio626858_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio626858_track_types, R.array.Audio626858_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh start with no track info dialog passes 86400000 ms; a restored open or
				// pending dialog passes 0.
				long refreshMillis = (!showingTrackInfo && !trackInfoPending)
						? ONE_DAY_MILLIS
						: 0L;			// Don't allow automatic refresh with track info dialog up
				startLoadPlaylist(refreshMillis);
			} else {
				// Build the original playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The path and the class-name id match those used in startPlaylistExpand, so a
				// playlist built here and one expanded later carry the same id. Titles,
				// descriptions and types are read from arrays that run parallel to the file array.
				expander.path = "Audio626858/playlist_1073979_834511_626858";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio626858_track_files,
						R.array.Audio626858_track_titles, R.array.Audio626858_track_descriptions,
						R.array.Audio626858_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getEffectiveShuffleMode();
				tracks.repeatMode = getEffectiveRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				// This creates the adapter on first use.
				refreshPlaylistView();
			}
		} else {
			// Loading, don't change the playlist yet.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio626858_track_types, R.array.Audio626858_track_files);
			// Progress icon is handled separately
			if (Audio626858_PlaylistManager.isExpanding(this)) showRefreshAction();
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Set tracking variables
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) rotation = d.getRotation();

		// -1 makes applyThemeColors take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
						        // Closing the dialog in any way clears showingTrackInfo, so a
						        // later recreation does not reopen it.
						        showingTrackInfo = false;
		                    }})
		                .setOnCancelListener(new Dialog.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
		                       // Called when user closes dialog with the Back button or clicking outside dialog
								showingTrackInfo = false;
	                        }})
				        .create();
				break;
            
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // builds a fresh progress dialog; with no running task the cancel does
                        // nothing else.
                        if (infoTask != null){
                            infoTask.cancel(true); 
                            infoTask  = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }});
				break;
            
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Show/hide share options
		if (showShareAction) {
			MenuItem action = menu.findItem(R.id.share);
			if (action != null) {
				action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (action != null) {
					action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					action.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);

		// Show/hide refresh action
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStartPending) showRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Take care of memory leak issues
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		playerService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent msg;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Scrolls only when the service plays this playlist and is not stopped; otherwise
				// a message says there is no current track.
				if (isPlayingThisPlaylist() && !playerService.isStopped()) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.stop:
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
				}
				break;

			// Saves the scroll position and then starts a new expansion, which also shows the
			// refresh progress.
			case R.id.refresh:
				saveListState();
                
                startPlaylistExpand();
				broadcastStateChanged();
				getActivityTitleForAnalytics();
                break;

			// The service's now-playing text is preferred unless it equals no_track. For a remote
			// item the URI follows after a space, so now-playing "Song" with URI U gives
			// listening_to("Song"), a space, then U.
			case R.id.share:
				String nowPlaying = "";
				if (playerService != null && playerService.isPrepared()) {
					// Playing a track
					String track = playerService.getNowPlayingText();
					if (track != null && track.length() > 0) {
						if (!track.equals(getString(R.string.no_track))) nowPlaying = getString(R.string.listening_to, track);
					}
					AudioItem audioItem = playerService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Playlist paused - Provide the current track
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlaying = buildListeningText(audioItem);
				}
				if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				msg = new Intent(Intent.ACTION_SEND);
				msg.setType("text/plain");
				msg.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(msg);
				break;

	        // The repeat entries need a playlist; without one the selection goes to super.
	        case R.id.repeat_mode_off:
				if (playlist != null) setRepeatMode(RepeatMode.OFF, null);
				else result = super.onOptionsItemSelected(item);
		        break;

	        case R.id.repeat_mode_single:
				if (playlist != null) setRepeatMode(RepeatMode.ONE_TRACK, null);
				else result = super.onOptionsItemSelected(item);
	            break;

	        case R.id.repeat_mode_all:
				if (playlist != null) setRepeatMode(RepeatMode.ALL_TRACKS, null);
				else result = super.onOptionsItemSelected(item);
	            break;

	        // Shuffle entries change the mode and still return super's result.
	        case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				result = super.onOptionsItemSelected(item);
	            break;

	        case R.id.shuffle_mode_on:
	            setShuffleMode(ShuffleMode.SHUFFLE, null);
				result = super.onOptionsItemSelected(item);
	            break;

			default: result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
        saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Set the dialog data
				if (showingTrackInfo && trackInfoView != null) {
					TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (view != null) view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle
						: getString(R.string.track_has_no_title));

					View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
					View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
					View trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
						if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
						if (trackInfoText != null) {
							((TextView)trackInfoText).setText(trackInfoArtist);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
						if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
						if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
					}

					trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.album_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
						if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
						if (trackInfoText != null) {
							((TextView)trackInfoText).setText(trackInfoAlbum);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
						if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
						if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
					}

					trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.year_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
						if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
						if (trackInfoText != null) {
							((TextView)trackInfoText).setText(trackInfoYear);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
						if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
						if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
					}

					trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
						if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
						if (trackInfoText != null) {
							((TextView)trackInfoText).setText(trackInfoShoutcast);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
						if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
						if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
					}

					trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
					trackInfoLine = trackInfoView.findViewById(R.id.description_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
						if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
						if (trackInfoText != null) {
							((TextView)trackInfoText).setText(trackInfoDescription);
							trackInfoText.setVisibility(View.VISIBLE);
							// Scroll to saved position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the ScrollView has been
								// laid out with the new text.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
						if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
						if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
					}
				}
				break;

			// Showing the progress dialog starts the matching fetch: stream metadata for live
			// streams, asset metadata for bundled files, and file metadata for URIs.
			case DIALOG_GETTING_TRACK_INFO:
				// Populate the track info dialog
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Stream info is fetched only when the URI differs from lastFailedUri. Asking
						// again for the same stream shows the dialog with empty metadata.
						if (isNewUri(item.uri)) {
							// New source - Go get the stream info
							pendingItem = item;
							CacheStatusTask task = new CacheStatusTask(new Audio626858MetadataListener(this, item));
							infoTask = task;
							task.execute(item.uri);
						} else {
							// Same source - Show without stream info
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;
						final InfoCallback receiver = new Audio626858InfoCallback(this, item);

						// Start the appropriate info task for the source location
						if (item.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(receiver);
							infoTask = task;
							try {
								String fileName = item.uri;
								String folderName = playlist.folder;
								// A playlist folder is prefixed to the asset name, so folder
								// "music" and uri "a.mp3" open "music/a.mp3".
								if (folderName != null && !"".equals(folderName))
									fileName = folderName + "/" + fileName;
								AssetFileDescriptor fd = getAssets().openFd(fileName);
								task.execute(fd);
							} catch (IOException e) {
								// Couldn't open asset - Report the problem
								e.printStackTrace();
								// If the asset cannot be opened, the fetch state is cleared and
								// the fallback runnable is posted to the UI thread.
								infoTask = null;
								pendingItem = null;
								if (handler != null) handler.post(new Audio626858FallbackInfoRunnable(this, item));
							}
						} else {
							// URI type
							FileMetadataTask task = new FileMetadataTask(receiver);
							infoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// Remove busy dialog
					if (handler != null) handler.post(new Audio626858ErrorRunnable(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu subMenu = shuffle.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = getEffectiveShuffleMode();
				int resId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(resId);
				if (item != null) item.setChecked(true);
			}
		}
		final MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu subMenu = repeat.getSubMenu();
			if (subMenu != null) {
				// OFF keeps this default id; the switch changes it only for ONE_TRACK and
				// ALL_TRACKS.
				int resId = R.id.repeat_mode_off;
				RepeatMode mode = getEffectiveRepeatMode();
				switch (mode) {
					case ONE_TRACK: resId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
				}
				MenuItem item = subMenu.findItem(resId);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				// Don't handle permission cancels.
				break;
			case PERMISSION_REQUEST_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				// Don't handle permission cancels.
				break;
			case PERMISSION_REQUEST_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				// Don't handle permission cancels.
				break;
			default:
				// Codes other than the three sound codes belong to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			// Read the playlist manager status
			PlaylistStatus result = Audio626858_PlaylistManager.readStatus(this);
			if (result == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (result == PlaylistStatus.SAVED) {
				startLoadPlaylist(ONE_DAY_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save UI state
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastFailedUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing and its view exists.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
        
		playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service when needed; the guard keeps a bind
        // already in flight from being repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.elratix.eljocker.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
	        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so they receive only broadcasts
        // sent inside this app's process.
        if (serviceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elratix.eljocker.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elratix.eljocker.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elratix.eljocker.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elratix.eljocker.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        serviceReceiver = new AudioServiceReceiver();
	        if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, intentFilter);
	        }
        }

        if (ringtoneReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.elratix.eljocker.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.elratix.eljocker.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
	        }
        }

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elratix.eljocker.Audio626858.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elratix.eljocker.Audio626858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elratix.eljocker.Audio626858.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elratix.eljocker.Audio626858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elratix.eljocker.Audio626858.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
        
        // Update timers, text views, and buttons
		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio626858_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
		hideTrackStatus();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		// Inflates the audio screen layout that holds the toolbar, controls stub and list.
		setContentView(R.layout.audio_main);
	}

	// A color of -1 means: take the text color of the toolbar theme
	private void applyThemeColors(int textColor) {
        // When no toolbar theme exists and -1 is passed, accentColor keeps its previous value.
        // iconColor is the theme's inactive shade of the accent when a toolbar theme exists, and
        // the accent itself otherwise.
        if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				accentColor = textColor;
			}
		} else accentColor = textColor;
		// Set other theme colors
		iconColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView tintedView = (ImageView)findViewById(R.id.play);
        if (tintedView != null) tintedView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        tintedView = (ImageView)findViewById(R.id.pause);
        if (tintedView != null) tintedView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) text.setTextColor(accentColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) text.setTextColor(accentColor);
        tintedView = (ImageView)findViewById(R.id.prev);
        if (tintedView != null) tintedView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        tintedView = (ImageView)findViewById(R.id.next);
        if (tintedView != null) tintedView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        tintedView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (tintedView != null) tintedView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        tintedView = (ImageView)findViewById(R.id.indicator_repeat);
        if (tintedView != null) tintedView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) text.setTextColor(accentColor);
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	/**
	 * A missing telephony manager counts as a phone; only PHONE_TYPE_NONE, as on a Wi-Fi-only
	 * tablet, gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isNewUri(String fromUri){
		// Null is never new, so a null URI never starts a stream fetch.
		return fromUri != null && !fromUri.equals(lastFailedUri);
	}

    private boolean isPlayingThisPlaylist() {
		// True only when both sides exist and the service's playlist isSame as this one; many
		// controls act on the service only in that case.
		return playerService != null && playlist != null && playlist.isSame(playerService.getPlaylist());
	}

	/**
	 * Step two of the sound flow. The code and position are stored first because the permission
	 * reply arrives later through onRequestPermissionsResult. With storage access already granted,
	 * the sound is set at once and the stored values are cleared.
	 */
	private void requestRingtonePermission(final int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPermissionType = position;
		// Check for the WRITE_EXTERNAL_STORAGE permission
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Permission not granted  - Should we show a rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// Send the request
								ActivityCompat.requestPermissions(Audio626858.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Clear stored values
								pendingRequestCode = -1;
								pendingPermissionType = -1;
						}
					}
				},new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear stored values
						pendingRequestCode = -1;
						pendingPermissionType = -1;                       
					}
				});
			} else {
				// Go ahead and ask - This is the first attempt
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case PERMISSION_REQUEST_RINGTONE:
					setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
					setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM_SOUND:
					setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Reset stored values
			pendingRequestCode = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Explains the request and, on OK, opens the system write-settings screen for this package;
	 * onActivityResult picks up the stored request when it returns.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPermissionType = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Send the request
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elratix.eljocker"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Clear stored values
						pendingRequestCode = -1;
						pendingPermissionType = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Clear stored values
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, told apart by whichButton; the cancel listener covers
	 * back and touches outside the dialog.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

    /**
     * Null or empty messages are ignored. setText on the shared toast replaces whatever it showed
     * before.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * Checks run in order: storage mounted, item found, not a live stream, and telephony for
	 * ringtones only. The item, the playlist folder and the type are then handed to
	 * SetRingtoneService.
	 */
	private void setRingtoneOrSound(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (audioItem != null) {
				// Prevent setting ringtone from live stream source
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				// A device without telephony can't take a ringtone
				if (!hasTelephony()) {
					if (type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}
				Intent msg = new Intent(this, SetRingtoneService.class);
				msg.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_ITEM", audioItem);
				msg.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				msg.putExtra("com.elratix.eljocker.SetRingtoneService.RINGTONE_TYPE", type);
				startService(msg);
			} else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

    /** The track info fetch is over: nothing is left to cancel or to restore after a restart. */
    void hideTrackInfoProgress() {
        infoTask = null;
        pendingItem = null;
    }

    /** A newly shown track info dialog starts scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * The fetch state is cleared at once; the dialog swap runs on the handler. The progress dialog
     * is removed, the info fields are filled, and the info dialog is shown starting at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Real metadata appends the song title after two line separators, so "Radio"
                    // and "Tune" become "Radio", a blank line, then "Tune". It also builds five
                    // shoutcast lines: online or offline status, current and unique listeners,
                    // peak, maximum, and bitrate.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
						String separator = System.getProperty("line.separator");
	                    String title = metadata.getSongTitle();
	                    trackInfoTitle = title.length() > 0 ? item.title + separator + separator + title : item.title;
	                    // A non-zero status counts as online.
	                    shoutcast += getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
	                    shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator;
	                    shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator;
	                    shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator;
	                    shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so values from an earlier item are not
                    // shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
	                isNewUri(item.uri);
                }});
        }
    }

	/**
	 * Produces a formatted text message that tells what is playing, based on the information available in the AudioItem.
	 */
	private String buildListeningText(AudioItem item) {
		// Title "A" with album "B" and artist "C" gives "A (B, C)". A remote item appends " " and
		// its URI. With no title only the URI is used. A non-empty result is wrapped in
		// listening_to; an empty one gives "".
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Any combination of parts is joined with ", " inside one pair of brackets; for
				// example, only artist "C" and year "Y" gives "A (C, Y)".
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", ";
							title += artist;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// Add in the stream if present
				if (item.isRemote()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				nowPlaying = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Asks the manager to load the saved JSON file with maxAgeMillis as the age limit.
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back to PlaylistManagerReceiver, and the latter
	 * starts an expansion.
	 */
	private void startLoadPlaylist(long maxAgeMillis) {
		Intent msg = new Intent("com.elratix.eljocker.Audio626858.PlaylistManager.action.LOAD", null, this, Audio626858_PlaylistManager.class);
		msg.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626858_playlist.json");
		msg.putExtra("com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(msg);
	}

	/**
	 * Hands the manager a base playlist, with no tracks added, through the static
	 * setCurrentPlaylist, plus the resource array ids to fill it from. It asks for a save
	 * afterwards and shows progress, which is hidden on PLAYLIST_EXPANDED, an ERROR_EXPANDING
	 * status, or onStop.
	 */
	private void startPlaylistExpand() {
		Intent msg = new Intent("com.elratix.eljocker.Audio626858.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio626858_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio626858/playlist_1073979_834511_626858";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.id = getClass().getName();
		Audio626858_PlaylistManager.setCurrentPlaylist(expander.build());
		msg.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626858_track_files);
		msg.putExtra("com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626858_track_titles);
		msg.putExtra("com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626858_track_descriptions);
		msg.putExtra("com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626858_track_types);
		msg.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626858_playlist.json");
		msg.putExtra("com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msg);
		showRefreshAction();
	}

	/**
	 * The playlist reaches the manager through the static setCurrentPlaylist, not through the
	 * intent; only the file name travels as an extra.
	 */
	private void savePlaylist() {
		Intent msg = new Intent("com.elratix.eljocker.Audio626858.PlaylistManager.action.SAVE", null, this, Audio626858_PlaylistManager.class);
		msg.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626858_playlist.json");
		Audio626858_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msg);
	}

	/**
	 * These setters look up their view on first use and do nothing while the view is missing.
	 */
	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(value);
	}

	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) totalTimeView.setText(value);
	}

	private void setTrackTitleText(String value) {
		// statusText is updated even when no title view exists, so the bundle still saves the
		// latest text.
		statusText = value;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(value);
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive color; SHUFFLE keeps the current image in
	 * the accent color.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button == null) return;
		int color;
		switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = iconColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * The local playlist is reshuffled when shuffle is switched on. The service's playlist is
	 * reshuffled only when there is no local playlist or hasSameOrder reports a different order.
	 * The mode is saved under PLAYLIST_MODE with a synchronous commit.
	 */
	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (playerService != null) {
			servicePlaylist = playerService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the accent
	 * color, and ALL_TRACKS the plain icon in the theme's primary color.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view == null) return;
		int color;
		switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = iconColor;
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Updates the service and the playlist, redraws the indicator and saves the mode under
	 * REPEAT_MODE; a null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (playerService != null) {
			playerService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The index is set before the playlist is handed to the service, so the service receives it
	 * pointing at the chosen track. Without an adapter item or a service, only the index changes.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			// Set current track in playlist
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null) {
			if (playerService != null) {
				playerService.setPlaylist(playlist);
				playerService.retryCount = 0;
				playerService.setAutoStart(false);
				Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				intent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view lets updatePlayerUi take the title from the
				// service.
				trackTitleView = null; // Force the title to be obtained from the service
				if (!serviceBound) {
					bindRequested = true;
					// If the service is not yet bound, the play intent is reused for binding, and
					// the connection callback redraws the UI.
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist. Autoplay starts only
	 * when the service is stopped, or paused on a different playlist, so a track already playing
	 * is never interrupted.
	 */
	private void refreshPlaylistView() {
        if (recycler == null) return;
		RecyclerView.Adapter adapter = recycler.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626858);
			recycler.setAdapter(adapter);
		} else {
			adapter = recycler.getAdapter();
            if (adapter != null) {
				((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
		}
		restoreListScroll();
		if (playlist == null || playerService == null) return;
		if (autoPlayTrack >= 0) {
			boolean isSame = playlist.isSame(playerService.getPlaylist());
			if (playerService.isStopped() || (playerService.isPaused() && !isSame)) {
				playTrackAt(autoPlayTrack);
			}
			// autoPlayTrack is cleared whether or not it played; playFirstTrack is cleared only
			// when it was set.
			autoPlayTrack = -1;
		} else {
			if (playFirstTrack) {
				// Have the service keep playing the current track, unless
				// playlist has changed and user has asked to play from the beginning
				boolean isSame = playlist.isSame(playerService.getPlaylist());
				if (playerService.isStopped() || (playerService.isPaused() && !isSame)) {
					playTrackAt(0);
				}
			} else return;
		}
		playFirstTrack = false;
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, while list scroll state goes
	 * to the activity's own getPreferences file.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.elratix.eljocker.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved value comes first. A missing key already reads as OFF, so the fallbacks apply only
	 * when getAppPreferences yields null.
	 */
	private RepeatMode getEffectiveRepeatMode() {
		RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			// Use previous value or application default
			if (playlist != null) mode = playlist.repeatMode;
			else if (playerService != null) mode = playerService.getRepeatMode();
			else mode = RepeatMode.OFF;
		}
		return mode;
	}

	private ShuffleMode getEffectiveShuffleMode() {
		ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			// Use previous value or application default
			if (playlist != null) mode = playlist.shuffleMode;
			else if (playerService != null) mode = playerService.getShuffleMode();
			else mode = ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

    private RepeatMode loadSavedRepeatMode() {
		RepeatMode result = null;
	    SharedPreferences preferences = getAppPreferences();
	    if (preferences != null) {
		    String defaultValue = RepeatMode.OFF.name();
		    String value = preferences.getString("REPEAT_MODE", defaultValue);
		    // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
		    // RepeatMode constant.
		    result = RepeatMode.valueOf(value);
	    }
	    return result;
    }

	private ShuffleMode loadSavedShuffleMode() {
		ShuffleMode result = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String defaultValue = ShuffleMode.SEQUENTIAL.name();
			String value = preferences.getString("PLAYLIST_MODE", defaultValue);
			result = ShuffleMode.valueOf(value);
		}
		return result;
	}

    /**
     * Scrolls to the saved first visible row, defaulting to row 0.
     */
    private void restoreListScroll() {
	    int index = 0;
	    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	    if (preferences != null) {
	        index = preferences.getInt("listIndex", 0);
		    if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
    }

    /**
     * Records the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expanding the action view shows the refresh progress. Without the menu item the request
     * stays in progressStartPending until onCreateOptionsMenu.
     */
    private void showRefreshAction() {
		progressStartPending = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressStartPending = false;
		}
	}

	/**
	 * progressStartPending is cleared so a later menu build does not restart the progress.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStartPending = false;
	}

    /**
     * Manage sharing and persisting playlist changes and completion of async save and load operations
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Hands the new playlist to the service, keeping the service's current track where possible
        private void bindPlaylistToService(Playlist newPlaylist) {
			if (playerService == null || newPlaylist == null) return;
			Playlist servicePlaylist = playerService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				// When the service's playlist equals this one, only the player state is copied.
				// Otherwise the new playlist must be the same one as the service's, and the
				// service's current track is located in it. Example: the service plays URI U at
				// old index 4 and the new list holds U at 2, so index 2 becomes current.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// For an unrelated service playlist the method returns before setPlaylist, so
					// the service keeps its own.
					if (!servicePlaylist.isSame(newPlaylist)) return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
						AudioItem current = playerService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) index = newPlaylist.indexOfUri(current.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes the service's playback state before replacing the
				// service's playlist.
				newPlaylist.playerState = playerService.getState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.retryCount = 0;
		}

        @Override
        public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.elratix.eljocker.Audio626858.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// useNew is true when a service exists and it holds no playlist or one that isSame
				// as the old local playlist. It is computed before the playlist field is replaced.
				boolean useNew = !(playerService == null
						|| playerService.getPlaylist() != null && !playerService.getPlaylist().isSame(playlist));

                RepeatMode repeatMode = getEffectiveRepeatMode();
                ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio626858_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					bindPlaylistToService(playlist);
                    refreshPlaylistView();
                    
					updateShuffleIndicator(getEffectiveShuffleMode());
					updateRepeatIndicator(getEffectiveRepeatMode());
	        		// A loaded playlist is saved again right away; expanded playlists rely on
	        		// SAVE_AFTER_EXPANDING instead.
	        		savePlaylist();
	
					// When useNew holds, the service receives the new playlist unconditionally,
					// which also covers the case where bindPlaylistToService returned early.
					if (useNew) {
						if (playerService != null) {
							playerService.setPlaylist(playlist);
							playerService.retryCount = 0;
						}
					}

					updatePlayerUi();
					// A service paused on this playlist gets the blinking time again after the
					// swap.
					if (playerService != null && isPlayingThisPlaylist()) {
						switch (playerService.getState()) {
							case Paused:
								if (blinkTask != null) blinkTask.start();
								break;
						}
					}
	            }
			} else if ("com.elratix.eljocker.Audio626858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// Expand the playlist
				startPlaylistExpand();
			} else if ("com.elratix.eljocker.Audio626858.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean useNew = !(playerService == null
						|| playerService.getPlaylist() != null && !playerService.getPlaylist().isSame(playlist));

				RepeatMode repeatMode = getEffectiveRepeatMode();
				ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio626858_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					bindPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
		    		updateRepeatIndicator(getEffectiveRepeatMode());

					if (useNew) {
						// Start the new playlist
						if (playerService != null) {
							playerService.setPlaylist(playlist);
							playerService.retryCount = 0;
						}
					}
	            }
                // Progress is hidden even when the manager had no playlist to hand over.
                hideRefreshAction();

			} else if ("com.elratix.eljocker.Audio626858.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.elratix.eljocker.Audio626858.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Errors
				String status = intent.getStringExtra("com.elratix.eljocker.PlaylistManager.extra.STATUS");
                // Hide progress action
                if (status != null) {
                    // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING hides
                    // the refresh progress.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING:
			    			hideRefreshAction();
                            break;
                    }
                }
			}
        }
    }

    /**
     * Updates UI after remote service changes state
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!isPlayingThisPlaylist()) return;
			if ("com.elratix.eljocker.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.elratix.eljocker.extra.STATE");
				intent.getIntExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Playing redraws the whole player UI, Paused starts the blink, Stopped resets
					// the position and clears the title unless it already shows no_track, and
					// Preparing shows the service's now-playing text.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						hideTrackStatus();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) blinkTask.start();
						break;

					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						hideTrackStatus();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitleText("");
						break;

					case Preparing:
						if (playerService != null) {
							setTrackTitleText(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						hideTrackStatus();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
				}
				// The list is redrawn after every state change so the row icons follow playback.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
                    adapter.notifyDataSetChanged();
				}
			} else if ("com.elratix.eljocker.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped until updatePlayerUi has found the seek bar.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.elratix.eljocker.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.elratix.eljocker.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, non-empty text is blanked unless the
				// title currently reads no_track.
				if (status == null || (status.length() == 0)) status = getString(R.string.no_track);
				else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) status = "";
				}
				setTrackTitleText(status);
			} else if ("com.elratix.eljocker.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.elratix.eljocker.broadcast.ERROR".equals(action)) {
				// The error message replaces the title text.
				String status = intent.getStringExtra("com.elratix.eljocker.extra.ERROR_MESSAGE");
				if (status != null) setTrackTitleText(status);
			}
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elratix.eljocker.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.elratix.eljocker.SetRingtoneService.ERROR".equals(action)) {
			}
        }
    }

    /**
     * Stops the blink and forces the time visible, so a blink stopped mid-cycle does not leave it
     * hidden.
     */
    private void hideTrackStatus() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
    }

    /**
     * Playing is shown only when the service plays this playlist; exactly one of the play and
     * pause buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * The seek bar is looked up on every call. If the service is not on this playlist, every
     * control returns to its idle default and the list is redrawn.
     */
    private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;

		if (playerService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			hideTrackStatus();
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
			return;
		}

		seekBar.setEnabled(true);
		// Once the player is prepared, the bar's range is the track duration and its position the
		// current one; -1 from either shows 0:00.
		if (playerService.isPrepared()) {
			seekBar.setMax(playerService.getDuration());
			// Take the track title from the service
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				setTrackTitleText(playerService.getNowPlayingText());
			// Initialize the progress bar
			int seekPosition = playerService.getCurrentPosition();
			String positionText;
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				positionText = TimeFormatter.format(seekPosition);
			} else {
				seekBar.setProgress(0);
				positionText = "0:00";
			}
			setCurrentTimeText(positionText);
			// Set track length and start time task
			int trackLength = playerService.getDuration();
			setTotalTimeText(trackLength != -1 ? TimeFormatter.format(trackLength) : "0:00");
			if (playerService.isPlaying()) {
				seekBar.postDelayed(progressTask, 1000L);
			}
		} else {
			// Initialize UI defaults
			seekBar.setProgress(0);
		}
		// Add listener
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Update seek position in player service
				if (fromUser && playerService != null) {
					if (isPlayingThisPlaylist()) playerService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
		// Play/pause buttons
		updatePlayPauseButtons(playerService.isPlaying());
    }

	/**
	 * Runs sync off the UI thread, reading the activity's fields through audio, which must be set
	 * before execute. onPostExecute redraws the list when sync changed anything.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio626858 audio;

		@Override
		protected Object doInBackground(Object[] params) {
			return sync();
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object value) {
			Boolean dirty = (Boolean)value;
			// A cancelled task, a clean result or a missing list leaves the rows untouched.
			if (!isCancelled() && dirty && audio.recycler != null) {
				// Notify recycler that something has changed
				RecyclerView.Adapter adapter = audio.recycler.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		// Brings the cache states of the playlist's tracks in line with the files and the player
		boolean sync() {
			boolean dirty = false;
			// Needs both a playlist and the cache service. With a player present, the current
			// track's entry is also set to STREAMING, PLAYING or PAUSED, and other entries still
			// marked playing become STOPPED.
			if (audio.playlist != null && audio.cacheService != null) {
				boolean cachingEnabled = CachePolicy.isCachingAllowed();
				boolean downloadAllowed = CachePolicy.isDownloadAllowed();
				if (audio.playerService != null) {
					// With player service, add play/pause indicators
					boolean isThisPlaylist = audio.playlist.isSame(audio.playerService.getPlaylist());
					// For another playlist the current track is AudioItem.empty(), so isSameAs
					// compares each item with the empty item.
					AudioItem currentTrack = isThisPlaylist ? audio.playerService.getCurrentItem() : AudioItem.empty();
					int trackCount = audio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item == null) continue;
						String fromUri = item.uri;
						boolean isCurrentTrack = item.isSameAs(currentTrack);
						if (audio.cacheService.hasItem(fromUri)) {
							CacheItem cacheItem = audio.cacheService.getItem(fromUri);
							// Fix cache state
							if (cacheItem.cached) {
								if (cachingEnabled && audio.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(audio.cacheService.getDirectory(), cacheItem.fileName).exists()) {
									// Cached file is present
								} else {
									// Caching is off or the file is gone
									audio.cacheService.setCached(fromUri, false);
									dirty = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingEnabled && audio.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(audio.cacheService.getDirectory(), cacheItem.fileName).exists()) {
									// Rewrite cached state
									audio.cacheService.setCached(fromUri, true);
								} else {
									audio.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								dirty = true;
							}
							// Adjust cache state
							CacheItem.CacheState cacheState = cacheItem.state;
							// A queued entry restarts its download when downloads are allowed;
							// otherwise a PLAYING or STREAMING entry that is no longer current
							// becomes STOPPED.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								// Restart the queued download
								if (item.isRemote() && !item.type.isLiveStream()) {
									audio.cacheService.download(item.uri);
								}
							} else {
								if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isThisPlaylist || !isCurrentTrack) {
										// The item stopped playing - Mark it as stopped
										audio.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}
						}
						// Only the current track of this playlist gets a live status; a player
						// that is neither playing nor paused leaves it as it is.
						if (isThisPlaylist && isCurrentTrack) {
							AudioCacheService cacheService;
							CacheItem.CacheState state;
							if (audio.playerService.isPlaying()) {
								// Send streaming state
								if (audio.playerService.isStreaming()) {
									cacheService = audio.cacheService;
									state = CacheItem.CacheState.STREAMING;
								} else {
									cacheService = audio.cacheService;
									state = CacheItem.CacheState.PLAYING;
								}
							} else if (audio.playerService.isPaused()) {
								cacheService = audio.cacheService;
								state = CacheItem.CacheState.PAUSED;
							} else continue; // Not playing
							// Set play/pause icon
							cacheService.setStatus(fromUri, state);
							dirty = true;
						}
					}
				} else {
					// Playlist, no player
					int trackCount = audio.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item == null) continue;
						String fromUri = item.uri;
						if (audio.cacheService.hasItem(fromUri)) {
							CacheItem cacheItem = audio.cacheService.getItem(fromUri);
							// Fix cache state
							if (cacheItem.cached) {
								if (cachingEnabled && audio.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(audio.cacheService.getDirectory(), cacheItem.fileName).exists()) {
									// Cached file is present
									continue;
								}
								// Caching is off or the file is gone
								audio.cacheService.setCached(fromUri, false);
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cachingEnabled && audio.cacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(audio.cacheService.getDirectory(), cacheItem.fileName).exists()) {
									// Rewrite cached state
									audio.cacheService.setCached(fromUri, true);
								} else {
									audio.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
							} else {
								continue;
							}
							dirty = true;
						}
					}
				}
			}
			// True when any entry changed, which tells onPostExecute to redraw.
			return dirty;
		}
    }
}
