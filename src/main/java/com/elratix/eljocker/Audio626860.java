/*
 * Shows one playlist of audio tracks, drives playback through a bound AudioService and keeps the
 * play, pause, seek bar, time and title views in step with that service's local broadcasts. The
 * playlist is either built in onCreate from resource arrays or loaded and expanded by a playlist
 * manager service. That service reports back by broadcast, and PlaylistManagerReceiver then swaps
 * in its shared playlist and hands it to the audio service with syncServicePlaylist. onStart binds
 * the audio service and registers three local receivers, and onStop unbinds, unregisters, and
 * saves the playlist when it is expandable. Shuffle and repeat modes are stored in shared
 * preferences, and those stored values win over the modes held by the playlists. Track info is
 * fetched while progress dialog 3 is shown; a background task or listener then fills the trackInfo
 * fields, and onPrepareDialog copies them into dialog 2.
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

import java.io.File;
import java.io.IOException;

/**
 * Handles its own control buttons as a click listener and serves as the playlist adapter's
 * item-click and context-menu listener, which is why refreshList hands this instance to the
 * adapter three times.
 */
public class Audio626860 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so every instance of this activity shares one resolver; only isParentReachable
	 * consults it.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

	/**
	 * Set only by onToolbarSwatchReady when the swatch color is not -1, and used as the background
	 * of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTitleText. It is saved in the instance state and compared with the
	 * no_track string to decide whether the service's now-playing text may replace the title.
	 */
	private String statusText;
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAppId. The share actions use it for their
	 * fallback "listening to" text.
	 */
	int appNameRes = -1;
	/**
	 * The list shown in the RecyclerView. onServiceConnected replaces it with the service's own
	 * instance when both are the same list, and the manager broadcasts replace it with the
	 * manager's shared playlist.
	 */
	private Playlist playlist;

	/**
	 * Set in onServiceConnected and cleared in onDestroy; null whenever the service is not
	 * connected, so every caller checks it first.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind a second time and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Filled by cacheServiceConnection. Every cache action falls back to a startService intent
	 * while it is null, except cancel (group 13), which needs it.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheCallback cacheCallback;

	private LocalBroadcastManager broadcastManager;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Set by nothing shown here except the resets to false. refreshList and onServiceConnected
	 * play track 0 when it is true.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
	 * refreshList or onServiceConnected, whichever first has both a playlist and a service,
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The trackInfo fields below hold the text for dialog 2. fillTrackInfo or TrackInfoHandler
	 * writes them, onPrepareDialog reads them, and they are saved and restored with the instance
	 * state so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoYear;
	private View trackInfoView;
	/**
	 * Uri of the last live stream whose metadata request came back empty. It lets onPrepareDialog
	 * skip fetching again for that stream, and it is volatile so a write from a listener callback
	 * on any thread is visible to the main thread.
	 */
	volatile String lastBadHtml;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner once the item is found.
	 */
	private boolean refreshSpinning;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * These feature switches gate the context menu entries and their handlers, and
	 * shareMenuEnabled gates the share action in the options menu. All start true and are not
	 * changed in this class.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * The pending fields hold the context menu action (1 ringtone, 2 notification, 3 alarm) and
	 * the track position across the asynchronous permission dialogs and the settings screen. Each
	 * path that finishes or declines resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaybackSyncTask syncTask;

	/**
	 * Flipped on each blink tick, so the current time view alternates between visible and
	 * invisible.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Created while the activity is constructed, so it posts to the thread that created the
	 * activity. Callbacks use it to do dialog work there.
	 */
	private final Handler handler = new Handler();

	/**
	 * One toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing another.
	 */
	private Toast toast = null;

	/**
	 * Start values only; applyThemeColors overwrites both in onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * The running metadata task. It is cancelled when progress dialog 3 is cancelled and in
	 * onDestroy, and set to null when its result is shown.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) so onPrepareDialog can
	 * start the fetch, and it is saved as "GettingTrackInfo" so the fetch restarts after
	 * recreation.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * Lazily looked-up view references. onStop clears titleView and seekBar so they are found
	 * again after restart.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Used while playback is paused: each tick toggles the current time text, and stopTimeBlink
	 * makes it visible again.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second and reposts itself only while isPlaying is true, so
	 * it stops on its own after a pause or stop. A position of -1 means none is known, and the
	 * time text shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * The lookups below fetch the view once and cache it; the setters do nothing when the layout
	 * has no such view.
	 */
	private TextView getTotalTimeTextView() {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		return totalTimeView;
	}

	private TextView getCurrentTimeTextView() {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		return currentTimeView;
	}

	private void setCurrentTimeText(String s) {
		TextView v = getCurrentTimeTextView();
		if (v != null) v.setText(s);
	}

	private void setTotalTimeText(String s) {
		TextView v = getTotalTimeTextView();
		if (v != null) v.setText(s);
	}

	private TextView getTitleTextView() {
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		return titleView;
	}

	private void setTitleText(String s) {
		statusText = s;	// Save the non-default track title. setTitleText is also called in response to
						// PlaybackState.Stopped state, for which an empty string is sent.
		TextView v = getTitleTextView();
		if (v != null) v.setText(s);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	/**
	 * True only when the service is connected, a playlist exists and the service holds the same
	 * list (Playlist.isSame). The controls use it to choose between commanding the service and
	 * moving only the local cursor.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * From API 23 WRITE_SETTINGS has to be granted on the system settings screen, and
	 * Settings.System.canWrite reports it. Older versions grant it with the manifest, so the
	 * method returns true there.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio626860_activity_title);
	}

	/**
	 * Returns "audio_event"; toLowerCase only changes the case of the fixed literal.
	 */
	private static String getEventName() {
		return (("Audio").toLowerCase() + "_event");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount or a missing card returns false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write settings screen opened by requestWriteSettingsPermission. The
		// resultCode is not consulted; canWriteSettings is checked again, and on success the
		// stored action goes on to the storage permission step. Otherwise the pending action is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					handleStoragePermission(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// A null view is ignored, because every branch below switches on its id.
		if (v == null) return;

		int id = v.getId();
		if (id == R.id.play) {
			// Play hands this activity's playlist to the service and starts it at the list's
			// current index, or at 0 without a playlist. Resetting retryCount clears earlier
			// retries.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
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
			// While the service plays this list, the service moves to the previous track.
			// Otherwise only the local cursor moves and the rows redraw, and nothing starts
			// playing.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			// Same split as previous: the service advances while it plays this list, otherwise
			// only the local cursor advances, with MANUAL as the reason.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The button toggles between SEQUENTIAL and SHUFFLE. The current mode comes from
			// getShuffleMode, so preferences win over the playlist's own mode.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			// Each press moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			// toast naming the new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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

	/**
	 * The spinner is the refresh item's expanded action view, so collapsing the item hides it. The
	 * flag is cleared so a later menu creation does not restart it.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * With no menu item yet, the request is remembered in refreshSpinning for onCreateOptionsMenu.
	 * With an item, the spinner is shown at once and the flag stays false.
	 */
	private void startRefreshSpinner() {
		refreshSpinning = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	// Hands the new playlist to the audio service, keeping the current track when it is the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				// When the service's list equals the current playlist, the index step is skipped.
				// When it is neither equal nor the same list, the method returns and the service
				// keeps its own list.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSame(newPlaylist)) return;
					// The service's index is trusted only if it points at the item the service is
					// playing. Otherwise the playing item is looked up in the new list, first as
					// an item and then by uri. Example: the service sits at 3, but item 3 is not
					// the playing one, and the new list holds it at 5, so 5 is used.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) index = newPlaylist.indexOfUri(current.uri);
						} else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves that list's current index
					// as it was.
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// The service's player state is copied so saveListState can store it with the
				// current track.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no playlist, so a fresh service receives the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, and stores it under
	 * "REPEAT_MODE". commit writes at once, so the next getRepeatMode, which reads preferences
	 * first, already sees the new value.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String desc) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// The options menu passes null, so its mode changes show no toast.
		if (desc != null && desc.length() > 0) showToast(desc);
	}

	/**
	 * OFF draws the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
	 * active color, and ALL_TRACKS the plain icon in the theme's colorPrimary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = activeColor;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Preferences win: loadShuffleMode returns null only when getPrefs does. Because the stored
	 * default is SEQUENTIAL, a mode never saved reads as SEQUENTIAL rather than the playlist's
	 * mode. The playlist, then the service, then SEQUENTIAL are fallbacks for the null case.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode: the stored "REPEAT_MODE", defaulting to OFF, then the
	 * playlist's mode, then the service's, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Menu items without an id go straight to the base class.
		if (id != -1 ) {
			AudioItem audioItem;
			Intent intent;
			switch (item.getGroupId()) {
				case 6:
					// The item id is the track position in every group. onCreateItemContextMenu adds
					// groups 6 and 1 to 4.
					if (playlist != null && (audioItem = playlist.getItem(id)) != null) {
						// The item is stored before showDialog(3) because onPrepareDialog reads
						// pendingTrackInfoItem to start the fetch.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
					break;

				case 1:
					// Ringtone, notification and alarm share one path: with WRITE_SETTINGS granted
					// they move on to the storage permission check, and otherwise the user is
					// first sent to the settings screen. Both record the action and position as
					// pending.
					if (ringtoneEnabled) {
						if (canWriteSettings()) handleStoragePermission(1, id);
						else requestWriteSettingsPermission(1, id);
					}
					break;

				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) handleStoragePermission(2, id);
						else requestWriteSettingsPermission(2, id);
					}
					break;

				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) handleStoragePermission(3, id);
						else requestWriteSettingsPermission(3, id);
					}
					break;

				case 4:
					// Share builds the text with describeItem and falls back to the app name when
					// it is empty. A missing item or playlist shows a toast and starts nothing.
					if (shareEnabled) {
						intent = null;
						if (playlist != null) {
							AudioItem info = playlist.getItem(id);
							if (info != null) {
								String msg = describeItem(info);
								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							} else Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();

						} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null) startActivity(intent);
					}
					break;

				case 11:
					// Download-then-play is offered only for remote, non-live items. A PLAY intent
					// for this track is wrapped in a PendingIntent, along with a second
					// PendingIntent that reloads the playlist file, and the cache service fires it
					// once the download finishes.
					if (playlist != null && (audioItem = playlist.getItem(id)) != null) {
						if (!audioItem.isRemote() || audioItem.type.isLiveStream()) break;
						// Two RequestCodes.next() values keep the two PendingIntents apart.
						// PendingIntent matching ignores extras, so equal request codes could let
						// one replace the other.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String label = audioItem.title;
						intent = new Intent("com.elratix.eljocker.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", id);
						intent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							intent.putExtra("com.elratix.eljocker.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.elratix.eljocker.extra.PLAYLIST_MANAGER_PREFIX",
								Audio626860_PlaylistManager.getActionPrefix());

						if (label != null && !label.isEmpty()) intent.putExtra("com.elratix.eljocker.extra.TITLE", label);
						Intent loadIntent = Audio626860_PlaylistManager.createLoadIntent(this, "Audio626860_playlist.json");
						intent.putExtra("com.elratix.eljocker.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlaybackIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (autoPlaybackIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true carries the same PendingIntent through
							// startService.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, autoPlaybackIntent);
							} else {
								intent = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.elratix.eljocker.extra.AUTOPLAY", true);
								intent.putExtra("com.elratix.eljocker.extra.AUTOPLAY_INTENT", autoPlaybackIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case 12:
					// Download without playback, for remote, non-live items, with AUTOPLAY false.
					if (playlist != null && (audioItem = playlist.getItem(id)) != null) {
						if (!audioItem.isRemote() || audioItem.type.isLiveStream()) break;
						if (audioCacheService == null) {
							intent = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.elratix.eljocker.extra.AUTOPLAY", false);
							startService(intent);

						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
					break;

				case 13:
					// Cancel works only with a bound cache service; there is no intent fallback
					// here.
					if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				case 14:
				case 15:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause acts only when the chosen row is the current item of the list the service
				// is playing, and turns off auto-start so the service does not resume on its own.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isCurrentItem = (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
						if (isCurrentItem) {
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrentItem = (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
						if (isCurrentItem) {
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;

				// For the current item the service rewinds to 0 and the cache flags are cleared.
				// For any other item only the flags are cleared, and only with a bound cache
				// service. The rows redraw only if something was changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean isCurrentItem = (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
						boolean refreshList = false;
						if (isCurrentItem) {
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setFlags(playlist.getUri(id), 0);
							}
							refreshList = true;

						} else if (audioCacheService != null) {
							audioCacheService.setFlags(playlist.getUri(id), 0);
							refreshList = true;
						}
						if (refreshList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19:
					// Delete goes to the bound cache service, or as a DELETE intent when none is
					// bound.
					if (playlist != null && (audioItem = playlist.getItem(id)) != null) {
						if (audioCacheService == null) {
							intent = new Intent("com.elratix.eljocker.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
							startService(intent);

						} else {
							audioCacheService.deleteDownload(audioItem.uri);
						}
					}
					break;

				default:
					// Groups not listed here are left to the base class.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Remote items
	 * get their URI appended. Without a title only the URI is used. A non-empty result is wrapped
	 * in listening_to; an empty one is returned as is.
	 */
	private String describeItem(AudioItem audioItem) {
		String msg = "";
		if (audioItem != null) {
			msg = audioItem.title;
			// Without a title the uri alone is used, and the remote branch below is skipped, so
			// the uri is not added twice.
			if (msg == null || msg.length() <= 0) {
				msg = audioItem.uri;
				if (msg == null || msg.length() <= 0) msg = "";

			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean isArtist = (artist != null && artist.length() > 0);
				boolean isAlbum = (album != null && album.length() > 0);
				boolean isYear = (year != null && year.length() > 0);
				// Present parts are joined with ", " inside parentheses. Example: title "Song"
				// with only album "B" gives "Song (B)"; with artist "A" and year "1999" it gives
				// "Song (A, 1999)".
				if (isArtist || isAlbum || isYear) {
					msg += " (";
					if (isArtist) {
						msg += artist;
						if (isAlbum) msg += ", " + album;
						if (isYear) msg += ", " + year;
					} else if (isAlbum) {
						msg += album;
						if (isYear) msg += ", " + year;
					} else if (isYear) msg += year;
					msg += ')';
				}
				if (audioItem.isRemote()) {
					if (msg.length() > 0) msg += ' ';
					msg += audioItem.uri;
				}
			}
		}
		msg = msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
		return msg;
	}

	/**
	 * Checks run in order: storage mounted, playlist present, item at a valid position, not a live
	 * stream, and a phone for ringtones. Each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
	 * SetRingtoneReceiver's broadcasts.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) item = playlist.getItem(position);
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Only a ringtone needs a phone. Notification and alarm sounds
						// are set on any device.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.elratix.eljocker.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);

						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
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

	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means no
		// phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio626860_activity_title);

		// The control bar is inflated into the stub before the buttons are looked up, since play,
		// pause, prev, next and the mode indicators are found only after that step.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) btn.setOnClickListener(this);

		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) btn.setOnClickListener(this);

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) btn.setOnClickListener(this);

		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) btn.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip measuring itself again when the adapter contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1) appNameRes = AppInfo.getAppId(this);
		boolean gettingTrackInfo;
		// A saved pending item means a track info fetch was running, so it counts as getting track
		// info just like an open dialog, and the playlist load below then uses a maximum age of 0.
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is put back at once instead of waiting for the service.
			if (statusText != null) setTitleText(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh launch, so recreation does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is already loading, no new load is started; only the flags are
		// recomputed on a fresh start, and the spinner is shown if it is expanding.
		if (Audio626860_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio626860_track_types, R.array.Audio626860_track_files);
			if (Audio626860_PlaylistManager.isExpanding(this)) startRefreshSpinner();

		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio626860_track_types, R.array.Audio626860_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 86,400,000 ms (24 hours) normally, and 0 while track info is
				// shown or being fetched.
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);

			} else {
				// A playlist that is not expandable is built here from the resource arrays. It
				// takes its modes from preferences and the class name as its id, the same id
				// expandPlaylist gives its shell.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio626860/playlist_1073979_834511_626860";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio626860_track_files,
						R.array.Audio626860_track_titles, R.array.Audio626860_track_descriptions,
						R.array.Audio626860_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();

		// -1 tells applyThemeColors to take the active color from the toolbar theme's text color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it each
				// time dialog 2 is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing showingTrackInfo stops the dialog from being flagged again in
						// onSaveInstanceState after the user closes it.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;

			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes dialog 3, so
						// the next showDialog(3) builds a new one and runs onPrepareDialog on it.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private void applyThemeColors(int currentAccentColor) {
		// The inactive color is always derived from the active one through the toolbar theme. The
		// shuffle and repeat indicators start inactive until updateModeIcons colors them for their
		// modes.
		if (currentAccentColor == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			activeColor = currentAccentColor;
		}
		inactiveColor = activeColor;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView txt = (TextView) findViewById(R.id.track_title);
		if (txt != null) txt.setTextColor(activeColor);

		txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) txt.setTextColor(activeColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		txt = (TextView) findViewById(R.id.time_total);
		if (txt != null) txt.setTextColor(activeColor);
	}

	private boolean isNewBadHtml(String uri) {
		// True for a uri that differs from the last stream whose metadata came back empty.
		// onPrepareDialog then shows empty metadata without fetching again for that stream.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// A toolbar color of -1 leaves the controls' background as it was, but the accent color is
		// still applied.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) controlLayout.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColors(accentColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is either pinned as an always-visible icon or removed from the menu.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is started here, now that the item can be expanded.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) startRefreshSpinner();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	public void onDestroy() {
		// Only the info task is cleaned up here; unbinding and receiver removal happen in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		String msg;
		if (item.getItemId() == R.id.share) {
			msg = "";
			AudioItem info;
			// A prepared service supplies its now-playing text, unless it is the no_track text,
			// with the uri appended for remote items. Without one, the list's current item goes
			// through describeItem. An empty result falls back to the app name.
			if (audioService != null && audioService.isPrepared()) {
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, text);
				}

				info = audioService.getCurrentItem();
				if (info != null && info.isRemote()) {
					if (msg.length() > 0) msg += ' ';
					msg += info.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				info = playlist.getCurrentItem();
				msg = describeItem(info);
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
			}

			Intent intent;
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(intent);
			handled = true;

		} else if (item.getItemId() == R.id.refresh) {
			// The scroll position is saved before expandPlaylist, whose result replaces the list
			// and calls restoreListScroll.
			saveListState();
			expandPlaylist();
			handled = true;

			getEventName();
			getActivityTitleForAnalytics();

		} else if (item.getItemId() == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;

		} else if (item.getItemId() == R.id.goto_current_track) {
			// Scrolls only when the service plays this list and is not stopped.
			if (isPlayingThisPlaylist() && !audioService.isStopped()) {
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;

		} else if (item.getItemId() == R.id.shuffle_mode_off) {
			// The shuffle items leave handled false, so the base class also receives them.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

		} else if (item.getItemId() == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

		} else if (item.getItemId() == R.id.repeat_mode_off) {
			// Without a playlist the repeat items change nothing and are passed to the base class.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}

		} else if (item.getItemId() == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}

		} else if (item.getItemId() == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}

		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stores the scroll row and the player state each time the screen leaves the foreground.
		saveListState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each of the artist, album, year, stream and description sections shows its
				// heading, divider and text only when the text is non-empty; otherwise all three
				// are GONE.
				if (showingTrackInfo && trackInfoView != null) {
					TextView txt = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (txt != null) {
						String msg = trackInfoTitle;
						if (msg == null || msg.length() <= 0)
							msg = getString(R.string.track_has_no_title);
						txt.setText(msg);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (txt != null) {
							txt.setText(trackInfoArtist);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (divider != null) divider.setVisibility(View.GONE);
						if (txt != null) txt.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					txt = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (txt != null) {
							txt.setText(trackInfoAlbum);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (divider != null) divider.setVisibility(View.GONE);
						if (txt != null) txt.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					txt = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (txt != null) {
							txt.setText(trackInfoYear);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (divider != null) divider.setVisibility(View.GONE);
						if (txt != null) txt.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (txt != null) {
							txt.setText(trackInfoShoutcast);
							txt.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (divider != null) divider.setVisibility(View.GONE);
						if (txt != null) txt.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					txt = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (divider != null) divider.setVisibility(View.VISIBLE);
						if (txt != null) {
							txt.setText(trackInfoDescription);
							txt.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// Posted rather than called directly so the restored offset is
								// applied after the new description text is laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (divider != null) divider.setVisibility(View.GONE);
						if (txt != null) txt.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				AudioItem trackItem = pendingTrackInfoItem;
				if (trackItem != null) {
					// Live streams fetch stream server metadata unless this uri failed last time.
					// Other items read their tags from an asset or from a file path.
					if (trackItem.type.isLiveStream()) {
						String uri = trackItem.uri;
						if (isNewBadHtml(uri)) {
							pendingTrackInfoItem = trackItem;
							CacheStatusTask statusTask = new CacheStatusTask(new StreamInfoListener(this, trackItem));
							infoTask = statusTask;
							statusTask.execute(new String[]{uri});
						} else showTrackInfo(trackItem, TrackMetadata.empty());

					} else {
						pendingTrackInfoItem = trackItem;
						TrackInfoHandler trackInfoHandler = new TrackInfoHandler(this, trackItem);
						if (trackItem.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoHandler);
							infoTask = assetTask;
							try {
								String filename = trackItem.uri;
								String folder = playlist.folder;
								// The playlist folder is prefixed to asset names. Example: folder
								// "music" and uri "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder))
									filename = folder + '/' + filename;
								AssetFileDescriptor afd = getAssets().openFd(filename);
								assetTask.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
									handler.post(new TrackInfoFallback(this, trackItem));
							}
						} else {
							FileMetadataTask fileTask = new FileMetadataTask(trackInfoHandler);
							infoTask = fileTask;
							fileTask.execute(new String[]{trackItem.uri});
						}
					}
				} else {
					// With no pending item, which happens when dialog 3 is prepared again with
					// nothing to fetch, only the progress dialog is closed.
					if (handler != null)
						handler.post(new TrackInfoErrorHandler(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the current modes, read with preferences taking
		// priority.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) resId = R.id.shuffle_mode_off;
				item = shuffleMenu.findItem(resId);
				if (item != null) item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				int resId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					case OFF:
						resId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
				}
				item = repeatMenu.findItem(resId);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Request codes 1, 2 and 3 map to the ringtone, notification and alarm types that
			// getRingtoneTypeName accepts.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending action is cleared whatever the result, so a denied request leaves nothing
		// behind.
		pendingPosition = pendingRequestCode = -1;
	}

	private void handleStoragePermission(int requestCode, int position) {
		// The action is recorded before asking, because the answer arrives later in
		// onRequestPermissionsResult, which reads pendingPosition.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the request waits behind a confirm dialog, and
			// declining or cancelling clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										String perm[] = new String[1];
										perm[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
										// Uses pendingRequestCode, which holds the requestCode
										// stored above, so the result comes back under 1, 2 or 3.
										ActivityCompat.requestPermissions(Audio626860.this, perm, pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = pendingPosition = -1;
										break;

									default:
										pendingRequestCode = pendingPosition = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = pendingPosition = -1;
							}
						});
				return;
			} else {
				String perm[] = new String[1];
				perm[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				ActivityCompat.requestPermissions(this, perm, requestCode);
				return;
			}
		} else {
			// With the permission already granted, the action runs at once and the pending state
			// is cleared.
			switch (requestCode) {
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;

			}
			pendingRequestCode = pendingPosition = -1;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen for this app's write settings; its
								// result returns to onActivityResult under code 50.
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.elratix.eljocker"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = pendingPosition = -1;
								break;

							default:
								pendingRequestCode = pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = pendingPosition = -1;
					}
				});
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Coming back from a stop, an expandable playlist is expanded again when the manager
		// reports EXPANDED, or reloaded with the 24-hour maximum age when it reports SAVED.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio626860_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is flagged as shown;
		// otherwise the last stored value is saved.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding uses a START action intent. serviceBindRequested guards against a second bind
		// until onStop clears it.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent audioIntent = new Intent("com.elratix.eljocker.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when not already held, and onStop unregisters it and
		// sets it to null again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elratix.eljocker.broadcast.STATE_CHANGED");
			filter.addAction("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elratix.eljocker.broadcast.POSITION_CHANGED");
			filter.addAction("com.elratix.eljocker.broadcast.TRACK_CHANGED");
			filter.addAction("com.elratix.eljocker.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter bcastFilter = new IntentFilter("com.elratix.eljocker.SetRingtoneService.RINGTONE_SET");
			bcastFilter.addAction("com.elratix.eljocker.SetRingtoneService.ERROR");
			bcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, bcastFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elratix.eljocker.Audio626860.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elratix.eljocker.Audio626860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elratix.eljocker.Audio626860.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elratix.eljocker.Audio626860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elratix.eljocker.Audio626860.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Shows the no-track state until the service connects, when onServiceConnected calls this
		// again.
		refreshPlaybackUi();
	}

	private void refreshPlaybackUi() {
		// The seek bar is looked up again on each call because onStop clears the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is taken from the service only when nothing is saved or the saved
					// text is no_track, so an error message set by a broadcast stays.
					if (titleView == null || statusText == null) setTitleText(audioService.getNowPlayingText());
					else if (statusText.equals(getString(R.string.no_track))) setTitleText(audioService.getNowPlayingText());

					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) setTotalTimeText(TimeFormatter.format(duration));
					else setTotalTimeText("0:00");
					// Starts polling one second from now; progressUpdater then reposts itself
					// while playback continues.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				} else seekBar.setProgress(0);
				// A new listener is set on each refresh. Drags seek the service only if it still
				// plays this list when the drag happens, and the time text follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Without a service playing this list, the bar is disabled and every view is reset
				// to the no-track state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while this list is playing, and exactly one of the two
		// buttons is visible.
		playing = (playing && isPlayingThisPlaylist());
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio626860_PlaylistManager.isSaving(this)) savePlaylist();
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinds also when only a bind request is outstanding, since a bind that has not
		// connected yet still has to be released.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the views are looked up again after restart.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
		stopTimeBlink();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String desc) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Turning shuffle on reshuffles the local list. The service's list is shuffled only
			// when its order differs from the local one, so two lists with the same order stay the
			// same.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playerPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !playerPlaylist.hasSameOrder(playlist)) playerPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under "PLAYLIST_MODE", which loadShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (desc != null && desc.length() > 0) showToast(desc);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color = activeColor;
			// SHUFFLE keeps the current drawable and takes the active color; SEQUENTIAL resets the
			// drawable and uses the inactive color.
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name;
	 * SEQUENTIAL is the default when nothing is stored.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ?
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name())) : null;
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel and tells them apart by its which argument; the
		// back key goes to the cancel listener.
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	private void playTrack(int position) {
		// The cursor moves before the service check, so without a service the row still becomes
		// current. The adapter must hold an item at this position for playback to start.
		if (playlist != null) playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", position);
			startService(intent);

			// Cleared so the title is looked up again when the playback views refresh.
			titleView = null;
			// When the service is not bound yet, the play intent also binds it, and the UI refresh
			// then happens in onServiceConnected.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
			} else refreshPlaybackUi();
		}
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
		// Fetch state is cleared at once; the dialog work is posted to the handler because this is
		// also called from the listener callbacks.
		infoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before dialog 2 is shown, so the two never
					// appear together.
					removeDialog(3);
					fillTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	// Fills the track info dialog fields from the item and the stream server metadata.
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcast;
		// An empty song title keeps the item title alone. Example: item "Radio X" with song "Tune"
		// becomes "Radio X", a blank line, then "Tune". A non-zero status reads as online.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean cacheFileExists(String fileName) {
		// False without a bound cache service or a file name; otherwise checks for the file in the
		// cache directory.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getDirectory(), fileName).exists();
	}

	private ServiceConnection playerServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			// The service instance comes from the binder's serviceRef; serviceBound then lets
			// playTrack refresh the UI directly instead of binding.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service gets this playlist without auto-start. A service already
				// holding the same list gives its instance to the activity and adapter, so both
				// share one playlist object.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSame(serviceList)) {
					playlist = serviceList;
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(serviceList);
				}
				// The autoplay request is consumed here when refreshList ran before the service
				// was connected.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The file "audio_cache.dat" is merged in first, then the service switches to this
			// activity's own cache file.
			audioCacheService.mergeFile("audio_cache.dat");
			audioCacheService.switchToFile("Audio626860_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName component) {
			cacheServiceBound = false;
			cacheCallback = null;
		}
	};


	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.elratix.eljocker.Audio626860.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's list with
				// the old playlist.
				boolean needSetPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSame(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes the playlist through its static shared slot rather than in
				// the intent. The modes from preferences override the ones it carries.
				Playlist list = Audio626860_PlaylistManager.getSharedPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// Saved right after loading so the stored file reflects the modes just
					// applied.
					savePlaylist();
					// This runs after syncServicePlaylist, so a service already holding this
					// playlist is handed the new instance a second time with its retry count
					// reset.
					if (needSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}

			} else if ("com.elratix.eljocker.Audio626860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt by expanding it from the resource
				// arrays.
				expandPlaylist();

			} else if ("com.elratix.eljocker.Audio626860.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needSetPlaylist = (audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSame(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist list = Audio626860_PlaylistManager.getSharedPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// Expansion does not save here; expandPlaylist already asks the manager to
					// save after expanding. This branch also ends the spinner.
					if (needSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshSpinner();

			} else if ("com.elratix.eljocker.Audio626860.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.elratix.eljocker.Audio626860.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, ending the spinner; valueOf throws if the
				// status text is not a PlaylistStatus name.
				String msg = intent.getStringExtra("com.elratix.eljocker.PlaylistManager.extra.STATUS");
				if (msg != null) {
					switch (PlaylistStatus.valueOf(msg)) {
						case ERROR_EXPANDING:
							Audio626860.this.stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the player and the stored files.
	final class PlaybackSyncTask extends AsyncTask {
		/**
		 * Holds the activity whose fields the task reads; it has to be set before execute, since
		 * doInBackground dereferences it.
		 */
		Audio626860 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cachingAllowed = CachePolicy.isCachingAllowed();
				boolean downloadAllowed = CachePolicy.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item is used, so no row
					// matches as playing.
					AudioItem current = (isThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem loadItem = activity.playlist.getItem(i);
						if (loadItem != null) {
							String path = loadItem.uri;
							boolean playing = loadItem.isSameAs(current);
							if (activity.audioCacheService.hasItem(path)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								if (cacheItem.cached) {
									// A cached entry whose file is gone, or for which caching is
									// not allowed, is marked uncached.
									if (!(cachingAllowed && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setCached(path, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCached(path, true);
									} else {
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued remote, non-live items start downloading when downloads
								// are allowed. A PLAYING or STREAMING mark on any row other than
								// the one playing is reset to STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (loadItem.isRemote() && !loadItem.type.isLiveStream())
										activity.audioCacheService.download(loadItem.uri);
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!isThisPlaylist || !playing)) {
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing row is marked STREAMING, PLAYING or PAUSED on each run
							// and counted as a change, so the list redraws while something plays.
							if (isThisPlaylist && playing) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
									else activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the cached flags are reconciled with the files on
					// disk; playback marks are left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String path = item.uri;
						if (activity.audioCacheService.hasItem(path)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(path);
							if (cacheItem.cached) {
								if (cachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setCached(path, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cachingAllowed && activity.cacheFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setCached(path, true);
								} else {
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() { }

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The rows redraw only when some status changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	// Receives the stream server metadata of a live stream item.
	private static final class StreamInfoListener implements CacheStatusTask.Listener {
		private final Audio626860 activity;
		private final AudioItem audioItem;

		StreamInfoListener(Audio626860 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onMetadataLoaded(TrackMetadata metadata) {
			// An empty or null result records the uri, so isNewBadHtml stops the next request for
			// this stream from fetching again.
			if (metadata == null || metadata == TrackMetadata.empty()) activity.lastBadHtml = audioItem.uri;
			activity.showTrackInfo(audioItem, metadata);
		}
	}

	// Receives the tags read from an asset or a file.
	private static final class TrackInfoHandler implements InfoCallback {
		private final Audio626860 activity;
		private final AudioItem audioItem;

		TrackInfoHandler(Audio626860 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackInfo(final TrackInfo info) {
			// Clears the fetch state at once and does the dialog work on the handler's thread.
			activity.infoTask = null;
			activity.pendingTrackInfoItem = null;
			activity.handler.post(new Runnable() {
				@Override
				public void run() {
					activity.removeDialog(3);
					// An empty tag title falls back to the item title; a null info falls back to
					// the item's own album, artist and year.
					activity.trackInfoTitle = (info != null && info.title != null && info.title.length() > 0)
							? info.title : audioItem.title;
					activity.trackInfoAlbum = (info != null) ? info.album : audioItem.album;
					activity.trackInfoArtist = (info != null) ? info.artist : audioItem.artist;
					activity.trackInfoYear = (info != null) ? info.year : audioItem.year;
					activity.trackInfoShoutcast = "";
					activity.trackInfoDescription = audioItem.description;
					activity.trackInfoScrollY = 0;
					activity.showingTrackInfo = true;
					activity.showDialog(2);
				}
			});
		}
	}

	// Shows the basic item info when its tags could not be read.
	private static final class TrackInfoFallback implements Runnable {
		private final Audio626860 activity;
		private final AudioItem audioItem;

		TrackInfoFallback(Audio626860 activity, AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void run() {
			// Empty metadata makes fillTrackInfo show only the item title and description.
			activity.showTrackInfo(audioItem, TrackMetadata.empty());
		}
	}

	private static final class TrackInfoErrorHandler implements Runnable {
		private final Audio626860 activity;

		TrackInfoErrorHandler(Audio626860 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// With nothing to show, only the progress dialog is closed.
			activity.removeDialog(3);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both ringtone results are received and left without any action.
			if ("com.elratix.eljocker.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.elratix.eljocker.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) { }
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays a different list, so the controls
			// keep showing the no-track state.
			if (!isPlayingThisPlaylist()) return;

			RecyclerView.Adapter adapter;
			if ("com.elratix.eljocker.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.elratix.eljocker.extra.STATE");
				intent.getIntExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant. Playing refreshes the whole
				// UI, Stopped resets the bar and blanks a custom title, Paused starts the blink,
				// and Preparing shows the service's text with the pause button.
				switch (AudioService.PlaybackState.valueOf(stateText)) {
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					case Preparing:
						if (audioService != null) setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					default:
						break;
				}
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elratix.eljocker.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position comes from the broadcast rather than from polling, and 0 is
					// used when the extra is missing.
					int pos = intent.getIntExtra("com.elratix.eljocker.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.elratix.eljocker.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While the service is stopped and a custom title is
				// showing, the new text is replaced by a blank.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTitleText(text);

			} else if ("com.elratix.eljocker.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.elratix.eljocker.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.elratix.eljocker.extra.ERROR_MESSAGE");
				if (text != null) {
					// The error text takes the title's place and is kept in statusText.
					setTitleText(text);
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as an unresolved row, are ignored.
		if (position < 0) return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// The group ids match onContextItemSelected, and the item id carries the row
				// position there.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with telephony, which setAsRingtone
			// checks again.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.elratix.eljocker.Audio626860.PlaylistManager.action.LOAD",
				null, this, Audio626860_PlaylistManager.class);
		// The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
		// PlaylistManagerReceiver handles.
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626860_playlist.json");
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.elratix.eljocker.Audio626860.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio626860_PlaylistManager.class);

		// A shell playlist with the path, modes and id goes into the manager's shared slot without
		// tracks. The track resource arrays travel as ids in the intent, and the manager saves
		// after expanding.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio626860/playlist_1073979_834511_626860";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio626860_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626860_track_files);
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626860_track_titles);
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626860_track_descriptions);
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626860_track_types);
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626860_playlist.json");
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshSpinner();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.elratix.eljocker.Audio626860.PlaylistManager.action.SAVE",
				null, this, Audio626860_PlaylistManager.class);
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", "Audio626860_playlist.json");
		// The playlist is handed over through the shared slot before the SAVE request starts, so
		// the manager saves this instance.
		Audio626860_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private SharedPreferences getPrefs() {
		// A named preferences file for the modes, separate from the per-activity getPreferences
		// file that holds the scroll and player state.
		return getSharedPreferences("com.elratix.eljocker.AudioActivity", Context.MODE_PRIVATE);
	}

	private void saveListState() {
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible, and it is stored as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) pos = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						// The player state and current track are saved with the scroll row, so
						// restoreListScroll has a row to return to.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to row 0 when no row has been saved.
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	private void startTimeBlink() {
		// Started from the paused state in onServiceConnected, the manager receiver and the state
		// broadcasts.
		if (timeBlinker != null) timeBlinker.start();
	}

	private void stopTimeBlink() {
		// Stops the blink only when the time view exists, and leaves it visible so a stop during
		// the hidden phase does not keep it hidden.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	protected void refreshList() {
		if (recyclerView == null) return;
		// The adapter is created on the first call and only given the new playlist afterwards; the
		// saved scroll is then restored.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626860));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListScroll();

		// Without a playlist or service, the autoplay request is kept for onServiceConnected.
		if (playlist == null || audioService == null) return;

		if (autoPlayTrack >= 0) {
			boolean isPlaying = playlist.isSame(audioService.getPlaylist());
			// The requested track plays only when the service is stopped, or paused on another
			// list, so playback already under way is not interrupted. The request is consumed
			// either way.
			if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			if (!autoPlayPending) return;
			boolean isPlaying = playlist.isSame(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
				playTrack(0);
			}
		}
		// Reached only when a pending autoplay was handled or the requested track was consumed, so
		// the flag is cleared.
		autoPlayPending = false;
	}
}
