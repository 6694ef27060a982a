/*
 * Shows one audio playlist with play, pause, seek, previous, next, shuffle and repeat controls,
 * and drives an AudioService that does the actual playing. onStart binds to that service and
 * registers local broadcast receivers for playback, playlist-manager and ringtone events, and
 * onStop unbinds and unregisters them. The playlist is either built at once from resource arrays
 * or requested from a playlist manager service. That service's broadcasts deliver the playlist to
 * PlaylistManagerReceiver, which aligns it with the service's copy and rebinds the list adapter.
 * Commands reach the service as intents through startService, while the controls follow its
 * broadcasts and a one-second progress runnable. Shuffle and repeat modes and the list position
 * persist in shared preferences, and long-press menus add track info dialogs, ringtone,
 * notification and alarm sounds after permission checks, sharing and cache actions.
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
 * Serves as the click listener for the control buttons through onClick, for taps on playlist rows
 * through onItemClick, and for building each row's long-press menu through
 * onCreateItemContextMenu. The adapter created in refreshList receives this activity for both row
 * callbacks.
 */
public class Audio626863 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * CacheSyncTask synchronizes the state of the items in the playlist with the state
	 * of the audio cache service's database of cached items.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist, audio service, cache service and recycler view the task
		 * reads and writes. doInBackground and onPostExecute dereference it without a null check,
		 * so it has to be assigned before execute.
		 */
		Audio626863 activity;


		/**
		 * Runs on a background thread and walks the playlist once. For each row it reconciles the
		 * record in the cache service with the files on disk and, when the audio service is
		 * connected, with what that service is playing. It returns a Boolean that is true when it
		 * rewrote a cached flag or a status, and onPostExecute uses that value to decide whether
		 * the list needs redrawing.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			// Without a playlist or a connected cache service the task writes nothing and reports
			// false, so the list stays as drawn.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Both policies are read once, so every row in this pass is judged by the same
				// settings.
				boolean allowPlaybackFromCache = CachePolicy.isCachingAllowed();
				boolean allowDownload = CachePolicy.isDownloadAllowed();

				// Two passes follow. With the audio service connected, rows also get their
				// PLAYING, STREAMING, PAUSED or STOPPED status from it. Without it, only the
				// cached flag and the DOWNLOADED state are checked against the files, and queued
				// downloads are not started.
				if (null != activity.audioService)
				{
					// Determine if we are playing anything
					boolean isThisPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When isThisPlaylist is false, the empty item makes every matches call below
					// fail, so no row counts as current.
					AudioItem item = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int items = activity.playlist.size();
					// isCancelled is checked before each row, so cancel(true) from onStop ends the
					// pass early; rows already handled keep their new state.
					for (int i = 0; i < items && !isCancelled(); i++)
					{
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null)
						{
							String currentUri = listItem.uri;
							boolean currentlyPlaying = listItem.isSameAs(item);

							// See if we have this item in the cache
							if (activity.audioCacheService.hasItem(currentUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(currentUri);
								// A row flagged as cached keeps that flag only while playback from
								// cache is allowed and its file still exists under the cache
								// directory. For example, a file deleted from that directory has
								// its flag cleared on the next pass.
								if (cacheItem.cached)
								{
									// Reset the flag if the cached file can't be played
									if (!(allowPlaybackFromCache && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setCached(currentUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A finished download that is not yet flagged becomes cached
									// when its file is usable, or is reset to NONE when it is not;
									// either way the record counts as changed.
									if (allowPlaybackFromCache && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setCached(currentUri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(currentUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued rows are handed to the cache service for download only
								// when downloads are allowed and the item is remote and not a live
								// stream. Local files and live streams are never downloaded here.
								if (allowDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (listItem.isRemote() && !listItem.type.isLiveStream())
									{
										activity.audioCacheService.download(listItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isThisPlaylist || !currentlyPlaying))
								{
									// A row still marked PLAYING or STREAMING that is not the
									// service's current item of this playlist is set to STOPPED.
									// This clears stale marks after the track or the playlist
									// changed.
									activity.audioCacheService.setStatus(currentUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// See if we are playing this item
							if (isThisPlaylist && currentlyPlaying)
							{
								CacheItem.CacheState cacheItemStatus;
								// The current row mirrors the service: STREAMING or PLAYING while
								// it plays, PAUSED while it is paused. In any other state the
								// continue below skips the write and leaves the status set by the
								// checks above.
								if (activity.audioService.isPlaying())
								{
									cacheItemStatus = activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									cacheItemStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(currentUri, cacheItemStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Same as above, minus the audio service logic
					int items = activity.playlist.size();
					// Same cancellation check as in the first pass. With no playback to compare
					// against, this pass only looks at the cached flag and the DOWNLOADED state.
					for (int i = 0; i < items && !isCancelled(); i++)
					{
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null)
						{
							String currentUri = listItem.uri;

							if (activity.audioCacheService.hasItem(currentUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(currentUri);
								if (cacheItem.cached)
								{
									if (allowPlaybackFromCache && activity.cacheFileExists(cacheItem.fileName))
									{
										// A cached row whose file is usable needs nothing, and
										// continue also leaves changed untouched for it.
										continue;
									}
									activity.audioCacheService.setCached(currentUri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										// Rows that are neither cached nor DOWNLOADED are left
										// alone.
										continue;
									}
									if (allowPlaybackFromCache && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setCached(currentUri, true);
									}
									else
									{
										activity.audioCacheService.setStatus(currentUri, CacheItem.CacheState.NONE);
									}
								}
								// Reached only after one of the three writes above, so changed is
								// true exactly when a record was rewritten.
								changed = true;
							}
						}
					}
				}
			}

			// The boolean is boxed to Boolean here, and onPostExecute casts it back.
			return changed;
		}


		/**
		 * Once the task is cancelled, AsyncTask calls this method instead of onPostExecute, so a
		 * cancelled pass never triggers a redraw.
		 */
		@Override
		protected final void onCancelled()
		{
		}


		/**
		 * Runs on the UI thread. The redraw happens only for a finished, uncancelled pass that
		 * changed something, and only while the recycler view exists. notifyDataSetChanged makes
		 * every row bind again with its current cache state.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	// Broadcast receiver for cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


	// Broadcast receiver for playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the replies of the playlist manager service started by loadPlaylist,
		 * expandPlaylist and savePlaylist. The playlist itself does not travel in the intent; it
		 * is fetched from Audio626863_PlaylistManager.getCurrentPlaylist, so the action only says
		 * what happened.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A saved playlist was loaded. changedServicePlaylist is true only when the service is
			// connected and holds either no playlist or the same playlist the activity showed
			// before. It is computed before the field is replaced, so a service playing some other
			// playlist is not switched to this one.
			if ("com.elratix.eljocker.Audio626863.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// See if we changed the service playlist reference
				boolean changedServicePlaylist = !(null == Audio626863.this.audioService || (null != Audio626863.this.audioService.getPlaylist() && !Audio626863.this.audioService.getPlaylist().isSame(Audio626863.this.playlist)));

				// Handle storing the loaded playlist
				Playlist.RepeatMode repeatMode = Audio626863.this.getRepeatMode();
				// Both modes are read before the field is replaced, because getShuffleMode and
				// getRepeatMode fall back to the current playlist when no preferences are
				// available.
				Playlist.ShuffleMode shuffleMode = Audio626863.this.getShuffleMode();
				// A null playlist means there is nothing to show, and the whole update below is
				// skipped.
				Playlist playlist = Audio626863_PlaylistManager.getCurrentPlaylist();
				if (null != playlist)
				{
					// Store the playlist returned
					Audio626863.this.playlist = playlist;

					// Ensure we set any previous options
					Audio626863.this.playlist.repeatMode = repeatMode;
					// Reapplying the modes lets the screen's current choices override whatever the
					// returned object carries.
					Audio626863.this.playlist.shuffleMode = shuffleMode;

					// Synchronize with the audio service
					inlineSyncPlaylist(Audio626863.this, Audio626863.this.playlist);

					// Refresh the list
					Audio626863.this.refreshList();
					// refreshList binds the new list to the adapter and may start a pending auto
					// play. savePlaylist then writes the loaded list back through the manager.
					Audio626863.this.updateModeIndicators();
					Audio626863.this.savePlaylist();

					// Set the playlist
					if (changedServicePlaylist)
					{
						// retryCount is reset each time the service receives a playlist from this
						// screen, as everywhere else in this class.
						Audio626863.this.audioService.setPlaylist(Audio626863.this.playlist);
						Audio626863.this.audioService.retryCount = 0;
					}

					// Refresh the UI
					refreshPlaybackUi();

					// A paused track of this playlist starts the current time blinking again,
					// because refreshPlaybackUi does not start the blinker.
					if (Audio626863.this.audioService != null && isCurrentPlaylistPlaying() && Audio626863.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (null != Audio626863.this.blinker)
						{
							Audio626863.this.blinker.start();
						}
					}
				}
			}
			else if ("com.elratix.eljocker.Audio626863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Start up expanding the playlist
				Audio626863.this.expandPlaylist();
			}
			else if ("com.elratix.eljocker.Audio626863.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// See if we changed the service playlist reference
				boolean changedServicePlaylist = !(null == Audio626863.this.audioService || (null != Audio626863.this.audioService.getPlaylist() && !Audio626863.this.audioService.getPlaylist().isSame(Audio626863.this.playlist)));

				// A freshly expanded playlist arrived. The steps are the same as for
				// PLAYLIST_LOADED, except that nothing is saved here, because expandPlaylist
				// already asked the manager to save after expanding. The playback UI and the
				// blinker are also left as they are.
				Playlist.RepeatMode repeatMode = Audio626863.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio626863.this.getShuffleMode();
				Playlist playlist = Audio626863_PlaylistManager.getCurrentPlaylist();
				// Whether or not a playlist came back, the refresh animation stops below, which
				// ends the spinner started by expandPlaylist.
				if (null != playlist)
				{
					// Store the playlist returned
					Audio626863.this.playlist = playlist;

					// Ensure we set any previous options
					Audio626863.this.playlist.repeatMode = repeatMode;
					Audio626863.this.playlist.shuffleMode = shuffleMode;

					// Synchronize with the audio service
					inlineSyncPlaylist(Audio626863.this, Audio626863.this.playlist);

					// Refresh the list
					Audio626863.this.refreshList();
					Audio626863.this.updateModeIndicators();

					// Set the playlist
					if (changedServicePlaylist)
					{
						Audio626863.this.audioService.setPlaylist(Audio626863.this.playlist);
						Audio626863.this.audioService.retryCount = 0;
					}
				}

				// Stop the refresh animation
				stopRefreshAnimation();
			}
			else if ("com.elratix.eljocker.Audio626863.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.elratix.eljocker.Audio626863.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status arrives as an enum name and is parsed with PlaylistStatus.valueOf.
				// Only ERROR_EXPANDING needs action, because expansion is the only manager request
				// that runs with the refresh animation.
				String strExtra = intent.getStringExtra("com.elratix.eljocker.PlaylistManager.extra.STATUS");
				if (null != strExtra)
				{
					switch (PlaylistStatus.valueOf(strExtra))
					{
						case ERROR_EXPANDING:
							// Stop refresh animation
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}


		/**
		 * Aligns a newly received playlist with the one the service holds, then hands it over. If
		 * the service's list differs in content but isSame reports the same playlist, the
		 * service's current track is carried into the new list. If it is a different playlist, the
		 * method returns without touching the service.
		 */
		private void inlineSyncPlaylist(final Audio626863 activity, Playlist playlist)
		{
			if (null != activity.audioService && null != playlist)
			{
				// Synchronize the returned playlist with the audio service
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				// A service without a playlist simply receives the new one below.
				if (null != servicePlaylist)
				{
					Playlist.logState();

					// See if the playlists differ
					if (!servicePlaylist.isEqualTo(activity.playlist))
					{
						// The content check uses activity.playlist and the identity check uses the
						// parameter. Both callers pass the activity's field, so these are the same
						// object.
						if (!servicePlaylist.isSame(playlist))
						{
							return;
						}

						// Synchronize the track by item, or by uri if we can't find it by item
						int currentTrack = servicePlaylist.getCurrentIndex();
						// The service's index is trusted only when the item at that index is still
						// the service's current item. Otherwise the current item is searched in
						// the new list, first as an item and then by uri. Example: index 3 of the
						// service list now holds another track and the playing track sits at 5 in
						// the new list, so 5 is used.
						if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), activity.audioService.getCurrentItem()))
						{
							AudioItem serviceItem = activity.audioService.getCurrentItem();
							if (null != serviceItem)
							{
								currentTrack = playlist.indexOf(serviceItem);
								if (currentTrack == -1)
								{
									currentTrack = playlist.indexOfUri(serviceItem.uri);
								}
							}
							else
							{
								currentTrack = -1;
							}
						}
						// An index that fails isValidIndex leaves the new playlist's current index
						// as it was.
						if (playlist.isValidIndex(currentTrack))
						{
							playlist.setCurrentIndex(currentTrack);
						}
					}

					// The player state is copied so that saveListPosition stores the service's
					// state together with the list.
					playlist.playerState = activity.audioService.getState();
				}

				// Set the new playlist
				activity.audioService.setPlaylist(playlist);
				activity.audioService.retryCount = 0;
			}
		}
	}


	/**
	 * Receives playback broadcasts from the audio service through the local broadcast manager. It
	 * is registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, Intent intent)
		{
			String action = intent.getAction();

			// If we are not currently playing, then just return
			if (!isCurrentPlaylistPlaying())
			{
				// Broadcasts are ignored unless the service holds this screen's playlist, so
				// playback of another list never moves these controls.
				return;
			}

			// Handle playback state change
			if ("com.elratix.eljocker.broadcast.STATE_CHANGED".equals(action))
			{
				String strExtra = intent.getStringExtra("com.elratix.eljocker.extra.STATE");
				intent.getIntExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(strExtra))
				{
					// Preparing shows the pause button and a zero position, and the title switches
					// to the service's text for the new track.
					case Preparing:
						if (null != audioService)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopFlashing();
						if (null != seekBar)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (null == seekBar)
						{
							// The seek bar is looked up again because onStop clears the reference.
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (null != seekBar)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopFlashing();
						// A stopped player blanks the title, except when the title already shows
						// the no-track text, which is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						// refreshPlaybackUi reads the duration and position from the service and
						// restarts the one-second progress updates.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopFlashing();
						break;

					case Paused:
						// Paused shows the play button and makes the current time blink until
						// stopFlashing runs on the next state change.
						updatePlayPauseButtons(false);
						if (null != blinker)
						{
							blinker.start();
						}
						break;

					default:
						break;
				}

				// Refresh the adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}

			// Handle playback time change
			else if ("com.elratix.eljocker.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position uses the same unit as the seek bar's maximum, which
				// refreshPlaybackUi sets from the service's duration.
				if (null != seekBar)
				{
					int seekPosition = intent.getIntExtra("com.elratix.eljocker.extra.SEEK_POSITION", 0);

					// Update seek bar thumb
					seekBar.setProgress(seekPosition);

					// Refresh the current time
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}

			// Handle now playing text change
			else if ("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.elratix.eljocker.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track message. While the player is stopped, a real
				// text is shown only when the title is unset or shows that message; otherwise it
				// becomes empty. For example, a stopped player whose title shows "Song" gets "".
				if (null == nowPlaying || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					nowPlaying = (null != statusText && !statusText.equals(getString(R.string.no_track))) ? "" : nowPlaying;
				}

				// Set the title of the track
				setTrackTitle(nowPlaying);
			}

			// Handle playback error
			else if ("com.elratix.eljocker.broadcast.ERROR".equals(action))
			{
				String errorMsg = intent.getStringExtra("com.elratix.eljocker.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the title unchanged.
				if (null != errorMsg)
				{
					setTrackTitle(errorMsg);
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
			if (!"com.elratix.eljocker.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.elratix.eljocker.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	private static boolean analyticsEnabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentResolver sharedHelper = new AndromoActivity.ParentResolver();

	// Broadcast receiver for audio service
	private AudioServiceReceiver audioServiceReceiver;

	// Broadcast receiver for ringtones
	private SetRingtoneReceiver ringtoneReceiver;

	// Broadcast receiver for the playlist manager
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// Task to synchronize the state of the cache
	private CacheSyncTask cacheSyncTask;

	// Track info
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is kept across recreation and applied
	 * again in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog. They are filled by setTrackInfo or by the tag callback
	 * and saved in onSaveInstanceState; an empty or null text hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Metadata
	AudioItem pendingItem;
	/**
	 * pendingItem is the item whose info is being fetched, and pendingTask is the running fetch. A
	 * saved pendingItem is restored in onCreate, where it also forces a maximum age of 0 for the
	 * playlist load. Cancelling the progress dialog or destroying the activity cancels the task.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose status fetch returned null, saved under the key
	 * LastBad7Html. volatile makes a write from the fetch callback visible to other threads.
	 */
	volatile String lastBadHtml;

	// Content
	private boolean playlistExpandable;
	/**
	 * playlistExpandable, set in onCreate from the resource arrays, decides whether the list comes
	 * through the playlist manager, is saved on stop and is reloaded on restart. When
	 * autoPlayPending is true, refreshList or onServiceConnected plays track 0; onCreate sets it
	 * to false.
	 */
	private boolean autoPlayPending;

	private boolean retainedInstance;

	// Default app name id resource
	int appNameResId = -1;

	// Permissions
	private static final int SET_RINGTONE_PERMISSION = 1;
	/**
	 * Request codes for the storage permission, one per sound type, so the result handler knows
	 * which sound to set.
	 */
	private static final int SET_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int SET_ALARM_SOUND_PERMISSION = 3;
	/**
	 * pendingPermissionRequest and pendingPermissionIndex hold the sound code and the row across
	 * the permission screens; -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;

	// Player settings
	private PlayerType playerType = PlayerType.STREAM;

	// Refresh animation
	private boolean refreshAnimating;

	// Refresh menuitem
	private MenuItem refreshMenuItem;
	/**
	 * needRefresh keeps the refresh item in the options menu for expandable lists.
	 * refreshAnimating records an animation requested before that menu item existed, so
	 * onCreateOptionsMenu can start it later. Both flags are saved across recreation.
	 */
	private boolean needRefresh;

	/**
	 * True while the track info dialog is open. It is cleared by the dialog's OK button and by
	 * cancelling, and saved across recreation.
	 */
	boolean showingTrackInfo;

	// Data structures
	private Playlist playlist;

	// Track title
	private TextView titleView;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. Several places
	 * compare it with the no-track string to decide whether to overwrite the title.
	 */
	private String statusText;

	// Seek bar
	private SeekBar seekBar;

	// Current / total time
	private TextView currentTimeView;
	private TextView totalTimeView;

	// Playpause buttons
	private ImageButton playButton;
	/**
	 * Exactly one of these two buttons is visible at a time, as chosen by updatePlayPauseButtons.
	 */
	private ImageButton pauseButton;

	// Toast notification
	private Toast toast = null;

	// Service integration
	private boolean serviceBound = false;
	/**
	 * serviceBound is set once the connection arrives, and serviceBinding is set from the
	 * bindService call until onStop. onStart binds only when both are false, so a pending bind is
	 * not repeated.
	 */
	private boolean serviceBinding = false;
	private AudioService audioService;

	// Cache service integration
	private AudioCacheService audioCacheService;
	/**
	 * Set by cacheServiceConnection. When it is null, the download, cache and delete actions fall
	 * back to starting the cache service with an intent.
	 */
	private boolean cacheBound;
	private CacheCallback cacheCallback;

	/**
	 * Builds the "listening to" text for an item. A title with artist "Band" becomes "Song
	 * (Band)", and one with album "Live" and artist "Band" becomes "Song (Live, Band)". Web links
	 * add a space and the uri, and an untitled item falls back to its uri. The result goes through
	 * the listening_to format, or is empty when the item gives no text.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Return the text of the current player and song
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (null != title && title.length() > 0)
			{
				// See if we have an extended title
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasYear = null != year && year.length() > 0;
				// With album "Live", artist "Band" and year "1999" the suffix is " (Live, Band,
				// 1999)", and a year alone gives " (1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isRemote())
				{
					// The title is never empty on this path, so the uri is always preceded by a
					// space, for example "Song (Band) " followed by the uri.
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					text = title;
				}
			}
			else
			{
				String uri = item.uri;
				if (null != uri && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// Callers that get an empty string substitute the listening_to text with the app name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}


	/**
	 * permission is one of the SET_* codes and doubles as the request code. index is the playlist
	 * row index, passed on to setAsSound. Both are stored first because the grant arrives later in
	 * onRequestPermissionsResult, which reads pendingPermissionIndex.
	 */
	private void setRingtoneWithPermission(int permission, int index)
	{
		// See if we have permission first
		pendingPermissionRequest = permission;
		pendingPermissionIndex = index;
		// The storage permission is checked before anything is written. Every caller has already
		// confirmed write access to system settings.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// See if we check for an explanation
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// When the system says a rationale is due, the explanation dialog runs first. Its
				// OK button makes the request, and its Cancel button or a dismissal clears the
				// pending fields.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The stored code becomes the request code, so
								// onRequestPermissionsResult picks the sound type from it.
								ActivityCompat.requestPermissions(Audio626863.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
								break;

							default:
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Reset the permissions
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				});
				return;
			}
			else
			{
				// No need to show rationale
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permission);
				// The answer to this request arrives in onRequestPermissionsResult, which reads
				// the row from pendingPermissionIndex.
				return;
			}
		}
		else
		{
			// We have permission, so set the sound
			switch (permission)
			{
				// Both permissions are held, so the sound is set at once. An unknown code sets
				// nothing, and the pending fields are cleared either way.
				case SET_RINGTONE_PERMISSION:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND_PERMISSION:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_SOUND_PERMISSION:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Reset the permissions
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}


	/**
	 * Checks, in this order, that storage is mounted, that a playlist exists, that a valid index
	 * holds an item, that the item is not a live stream and, for ringtones, that the device has a
	 * phone radio. The first failure shows a long toast and stops. Otherwise SetRingtoneService
	 * receives the item, the playlist's folder and the sound type.
	 */
	private void setAsSound(int index, int type)
	{
		if (isExternalStorageMounted())
		{
			if (null != playlist)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (null != item)
				{
					if (item.type.isLiveStream())
					{
						// getSoundTypeName accepts only the three RingtoneManager types used by
						// this class and throws for any other.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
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
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}


	private static boolean isExternalStorageMounted()
	{
		// MEDIA_MOUNTED_READ_ONLY is a separate state, so read-only storage counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	private String getSoundTypeName(int ringtoneType)
	{
		String ringtoneTypeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}


	/**
	 * Assumes telephony when no TelephonyManager is returned. A device reporting PHONE_TYPE_NONE,
	 * such as a tablet without a phone radio, gets false, which hides the ringtone menu item and
	 * blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		boolean telephonyAvailable = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			telephonyAvailable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return telephonyAvailable;
	}


	/**
	 * Both buttons go to the same handler, which tells them apart by the button code. Dismissing
	 * the dialog with back goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
	}


	/**
	 * Sets the playlist's current index, hands the playlist to the service and starts the service
	 * with the play action and TRACK_INDEX. When no service is connected, or the adapter has no
	 * item at index, nothing reaches the service.
	 */
	private void playTrack(int index)
	{
		// Set the item
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// Get our adapter for the view
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is read from the adapter, so index must lie in the adapter's range.
		// recyclerView is set in onCreate, before any call can reach this method.
		AudioItem currentItem = null != adapter ? adapter.getItem(index) : null;

		if (null != currentItem)
		{
			// Ensure service exists
			if (null != audioService)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				// Always start the service first, then worry about binding the activity to the service later
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", index);

				// Start the service
				startService(intent);

				// Clear the title view so it is looked up again
				titleView = null;

				// Connect to the service if it isn't bound already
				if (!serviceBound)
				{
					// While a bind is pending, onServiceConnected refreshes the UI when the
					// connection arrives, so the refresh here is skipped.
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
					return;
				}

				refreshPlaybackUi();
			}
		}
	}


	/**
	 * maxAgeMillis is the largest age, in milliseconds, that a saved playlist may have. The manager
	 * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers a fresh expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Load the saved playlist
		Intent intent = new Intent("com.elratix.eljocker.Audio626863.PlaylistManager.action.LOAD", null, this, Audio626863_PlaylistManager.class);
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Maximum age before the saved playlist is considered too old
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		// onCreate passes MAX_PLAYLIST_AGE, which is one day, or 0 while a track info dialog is
		// being restored; onRestart passes MAX_PLAYLIST_AGE.
		startService(intent);
	}


	private void showToast(String text)
	{
		// An empty or null text shows nothing. One Toast is created and reused, so each call
		// changes the text of the same toast instead of making a new one.
		if (null != text && text.length() > 0)
		{
			// Create the toast once and reuse it
			if (null == toast)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (null != toast)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}


	private boolean canWriteSettings()
	{
		boolean writeAllowed = true;
		// Before Android M, system settings access is granted at install time, so only newer
		// versions need Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			writeAllowed = Settings.System.canWrite(this);
		}
		return writeAllowed;
	}


	/**
	 * Records the pending sound and row, then asks for confirmation. OK opens the system screen
	 * for changing system settings for this package. Its result reaches onActivityResult with
	 * REQUEST_CODE_WRITE_SETTINGS_PERMISSION, where the request continues into the storage
	 * permission step.
	 */
	private void requestWriteSettingsPermission(int permission, int index)
	{
		pendingPermissionRequest = permission;
		pendingPermissionIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.elratix.eljocker"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				// Reset the permissions
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		});
	}


	private void startRefreshAnimation()
	{
		// The animation runs in the refresh item's action view. Before onCreateOptionsMenu has set
		// refreshMenuItem, only the flag is recorded, and the menu code starts the animation
		// later.
		if (null != refreshMenuItem)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
		else
		{
			// Start once the menu item exists
			refreshAnimating = true;
		}
	}


	private void stopRefreshAnimation()
	{
		if (null != refreshMenuItem)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even without a menu item, so a later menu creation does not restart
		// the animation.
		refreshAnimating = false;
	}


	/* Refresh the user interface with the latest playback fields */
	private void refreshPlaybackUi()
	{
		// Get a reference to the seek bar
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The seek bar is looked up on every call because onStop clears the field. If the layout
		// has no seek bar, nothing is refreshed.
		if (null != seekBar)
		{
			// If we are not connected to a service or the service is not playing this list, reset the values
			if (audioService == null || !isCurrentPlaylistPlaying())
			{
				// When no service is connected, or the service plays another list, the controls
				// show a reset, disabled state with the no-track title.
				seekBar.setEnabled(false);

				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				// Reset timings and text
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopFlashing();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);

				// Before the player is prepared there is no duration, so only the progress is
				// reset.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// Refresh the item text
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						// The service's text replaces the title only when no view is cached yet,
						// no text is set or the no-track message is showing. An error message set
						// by a broadcast therefore stays.
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();

					String timeText = "0:00";
					// -1 means the position is unknown, and it shows as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText(timeText);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// Keep updating the progress while playing
					if (audioService.isPlaying())
					{
						// progressRunner posts itself again every second while playing, so this
						// one post starts the updates.
						seekBar.postDelayed(progressRunner, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is installed again on each refresh. Only drags by the user seek the
				// service, and only while it plays this list; the time text follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar cursor, int progress, boolean fromuser)
					{
						if (fromuser && null != audioService)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}

							// Refresh the current time
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}


					@Override
					public final void onStartTrackingTouch(SeekBar track)
					{
					}


					@Override
					public final void onStopTrackingTouch(SeekBar track)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}


	/* Refresh the list with the latest state of the playlist */
	private void refreshList()
	{
		// If our view isn't created, just return now
		if (null == recyclerView)
		{
			return;
		}

		// The adapter is created on the first call and reused afterwards with the new playlist.
		// This activity serves as its click and context menu listener.
		if (null == recyclerView.getAdapter())
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626863));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (null != adapter)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The saved scroll position is applied again after each rebinding.
		restoreScrollPosition();

		// Handle any pending auto play
		if (playlist != null && audioService != null)
		{
			// autoPlayTrack comes from the launching intent. The track plays only when the service
			// is stopped, or paused on another playlist, so running playback is not interrupted,
			// and the request is dropped either way. Example: launched with AutoPlayTrack 2 while
			// the service is paused on another list, track 2 starts.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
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
			// Any auto play request is consumed here, but only once the service is connected.
			autoPlayPending = false;
		}
	}


	/**
	 * Builds the long-press menu for a row. Each entry uses the action as its group id and the row
	 * index as its item id, and onContextItemSelected decodes both. An invalid index gives an
	 * empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (null != item)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_MENU_TRACKINFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones only on phones
			if (ringtoneEnabled && hasTelephony())
			{
				// Ringtone is offered only on devices with a phone radio.
				contextMenu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				contextMenu.add(CONTEXT_MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				contextMenu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				contextMenu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}


	/**
	 * Decodes the group as the action and the item id as the playlist row. An item id of -1 and
	 * unknown groups go to super, and every handled group returns true even when it did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case CONTEXT_MENU_TRACKINFO:
					if (null != playlist)
					{
						AudioItem trackInfoItem = playlist.getItem(index);
						if (null != trackInfoItem)
						{
							pendingItem = trackInfoItem;
							// When the progress dialog is shown, onPrepareDialog starts the fetch
							// for pendingItem.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case CONTEXT_MENU_RINGTONE:
					if (ringtoneEnabled)
					{
						// Setting a sound needs write access to system settings first and then the
						// storage permission checked in setRingtoneWithPermission. Without the
						// first, the request goes through the settings screen and continues in
						// onActivityResult.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(SET_RINGTONE_PERMISSION, index);
						}
						else
						{
							requestWriteSettingsPermission(SET_RINGTONE_PERMISSION, index);
						}
					}
					break;

				case CONTEXT_MENU_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(SET_NOTIFICATION_SOUND_PERMISSION, index);
						}
						else
						{
							requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION, index);
						}
					}
					break;

				case CONTEXT_MENU_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(SET_ALARM_SOUND_PERMISSION, index);
						}
						else
						{
							requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION, index);
						}
					}
					break;

				case CONTEXT_MENU_SHARE:
					if (shareEnabled)
					{
						int toastText = 0;
						Intent intent = null;
						if (null != playlist)
						{
							AudioItem currentItem = playlist.getItem(index);
							if (null != currentItem)
							{
								// The share text is the row's listening-to text, or the app name
								// when the row gives no text.
								String sharing = buildNowPlayingText(currentItem);
								if (sharing.length() == 0)
								{
									sharing = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, sharing);
							}
							else
							{
								toastText = R.string.error_could_not_get_selected_item;
							}
						}
						else
						{
							toastText = R.string.error_no_playlist;
						}
						if (null != intent)
						{
							startActivity(intent);
						}
						else if (toastText != 0)
						{
							Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
						}
					}
					break;

				case CONTEXT_MENU_DOWNLOAD:
					// Download the item and play it when it is ready
					if (null != playlist)
					{
						AudioItem clickItem = playlist.getItem(index);
						// Downloads a remote, non-live row and plays it when the download
						// finishes. The play intent for the audio service is wrapped in a
						// PendingIntent and handed to the cache service, which is meant to fire it
						// later.
						if (null != clickItem && clickItem.isRemote() && !clickItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own code from RequestCodes.next, so this
							// one and the playlist-load one are not matched to each other or to
							// earlier ones.
							int onCompleteCode = RequestCodes.next();
							Playlist threadPlaylist = playlist;
							String itemTitle = clickItem.title;
							Intent intent = new Intent("com.elratix.eljocker.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", index);
							intent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
							if (null != threadPlaylist)
							{
								intent.putExtra("com.elratix.eljocker.extra.PLAYLIST_ID", threadPlaylist.id);
							}
							intent.putExtra("com.elratix.eljocker.extra.PLAYLIST_MANAGER_PREFIX", Audio626863_PlaylistManager.getActionPrefix());
							if (null != itemTitle && !itemTitle.isEmpty())
							{
								intent.putExtra("com.elratix.eljocker.extra.TITLE", itemTitle);
							}
							// A PendingIntent that asks the playlist manager to load the saved
							// playlist travels with the play request as PLAYLIST_LOAD_INTENT.
							Intent onLoadIntent = Audio626863_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							intent.putExtra("com.elratix.eljocker.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), onLoadIntent, 0));

							PendingIntent pending = PendingIntent.getService(this, onCompleteCode, intent, 0);
							if (null != pending)
							{
								// A bound cache service starts the download directly. Otherwise
								// the cache service is started with a DOWNLOAD intent that carries
								// the same PendingIntent and AUTOPLAY set to true.
								if (null != audioCacheService)
								{
									// Play this item when the cache service has it ready
									audioCacheService.startDownload(clickItem.uri, false, true, pending);
								}
								else
								{
									Intent cacheIntent = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", clickItem.uri);

									// Start the service, then have the finished download play the file
									cacheIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY_INTENT", pending);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case CONTEXT_MENU_CACHE:
					if (null != playlist)
					{
						AudioItem clickItem = playlist.getItem(index);
						// Caching only: same eligibility as the download action, but with AUTOPLAY
						// false and no play request.
						if (null != clickItem && clickItem.isRemote() && !clickItem.type.isLiveStream())
						{
							if (null == audioCacheService)
							{
								Intent cacheIntent = new Intent("com.elratix.eljocker.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", clickItem.uri);

								// Only cache
								cacheIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							else
							{
								audioCacheService.download(clickItem.uri);
							}
						}
					}
					break;

				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					// Cancelling a download needs a bound cache service; without one nothing
					// happens.
					if (null != playlist && null != audioCacheService)
					{
						AudioItem clickItem = playlist.getItem(index);
						if (null != clickItem)
						{
							audioCacheService.cancelDownload(clickItem.uri);
						}
					}
					break;

				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_STREAM:
					// Play and stream take the same path; playTrack chooses nothing about the
					// player type.
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case CONTEXT_MENU_PAUSE:
					if (null != audioService && null != playlist)
					{
						// Pause and stop act only when the row is the current item of the playlist
						// the service holds.
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case CONTEXT_MENU_STOP:
					if (null != audioService && null != playlist)
					{
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case CONTEXT_MENU_REFRESH:
					if (null != audioService && null != playlist)
					{
						// This local variable shadows the field of the same name and only decides
						// whether the rows are redrawn. The row's cache flags are reset to 0, and
						// for the current row the service also seeks to the start.
						boolean needRefresh = false;
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (null != audioCacheService)
							{
								audioCacheService.setFlags(playlist.getUri(index), 0);
							}
							needRefresh = true;
						}
						else if (null != audioCacheService)
						{
							audioCacheService.setFlags(playlist.getUri(index), 0);
							needRefresh = true;
						}

						// Notify adapter if we should
						if (needRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (null != adapter)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case CONTEXT_MENU_DELETE_CACHE:
					if (null != playlist)
					{
						// Deleting works through the bound cache service, or through a DELETE
						// intent that starts the cache service.
						AudioItem clickItem = playlist.getItem(index);
						if (null != clickItem)
						{
							if (null == audioCacheService)
							{
								Intent cacheIntent = new Intent("com.elratix.eljocker.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", clickItem.uri);
								startService(cacheIntent);
							}
							else
							{
								audioCacheService.deleteDownload(clickItem.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}


	/** Invoked when the user taps on an item in the list */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}


	private SharedPreferences getPrefs()
	{
		// The modes live in this named preferences file. It is separate from the activity's own
		// file returned by getPreferences, which holds the list position.
		return getSharedPreferences("com.elratix.eljocker.AudioActivity", Context.MODE_PRIVATE);
	}


	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A missing key defaults to SEQUENTIAL, and a stored name that is not a ShuffleMode
			// makes valueOf throw. null is returned only when no preferences object is available.
			String shuffle = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(shuffle);
		}
		return mode;
	}


	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored mode wins. The playlist, then the service, then SEQUENTIAL are used only when
		// loadSavedShuffleMode returns null.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (null == mode)
		{
			// First try the list
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}

			// Then try the service
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}

			// Otherwise, assume shuffle is off
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}


	private void setShuffleMode(Playlist.ShuffleMode mode, String text)
	{
		// Set the mode on the playlist
		if (null != playlist)
		{
			// Turning shuffle on reorders the activity's playlist at once; turning it off only
			// changes the mode.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Set the mode on the service playlist
		Playlist serviceList = null != audioService ? audioService.getPlaylist() : null;
		if (null != serviceList)
		{
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when its order differs from the
				// activity's, so a list already in that order is not shuffled a second time.
				boolean recreateList = null != playlist ? !serviceList.hasSameOrder(playlist) : true;
				if (recreateList)
				{
					serviceList.shuffle();
				}
			}
		}

		// Update the indicator
		updateShuffleIndicator(mode);

		// Store the state
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// commit writes synchronously, so the mode is stored before this method returns.
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		// Show the toast message
		if (null != text && text.length() > 0)
		{
			showToast(text);
		}
	}


	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A missing key defaults to OFF, and as with shuffle, an unknown stored name makes
			// valueOf throw.
			String repeatMode = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatMode);
		}

		return mode;
	}


	private Playlist.RepeatMode getRepeatMode()
	{
		// Same order as getShuffleMode: the stored mode, then the playlist, then the service, then
		// OFF.
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (null == mode)
		{
			// First check the playlist
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}

			// Then check the service
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}

			// Otherwise, assume we have repeat off
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}


	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		// Set the repeat mode on the service
		if (null != audioService)
		{
			// The service gets the mode through setRepeatMode, while the playlist's field is set
			// directly.
			audioService.setRepeatMode(mode);
		}

		// Set the repeat mode on the playlist
		if (null != playlist)
		{
			playlist.repeatMode = mode;
		}

		// Update the indicator
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		// Show the toast
		if (null != text && text.length() > 0)
		{
			showToast(text);
		}
	}


	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		// Active modes use normalColor, and inactive ones use accentColor, the inactive colour
		// computed in applyToolbarTheme. The SHUFFLE case keeps the current drawable and only
		// recolours it.
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != shuffleIndicator)
		{
			int colorValue;
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorValue = accentColor;
					break;

				case SHUFFLE:
					colorValue = normalColor;
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorValue = accentColor;
					break;
			}
			shuffleIndicator.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
		}
	}


	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		// OFF uses the inactive colour, ONE_TRACK uses the repeat-one icon in normalColor, and
		// ALL_TRACKS uses the repeat icon in the theme's colorPrimary.
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != repeatIndicator)
		{
			int colorValue;
			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorValue = accentColor;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorValue = normalColor;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorValue = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorValue = accentColor;
					break;
			}
			repeatIndicator.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
		}
	}


	private void updateModeIndicators()
	{
		// Reads both modes with the same preference-first rules used everywhere else.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}


	private static String getAnalyticsEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}


	private void setCurrentTimeText(String text)
	{
		// The view is looked up once and then cached; if the view is missing, the call does
		// nothing.
		if (null == currentTimeView)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView)
		{
			currentTimeView.setText(text);
		}
	}


	private void setTotalTimeText(String text)
	{
		if (null == totalTimeView)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (null != totalTimeView)
		{
			totalTimeView.setText(text);
		}
	}


	private void setTrackTitle(String text)
	{
		// Store the new status text
		statusText = text;

		// statusText is stored before the view lookup, so it stays current even when the layout
		// has no title view.
		if (null == titleView)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != titleView)
		{
			titleView.setText(text);
		}
	}


	/* Shows the play or pause button depending on the playback state */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Playing counts only for this screen's playlist, so while the service plays another list
		// these controls show the play button.
		playing = playing && isCurrentPlaylistPlaying();

		// Setup play button
		if (null == playButton)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Setup pause button
		if (null == pauseButton)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	private void stopFlashing()
	{
		// Stopping the blinker and making the time visible again happen only once currentTimeView
		// has been found; the blinker may have left that view invisible.
		if (null != blinker && null != currentTimeView)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private void savePlaylist()
	{
		// Asks the playlist manager to save to PLAYLIST_FILENAME. The playlist itself is handed
		// over through setCurrentPlaylist before the service is started.
		Intent intent = new Intent("com.elratix.eljocker.Audio626863.PlaylistManager.action.SAVE", null, this, Audio626863_PlaylistManager.class);
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Hand the playlist to the playlist manager
		Audio626863_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}


	/**
	 * Starts expanding the playlist from the track resources
	 */
	private void expandPlaylist()
	{
		// Builds an empty playlist carrying the asset folder, modes and id, and stores it in the
		// manager. The manager is then started with the resource arrays for files, titles,
		// descriptions and types, with SAVE_AFTER_EXPANDING set. PlaylistManagerReceiver handles
		// the reply under PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.elratix.eljocker.Audio626863.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626863_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		// Set the playlist's asset folder
		builder.path = "Audio626863/playlist_1073979_834511_626863";

		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		// Both build paths use the class name as the playlist id.
		builder.id = getClass().getName();
		Audio626863_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626863_track_files);
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626863_track_titles);
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626863_track_descriptions);
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626863_track_types);
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Start the refresh animation
		startRefreshAnimation();
	}


	private void restoreScrollPosition()
	{
		// Reads from the activity's own preferences and defaults to the top row.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (null != prefs)
		{
			int index = prefs.getInt(LIST_INDEX_KEY, 0);
			if (null != layoutManager)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}


	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Save the first visible index
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is completely visible, NO_POSITION is stored as 0, the top of the list.
			index = index != RecyclerView.NO_POSITION ? index : 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor)
				{
					editor.putInt(LIST_INDEX_KEY, index);

					// Store more information about the playlist if we have one
					if (null != playlist)
					{
						// When there is a playlist, its player state and current index are stored
						// next to the row.
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	private boolean cacheFileExists(String fileName)
	{
		// Returns false without a bound cache service or without a file name; otherwise the name
		// is resolved inside the cache service's directory.
		return null != audioCacheService && null != fileName && fileName.length() > 0
				&& new File(audioCacheService.getDirectory(), fileName).exists();
	}


	private boolean isNewBadHtml(String uri)
	{
		// Returns false for null, and for the uri whose status fetch last failed.
		return uri != null && !uri.equals(lastBadHtml);
	}


	private boolean isCurrentPlaylistPlaying()
	{
		// Compares playlist identity only, so it is also true while the service is paused or
		// stopped on this list.
		return null != audioService && null != playlist && playlist.isSame(audioService.getPlaylist());
	}


	private void setTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcast;
		// The check against TrackMetadata.empty() is a reference comparison. With metadata, the
		// title gains the song name below a blank line: "Radio X" and "Tune" give "Radio X", two
		// line separators, then "Tune". The shoutcast text lists status, listeners, peak, maximum
		// and bitrate, one per line.
		if (null != metadata && metadata != TrackMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Stream metadata has no artist, album or year, so those sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}


	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Clears the pending fetch and posts the dialog switch to uiHandler. Callers on any thread
		// therefore show the dialog on the thread the activity was created on.
		pendingTask = null;
		pendingItem = null;
		if (null != uiHandler)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}


	@Override
	public void onClick(View v)
	{
		if (null != v)
		{
			int id = v.getId();
			// Play hands the service the playlist and asks it to play the playlist's current
			// index, or index 0 when there is no playlist.
			if (id == R.id.play)
			{
				if (null != audioService)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.elratix.eljocker.extra.TRACK_INDEX", index);
					intent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (null != audioService)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (null != audioService)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Prev and next go to the service only while it holds this playlist. Otherwise
				// they just move the playlist's current index and redraw, without starting
				// playback.
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (null != playlist)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (null != playlist)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggle shuffle
				Playlist.ShuffleMode currentMode = getShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// turns shuffle off.
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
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
				// Cycle through the repeat modes
				Playlist.RepeatMode currentMode = getRepeatMode();
				// Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				switch (currentMode)
				{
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


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get a reference to our local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize the toolbar
		setToolbarTitle(R.string.Audio626863_activity_title);

		// Handle attaching the music controls
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The controls are inflated from the stub first, so the button lookups below can find
		// views from that layout.
		if (null != musicControlsStub)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id instead of giving it a new one.
			musicControlsStub.setInflatedId(ViewStub.NO_ID);

			// If inflating failed, treat the element as gone
			View controls = musicControlsStub.inflate();
			if (null == controls)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Wire up the buttons to this activity
		if (null == playButton)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton)
		{
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (null != prevButton)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (null != nextButton)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != shuffleIndicatorButton)
		{
			shuffleIndicatorButton.setOnClickListener(this);
		}
		ImageButton repeatIndicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (null != repeatIndicatorButton)
		{
			repeatIndicatorButton.setOnClickListener(this);
		}

		// The list and its layout manager are set up before any playlist is bound, because
		// refreshList and the scroll helpers use both.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppId(this);
		}

		boolean pendingInfoGetter = false;
		// Restores the dialog state, the title text and the refresh flags saved by
		// onSaveInstanceState; these keys must match the ones used there.
		if (null != savedInstanceState)
		{
			// Restore the saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			pendingInfoGetter = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Look for the track to be auto-played
		Intent intent = getIntent();
		// Auto play is read only on a fresh start, so recreation does not start the track again.
		if (null != intent && null == savedInstanceState)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the playlist manager is not busy, the playlist is requested from it for expandable
		// lists, or built here at once from the resource arrays. When the manager is busy, its
		// broadcast delivers the playlist later.
		if (!Audio626863_PlaylistManager.isLoading(this))
		{
			// See if this is an expandable playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio626863_track_types, R.array.Audio626863_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				// Reload right away if a track info dialog is being restored
				long maxAge = showingTrackInfo || pendingInfoGetter ? 0 : MAX_PLAYLIST_AGE;
				loadPlaylist(maxAge);
			}
			else
			{
				// Build the static playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				// Set the playlist's asset folder
				builder.path = "Audio626863/playlist_1073979_834511_626863";

				// Static lists are built synchronously and bound immediately.
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio626863_track_files, R.array.Audio626863_track_titles, R.array.Audio626863_track_descriptions, R.array.Audio626863_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				// Refresh the list
				refreshList();
			}
		}
		else
		{
			// On a fresh start the flags are computed again; after recreation the saved values are
			// kept.
			if (null == savedInstanceState)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio626863_track_types, R.array.Audio626863_track_files);
			}

			// Show the refresh animation while expanding
			if (Audio626863_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAd);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display)
		{
			lastRotation = display.getRotation();
		}

		// -1 applies the toolbar theme's text colour until onToolbarSwatchReady supplies a colour.
		applyToolbarTheme(-1);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAd = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAd);
	}


	@Override
	public void onDestroy()
	{
		// The running fetch is cancelled and the references are cleared before the activity goes
		// away.
		if (null != pendingTask)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists depend on the manager's status. EXPANDED starts a new expansion,
		// SAVED loads the saved file if it is under a day old, and any other status changes
		// nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			// See what state the playlist manager is in
			PlaylistStatus status = Audio626863_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(MAX_PLAYLIST_AGE);
			}
		}
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means no background colour was found, and the controls keep their own.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (null != controls)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// Apply the button, text and indicator colors
		applyToolbarTheme(textColor);
	}


	private void applyToolbarTheme(int textColor)
	{
		// Without a given color, use the toolbar theme's text color
		if (textColor == -1)
		{
			// Without a theme attribute, normalColor keeps its previous value.
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			normalColor = textColor;
		}

		// accentColor starts as normalColor and becomes the theme's inactive variant of it. The
		// shuffle and repeat indicators use it until updateShuffleIndicator and
		// updateRepeatIndicator recolour them by mode.
		accentColor = normalColor;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), normalColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the text color
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(normalColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(normalColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
		{
			text.setTextColor(normalColor);
		}
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio626863_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}


	@Override
	protected void onUserLeaveHint()
	{
	}


	@Override
	protected boolean isParentReachable()
	{
		return sharedHelper.isReachable(this, "material");
	}


	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog, so the stored track info texts are copied into the views each
		// time. Each section's heading, line and text are shown together when the text is
		// non-empty and hidden together otherwise.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && null != trackInfoView)
			{
				// Set the title
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (null != titleText)
				{
					// An empty title shows the track_has_no_title text instead of hiding the
					// section.
					String text = null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
					titleText.setText(text);
				}

				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View separator = trackInfoView.findViewById(R.id.artist_line);
				TextView dataText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (null != trackInfoArtist && trackInfoArtist.length() > 0)
				{
					if (null != heading)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (null != separator)
					{
						separator.setVisibility(View.VISIBLE);
					}
					if (null != dataText)
					{
						dataText.setText(trackInfoArtist);
						dataText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != heading)
					{
						heading.setVisibility(View.GONE);
					}
					if (null != separator)
					{
						separator.setVisibility(View.GONE);
					}
					if (null != dataText)
					{
						dataText.setVisibility(View.GONE);
					}
				}

				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);
				dataText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (null != trackInfoAlbum && trackInfoAlbum.length() > 0)
				{
					if (null != heading)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (null != separator)
					{
						separator.setVisibility(View.VISIBLE);
					}
					if (null != dataText)
					{
						dataText.setText(trackInfoAlbum);
						dataText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != heading)
					{
						heading.setVisibility(View.GONE);
					}
					if (null != separator)
					{
						separator.setVisibility(View.GONE);
					}
					if (null != dataText)
					{
						dataText.setVisibility(View.GONE);
					}
				}

				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				separator = trackInfoView.findViewById(R.id.year_line);
				dataText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (null != trackInfoYear && trackInfoYear.length() > 0)
				{
					if (null != heading)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (null != separator)
					{
						separator.setVisibility(View.VISIBLE);
					}
					if (null != dataText)
					{
						dataText.setText(trackInfoYear);
						dataText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != heading)
					{
						heading.setVisibility(View.GONE);
					}
					if (null != separator)
					{
						separator.setVisibility(View.GONE);
					}
					if (null != dataText)
					{
						dataText.setVisibility(View.GONE);
					}
				}

				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				dataText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0)
				{
					if (null != heading)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (null != separator)
					{
						separator.setVisibility(View.VISIBLE);
					}
					if (null != dataText)
					{
						dataText.setText(trackInfoShoutcast);
						dataText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (null != heading)
					{
						heading.setVisibility(View.GONE);
					}
					if (null != separator)
					{
						separator.setVisibility(View.GONE);
					}
					if (null != dataText)
					{
						dataText.setVisibility(View.GONE);
					}
				}

				// Finally, the description
				heading = trackInfoView.findViewById(R.id.description_heading);
				separator = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (null != trackInfoDescription && trackInfoDescription.length() > 0)
				{
					if (null != heading)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (null != separator)
					{
						separator.setVisibility(View.VISIBLE);
					}
					if (null != descriptionText)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (null != scrollView)
						{
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (null != heading)
					{
						heading.setVisibility(View.GONE);
					}
					if (null != separator)
					{
						separator.setVisibility(View.GONE);
					}
					if (null != descriptionText)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// The progress dialog starts the fetch for pendingItem. Live streams are fetched with
			// CacheStatusTask unless their uri failed last time. Other items read their tags from
			// a bundled asset or a file. Each path ends by showing the track info dialog.
			final AudioItem transferItem = pendingItem;
			if (null != transferItem)
			{
				// Live streams get their metadata from the stream server
				if (transferItem.type.isLiveStream())
				{
					if (isNewBadHtml(transferItem.uri))
					{
						pendingItem = transferItem;
						CacheStatusTask.Listener handler = new CacheStatusTask.Listener()
						{
							@Override
							public void onMetadataLoaded(TrackMetadata result)
							{
								// A status page that could not be had is recorded, so the next
								// request for this stream skips the fetch.
								if (null == result)
								{
									lastBadHtml = transferItem.uri;
								}
								showTrackInfo(transferItem, result);
							}
						};

						// Begin the task to get the track info
						CacheStatusTask cacheStatusTask = new CacheStatusTask(handler);
						pendingTask = cacheStatusTask;
						cacheStatusTask.execute(new String[]{ transferItem.uri });
					}
					else
					{
						// A stream that failed before shows its title and description without
						// another fetch.
						showTrackInfo(transferItem, TrackMetadata.empty());
					}
				}
				else
				{
					pendingItem = transferItem;
					InfoCallback handler = new InfoCallback()
					{
						// Title and description come from the item; artist, album and year from
						// the tags, blank without them.
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							pendingTask = null;
							pendingItem = null;
							trackInfoTitle = transferItem.title;
							trackInfoArtist = null != info ? info.artist : "";
							trackInfoAlbum = null != info ? info.album : "";
							trackInfoYear = null != info ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = transferItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};

					// Read metadata from a bundled asset
					if (transferItem.isAsset())
					{
						AssetTrackInfoTask assetMetadataTask = new AssetTrackInfoTask(handler);
						pendingTask = assetMetadataTask;
						try
						{
							// Resolve the filename based on the current playlist
							String srcFile = transferItem.uri;
							// Asset names are relative to the playlist folder when it has one; for
							// example, folder "music" and uri "a.mp3" open "music/a.mp3".
							String assetsPath = null != playlist ? playlist.folder : null;
							if (null != assetsPath && !"".equals(assetsPath))
							{
								srcFile = assetsPath + "/" + srcFile;
							}

							assetMetadataTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(srcFile) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the info dialog still appears with
							// null metadata, which setTrackInfo turns into title and description
							// only.
							e.printStackTrace();

							// Remove the pending task/item
							pendingTask = null;
							pendingItem = null;

							if (null != uiHandler)
							{
								uiHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(transferItem, null);
									}
								});
							}
						}
					}

					// Read metadata from a file
					else
					{
						FileMetadataTask fileMetadataTask = new FileMetadataTask(handler);
						pendingTask = fileMetadataTask;
						// Other items are read by FileMetadataTask from their uri.
						fileMetadataTask.execute(new String[]{ transferItem.uri });
					}
				}
			}
			else
			{
				// With no pending item, the progress dialog is removed again.
				if (null != uiHandler)
				{
					uiHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Each dialog is built once per id and reused until removeDialog; onPrepareDialog fills it
		// every time it is shown.
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so it is built fresh next time.
						if (null != pendingTask)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}

			case DIALOG_TRACK_INFO:
			{
				// Load the track info view from the resources
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// trackInfoView is kept for onPrepareDialog and for saving the scroll position.
				// Both OK and cancel clear showingTrackInfo, so the dialog is not restored after
				// recreation.
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}

			default:
				return super.onCreateDialog(id);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareInMenu set, the share item is always shown in the toolbar; otherwise it is
		// removed.
		if (shareInMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when needRefresh is set. An animation requested before this
		// point starts now that the item exists.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle and repeat states
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entries that match the current modes, read with the usual
		// preference-first rules.
		if (shuffleMode != null)
		{
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null)
			{
				int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(menuId);
				if (null != item)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null)
		{
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem modeMenuItem = subMenu.findItem(id);
				if (null != modeMenuItem)
				{
					modeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled stays false for the shuffle cases and for repeat changes without a playlist, so
		// those items are also passed to super.
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.share:
				String sharing = "";
				// The share text comes from the prepared service, plus the uri for remote items.
				// Otherwise it comes from the playlist's current item, and if both give nothing,
				// it is the app-name text.
				if (null != audioService && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (null != nowPlaying && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						sharing = getString(R.string.listening_to, nowPlaying);
					}

					// Append the link of the current item
					AudioItem currentItem = audioService.getCurrentItem();
					if (null != currentItem && currentItem.isRemote())
					{
						if (sharing.length() > 0)
						{
							sharing += " ";
						}
						sharing += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					sharing = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (sharing.length() == 0)
				{
					sharing = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharing);
				startActivity(intent);
				handled = true;
				break;

			case R.id.goto_current_track:
				// Scrolling to the current track needs this playlist in the service and a player
				// that is not stopped.
				if (isCurrentPlaylistPlaying() && !audioService.isStopped())
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// Save the list position, then expand the playlist again
				saveListPosition();
				// The position saved just before is applied again by refreshList once the expanded
				// playlist arrives.
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}


	@Override
	public void onPause()
	{
		super.onPause();
		// The list position and player state are saved every time the activity pauses.
		saveListPosition();
		retainedInstance = false;
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (null != pendingItem)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view, because trackInfoScrollY only holds the
		// value set when the dialog was filled.
		if (showingTrackInfo && null != trackInfoView)
		{
			View descriptionView = trackInfoView.findViewById(R.id.scrollview);
			if (null != descriptionView)
			{
				trackInfoScrollY = descriptionView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}


	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service if we are not connected and this isn't bound
		if (!serviceBound && !serviceBinding)
		{
			// The bind uses the START action with BIND_AUTO_CREATE, so the service is created if
			// needed; the connection arrives in serviceConnection.
			serviceBinding = true;

			Intent intent = new Intent("com.elratix.eljocker.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.elratix.eljocker.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up our service receiver
		if (null == audioServiceReceiver)
		{
			// Each receiver is registered only when its field is null, and onStop unregisters it
			// and clears the field, so every registration has a matching unregistration.
			IntentFilter filter = new IntentFilter("com.elratix.eljocker.broadcast.STATE_CHANGED");
			filter.addAction("com.elratix.eljocker.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.elratix.eljocker.broadcast.POSITION_CHANGED");
			filter.addAction("com.elratix.eljocker.broadcast.TRACK_CHANGED");
			filter.addAction("com.elratix.eljocker.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Also handle setting the ringtone
		if (null == ringtoneReceiver)
		{
			IntentFilter filter = new IntentFilter("com.elratix.eljocker.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.elratix.eljocker.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (null == playlistManagerReceiver)
		{
			IntentFilter filter = new IntentFilter("com.elratix.eljocker.Audio626863.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.elratix.eljocker.Audio626863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.elratix.eljocker.Audio626863.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.elratix.eljocker.Audio626863.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.elratix.eljocker.Audio626863.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refresh the playback UI
		refreshPlaybackUi();
	}


	@Override
	public void onStop()
	{
		super.onStop();

		// Save the current playlist
		if (playlistExpandable && !Audio626863_PlaylistManager.isSaving(this))
		{
			// Expandable lists are saved on stop unless the manager is already saving.
			savePlaylist();
		}

		// Cancel the cache task
		if (null != cacheSyncTask)
		{
			// After cancel(true), onPostExecute does not run for the unfinished pass.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the audio service
		if (serviceBound || serviceBinding)
		{
			// Binding flags are cleared whenever a bind is registered, including one still
			// pending at stop or one whose service has disconnected.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (null != audioServiceReceiver)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != ringtoneReceiver)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (null != playlistManagerReceiver)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached title view and seek bar are cleared so the next start looks them up again.
		titleView = null;
		seekBar = null;

		// Stop animation
		stopRefreshAnimation();
		stopFlashing();
	}


	protected static final java.lang.String LIST_INDEX_KEY = "listIndex";
	protected static final java.lang.String CURRENT_TRACK_KEY = "currentTrack";
	protected static final java.lang.String PLAYER_STATE_KEY = "playerState";
	protected static final java.lang.String REPEAT_MODE_KEY = "REPEAT_MODE";
	protected static final java.lang.String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	protected static final java.lang.String PLAYLIST_FILENAME = "Audio626863_playlist.json";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 milliseconds, which is one day.
	 */
	protected static final long MAX_PLAYLIST_AGE = 1000L * 60L * 60L * 24L;

	/**
	 * Request code for the system settings screen opened by requestWriteSettingsPermission,
	 * matched in onActivityResult.
	 */
	static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	private int lastRotation = -1;

	// Normal color
	private int normalColor = -1 & ~0x20000000;

	// Accent color
	private int accentColor = -1 & ~0x20000000;

	// Toolbar color
	private int toolbarColor;

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs: the track info dialog and the progress dialog shown while its
	 * data is fetched.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Data structures
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Visibility toggle for the flashing current time
	private boolean flashVisible = false;

	// Generic handler
	private final Handler uiHandler = new Handler();

	// Blinking timer
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each blinker tick flips the current time between visible and invisible, and stopFlashing
		// makes it visible again.
		@Override
		public final void run()
		{
			if (null != currentTimeView)
			{
				currentTimeView.setVisibility(flashVisible ? View.VISIBLE : View.INVISIBLE);
				flashVisible = !flashVisible;
			}
		}
	});

	// Flags for the context menu items
	private boolean ringtoneEnabled = true;
	/**
	 * Switches for the context menu entries; each one is checked both when the menu is built and
	 * when a choice is handled.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	// Flag for toolbar implementation
	private boolean shareInMenu = true;

	// Context menu groups
	protected static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Group ids for the context menu entries; the item id carries the row index.
	 */
	protected static final int CONTEXT_MENU_NOTIFICATION = 2;
	protected static final int CONTEXT_MENU_ALARM = 3;
	protected static final int CONTEXT_MENU_SHARE = 4;
	protected static final int CONTEXT_MENU_TRACKINFO = 6;
	protected static final int CONTEXT_MENU_DOWNLOAD = 11;
	protected static final int CONTEXT_MENU_CACHE = 12;
	protected static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	protected static final int CONTEXT_MENU_PLAY = 14;
	protected static final int CONTEXT_MENU_STREAM = 15;
	protected static final int CONTEXT_MENU_PAUSE = 16;
	protected static final int CONTEXT_MENU_STOP = 17;
	protected static final int CONTEXT_MENU_REFRESH = 18;
	protected static final int CONTEXT_MENU_DELETE_CACHE = 19;

	// Stores the auto play track, from intents
	private int autoPlayTrack = -1;


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not used; canWriteSettings is checked again instead. When access is
		// granted and a request is pending, it continues into the storage permission step;
		// otherwise the pending fields are cleared.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1)
				{
					setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionIndex);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The sound type comes from the request code and the row from pendingPermissionIndex. The
		// pending fields are cleared after every result, including codes passed to super.
		switch (requestCode)
		{
			case SET_RINGTONE_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_SOUND_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_SOUND_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Reset the permissions
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}


	// Updates the seek bar and current time while playing
	private Runnable progressRunner = new Runnable()
	{
		// Updates the seek bar and time from the service and posts itself again after 1000 ms
		// while playing. The loop ends once playback stops or onStop clears seekBar.
		@Override
		public final void run()
		{
			if (audioService != null && null != seekBar)
			{
				int position = audioService.getCurrentPosition();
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

				// Continue in one second intervals while playing
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunner, 1000);
				}
			}
		}
	};

	// Handle connection to the audio service
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Takes the service reference from the binder, refreshes the controls and restarts the
		// blinker for a paused track of this list. The playlists are then reconciled: a non-empty
		// service playlist that isSame as this one replaces the activity's object, so both work on
		// one list. An empty or missing one receives this playlist, and a different playlist is
		// left alone. Finally any pending auto play starts.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get a reference to the service
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Refresh the playback UI
			refreshPlaybackUi();

			// Start the blinker if paused
			if (null != audioService && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (null != blinker)
				{
					blinker.start();
				}
			}

			if (null != playlist && null != audioService)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (null != servicePlaylist && servicePlaylist.size() != 0)
				{
					if (playlist.isSame(servicePlaylist))
					{
						// Use the service's playlist
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// Set the service list from the client playlist
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}

				// Handle playing the selected item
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

			// Set our indicators
			updateModeIndicators();
		}


		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only serviceBound is cleared; serviceBinding and audioService keep their values
			// until onStop or onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// Stores the cache service reference, then calls mergeFile with the shared cache file name
		// before switchToFile with this screen's file, in that order on each connection.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Get a reference to the service
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			audioCacheService.mergeFile("audio_cache.dat");
			audioCacheService.switchToFile("Audio626863_cache.dat");
		}


		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// cacheCallback is dropped together with the connection.
			cacheBound = false;
			cacheCallback = null;
		}
	};
}
