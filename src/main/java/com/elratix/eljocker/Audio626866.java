/*
 * Runs a single audio playlist screen: a RecyclerView of tracks plus a control bar whose buttons
 * send action intents to a bound AudioService, while AudioServiceReceiver turns that service's
 * local broadcasts back into seek bar, time, title and play/pause updates. The playlist is either
 * built at once from resource arrays or, when expandable, loaded and expanded by
 * Audio626866_PlaylistManager, whose results arrive through PlaylistManagerReceiver and replace
 * the playlist field. Receivers and the player binding are set up in onStart and released in
 * onStop. Shuffle and repeat modes persist in the PREFS_NAME preferences and the list scroll
 * position in the activity's own preferences. Row context menus lead to track-info dialogs,
 * sharing, cache actions and a two-step permission flow, write settings and then storage, before
 * SetRingtoneService is started.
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
 * Implements the adapter's click and context-menu listeners so PlaylistAdapter rows report taps
 * and long presses back here by position; that position is the index used in every playlist
 * lookup.
 */
public class Audio626866 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	protected RecyclerView recyclerView;
	private CacheCallback cacheRequest;
	protected LinearLayoutManager layoutManager;
	/**
	 * Track index to start once both a playlist and the player service exist; -1 means none. It is
	 * read from the AutoPlayTrack extra only on a fresh start and reset to -1 by whichever of
	 * onServiceConnected or refreshAdapter consumes it first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and autoPlayTrack is below 0, track 0 is played by the same consumers as
	 * autoPlayTrack, which then clear this flag.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Whether the options menu keeps its refresh item; it follows playlistExpandable and survives
	 * recreation under the NeedRefreshAction key.
	 */
	private boolean needRefresh;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; while it is null, showRefreshAction
	 * can only record the request in startProgressPending.
	 */
	private MenuItem refreshItem;
	/**
	 * Vertical scroll offset of the info dialog's ScrollView. It is captured in
	 * onSaveInstanceState, reapplied in onPrepareDialog by a posted scrollTo, and reset to 0
	 * whenever new info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) and track index waiting for a
	 * permission answer; -1 in both means nothing is pending. The permission callbacks read them,
	 * so they must be set before any request is made.
	 */
	private int pendingRequestCode = -1, pendingRequestTrack = -1;

	/**
	 * -1 until onCreate looks the id up through AppInfo; it feeds AppInfo.getAppName for the
	 * fallback share text.
	 */
	int appId = -1;

	/**
	 * Cancelled and cleared in onStop so a cache sweep does not run on past the visible lifetime.
	 */
	private CacheSyncTask cacheTask;

	private final static int LIST_ADAPTER_RES_ID = R.layout.audio_list_row_audio626866;
	private final static String PLAYLIST_FILENAME = "Audio626866_playlist.json";
	private final static String ANALYTICS_ACTIVITY_TYPE = "Audio";
	/**
	 * Evaluates to "audio_event": "Audio".toLowerCase() gives "audio", and "_event" is appended.
	 */
	private final static String ANALYTICS_EVENT_NAME = ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it is kept
	 * apart from the 1 to 3 codes used for the storage permission.
	 */
	private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Preference file holding the PLAYLIST_MODE and REPEAT_MODE names; getSavedShuffleMode and
	 * getSavedRepeatMode read it with valueOf, so only enum constant names may be written there.
	 */
	final static String PREFS_NAME="com.elratix.eljocker.AudioActivity";

	/**
	 * Tint for active controls, text and the enabled shuffle or one-track repeat indicator;
	 * applyColorTheme overwrites it from the toolbar theme or swatch.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators while they are off; applyColorTheme derives it
	 * from iconColor through ThemeUtils.getInactiveColor when a toolbar theme exists.
	 */
	private int inactiveIconColor = 0xdfffffff;
	private int toolbarColor;
	private Playlist playlist;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Display rotation read in onCreate; -1 if no default display was available.
	 */
	private int displayRotation = -1;

	/**
	 * True while the info dialog should show its fields. The OK button and cancel clear it, and it
	 * is saved as ShowingTrackInfo so a recreated activity refills the restored dialog.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Set when refresh progress is asked for before the menu item exists; onCreateOptionsMenu
	 * replays it through showRefreshAction, and it is saved across recreation.
	 */
	private boolean startProgressPending;

	/**
	 * Created on first use by showToast and then reused, with only its text swapped on each call.
	 */
	private Toast toast = null;
	/**
	 * serviceBound is set in onServiceConnected and bindRequested when bindService is called;
	 * onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false, bindRequested = false, ringtoneEnabled = true;
	private boolean notificationEnabled = true, alarmEnabled = true, shareEnabled = true,
			shareActionEnabled = true;
	private boolean playlistExpandable;
	/**
	 * blinkVisible flips on every blink tick; cacheBound follows the cache connection's connect
	 * and disconnect callbacks.
	 */
	private boolean blinkVisible = false, cacheBound;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * task callbacks run on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Each tick shows or hides the current-time text, so a paused position flashes; it is started
	 * on the Paused state and stopped by stopBlinking, which also leaves the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * These receivers are registered with broadcastManager in onStart and unregistered and nulled
	 * in onStop; the null checks in onStart depend on that nulling.
	 */
	private AudioServiceReceiver statusReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	// Dialog stuff.
	private static final int DIALOG_SHOW_INFO = 2;
	/**
	 * Ids for the managed dialogs: DIALOG_SHOW_INFO shows the fields, DIALOG_GET_TRACK_INFO is the
	 * indeterminate progress shown while they are fetched.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * Background fetch of the current info request; cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * Track whose info is being fetched. It is saved as GettingTrackInfo, so when the progress
	 * dialog is restored after recreation its onPrepareDialog starts a new fetch for this track;
	 * it is cleared when the result is shown.
	 */
	AudioItem pendingTrack;
	/**
	 * Uri of the last stream whose status page gave no metadata; hasNewHtml compares against it so
	 * that stream is not fetched again. It is saved under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy; every use checks it for
	 * null first.
	 */
	private AudioService playerService;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, titleView;
	/**
	 * Values shown in the info dialog's sections; a null or empty value hides its section.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * Set only by cacheConnection.onServiceConnected. While it is null, cache actions fall back to
	 * startService intents aimed at AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private static AndromoActivity.ParentResolver parentHelper = new AndromoActivity.ParentResolver();
	private static boolean enabled = true;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog
		// fills them each time they are shown.
		switch (id) {
			case DIALOG_SHOW_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
						null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				dialog = builder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int whichButton) {
								// Marks the dialog closed, so onSaveInstanceState stores false and
								// a recreated activity does not refill it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case DIALOG_GET_TRACK_INFO:
				// Indeterminate progress shown while infoTask runs; onPrepareDialog starts that
				// task each time this dialog is shown.
				ProgressDialog pd = new ProgressDialog(this);

				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// With a running fetch, it is cancelled and the dialog removed, so the
						// next showDialog builds a fresh one and starts a new task.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// The fields are filled only while showingTrackInfo is true, which showTrackInfo and the
		// tag callback set just before showDialog.
		if (id == DIALOG_SHOW_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					// A null or empty title falls back to the track_has_no_title text instead of
					// hiding the title.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Each of the five sections has a heading, a divider line and a text view: all
				// three become visible when the value is non-empty, otherwise all three are GONE.
				// The same three locals are reused for every section.
				View heading, line;
				TextView text;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);

					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						// Restore the saved scroll position once the view is laid out.
						if (scrollView != null) {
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
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// The progress dialog starts a fetch for pendingTrack; with no pending track, the
			// posted removeDialog takes the dialog down instead.
			final AudioItem info = pendingTrack;

			if (info != null) {
				final AudioItem track = info;

				// Live streams get a status fetch from CacheStatusTask with the stream uri; other
				// tracks get tag metadata from the asset or file.
				if (track.type.isLiveStream()) {
					// This is a stream; skip the request if its html is known not to have changed.
					if (hasNewHtml(track.uri)) {
						pendingTrack = info;
						final CacheStatusTask.Listener handler = new CacheStatusTask.Listener() {
							@Override
							public void onMetadataLoaded(TrackMetadata metadata) {
								// A page that could not be had is remembered, so the next
								// request shows the basic info without fetching it again.
								if (metadata == null) {
									lastBadHtml = track.uri;
								}

								// showTrackInfo clears the task state and posts the dialog swap to
								// the main thread.
								showTrackInfo(track, metadata);
							}
						};

						CacheStatusTask task = new CacheStatusTask(handler);
						infoTask = task;
						task.execute(new String[] { track.uri });
					} else {
						// Just show the desc again without updating it.
						showTrackInfo(track, TrackMetadata.empty());
					}
				} else {
					// This is not a stream, so we can get actual track info.
					pendingTrack = info;
					final InfoCallback handler = new InfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo tags) {
							// Title and description as for a stream without status, then the
							// tags, which showTrackInfo would leave blank.
							infoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
							// setTrackInfo with null gives the track title and description and
							// empties the other fields; the tags then refill artist, album and
							// year. With null tags those three stay empty and hidden.
							setTrackInfo(track, null);

							if (tags != null) {
								trackInfoArtist = tags.artist;
								trackInfoAlbum = tags.album;
								trackInfoYear = tags.year;
							}

							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_SHOW_INFO);
						}
					};

					// Bundled assets are opened as a file descriptor, with the playlist folder
					// prepended when it is set: folder "music" and uri "a.mp3" give "music/a.mp3";
					// without a folder, "a.mp3" is used as is.
					if (track.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(handler);
						infoTask = task;

						try {
							String url = track.uri, folder = playlist.folder;

							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}

							AssetFileDescriptor afd = getAssets().openFd(url);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrack = null;

							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(track, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						// Other non-stream tracks are read by FileMetadataTask from the track uri.
						FileMetadataTask task = new FileMetadataTask(handler);
						infoTask = task;
						task.execute(new String[] { track.uri });
					}
				}
			} else {
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Returns true when url differs from the last failed stream. With lastBadHtml "u1", "u1" gives
	 * false and "u2" gives true; with lastBadHtml null, any non-null url gives true, and a null
	 * url always gives false.
	 */
	private boolean hasNewHtml(String url) {
		boolean result = false;

		if (url != null) {
			result = !url.equals(lastBadHtml);
		}

		return result;
	}

	/**
	 * From API 23 the system setting decides; below it, this returns true without asking.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained first because the receiver registration in onStart and unregistration in onStop
		// both use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio626866_activity_title);
		// The control bar is inflated into the stub here, before the control buttons below are
		// looked up by id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id of its own root rather than
			// taking one from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields so updatePlayPauseButtons can switch
		// them without another lookup.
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

		ImageButton button;

		if ((button = (ImageButton) findViewById(R.id.prev)) != null) {
			button.setOnClickListener(this);
		}

		if ((button = (ImageButton) findViewById(R.id.next)) != null) {
			button.setOnClickListener(this);
		}

		if ((button = (ImageButton) findViewById(R.id.indicator_shuffle)) != null) {
			button.setOnClickListener(this);
		}

		if ((button = (ImageButton) findViewById(R.id.indicator_repeat)) != null) {
			button.setOnClickListener(this);
		}

		// The list uses a vertical LinearLayoutManager, which saveListState and restoreListScroll
		// also use to read and set the position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app id as not yet looked up.
		if (appId == -1) {
			appId = AppInfo.getAppId(this);
		}

		// True when the info dialog was showing or a fetch was in progress at save time; in either
		// case the cached playlist is not used below.
		boolean trackInfoPending;

		if (savedInstanceState != null) {
			final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
			final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
			// These keys must match the ones written in onSaveInstanceState; the "LastBad7Html"
			// spelling is the same in both places.
			final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
			trackInfoPending = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
			pendingTrack = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);

			if (pendingTrack != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The last title text is put back so the bar does not show empty text until the
			// service reports.
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTitleText(statusText);
			}

			// A refresh in progress before recreation is replayed once the menu exists.
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// See if we were passed the index of a track to play.
		Intent intent = getIntent();

		// Extras are read only on a fresh start, so a recreated activity does not start its track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading, an expandable playlist is requested from the
		// manager and any other playlist is built here at once. When it is loading, the result
		// arrives later through PLAYLIST_LOADED.
		if (!Audio626866_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio626866_track_types,
					R.array.Audio626866_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// Without an info dialog a saved playlist up to one day old is accepted (86400000
				// ms, the same as 1000 * 3600 * 24 in onRestart); with a dialog involved a max age
				// of 0 is passed.
				boolean useCachedData = !showingTrackInfo && !trackInfoPending;
				loadPlaylist(useCachedData ? 86400000L : 0L);
			} else {
				// A fixed playlist is built from the four parallel resource arrays, with the saved
				// shuffle and repeat modes and the class name as its id.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio626866/playlist_1073979_834511_626866";
				Playlist.PlaylistExpander loadedBuilder = builder.addTracks(this, R.array.Audio626866_track_files,
						R.array.Audio626866_track_titles,
						R.array.Audio626866_track_descriptions,
						R.array.Audio626866_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.id = getClass().getName();
				playlist = loadedBuilder.build();

				// Attaches the adapter and handles autoplay at once, since no broadcast follows
				// for a playlist built here.
				refreshAdapter();
			}
		} else {
			// Only a fresh start computes these flags; after recreation the values restored from
			// the bundle are kept.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio626866_track_types,
						R.array.Audio626866_track_files);
			}

			if (Audio626866_PlaylistManager.isExpanding(this)) {
				// The menu isn't created yet, so this only marks the progress as pending.
				showRefreshAction();
			}
		}

		// Volume button will control music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is read from the window's default display.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyColorTheme take its color from the toolbar theme, before any swatch color
		// arrives.
		applyColorTheme(-1);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id the action; an id of -1 is
		// passed to the superclass.
		boolean result = true;
		int index = item.getItemId();

		if (index != -1) {
			switch (item.getGroupId()) {
				case 1: // Ringtone
					// Groups 1 to 3 first need the system write-settings permission, then the
					// storage permission; both steps keep the group and track in the pending
					// fields.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionForSet(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}

					break;

				case 2: // Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionForSet(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}

					break;

				case 3: // Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionForSet(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}

					break;

				// Sharing uses describeNowPlaying for the row, and falls back to listening_to with
				// the app name when that text is empty.
				case 4: // Share
					if (shareEnabled) {
						Intent send = null;

						if (playlist != null) {
							AudioItem track = playlist.getItem(index);

							if (track != null) {
								String text = describeNowPlaying(track);

								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
								}

								send = new Intent(Intent.ACTION_SEND);
								send.setType("text/plain");
								send.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (send != null) {
							startActivity(send);
						}
					}

					break;

				// Only records the track and shows the progress dialog; onPrepareDialog then
				// starts the fetch.
				case 6: // Track info
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);

						if (track != null) {
							pendingTrack = track;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}

					break;

				// Applies only to remote tracks that are not live streams. A PLAY intent for
				// AudioService carries the index, player type 0, playlist id, manager prefix and
				// title, and is wrapped in a PendingIntent that the cache service fires when the
				// download is ready.
				case 11: // Play through the cache
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);

						if (track != null && track.isRemote() && !track.type.isLiveStream()) {
							int trackRequestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = track.title;
							Intent service = new Intent("com.elratix.eljocker.audio.action.PLAY", null, this,
									AudioService.class);
							service.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", index);
							service.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null) {
								service.putExtra("com.elratix.eljocker.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							service.putExtra("com.elratix.eljocker.extra.PLAYLIST_MANAGER_PREFIX",
									Audio626866_PlaylistManager.getPrefix());

							if (title != null && !title.isEmpty()) {
								service.putExtra("com.elratix.eljocker.extra.TITLE", title);
							}

							// Make the pending intent for loading the playlist.
							Intent fallbackIntent = Audio626866_PlaylistManager.createLoadIntent(this,
									PLAYLIST_FILENAME);

							PendingIntent loadPendingResult;
							// Separate request codes from RequestCodes.next keep the two
							// PendingIntents from being matched to each other or to earlier ones.
							loadPendingResult = PendingIntent.getService(this,
									RequestCodes.next(), fallbackIntent, 0);

							// Put this pending result into the intent sent to AudioService.
							service.putExtra("com.elratix.eljocker.extra.PLAYLIST_LOAD_INTENT",
									loadPendingResult);

							PendingIntent playIntent = PendingIntent.getService(this, trackRequestCode,
									service, 0);

							if (playIntent != null) {
								// With a bound cache service the download is started directly with
								// autoplay; otherwise a DOWNLOAD intent with the same autoplay
								// extras starts the service.
								if (cacheService != null) {
									cacheService.startDownload(track.uri, false, true, playIntent);
								} else {
									Intent download = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.elratix.eljocker.extra.FROM_URI", track.uri);
									download.putExtra("com.elratix.eljocker.extra.AUTOPLAY", true);
									download.putExtra("com.elratix.eljocker.extra.AUTOPLAY_INTENT", playIntent);
									startService(download);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}

					break;

				// Same eligibility as playing through the cache, but the download is queued with
				// autoplay off.
				case 12: // Queue download
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);

						if (track != null && track.isRemote() && !track.type.isLiveStream()) {
							Intent service;

							if (cacheService == null) {
								service = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.elratix.eljocker.extra.FROM_URI", track.uri);
								service.putExtra("com.elratix.eljocker.extra.AUTOPLAY", false);
								startService(service);
							} else {
								cacheService.download(track.uri);
							}
						}
					}

					break;

				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: // Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(index);

						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}

					break;

				// Groups 14 and 15 both play the row directly through playTrack.
				case 14:
				case 15: // Play
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Acts only when the row is the current track of the playlist the service holds.
				case 16: // Pause
					if (playerService != null && playlist != null) {
						// Acts only when the chosen row is the current track of the playlist the
						// service holds. The retry count is zeroed and auto-start turned off before
						// the pause is sent.
						if (playlist.isSame(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							playerService.retryCount = 0;
							playerService.setAutoStart(false);
							Intent service = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
							startService(service);
						}
					}

					break;

				case 17: // Stop player
					if (playerService != null && playlist != null) {
						if (playlist.isSame(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							playerService.retryCount = 0;
							playerService.setAutoStart(false);
							Intent service = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
							startService(service);
						}
					}

					break;

				// On the current track the player rewinds to 0 and the cache flags are cleared; on
				// any other row only the flags are cleared. Either way the list is redrawn if
				// something changed.
				case 18: // Rewind
					if (playerService != null && playlist != null) {
						boolean refreshList = false;

						if (playlist.isSame(playerService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							// Clear the player and rewind it to the start.
							playerService.retryCount = 0;
							playerService.setAutoStart(false);
							playerService.seekTo(0);

							if (cacheService != null) {
								cacheService.setFlags(playlist.getUri(index), 0);
							}

							refreshList = true;
						} else if (cacheService != null) {
							cacheService.setFlags(playlist.getUri(index), 0);
							refreshList = true;
						}

						if (refreshList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;

				// Deletion goes to the bound cache service, or through a DELETE intent when none
				// is bound.
				case 19: // Delete cached file
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);

						if (track != null) {
							if (cacheService == null) {
								Intent service = new Intent("com.elratix.eljocker.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.elratix.eljocker.extra.FROM_URI", track.uri);
								startService(service);
							} else {
								cacheService.deleteDownload(track.uri);
							}
						}
					}

					break;

				default:
					result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_ACTIVITY_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio626866_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Read from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Builds text like "Song (Band, Album, 1999)" from the title, artist, album and year, leaving
	 * out empty parts. With only artist and year it gives "Song (Band, 1999)". The uri is appended
	 * after a space when shouldShareUri allows. Without a title, the uri alone is used. The result
	 * is wrapped in the listening_to text, unless it is empty, which gives an empty string.
	 */
	private String describeNowPlaying(AudioItem item) {
		String currentTitle = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				currentTitle = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example: title "Song" with only album "LP" gives "Song (LP)"; with no artist,
				// album or year, no brackets are added at all.
				if (hasArtist || hasAlbum || hasYear) {
					currentTitle += " (";

					if (hasArtist) {
						currentTitle += artist;

						if (hasAlbum) {
							currentTitle += ", " + album;
						}

						if (hasYear) {
							currentTitle += ", " + year;
						}
					} else if (hasAlbum) {
						currentTitle += album;

						if (hasYear) {
							currentTitle += ", " + year;
						}
					} else if (hasYear) {
						currentTitle += year;
					}

					currentTitle += ")";
				}

				// The uri is appended for remote items only, after a space when text already
				// exists.
				if (item.isRemote()) {
					if (currentTitle.length() > 0) {
						currentTitle += " ";
					}

					currentTitle += item.uri;
				}
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					currentTitle = item.uri;
				}
			}
		}

		return currentTitle.length() > 0 ? getString(R.string.listening_to, currentTitle) : "";
	}

	/**
	 * Last text put in the title bar, even when the view was missing; the receivers compare it
	 * with the no_track text to decide whether to overwrite or clear it, and it is saved as
	 * StatusText.
	 */
	private String statusText;

	private void setTitleText(String newTitle) {
		statusText = newTitle;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(newTitle);
		}
	}

	/**
	 * The total-time view is looked up on first use and cached.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * A color of -1 means read the text color from the toolbar
	 * theme. -1 is also 0xFFFFFFFF, opaque white, so a caller passing white gets the theme color
	 * instead. The shuffle and repeat indicators get inactiveIconColor; the other controls get
	 * iconColor.
	 */
	private void applyColorTheme(int color) {
		if (color == -1) {
			int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (themeAttr != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
				iconColor = color;
			}
		} else {
			iconColor = color;
		}

		// By default use icon color.
		inactiveIconColor = iconColor;
		// See whether we can apply some adjustments.
		int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (themeAttr != 0) {
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeAttr), iconColor);
		}

		// Play, pause, previous, next and both time and title texts take iconColor; only the
		// shuffle and repeat indicators take inactiveIconColor.
		ImageView image = (ImageView) findViewById(R.id.play);

		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);

		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);

		if (text != null) {
			text.setTextColor(iconColor);
		}

		text = (TextView) findViewById(R.id.time_current);

		if (text != null) {
			text.setTextColor(iconColor);
		}

		image = (ImageView) findViewById(R.id.prev);

		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.next);

		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_shuffle);

		if (image != null) {
			image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_repeat);

		if (image != null) {
			image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);

		if (text != null) {
			text.setTextColor(iconColor);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// A toolbar color of -1 leaves the control bar background unchanged; textColor is always
		// applied, and -1 there falls back to the theme color.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout streamInfoContainer = (LinearLayout) findViewById(R.id.music_controls);

			if (streamInfoContainer != null) {
				streamInfoContainer.setBackgroundColor(this.toolbarColor);
			}
		}

		// Apply our own scheme.
		applyColorTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen, a granted permission continues with the
		// storage step for the saved group and track; a refusal drops the pending request.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Settings may be modified now, so ask for external storage permission.
				if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
					requestStoragePermissionForSet(pendingRequestCode, pendingRequestTrack);
				}
			} else {
				// User denied the request.
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon; when sharing is off it is removed
		// from the menu.
		if (shareActionEnabled) {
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

		// The refresh item exists only for expandable playlists, and a pending progress request is
		// applied now that it can be found.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Scrolls only when the service holds this playlist and is not stopped.
				if (isCurrentPlaylistPlaying() && !playerService.isStopped()) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first, because refreshAdapter restores it after the
				// expanded playlist arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Returning false lets the final line also pass these shuffle items to the
				// superclass.
				result = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.repeat_mode_single:
				// The repeat items count as handled only when a playlist exists.
				result = false;

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}

				break;

			case R.id.repeat_mode_all:
				result = false;

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}

				break;

			case R.id.repeat_mode_off:
				result = false;

				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}

				break;

			case R.id.stop:
				if (playerService != null) {
					Intent service = new Intent(playerService.getStopAction(), null, this,
							playerService.getClass());
					startService(service);
				}

				result = true;
				break;

			case R.id.share: {
				String text = "";

				// A prepared player supplies its now-playing text unless that text equals
				// no_track; the uri of a remote current item is appended after a space.
				if (playerService != null && playerService.isPrepared()) {
					String currentTitle = playerService.getNowPlayingText();

					boolean hasTitle = currentTitle != null
							&& currentTitle.length() > 0;

					if (hasTitle) {
						hasTitle = !currentTitle.equals(getString(R.string.no_track));

						if (hasTitle) {
							text = getString(R.string.listening_to, currentTitle);
						}
					}

					AudioItem track = playerService.getCurrentItem();

					if (track != null && track.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += track.uri;
					}
				} else {
					// Without a prepared player, the playlist's current item is described, if it
					// has one.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						text = describeNowPlaying(playlist.getCurrentItem());
					}
				}

				// Empty text falls back to listening_to with the app name, so the share text is
				// never empty.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}

				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(send);
				result = true;
				break;
			}

			default:
				result = false;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is stored on every pause so restoreListScroll can return to it.
		saveListState();
		retainedInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable playlist, EXPANDED expands it again, while SAVED reloads it with a
		// one-day max age (1000 * 3600 * 24 = 86400000 ms).
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio626866_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 3600 * 24);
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
		// Marks the instance as kept across a configuration change; onPause clears the flag.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// When no fetch is pending the key is left out, so onCreate reads null for it.
		if (pendingTrack != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrack);
		}

		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is absent and onCreate uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Keys must match those read back in onCreate.
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Compares each playlist track's cache entry with the files on disk and with the player's
	 * state, and returns true when any entry changed so onPostExecute redraws the list. activity
	 * must be assigned before execute, since doInBackground reads its fields without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio626866 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean result = false;
			Playlist playlist;

			if ((playlist = activity.playlist) != null && activity.cacheService != null) {
				// Both policies are read once per run and applied to every track.
				final boolean cache = CachePolicy.isCachingAllowed();
				final boolean allowDownload = CachePolicy.isDownloadAllowed();

				if (activity.playerService != null) {
					AudioItem currentTrack;
					// Player state is compared only when the service holds this playlist;
					// otherwise an empty item stands for the current track and no track counts as
					// playing.
					boolean inList = activity.playlist.isSame(activity.playerService.getPlaylist());
					currentTrack = inList ? activity.playerService.getCurrentItem() : AudioItem.empty();
					int numTracks = activity.playlist.size(), trackIndex = 0;

					// Each pass checks isCancelled, so cancel stops the sweep between tracks.
					while (trackIndex < numTracks && !isCancelled()) {
						AudioItem track = activity.playlist.getItem(trackIndex);

						if (track != null) {
							String uri = track.uri;

							// See if this is the item the player is using.
							boolean playing = inList
									&& track.isSameAs(currentTrack);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// A permanent entry whose file is missing, or whose caching is no
								// longer allowed, loses its cached mark.
								if (cacheItem.cached) {
									// Permanent cache item: reset it if caching isn't allowed or
									// the file is gone.
									boolean updateCacheState = cache
											&& activity.isCacheFilePresent(cacheItem.fileName);

									if (!updateCacheState) {
										activity.cacheService.setCached(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Keep the downloaded state only if caching is allowed and
									// the file is there.
									boolean updateCacheState = cache
											&& activity.isCacheFilePresent(cacheItem.fileName);

									if (updateCacheState) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.NONE);
									}

									result = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// A queued entry is asked for again only while downloads are
								// allowed, and only for remote tracks that are not live streams.
								if (allowDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isRemote()) {
										if (!track.type.isLiveStream()) {
											// Request the queued download again.
											activity.cacheService.download(track.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// Cache item thinks it's playing but the player isn't using it.
									if (!playing) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							if (playing) {
								// Item is currently in the player. Send any updates to cache if needed.
								CacheItem.CacheState newCacheState = null;

								// Playing maps to STREAMING or PLAYING by the service's streaming
								// flag, paused maps to PAUSED, and any other state leaves the
								// entry alone.
								if (activity.playerService.isPlaying()) {
									newCacheState = activity.playerService.isStreaming() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else if (activity.playerService.isPaused()) {
									newCacheState = CacheItem.CacheState.PAUSED;
								}

								if (newCacheState != null) {
									activity.cacheService.setStatus(uri, newCacheState);
									result = true;
								}
							}
						}

						trackIndex++;
					}
				} else {
					// Without a player only the downloaded state needs checking.
					int numTracks = activity.playlist.size(), trackIndex = 0;

					while (trackIndex < numTracks && !isCancelled()) {
						AudioItem track = activity.playlist.getItem(trackIndex);

						if (track != null) {
							String uri = track.uri;

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.cached) {
									boolean updateCacheState = cache
											&& activity.isCacheFilePresent(cacheItem.fileName);

									if (!updateCacheState) {
										activity.cacheService.setCached(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean updateCacheState = cache
											&& activity.isCacheFilePresent(cacheItem.fileName);

									if (updateCacheState) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.NONE);
									}

									result = true;
								}
							}
						}

						trackIndex++;
					}
				}
			}

			return result;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this cast and unboxing hold.
			boolean cacheRefreshNeeded = (Boolean) result;

			// A cancelled run never touches the adapter.
			if (!isCancelled()) {
				if (cacheRefreshNeeded) {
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

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	// View.OnClickListener overrides
	@Override
	public void onClick(View clickedView) {
		if (clickedView != null) {
			int id = clickedView.getId();

			// Play hands this playlist to the service and starts its current index, or 0 when
			// there is no playlist.
			if (id == R.id.play) {
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.retryCount = 0;
					Intent service = new Intent(playerService.getPlayAction(), null, this,
							playerService.getClass());
					service.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					service.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
					startService(service);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (playerService != null) {
					Intent service = new Intent(playerService.getPauseAction(), null, this,
							playerService.getClass());
					startService(service);
				}
			} else if (id == R.id.stop) {
				if (playerService != null) {
					Intent service = new Intent(playerService.getStopAction(), null, this,
							playerService.getClass());
					startService(service);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist it moves the track itself.
				if (isCurrentPlaylistPlaying()) {
					Intent service = new Intent(playerService.getPrevAction(), null, this,
							playerService.getClass());
					startService(service);
				} else if (playlist != null) {
					// Only move the playlist position; nothing is started.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent service = new Intent(playerService.getNextAction(), null, this,
							playerService.getClass());
					startService(service);
				} else if (playlist != null) {
					// Only move the playlist position; nothing is started.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE and shows the new state in a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the action as its group id and the row position as its item id, which
		// onContextItemSelected reads back. The ringtone entry also needs a device with telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);

			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this playlist.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.elratix.eljocker.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.elratix.eljocker.extra.STATE");
				intent.getIntExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for any other
				// string, null included.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);

				switch (state) {
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}

						break;

					// Stopped resets the seek bar and time, and clears the title unless it already
					// shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}

						break;

					// Preparing shows the pause button and the service's now-playing text, and
					// resets progress to zero.
					case Preparing:
						if (playerService != null) {
							setTitleText(playerService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					default:
						break;
				}

				// The list is redrawn after every state change so the rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.elratix.eljocker.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is applied only once the seek bar has been found.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.elratix.eljocker.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text shows no_track. With the player stopped, a title other
				// than no_track is cleared to "" instead of taking the new text.
				String nowText = intent.getStringExtra("com.elratix.eljocker.extra.NOW_PLAYING_TEXT");
				String title;
				boolean hasText = nowText != null;
				hasText = hasText && nowText.length() != 0;

				if (hasText) {
					title = nowText;

					if (playerService != null
							&& playerService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				} else {
					title = getString(R.string.no_track);
				}

				setTitleText(title);
			} else if ("com.elratix.eljocker.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.elratix.eljocker.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.elratix.eljocker.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.elratix.eljocker.Audio626866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is swapped: true when the service has no playlist
				// or holds one that isSame as the old one.
				boolean inList = playerService != null && (playerService.getPlaylist() == null
						|| playerService.getPlaylist().isSame(playlist));

				// Preserve repeat mode and shuffle mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist is handed over through a static getter on the manager rather
				// than in the intent.
				Playlist loadedPlaylist = Audio626866_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					// Save the new playlist and handle repeat and shuffle properties.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlayerPlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saving right after loading writes the playlist back to PLAYLIST_FILENAME
					// through the manager.
					savePlaylist();

					// Update player service and UI.
					if (inList) {
						playerService.setPlaylist(playlist);
						playerService.retryCount = 0;
					}

					updatePlayerUi();

					if (playerService != null && isCurrentPlaylistPlaying()
							&& playerService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.elratix.eljocker.Audio626866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the playlist is built again from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.elratix.eljocker.Audio626866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion handles the result like a load, but does not save here, since
				// expandPlaylist already asked the manager to save after expanding.
				boolean inList = playerService != null && (playerService.getPlaylist() == null
						|| playerService.getPlaylist().isSame(playlist));

				// Preserve repeat mode and shuffle mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio626866_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					// Save the new playlist and handle repeat and shuffle properties.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlayerPlaylist(playlist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (inList) {
						playerService.setPlaylist(playlist);
						playerService.retryCount = 0;
					}
				}

				// The refresh progress stops whether or not a playlist came back.
				hideRefreshAction();
			} else if ("com.elratix.eljocker.Audio626866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.elratix.eljocker.Audio626866.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.elratix.eljocker.PlaylistManager.extra.STATUS");

				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only
					// ERROR_EXPANDING stops the refresh progress.
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling the fetch keeps its callback from showing dialogs after the activity is gone.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrack = null;
		playerService = null;
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Audio626866_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding when only bindRequested is set also releases a bind that had not connected
		// yet.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (statusReceiver != null) {
			broadcastManager.unregisterReceiver(statusReceiver);
			statusReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;
		hideRefreshAction();

		// Blinking is started again in onServiceConnected if the player is still paused.
		stopBlinking();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read again on each start, since it may have changed in the meantime.
		streamType = PodcastPreferences.getPlayerType(this);

		// START is bound with BIND_AUTO_CREATE; the flags keep a second onStart from binding
		// twice.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startAudioService = new Intent("com.elratix.eljocker.audio.action.START", null, this, AudioService.class);
			startAudioService.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
			bindService(startAudioService, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, which onStop
		// restores.
		if (statusReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.elratix.eljocker.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.elratix.eljocker.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.elratix.eljocker.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.elratix.eljocker.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			statusReceiver = new AudioServiceReceiver();

			if (statusReceiver != null) {
				broadcastManager.registerReceiver(statusReceiver, intentFilter);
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
			IntentFilter intentFilter = new IntentFilter("com.elratix.eljocker.Audio626866.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.elratix.eljocker.Audio626866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.elratix.eljocker.Audio626866.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.elratix.eljocker.Audio626866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.elratix.eljocker.Audio626866.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Until the service connects, this shows the no-track state.
		updatePlayerUi();
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The service comes from the reference held by ServiceBinder; if that reference is
			// empty, playerService is null and the playlist steps below are skipped.
			playerService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
			Audio626866.this.serviceBound = true;
			updatePlayerUi();

			// Make sure blinking is on if player is paused when activity comes back.
			if (playerService != null && isCurrentPlaylistPlaying()
					&& playerService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && playerService != null) {
				Playlist servicePlaylist = playerService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the playlist that playerService is currently using.
					if (Audio626866.this.playlist.isSame(servicePlaylist)) {
						Audio626866.this.playlist = servicePlaylist;
						playerService.retryCount = 0;
						playerService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service has no playlist, so give it the one we have.
					playerService.setPlaylist(Audio626866.this.playlist);
					playerService.retryCount = 0;
					playerService.setAutoStart(false);
				}

				// See if we were passed information about an action that should be taken.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Fix up the shuffle and repeat icons.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio626866.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
			Audio626866.this.cacheBound = true;
			// The shared audio_cache.dat is merged in before the service switches to this
			// activity's own cache file.
			cacheService.mergeFile("audio_cache.dat");
			cacheService.switchToFile("Audio626866_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio626866.this.cacheBound = false;
			// A cache request in flight is dropped when the cache service goes away.
			Audio626866.this.cacheRequest = null;
		}
	};

	/**
	 * requestCode is the context-menu group 1, 2 or 3, and trackIndex is the track index. Both
	 * are kept in the pending fields so the permission callbacks can finish the request. They
	 * return to -1 once the request is carried out or refused.
	 */
	private void requestStoragePermissionForSet(int requestCode, int trackIndex) {
		// Save request, check permission, and either start the update process or ask for
		// permission.
		pendingRequestCode = requestCode;
		pendingRequestTrack = trackIndex;
		// Without storage permission there are two paths: a rationale dialog first, or a direct
		// request.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission yet.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why storage access is needed.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The group number is passed as the request code, so
										// onRequestPermissionsResult maps it back to the sound
										// type.
										ActivityCompat
												.requestPermissions(Audio626866.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// The negative button and any other button drop the
										// pending request.
										pendingRequestCode = -1;
										pendingRequestTrack = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat
						.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestCode);
			}
		} else {
			// Permission has already been granted.
			switch (requestCode) {
				// Groups 1, 2 and 3 map to the ringtone, notification and alarm sound types, the
				// only values getSoundTypeName accepts.
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Clear pending requests.
			pendingRequestCode = -1;
			pendingRequestTrack = -1;
		}
	}

	/**
	 * Records the request and asks the user first; OK opens the system write-settings screen for
	 * this package, and onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRequestTrack = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								// The data uri names this app's package so the system screen opens
								// on its entry.
								intent.setData(Uri.parse("package:com.elratix.eljocker"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
					}
				});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons; callers tell them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void expandPlaylist() {
		Intent service = new Intent("com.elratix.eljocker.Audio626866.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio626866_PlaylistManager.class);
		// Let PlaylistManager know which playlist is currently managed.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio626866/playlist_1073979_834511_626866";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio626866_PlaylistManager.setLoadedPlaylist(builder.build());
		// Ask playlist to expand.
		service.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio626866_track_files);
		service.putExtra("com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio626866_track_titles);
		service.putExtra("com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio626866_track_descriptions);
		service.putExtra("com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio626866_track_types);
		service.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		// The expanded playlist is saved to PLAYLIST_FILENAME, so the next load can use it.
		service.putExtra("com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);
		// Progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshAction();
	}

	/**
	 * delta is the max age in milliseconds that a saved playlist may have; the result arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylist(long delta) {
		Intent service = new Intent("com.elratix.eljocker.Audio626866.PlaylistManager.action.LOAD",
				null, this,
				Audio626866_PlaylistManager.class);
		service.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		service.putExtra("com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS",
				delta);
		startService(service);
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later only given the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, LIST_ADAPTER_RES_ID));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && playerService != null) {
			// Autoplay starts only when the service is stopped, or paused on another playlist.
			// Example: service paused on this same playlist gives no playback, yet autoPlayTrack
			// still returns to -1.
			if (autoPlayTrack >= 0) {
				boolean inList = playlist.isSame(playerService.getPlaylist());

				if (playerService.isStopped()
						|| playerService.isPaused() && !inList) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean inList = playlist.isSame(playerService.getPlaylist());

				if (playerService.isStopped()
						|| playerService.isPaused() && !inList) {
					playTrack(0);
				}
			} else {
				// With nothing pending, the method ends without touching autoPlayPending.
				return;
			}

			autoPlayPending = false;
		}
	}

	private void showRefreshAction() {
		if (refreshItem != null) {
			// Expanding the action view shows the refresh progress in the toolbar; collapsing it
			// hides it again.
			MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressPending = false;
	}

	private boolean hasTelephony() {
		// A device without a TelephonyManager is treated as having telephony; otherwise
		// PHONE_TYPE_NONE means none.
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * True whenever the service holds a playlist isSame with this one, whatever its playback
	 * state.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return playerService != null && playlist != null
				&& playlist.isSame(playerService.getPlaylist());
	}

	/**
	 * False without a bound cache service or with a null or empty file name; otherwise the file is
	 * looked up in the service's directory.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getDirectory(), fileName).exists();
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

		if (image != null) {
			int color;

			// OFF uses the plain icon in the inactive color, ONE_TRACK the single-track icon in
			// iconColor, and ALL_TRACKS the plain icon in the theme's primary color.
			switch (repeatMode) {
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;

				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = iconColor;
					break;

				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					break;

				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			int color;

			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;

				// SHUFFLE keeps the current drawable and only changes its tint to iconColor.
				case SHUFFLE:
					color = iconColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayerUi() {
		// The seek bar is looked up again on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Without a service holding this playlist, the bar resets to zero times and the
			// no_track title, and the list is redrawn.
			if (playerService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			// The seek bar range is the duration, so progress and seekTo share its units; a
			// position of -1 shows 0:00.
			if (playerService.isPrepared()) {
				seekBar.setMax(playerService.getDuration());

				// The title is replaced only when none is set yet or it shows no_track, so an
				// error or status text stays in place.
				if (titleView == null
						|| statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTitleText(playerService.getNowPlayingText());
				}

				int position = playerService.getCurrentPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				position = playerService.getDuration();
				String totalTimeText = "0:00";

				if (position != -1) {
					totalTimeText = TimeFormatter.format(position);
				}

				setTotalTime(totalTimeText);

				if (playerService.isPlaying()) {
					// progressRunnable then repeats itself every second while playback continues.
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only when the service holds this playlist;
					// otherwise just the time text follows the thumb.
					if (fromUser && playerService != null) {
						if (isCurrentPlaylistPlaying()) {
							playerService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(playerService.isPlaying());
		}
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set before the item is fetched, so the service sees the same current
			// track that is sent in the intent.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(
				position) : null;

		if (track != null) {
			if (playerService != null) {
				// Send playlist to playerService so it knows what to play.
				playerService.setPlaylist(playlist);
				playerService.retryCount = 0;
				playerService.setAutoStart(false);
				Intent service = new Intent(playerService.getPlayAction(), null, this,
						playerService.getClass());
				service.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", position);
				startService(service);
				// Dropping the cached title view makes setTitleText look it up again.
				titleView = null;

				// When not yet bound, the play intent is also used to bind; the UI refresh then
				// happens in onServiceConnected.
				if (!Audio626866.this.serviceBound) {
					Audio626866.this.bindRequested = true;
					bindService(service, playerConnection, BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	final private static String getEventName() {
		return ANALYTICS_EVENT_NAME;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference wins. Since getSavedRepeatMode defaults to OFF when nothing is
		// stored, the playlist, service and OFF fallbacks apply only when it returns null.
		Playlist.RepeatMode result = getSavedRepeatMode();

		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (playerService != null) {
				result = playerService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = getSavedShuffleMode();

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (playerService != null) {
				result = playerService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	private void savePlaylist() {
		Intent service = new Intent("com.elratix.eljocker.Audio626866.PlaylistManager.action.SAVE",
				null, this,
				Audio626866_PlaylistManager.class);
		service.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager reads the playlist through this static setter, so it must be set before the
		// SAVE intent is sent.
		Audio626866_PlaylistManager.setLoadedPlaylist(playlist);
		startService(service);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing on this playlist; exactly one of the two buttons is
		// visible after each call.
		boolean showPause = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void restoreListScroll() {
		int index = 0;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			// Reads the index written by saveListState, with 0 when none is stored.
			index = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
			// is stored as 0.
			if (firstIndex == -1) {
				firstIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstIndex);

					if (playlist != null) {
						// Player state and current track are stored next to the scroll index;
						// commit writes them synchronously.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void stopBlinking() {
		// Does nothing until the time view has been found, so blinking can only be stopped once it
		// exists.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * With a fetched result that has a song title, the title gets that song after a blank line,
	 * e.g. "Radio", an empty line, then "Song". The stream section then lists status, listeners,
	 * peak, maximum and bitrate, one per line, and serverStatus 0 shows offline. With no result,
	 * or the TrackMetadata.empty() instance itself, only title and description are set. Artist,
	 * album and year are always emptied, so those sections stay hidden.
	 */
	private void setTrackInfo(AudioItem track, TrackMetadata result) {
		String shoutcast;

		// Compared by identity: only the shared empty instance, or null, takes the basic path.
		if (result != null && result != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? track.title + newline + newline + result.getSongTitle() : track.title;
			shoutcast = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
					.toString();
		} else {
			trackInfoTitle = track.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Receives the fetch result, or TrackMetadata.empty() when nothing was fetched. infoTask and
	 * pendingTrack are cleared at once, so a save from now on no longer restores the progress
	 * dialog. The dialog swap is posted to mainHandler, which was created on the main thread while
	 * the activity was constructed.
	 */
	private void showTrackInfo(final AudioItem track, final TrackMetadata result) {
		infoTask = null;
		pendingTrack = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog goes first, then the fields are filled and
					// showingTrackInfo set, so onPrepareDialog of the info dialog sees the new
					// values.
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(track, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_INFO);
					hasNewHtml(track.uri);
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu shuffleSubmenu = item.getSubMenu();

			if (shuffleSubmenu != null) {
				// Exactly one shuffle item is checked: off for SEQUENTIAL, on otherwise.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				boolean isSequentialShuffle = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
				int shuffleId = isSequentialShuffle ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = shuffleSubmenu.findItem(shuffleId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu repeatSubmenu = item.getSubMenu();

			if (repeatSubmenu != null) {
				// The repeat submenu defaults to the off item, and ONE_TRACK or ALL_TRACKS move
				// the check.
				int repeatId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				item = repeatSubmenu.findItem(repeatId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the context-menu groups passed as request codes; other codes go to the
		// superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted; carry out the pending request.
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted; carry out the pending request.
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted; carry out the pending request.
					setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// The pending request is cleared on every result, whether granted, refused or unrelated.
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * position is a track index, and existingSetType is a RingtoneManager type. Any other type makes
	 * getSoundTypeName throw IllegalArgumentException on the error paths. Live streams are
	 * refused. A ringtone is also refused without telephony, while notification and alarm
	 * sounds still go ahead on such devices.
	 */
	private void setAsRingtone(int position, int existingSetType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;

				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						String unableToSetString = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(existingSetType));
						Toast.makeText(this, unableToSetString, Toast.LENGTH_LONG).show();
					} else {
						boolean unableToSetAsRingtone = false;

						if (!hasTelephony()) {
							if (existingSetType == RingtoneManager.TYPE_RINGTONE) {
								unableToSetAsRingtone = true;
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
							}
						}

						if (!unableToSetAsRingtone) {
							// The service gets the item, the playlist folder and the sound type;
							// its outcome comes back as a RINGTONE_SET or ERROR broadcast.
							Intent service = new Intent(this,
									SetRingtoneService.class);
							service.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_ITEM", selectedItem);
							service.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							service.putExtra("com.elratix.eljocker.SetRingtoneService.RINGTONE_TYPE", existingSetType);
							startService(service);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String unableToSetString = getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(existingSetType));
			Toast.makeText(this, unableToSetString, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by setAsRingtone; anything else throws
	 * IllegalArgumentException.
	 */
	private final String getSoundTypeName(int existingSetType) {
		int resId;

		switch (existingSetType) {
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
				throw new IllegalArgumentException("Invalid type: " + existingSetType);
		}

		return getString(resId);
	}

	private final static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts; a read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences preferences = getAudioPrefs();

		if (preferences != null) {
			String modeName = Playlist.ShuffleMode.SEQUENTIAL.name();
			modeName = preferences.getString("PLAYLIST_MODE", modeName);
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant; SEQUENTIAL is used when nothing is stored.
			result = Playlist.ShuffleMode.valueOf(modeName);
		}

		return result;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences preferences = getAudioPrefs();

		if (preferences != null) {
			String modeName = Playlist.RepeatMode.OFF.name();
			modeName = preferences.getString("REPEAT_MODE", modeName);
			// As for shuffle, the stored name must be a RepeatMode constant, and OFF is the
			// default.
			result = Playlist.RepeatMode.valueOf(modeName);
		}

		return result;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			// Choosing SHUFFLE reorders the local playlist at once; SEQUENTIAL only changes the
			// mode.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
			servicePlaylist.shuffleMode = shuffleMode;

			// The service's playlist is shuffled only when its order differs from the local one,
			// or there is no local playlist.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getAudioPrefs();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				// The mode is stored by enum name, which getSavedShuffleMode reads back.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service, the local playlist, the icon and the preference are all updated, so later
		// getRepeatMode calls agree.
		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences preferences = getAudioPrefs();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setPlayerPlaylist(Playlist playlist) {
		if (playerService != null && playlist != null) {
			Playlist servicePlaylist = playerService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.logState();

				// this.playlist is the field and playlist the parameter; both callers pass the
				// field itself. A service playlist that is neither equal nor isSame is left as it
				// is and not replaced.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					if (!servicePlaylist.isSame(playlist)) {
						return;
					}

					// Keep the track the player is using selected in the new playlist.
					int index = servicePlaylist.getCurrentIndex();

					// The service's index is kept when its item matches the player's current item;
					// otherwise that item is looked up in the new list, first by indexOf and then
					// by uri. Example: current uri "a.mp3" missed by indexOf but found at 3 by uri
					// gives index 3.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
						AudioItem current = playerService.getCurrentItem();

						if (current != null) {
							index = playlist.indexOf(current);

							if (index == -1) {
								index = playlist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}

					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// The new playlist records the player's state before it is handed over.
				playlist.playerState = playerService.getState();
			}

			// Reached also when the service had no playlist, which then receives the new one
			// directly.
			playerService.setPlaylist(playlist);
			playerService.retryCount = 0;
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Updates the seek bar and time from the player, and reposts itself every second while
	 * playing; once playback stops, the chain ends.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (playerService != null && seekBar != null) {
				int position = playerService.getCurrentPosition();

				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (playerService.isPlaying()) {
					// Player is currently playing, so repaint the progress slider again later.
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};
}
