/*
 * Shows a list of audio tracks with transport controls, a seek bar, shuffle and repeat toggles,
 * and a per-track context menu, and drives playback through a bound AudioService. The list is
 * either built at once from the track resource arrays or, when expandable, loaded or expanded by
 * the Audio626867_PlaylistManager service, whose results come back as local broadcasts. onStart
 * binds the service and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so calls that touch audioService must tolerate it being absent. Shuffle and
 * repeat modes persist in shared preferences. The track info flow runs from the context menu to
 * the loading dialog, a background task, showTrackInfo and the info dialog.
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
 * Serves as click listener for the control buttons wired in onCreate and as the row click and
 * context menu listener of the PlaylistAdapter created in refreshList, which receives this
 * activity for both roles.
 */
public class Audio626867 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	@SuppressWarnings("unused")
	private static boolean sDebug = true;

	/**
	 * One static resolver is shared by every instance of this activity; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio626867_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// The answer comes from the shared parentResolver, given this activity and the fixed
		// "material" key.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Used as the path of both the resource-built playlist in onCreate and the template playlist
	 * handed to the manager in expandPlaylist.
	 */
	static final String PlaylistDefaultKey = "Audio626867/playlist_1073979_834511_626867";
	/**
	 * 86400 * 1000 is 86,400,000 ms, 24 hours; the product fits in an int and is then widened to
	 * long. onCreate and onRestart pass it as the maximum age of a saved playlist, and onCreate
	 * passes 0 instead when a track info dialog or pending fetch is being restored.
	 */
	static final long PlaylistReloadWaitInterval = 86400 * 1000;
	/**
	 * The same file name goes into the load, expand and save intents and into the load intent
	 * built for download-and-play, so all of them read and write one saved playlist.
	 */
	public static final String PlaylistSaveFile = "Audio626867_playlist.json";
	/**
	 * When the cache service connects it merges PlaylistCacheIndexFile first and then switches to
	 * this file.
	 */
	static final String PlaylistCacheSaveFile = "Audio626867_cache.dat";
	static final String PlaylistCacheIndexFile = "audio_cache.dat";

	/**
	 * Keys in the preferences file returned by getPrefs; the stored values are enum names, read
	 * back with valueOf.
	 */
	static final String PlaylistShuffleModePref = "PLAYLIST_MODE";
	static final String PlaylistRepeatModePref = "REPEAT_MODE";

	/**
	 * Key for the item whose info was being fetched; its presence on restore marks the status as
	 * unknown and forces an immediate playlist reload.
	 */
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_LAST_BAD_7HTML = "LastBad7Html";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	/**
	 * Saves refreshSpinnerActive, so a spinner requested before the menu existed is started again
	 * after recreation.
	 */
	private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

	/**
	 * These three keys live in the activity's own getPreferences file, not in the saved-state
	 * bundle; saveListPosition writes all three but only the position is read back, by
	 * restoreListPosition.
	 */
	private final static String BUNDLE_POSITION = "listIndex";
	private final static String BUNDLE_CURRENT_TRACK = "currentTrack";
	private final static String BUNDLE_PLAYER_STATE = "playerState";

	/**
	 * Codes 1 to 3 serve both as the pending action type and as the permission request code, which
	 * lets onRequestPermissionsResult map the result back to a ringtone, notification or alarm
	 * sound.
	 */
	private static final int REQUEST_CODE_WRITE_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_WRITE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * action when it returns.
	 */
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DLG_SHOWTRACKINFO = 2;
	static final int DLG_LOADING = 3;

	private int controlsBackgroundColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the bundle and compared with R.string.no_track to decide whether the title may be replaced.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the info dialog shows; setTrackInfo fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog reads
	 * them. They are package-visible so the track info helper classes can reach them.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null from the moment the info context item is chosen until showTrackInfo or a cancel
	 * clears it; while set, it is saved in the bundle so a recreated activity can fetch again.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A live-stream item whose uri equals this value skips the metadata fetch and is shown with
	 * empty metadata; it is carried across recreation through the bundle.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Consumed by onServiceConnected and refreshList, which start track 0 when it is set and
	 * nothing else is playing.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a configuration change retains the instance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was requested while refreshMenuItem did not yet exist;
	 * onCreateOptionsMenu replays the request once the item is created.
	 */
	private boolean refreshSpinnerActive;
	/**
	 * Decides whether the refresh menu item is kept; only expandable playlists set it.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheCallback pendingCacheItem;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Used as the app id when the share text falls back to the app name.
	 */
	int appId = 0xFFFFFFFF;
	/**
	 * Both fields are -1 when no ringtone action is pending; otherwise they hold the action type
	 * and track index across the permission dialogs and the write-settings round trip.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * accentColor2 colors the active controls and accentTint the inactive indicators; both start
	 * as 0xDFFFFFFF and are replaced by applyToolbarColors.
	 */
	private int accentColor2 = 0xDFFFFFFF;
	private int accentTint = 0xDFFFFFFF;
	/**
	 * bindRequested keeps onStart from binding twice while a bind is in flight; onStop unbinds
	 * when either flag is set and resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate which entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Starts false, so the first blinker tick hides the time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it, where the
	 * dialogs are shown.
	 */
	private final Handler handler = new Handler();
	/**
	 * Read from the default display in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track to start automatically, read from the "AutoPlayTrack" extra only on a fresh start; -1
	 * means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceRef; the reference can come back null,
			// which is why later steps check audioService again.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// The controls are refreshed from the service state before the playlists are
			// reconciled, and once more through updateModeIndicators at the end.
			updateSeekBarAndControls();

			// Restore the blinking time text if the service is paused
			if (audioService != null &&
				isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinker();
			}

			// Reconciliation waits for both sides; if the playlist is still loading, refreshList
			// later consumes any autoplay request.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty or missing service playlist takes this activity's list, and the track
				// retry count and auto-start flag are reset with it.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSame(servicePlaylist))
				{
					// When the service already holds the same playlist, the activity adopts the
					// service's instance, so both share one object and the adapter shows it.
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit autoplay track wins over the generic pending flag, and both are
				// cleared so the request runs once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators follow the saved preferences, falling back to the playlist or service
			// modes.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy drops it.
			serviceBound = false;
		}
	};

	/**
	 * Class for interacting with the audio cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Once this is set, the download, cancel, delete and rewind context actions call the
			// cache service directly instead of sending intents, and isCachedFile can check files
			// on disk.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// The shared index file is merged before switching to this activity's own cache file.
			audioCacheService.mergeFile(PlaylistCacheIndexFile);
			audioCacheService.switchToFile(PlaylistCacheSaveFile);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;

			// Any pending cache item is forgotten along with the binding.
			pendingCacheItem = null;
		}
	};

	/**
	 * Blinks the time text when paused by toggling the time text's visibility.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Each tick flips the visibility, so the text alternates hidden and shown;
				// stopBlinker forces it visible again.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seekbar position once per second while playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// getCurrentPosition returns -1 for no position, and the text then shows 0:00.
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTimeText(position));
					}
					else
					{
						// The raw -1 is passed to the seek bar, while the time text shows 0:00.
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// The runnable reschedules itself every 1000 ms only while playing, so pausing
					// or stopping ends the loop; updateSeekBarAndControls starts it again, and
					// onStop nulls seekBar so a pending run stops there.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. Title "Song", album "A", artist "B" and year "2001" give
	 * "Song (A, B, 2001)", and artist and year alone give "Song (B, 2001)". A uri, if present,
	 * follows after a space, and with no title the uri alone is used. A non-empty result is wrapped
	 * in R.string.listening_to; an empty one, as for a null item, is returned as "".
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackName = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Each detail is added only when non-empty, and the closing parenthesis is added
				// only when at least one was.
				if (hasAlbum || hasArtist || hasYear)
				{
					if (hasAlbum)
					{
						title += " (" + album;
						if (hasArtist)
						{
							title += ", " + artist;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else
					{
						// With no album, the artist leads: title "Song" with artist "B" alone
						// gives "Song (B)", and year "2001" alone gives "Song (2001)".
						if (hasArtist)
						{
							title += " (" + artist;

							if (hasYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								title += " (" + year;
							}
						}
					}

					// Make sure all of the paren pairs are closed
					title += ")";
				}

				trackName = title;

				// Remote items also carry their uri, so "Song (B)" with uri U becomes "Song (B)
				// U".
				if (item.isRemote())
				{
					if (trackName.length() > 0)
					{
						trackName += " ";
					}
					trackName += item.uri;
				}
			}
			else
			{
				// Without a title, the uri alone is used, and a null uri becomes "", which later
				// yields an empty result.
				trackName = item.uri;
				if (trackName == null || trackName.length() == 0)
				{
					trackName = "";
				}
			}
		}

		// Only a non-empty name is wrapped in the listening_to format; callers treat "" as the
		// signal to fall back to the app name.
		trackName = trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";

		return trackName;
	}

	private void requestRingtonePermission(int type, int track)
	{
		// The pending values are stored first, so onRequestPermissionsResult can find the track
		// once the system prompt answers.
		pendingRequestCode = type;
		pendingRequestValue = track;

		boolean permissionGranted = true;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			permissionGranted = false;

			// After an earlier denial, the explanation dialog is shown first and the system prompt
			// is raised only when OK is pressed.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK requests the permission using pendingRequestCode, which equals type;
						// Cancel or any other button abandons the pending action.
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(
										Audio626867.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingRequestValue = -1;

								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				};

				showConfirmDialog(message, onClickListener, onCancelListener);
			}
			else
			{
				// Without a rationale, the system prompt is raised at once, with the action type
				// as its request code.
				ActivityCompat.requestPermissions(
						this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}

		// When permission is still missing, the pending values stay set for
		// onRequestPermissionsResult to use.
		if (permissionGranted)
		{
			// A type other than the three codes does nothing here, but still clears the pending
			// values.
			switch (type)
			{
				case REQUEST_CODE_WRITE_RINGTONE:
				{
					setRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_CODE_WRITE_NOTIFICATION_SOUND:
				{
					setRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_CODE_WRITE_ALARM_SOUND:
				{
					setRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingRequestValue = -1;
		}
	}

	private void startPlaylistLoad(long maxAgeInMS)
	{
		// The manager loads the saved file if it is no older than maxAgeInMS and answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes PlaylistManagerReceiver expand
		// the playlist from resources.
		Intent loadIntent = new Intent("com.elratix.eljocker.Audio626867.PlaylistManager.action.LOAD", null, this, Audio626867_PlaylistManager.class);
		loadIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", PlaylistSaveFile);
		loadIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMS);
		startService(loadIntent);
	}

	private void setTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcastText;

		// This is a reference comparison: only the instance returned by TrackMetadata.empty()
		// counts as no metadata.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			// With a song title in the metadata, the dialog title stacks the item title, a blank
			// line and the song title, for example "Radio X", two separators, then "Now Song";
			// otherwise only the item title is shown.
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;

			// A non-zero status reads as online; the stream status block lists current and unique
			// listeners, peak, maximum and bitrate on separate lines.
			shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ lineSeparator
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			// Without metadata, the stream status text is empty, so onPrepareDialog hides that
			// section.
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always blanked here, so their rows stay hidden for info set
		// by this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Both are cleared before the dialog is posted, so a state save in between no longer
		// records a fetch in progress.
		trackInfoTask = null;
		pendingInfoItem = null;

		if (handler != null)
		{
			// The dialog work is posted to the handler rather than run in place, so it happens on
			// the handler's thread whichever thread delivered the result.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// removeDialog destroys the loading dialog, so the next info request builds it
					// afresh and onPrepareDialog starts a new fetch.
					removeDialog(DLG_LOADING);
					setTrackInfo(item, metadata);
					// A fresh dialog starts at the top; onPrepareDialog scrolls to this value
					// after layout.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_SHOWTRACKINFO);
					isNotLastBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Shows the loaded track info.
	 */
	static void onTrackInfoLoaded(Audio626867 audio, AudioItem item, TrackMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	/**
	 * The fetch is over: the task is let go. Called by the track-info helpers
	 * Audio626867InfoCallback and Audio626867FallbackInfoRunnable, as are the two below.
	 */
	void clearTrackInfoTask()
	{
		trackInfoTask = null;
	}

	/** No fetch is pending any more, so a saved state does not bring the progress dialog back. */
	void clearPendingInfoItem()
	{
		pendingInfoItem = null;
	}

	/** A new info dialog starts scrolled to the top. */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				// Shuffle keeps the current drawable and only switches to the active accent color;
				// the sequential and default cases reset the icon and use the dimmer tint.
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(accentColor2, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			// The local and service playlists can be the same object after onServiceConnected
			// adopts the service list, so both are updated but shuffling is guarded.
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Without a bound service or service playlist, only the local list changes.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service list is reshuffled only when its order differs from the local one,
				// which keeps a list shared with the activity from being shuffled twice.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				// commit writes synchronously; the stored enum name is what getShuffleMode reads
				// back on later calls and in onPrepareOptionsMenu.
				ed.putString(PlaylistShuffleModePref, mode.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				// The one-track icon with the active accent marks single-track repeat, and
				// repeating all uses the theme's colorPrimary, so the three states are told apart
				// by icon and color.
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor2, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary), PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			// The service takes the mode through its setter, while the local playlist field is set
			// directly.
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(PlaylistRepeatModePref, repeatMode.name());
				ed.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog;

		// Both buttons share one listener, which tells them apart by the button id it is given.
		dialog = builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();

		dialog.show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when the service is playing and its playlist is this
		// activity's; in every other case the play button shows, so exactly one of the two is
		// visible when both exist.
		boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playingThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playingThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private static boolean isCachedFile(Audio626867 audio, String path)
	{
		// True only when the cache service is bound, the name is non-empty and the file exists in
		// the cache directory; CacheSyncTask relies on this to reconcile cached flags.
		return 	audio.audioCacheService != null &&
				path != null && path.length() > 0 &&
				new File(audio.audioCacheService.getDirectory(), path).exists();
	}

	private boolean isNotLastBadUrl(String url)
	{
		// A null url counts as bad; while lastBadHtml is null, every non-null url passes.
		return url != null && !url.equals(lastBadHtml);
	}

	static String formatTimeText(int seconds)
	{
		return TimeFormatter.format(seconds);
	}

	private void requestWriteSettingsPermission(int type, int track)
	{
		pendingRequestCode = type;
		pendingRequestValue = track;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is opened for this app's package, and its return is
						// handled in onActivityResult under REQUEST_CODE_MANAGE_WRITE_SETTINGS.
						intent.setData(Uri.parse("package:com.elratix.eljocker"));
						startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingRequestValue = -1;

						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		};

		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Hands a loaded or expanded list to the service. If the service list neither matches the
	 * local list nor isSame the loaded one, the method returns and the service keeps its own list.
	 * If it differs from the local list but isSame the loaded one, the loaded list's current index
	 * is moved to the service's current item.
	 */
	private void applyLoadedPlaylist(Playlist loaded)
	{
		if (audioService != null && loaded != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.logState();

				// When the service already holds a list equal to the local one, index mapping is
				// skipped and only the playback state is copied.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSame(loaded))
					{
						return;
					}

					// The service's index is trusted only if it still points at the service's
					// current item; otherwise the item is looked up in the loaded list, first as
					// an item and then by uri. For example, a current item whose uri sits at index
					// 5 of the loaded list makes 5 the loaded current index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loaded.indexOf(currentItem);
							if (index == -1)
							{
								index = loaded.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							// With no current item, -1 fails isValidIndex, so the loaded list
							// keeps its own index.
							index = -1;
						}
					}

					if (loaded.isValidIndex(index))
					{
						loaded.setCurrentIndex(index);
					}
				}

				// The loaded list inherits the service's playback state, so the rows show the
				// right state at once.
				loaded.playerState = audioService.getState();
			}

			// The service always ends up holding the loaded list unless the early return above was
			// taken.
			audioService.setPlaylist(loaded);
			audioService.retryCount = 0;
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so a new message replaces the one showing instead of queueing
			// behind it.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int color)
	{
		// -1 means no color was given; the toolbar theme's text color is used when the theme
		// attribute resolves, otherwise the previous accentColor2 stays, which is 0xDFFFFFFF on
		// first use.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				int brightTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));

				accentColor2 = brightTextColor;
			}
		}
		else
		{
			accentColor2 = color;
		}

		// The tint defaults to the accent itself and is dimmed through getInactiveColor when a
		// toolbar theme exists.
		accentTint = accentColor2;

		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			int brightTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));

			accentTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor2);
		}

		// The accent goes to play, pause, prev, next, the title and both time texts; the shuffle
		// and repeat indicators get the tint, which their update methods may then override.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor2, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor2, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor2);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor2);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor2, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor2, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor2);
		}
	}

	private void setRingtoneOrSound(int index, int type)
	{
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and for ringtones a phone-capable device; each failure shows a toast and stops.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				else
				{
					item = null;
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!isCellPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The work itself goes to SetRingtoneService with the item, the playlist
					// folder and the ringtone type; its outcome is broadcast to
					// SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.elratix.eljocker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.elratix.eljocker.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Starts playback of local or remote audio track at the specified track index in the playlist.
	 * Explicitly binds to the audio service if it isn't bound already.
	 *
	 * @param index
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The local index moves even when nothing can be played.
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		// The item comes from the adapter, so without an adapter nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null)
		{
			// The service is always handed this activity's playlist before the play request is
			// sent.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoStart(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio626867.this, audioService.getClass());
			serviceIntent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Dropping the cached title view makes updateSeekBarAndControls take the title from
			// the service's now-playing text.
			trackTitleView = null;

			// If not bound yet, the same intent is used to bind and the method returns;
			// onServiceConnected refreshes the controls once the binding completes.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateSeekBarAndControls();
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private static String getEventName()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private String getRingtoneTypeName(int type)
	{
		int resId;
		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					// Any other type throws; type 0, for example, gives "Invalid type: 0".
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view is missing, so the text survives into the saved
		// state.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.elratix.eljocker.Audio626867.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626867_PlaylistManager.class);

		// The template carries the playlist path, current modes and this class name as id, and is
		// stored as the manager's last playlist before the expand request goes out.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PlaylistDefaultKey;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio626867_PlaylistManager.setLastPlaylist(expander.build());

		// The manager receives the resource ids of the four track arrays, not their contents.
		expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626867_track_files);
		expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626867_track_titles);
		expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626867_track_descriptions);
		expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626867_track_types);

		expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", PlaylistSaveFile);
		// The expand request also asks the manager to save afterwards, which is why the
		// PLAYLIST_EXPANDED handler does not save again.
		expandIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// The spinner is stopped by PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop.
		startRefreshSpinner();
	}

	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once with this activity as its listeners; later calls only swap
		// its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626867));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The scroll position saved in onPause or before a refresh is restored after each list
		// change.
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

				// Autoplay happens only while the service is stopped, or while it is paused on
				// another playlist. The request is consumed in every case.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without any autoplay request there is nothing more to do.
				if (!autoPlayPending)
				{
					return;
				}

				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			// The pending flag is cleared whether or not playback started.
			autoPlayPending = false;
		}
	}

	/**
	 * Modes live in this named file, while the list position uses the per-activity getPreferences
	 * file.
	 */
	private SharedPreferences getPrefs() { return getSharedPreferences("com.elratix.eljocker.AudioActivity", MODE_PRIVATE); }

	private Playlist.RepeatMode getRepeatMode()
	{
		// A stored preference wins; because getString defaults to OFF, the playlist, service and
		// OFF fallbacks apply only when no preferences object is returned.
		Playlist.RepeatMode repeatMode = loadRepeatModePref();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatModePref()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A stored string that is not a RepeatMode name makes valueOf throw
			// IllegalArgumentException.
			String repeatModeStr = prefs.getString(PlaylistRepeatModePref, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleModePref()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String shuffleModeStr = prefs.getString(PlaylistShuffleModePref, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}

		return shuffleMode;
	}

	private void restoreListPosition()
	{
		int index = 0;

		// With no saved position, the list scrolls to index 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			index = prefs.getInt(BUNDLE_POSITION, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition()
	{
		int index = 0;
		if (layoutManager != null)
		{
			// The first fully visible row is saved, and NO_POSITION (-1), as for an empty list, is
			// stored as 0.
			int completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = (completelyVisiblePosition == RecyclerView.NO_POSITION) ? 0 : completelyVisiblePosition;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt(BUNDLE_POSITION, index);

					if (playlist != null)
					{
						// The player state and current track are written alongside, but only when
						// a playlist exists.
						ed.putString(BUNDLE_PLAYER_STATE, playlist.playerState.name());
						ed.putInt(BUNDLE_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	private static void resetSeekBar(Audio626867 audio)
	{
		if (audio.seekBar == null)
		{
			audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
		}
		if (audio.seekBar != null)
		{
			audio.seekBar.setProgress(0);
		}
		audio.setCurrentTimeText("0:00");
	}

	/**
	 * This check guards most controls: the service must hold a playlist that isSame as the local
	 * one.
	 */
	private boolean isPlayingThisPlaylist() { return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()); }

	private boolean canWriteSettings()
	{
		boolean result = true;

		// Before API 23 there is no write-settings permission, so the answer is always true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private boolean isCellPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm == null)
		{
			// A missing TelephonyManager is treated as a phone, while PHONE_TYPE_NONE hides the
			// ringtone entry and refuses ringtone requests.
			return true;
		}
		else
		{
			return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
	}

	private static void startBlinker(Audio626867 audio)
	{
		if (audio.blinker != null)
		{
			audio.blinker.start();
		}
	}

	private void startBlinker()
	{
		startBlinker(this);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshSpinner()
	{
		// Without the menu item yet, the request is only remembered, and onCreateOptionsMenu
		// expands the item later.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerActive = false;
		}
		else
		{
			refreshSpinnerActive = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerActive = false;
	}

	private void updateSeekBarAndControls()
	{
		// The seek bar is looked up on every call, since onStop drops the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Controls are live only when the service plays this playlist; otherwise the else
			// branch resets everything to the no-track state.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title comes from the service only when the view is not cached yet, no
					// status text exists, or the title still reads no_track, so error or other
					// messages stay in place.
					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					String timeText = "0:00";
					// A position of -1 leaves the bar at 0 and shows 0:00, and a duration of -1
					// likewise shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeText = formatTimeText(position);
					}
					else
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText(timeText);

					int duration = audioService.getDuration();
					timeText = "0:00";
					if (duration != -1)
					{
						timeText = formatTimeText(duration);
					}
					setTotalTimeText(timeText);

					// The once-per-second updater starts only while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// A drag seeks only while the service still plays this playlist, but
							// the time text follows the drag either way.
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(formatTimeText(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Besides resetting the controls, the rows are refreshed so none of them keep a
				// playing state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinker();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist()
	{
		// The current playlist is stored as the manager's last playlist before the save request
		// goes out.
		Intent saveIntent = new Intent("com.elratix.eljocker.Audio626867.PlaylistManager.action.SAVE", null, this, Audio626867_PlaylistManager.class);
		saveIntent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", PlaylistSaveFile);
		Audio626867_PlaylistManager.setLastPlaylist(playlist);
		startService(saveIntent);
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void stopBlinker()
	{
		// Stopping needs the time view to have been looked up; the text is forced visible so a
		// stop never leaves it hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as NO_POSITION, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Menu group ids mark the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the track position, which onContextItemSelected reads back.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				// The info entry is offered only for an existing item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled)
			{
				// The ringtone entry also requires a phone-capable device.
				if (isCellPhone())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// After the write-settings screen, a granted permission continues to the storage
		// permission step with the pending action; a refusal drops the pending action.
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRequestValue != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingRequestValue);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		if (id == R.id.play)
		{
			// Play hands the service this playlist and starts it at the local current index, or
			// index 0 without a playlist; unlike playTrack, it does not bind.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio626867.this, audioService.getClass());
				int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", startIndex);
				playIntent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio626867.this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio626867.this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list it moves itself; otherwise only the local index
			// moves and the rows are refreshed, without starting playback.
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, Audio626867.this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio626867.this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between the two modes and shows a toast for each.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set by onCreateItemContextMenu. NO_POSITION (-1)
		// goes straight to super.
		int position = item.getItemId();
		if (position == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		if (groupId == 6)		// track info
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					// Only the pending item is set here; showDialog triggers onPrepareDialog,
					// which starts the fetch.
					pendingInfoItem = audioItem;
					showDialog(DLG_LOADING);
				}
			}

			return true;
		}

		switch (groupId)
		{
			case 1:		// ringtone
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(REQUEST_CODE_WRITE_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_RINGTONE, position);
					}
				}

				break;
			}

			case 2:		// notification sound
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(REQUEST_CODE_WRITE_NOTIFICATION_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_NOTIFICATION_SOUND, position);
					}
				}

				break;
			}

			case 3:		// alarm sound
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(REQUEST_CODE_WRITE_ALARM_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_WRITE_ALARM_SOUND, position);
					}
				}

				break;
			}

			case 4:		// share
			{
				if (shareEnabled)
				{
					Intent intent = null;
					String text = "";

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							text = buildNowPlayingText(audioItem);
							if (text.length() == 0)
							{
								// With no usable track text, the share falls back to listening to
								// the app name.
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;
			}

			case 11:	// download and play
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					// Only remote items that are not live streams are downloaded.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// Separate codes from RequestCodes.next keep the play and load
						// PendingIntents distinct, so neither replaces the other.
						int requestCode = RequestCodes.next();
						Playlist targetPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.elratix.eljocker.audio.action.PLAY", null, Audio626867.this, AudioService.class);
						playIntent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);

						if (targetPlaylist != null)
						{
							playIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_ID", targetPlaylist.id);
						}

						playIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_MANAGER_PREFIX", Audio626867_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.elratix.eljocker.extra.TITLE", title);
						}

						// PendingIntent for loading the playlist
						Intent loadIntent = Audio626867_PlaylistManager.createLoadIntent(this, PlaylistSaveFile);
						// The load intent lets the service reload the saved playlist file before
						// playing the downloaded track.
						PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						playIntent.putExtra("com.elratix.eljocker.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service starts the download directly; otherwise a
							// DOWNLOAD intent carries the same uri and autoplay intent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent i = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.elratix.eljocker.extra.AUTOPLAY", true);
								i.putExtra("com.elratix.eljocker.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(i);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			case 12:	// download
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri);
						}
						else
						{
							Intent i = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);
							i.putExtra("com.elratix.eljocker.extra.AUTOPLAY", false);

							startService(i);
						}
					}
				}

				break;
			}

			case 13:	// cancel download
			{
				// Cancelling needs the bound cache service and has no intent fallback.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			case 14:	// play
			case 15:
			{
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16:	// pause
			{
				if (audioService != null && playlist != null)
				{
					// Pause, stop and rewind act only when the service plays this playlist and
					// the position is its current track.
					boolean isTargetPlaylist = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isTargetPlaylist)
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio626867.this, audioService.getClass());
						startService(pauseIntent);
					}
				}

				break;
			}

			case 17:	// stop
			{
				if (audioService != null && playlist != null)
				{
					boolean isTargetPlaylist = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isTargetPlaylist)
					{
						audioService.retryCount = 0;
						audioService.setAutoStart(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio626867.this, audioService.getClass());
						startService(stopIntent);
					}
				}

				break;
			}

			case 18:	// rewind
			{
				if (audioService != null && playlist != null)
				{
					boolean isTargetPlaylist = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					boolean updated = false;
					if (isTargetPlaylist)
					{
						// For the current track the service rewinds to 0 and the cached flags are
						// reset; for other tracks only the flags are reset, and only when the
						// cache service is bound.
						audioService.retryCount = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setFlags(playlist.getUri(position), 0);
						}

						updated = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setFlags(playlist.getUri(position), 0);
							updated = true;
						}
					}

					// The rows are refreshed only when something actually changed.
					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19:	// delete
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							// Deleting works through the bound service, or else through a DELETE
							// intent.
							audioCacheService.deleteDownload(audioItem.uri);
						}
						else
						{
							Intent i = new Intent("com.elratix.eljocker.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.elratix.eljocker.extra.FROM_URI", audioItem.uri);

							startService(i);
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio626867_activity_title);

		// The music controls are inflated from a stub into the main layout; when inflation yields
		// no view, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given in the inflated layout instead of replacing it.
			stub.setInflatedId(View.NO_ID);

			View view = stub.inflate();
			if (view == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is wired only if the layout contains it; onClick tells them apart by view
		// id.
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The recycler view is required: it is used without a null check here and in refreshList
		// and playTrack.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The field starts as 0xFFFFFFFF, which is -1 as an int, so this test passes on the first
		// create and the value from AppInfo.getAppId replaces it.
		if (appId == -1)
		{
			appId = AppInfo.getAppId(this);
		}

		boolean unknownStatus = false;

		if (savedInstanceState != null)
		{
			// Restoring these fields lets onPrepareDialog refill a reopened info dialog and lets
			// the spinner and refresh item come back.
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7HTML);
			pendingInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (pendingInfoItem != null)
			{
				unknownStatus = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinnerActive = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent startIntent = getIntent();

		if (startIntent != null && savedInstanceState == null)
		{
			// Autoplay is read only on a fresh start, so a rotation does not replay the track.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is not loading, an expandable playlist is loaded by it in the background.
		// A plain one is built here from the track arrays and shown at once.
		if (!Audio626867_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio626867_track_types, R.array.Audio626867_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Only want to reload the playlist once a day
				long maxAge = (showingTrackInfo || unknownStatus) ? 0 : PlaylistReloadWaitInterval;
				startPlaylistLoad(maxAge);
			}
			else
			{
				// The resource playlist is built synchronously with the preferred modes and this
				// class name as id, then shown by refreshList, which also consumes any autoplay
				// request if the service is already bound.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PlaylistDefaultKey;
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio626867_track_files, R.array.Audio626867_track_titles, R.array.Audio626867_track_descriptions, R.array.Audio626867_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();

				refreshList();
			}
		}
		else
		{
			// On a fresh start while the manager is loading, expandability and the refresh action are
			// recomputed. After recreation, the bundle values are kept.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio626867_track_types, R.array.Audio626867_track_files);
			}

			// If the manager is mid-expansion, the spinner shows until its broadcast arrives.
			if (Audio626867_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Colors are first taken from the theme; onToolbarSwatchReady applies them again once a
		// swatch is ready.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DLG_SHOWTRACKINFO:
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialogInterface, int which)
							{
								// Closing the dialog by OK or cancel clears the flag, so it is not
								// restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialogInterface)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case DLG_LOADING:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the fetch and forgets the pending
						// item, but only while a task is running.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(DLG_LOADING);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share always shows as an action with its icon; otherwise the item is
		// removed.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The refresh item exists only for expandable playlists, and a spinner requested
			// earlier is started once the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinnerActive)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The running fetch is cancelled and references dropped so no result reaches a destroyed
		// activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean clean = false;

		int itemId = item.getItemId();

		if (itemId == R.id.goto_current_track)
		{
			// Jumping to the current track needs the service playing this list in a non-stopped
			// state.
			if (isPlayingThisPlaylist() && !audioService.isStopped())
			{
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			}
			else
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			clean = true;
		}
		else if (itemId == R.id.refresh)
		{
			// The scroll position is saved first, so refreshList can restore it when the expanded
			// list arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			clean = true;
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				clean = true;
			}
		}
		else if (itemId == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				clean = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				clean = true;
			}
		}
		else if (itemId == R.id.share)
		{
			String text = "";

			// With a prepared service, the share text uses its now-playing text, skipping the
			// no_track placeholder, and adds the uri of a remote item.
			if (audioService != null && audioService.isPrepared())
			{
				String nowPlayingText = audioService.getNowPlayingText();

				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Without a prepared service, the local current item is described instead.
				AudioItem audioItem = playlist.getCurrentItem();
				text = buildNowPlayingText(audioItem);
			}

			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(intent);

			clean = true;
		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			// The shuffle choices leave clean false, so the base class also handles the item and
			// its result is returned.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio626867.this, audioService.getClass());
				startService(stopIntent);
			}

			clean = true;
		}

		return clean || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The visible position is stored on every pause for restoreListPosition.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DLG_SHOWTRACKINFO)
		{
			// Each section is shown only when its value is non-empty; its heading, divider and
			// text are otherwise set to GONE.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog lays out the new text.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DLG_LOADING)
		{
			AudioItem infoItem = pendingInfoItem;
			if (infoItem != null)
			{
				// Live streams fetch station status unless the uri equals lastBadHtml, in which
				// case the info is shown at once with empty metadata.
				if (infoItem.type.isLiveStream())
				{
					if (isNotLastBadUrl(infoItem.uri))
					{
						pendingInfoItem = infoItem;
						Audio626867MetadataListener callback = new Audio626867MetadataListener(this, infoItem);
						CacheStatusTask task = new CacheStatusTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{ infoItem.uri });
						return;
					}

					showTrackInfo(infoItem, TrackMetadata.empty());
					return;
				}

				pendingInfoItem = infoItem;
				Audio626867InfoCallback callback = new Audio626867InfoCallback(this, infoItem);
				// Assets are opened from the app's assets, prefixed with the playlist folder:
				// folder "music" with uri "a.mp3" opens "music/a.mp3", and an empty or null folder
				// opens "a.mp3".
				if (infoItem.isAsset())
				{
					AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
					trackInfoTask = task;
					try
					{
						String uri = infoItem.uri;
						String folder = playlist.folder;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						// An asset that cannot be opened clears the task and pending item, then
						// posts Audio626867FallbackInfoRunnable.
						e.printStackTrace();
						trackInfoTask = null;
						pendingInfoItem = null;
						if (handler != null)
						{
							handler.post(new Audio626867FallbackInfoRunnable(this, infoItem));
						}
						return;
					}
				}

				// Any other item has its metadata read from its uri by FileMetadataTask.
				FileMetadataTask task = new FileMetadataTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{ infoItem.uri });
				return;
			}

			// With no pending item, Audio626867ErrorRunnable is posted instead of starting a task.
			if (handler != null)
			{
				handler.post(new Audio626867ErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = null;
		shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleSubMenu;
			shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				MenuItem checkItem;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The submenu entry matching the saved mode is checked each time the menu is
				// shown.
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				checkItem = shuffleSubMenu.findItem(itemId);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = null;
		repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatSubMenu;
			repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				MenuItem checkItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat defaults to the off entry for any mode other than ONE_TRACK or
				// ALL_TRACKS.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						itemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						itemId = R.id.repeat_mode_all;
						break;
					}

					default:
						break;
				}

				checkItem = repeatSubMenu.findItem(itemId);
				if (checkItem != null)
				{
					checkItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_WRITE_RINGTONE:
			{
				// The request codes are the ringtone action types, so each grant performs its own
				// action on the pending track.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_CODE_WRITE_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_CODE_WRITE_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Pending values are cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react: an EXPANDED status expands again, SAVED reloads with
		// the 24-hour maximum age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio626867_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(PlaylistReloadWaitInterval);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is set just before the base class supplies the retained object.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is saved only during a fetch, which makes onCreate treat the status as
		// unknown.
		if (pendingInfoItem != null)
		{
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingInfoItem);
		}

		outState.putString(BUNDLE_LAST_BAD_7HTML, lastBadHtml);

		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll position is read from the live dialog, so it is only updated while the dialog
		// shows.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinnerActive);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);

		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			// The flag is set before binding, so a second onStart before the connection arrives
			// does not bind again.
			bindRequested = true;

			Intent startIntent = new Intent("com.elratix.eljocker.audio.action.START", null, Audio626867.this, AudioService.class);
			startIntent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter f;

		// Each receiver is registered only when null, and onStop nulls it after unregistering, so
		// registrations pair up across start and stop.
		if (audioServiceReceiver == null)
		{
			f = new IntentFilter("com.elratix.eljocker.broadcast.STATE_CHANGED");
			f.addAction("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.elratix.eljocker.broadcast.POSITION_CHANGED");
			f.addAction("com.elratix.eljocker.broadcast.TRACK_CHANGED");
			f.addAction("com.elratix.eljocker.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, f);
			}
		}

		if (ringtoneReceiver == null)
		{
			f = new IntentFilter("com.elratix.eljocker.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.elratix.eljocker.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, f);
			}
		}

		if (playlistManagerReceiver == null)
		{
			f = new IntentFilter("com.elratix.eljocker.Audio626867.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.elratix.eljocker.Audio626867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.elratix.eljocker.Audio626867.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.elratix.eljocker.Audio626867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.elratix.eljocker.Audio626867.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, f);
			}
		}

		// The controls refresh now; if the service is not bound yet they show the idle state until
		// onServiceConnected.
		updateSeekBarAndControls();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is saving it.
		if (playlistExpandable && !Audio626867_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			// The sync task is cancelled so it stops iterating and skips its result.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			// Unbinding also covers a bind still in flight, since bindRequested alone is enough.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these views forces fresh lookups after restart and halts the progress updater,
		// which does nothing once seekBar is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
		stopBlinker();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A background color of -1 keeps the current controls background; the text color, which
		// may itself be -1, always goes to applyToolbarColors.
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A BroadcastReceiver to handle broadcasts indicating ringtone changes.
	 * It is registered to receive broadcasts in onStart() and unregistered in onStop().
	 *
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.elratix.eljocker.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.elratix.eljocker.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * A BroadcastReceiver to handle broadcasts from the playlist manager.
	 * It is registered to receive broadcasts in onStart() and unregistered in onStop().
	 *
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.elratix.eljocker.Audio626867.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This is computed before the field is replaced, so the service is compared with
				// the old list: it takes the new list only if it held none or the previous one.
				boolean replacePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio626867_PlaylistManager.getLastPlaylist();
				if (loadedPlaylist != null)
				{
					// Saved modes override whatever the loaded list carried.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);
					refreshList();
					updateModeIndicators();

					// The list is saved again so the file reflects the applied modes.
					savePlaylist();

					if (replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// After the swap the controls are refreshed, and a paused service restarts the
					// blinking time.
					updateSeekBarAndControls();

					if (audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinker();
					}
				}
			}
			else if ("com.elratix.eljocker.Audio626867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file exists, so the list is rebuilt from the track resources.
				expandPlaylist();
			}
			else if ("com.elratix.eljocker.Audio626867.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean replacePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio626867_PlaylistManager.getLastPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (replacePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshSpinner();
			}
			else if ("com.elratix.eljocker.Audio626867.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.elratix.eljocker.Audio626867.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.elratix.eljocker.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The status is parsed by enum name; only ERROR_EXPANDING changes the display.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * A BroadcastReceiver for broadcasts from the AudioCacheService.
	 *
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * A Broadcast receiver to update the UI when the audio service broadcasts changes.
	 * It is registered to receive broadcasts in onStart() and unregistered in onStop().
	 *
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast, including errors, is ignored unless the service is playing this
			// playlist.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			boolean isAudioStateChanged = "com.elratix.eljocker.broadcast.STATE_CHANGED".equals(action);

			if (isAudioStateChanged)
			{
				String newState = intent.getStringExtra("com.elratix.eljocker.extra.STATE");

				// The state extra must be a PlaybackState name, or valueOf throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// A preparing track already shows the pause button and a zeroed position.
						updatePlayPauseButtons(true);
						stopBlinker();

						// A new track is being prepared, reset the seek bar
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
					}

					case Stopped:
					{
						resetSeekBar(Audio626867.this);
						updatePlayPauseButtons(false);
						stopBlinker();

						// Don't overwrite any other message that set the track title text
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					case Playing:
					{
						updateSeekBarAndControls();
						updatePlayPauseButtons(true);
						stopBlinker();
						break;
					}

					case Paused:
					{
						// Paused shows the play button and blinks the time until playback resumes
						// or stops.
						updatePlayPauseButtons(false);
						startBlinker();
						break;
					}

					default:
						break;
				}

				// Update all views that show the state info for each track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.elratix.eljocker.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing extra moves the bar to 0.
					int pos = intent.getIntExtra("com.elratix.eljocker.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(formatTimeText(pos));
				}
			}
			else if ("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.elratix.eljocker.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					// An empty text shows the no_track placeholder.
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					AudioService.PlaybackState state = audioService.getState();

					if (state == AudioService.PlaybackState.Stopped)
					{
						// Don't overwrite any other message that can set the track title text
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.elratix.eljocker.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.elratix.eljocker.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.elratix.eljocker.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					// Error messages replace the title and become statusText, which later keeps
					// the service title from overwriting them.
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Brings the cache state of the playlist items in line with the audio service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on a background thread and reads the activity's playlist and services directly;
			// it returns whether any cache entry changed.
			boolean isChanged = false;

			if (playlist != null && audioCacheService != null)
			{
				// Both policies are read once per run.
				boolean cachingAllowed = CachePolicy.isCachingAllowed();
				boolean downloadAllowed = CachePolicy.isDownloadAllowed();

				if (audioService != null)
				{
					// The current item counts only when the service holds this playlist; otherwise
					// it is compared against AudioItem.empty().
					boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
					AudioItem currentItem;
					if (isSamePlaylist)
					{
						currentItem = audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}

					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							boolean isCurrentItem = item.isSameAs(currentItem);

							// A cached flag whose file is missing, or whose caching is no longer
							// allowed, is cleared; a DOWNLOADED entry is either marked cached or
							// reset to NONE. For example, an entry flagged cached whose file was
							// deleted becomes uncached.
							if (audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.cached)
								{
									if (!cachingAllowed || !isCachedFile(Audio626867.this, cacheItem.fileName))
									{
										audioCacheService.setCached(uri, false);
										isChanged = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (cachingAllowed && isCachedFile(Audio626867.this, cacheItem.fileName))
										{
											audioCacheService.setCached(uri, true);
										}
										else
										{
											audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}

										isChanged = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued items start downloading only when downloads are allowed
								// and the item is remote and not a live stream. This does not count as
								// a change.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										audioCacheService.download(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A playing or streaming mark on any item that is not the
									// service's current item is turned into STOPPED.
									if (!isSamePlaylist || !isCurrentItem)
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

										isChanged = true;
									}
								}
							}

							// The current item is marked STREAMING, PLAYING or PAUSED from the
							// service state; a stopped service leaves its mark alone.
							if (isSamePlaylist && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}

									isChanged = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

									isChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the cached flags and DOWNLOADED entries are
					// reconciled; a valid cached file or a non-DOWNLOADED entry is skipped, and
					// every correction counts as a change.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.cached)
								{
									if (cachingAllowed && isCachedFile(Audio626867.this, cacheItem.fileName))
									{
										continue;
									}

									audioCacheService.setCached(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (cachingAllowed && isCachedFile(Audio626867.this, cacheItem.fileName))
									{
										audioCacheService.setCached(uri, true);
									}
									else
									{
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								isChanged = true;
							}
						}
					}
				}
			}

			// The result is boxed as a Boolean for onPostExecute.
			return isChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean isChanged = (Boolean)result;

			// Rows are redrawn on the main thread only when something changed and the task was not
			// cancelled.
			if (!isCancelled() && isChanged && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
