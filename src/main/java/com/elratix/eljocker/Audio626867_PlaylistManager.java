/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each stage is recorded as a PlaylistStatus, both in a volatile field and in private shared
 * preferences, so other components can poll it through readStatus and the isLoading, isSaving and
 * isExpanding helpers. onHandleIntent dispatches on the intent action: load reads a file through a
 * PlaylistLoader and checks its age, expand builds a playlist from resource string arrays on top
 * of the static last playlist, and save writes that last playlist out. Outcomes go out as local
 * broadcasts carrying the filename, the playlist id or the status name. Cancel intents are caught
 * in onStartCommand on the main thread, so they can flag the loader or expander that is working.
 */
package com.elratix.eljocker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread.
 */
public class Audio626867_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.elratix.eljocker.Audio626867.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from action names, so senders and receivers must build
	 * both from these constants.
	 */
	private static final String EXTRA_PREFIX = "com.elratix.eljocker.PlaylistManager.";
	/**
	 * The status is persisted in this preferences file under PREF_KEY_STATUS; readStatus reads the
	 * same file and key.
	 */
	private static final String PREFS_NAME = "com.elratix.eljocker.Audio626867.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
			EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
			EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD",
			ACTION_SAVE = PREFIX + "action.SAVE",
			ACTION_CANCEL = PREFIX + "action.CANCEL",
			ACTION_EXPAND = PREFIX + "action.EXPAND",
			ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED",
			ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
			ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
			ACTION_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Static, so it outlives a single service instance; expand and save both act on it, and it is
	 * replaced after each successful load or expand.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager;

	public Audio626867_PlaylistManager() {
		super("Audio626867_PlaylistManager");
	}

	/**
	 * Creates an intent to start this service to load a playlist.
	 *
	 * @param context Used to create the intent.
	 * @param filename The file to load the playlist from.
	 * @return The new intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio626867_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, whereas a load intent without
		// this extra gets a one-day limit in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only if the load was neither cancelled nor failed and the data is fresh
	 * enough; otherwise it returns null, with the status set to STALE, NOT_FOUND or ERROR_LOADING,
	 * or left as it was. The loader is kept in a field so a cancel can reach it mid-load.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before the load starts, so time spent loading does not count toward the
				// playlist's age.
				final long attempt_start_ts_millisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The load request hasn't been stopped and an exception wasn't encountered.
					final long age_millisecs = attempt_start_ts_millisecs - loader.timestamp;
					// With max age 86400000 and a loader timestamp 100000000 ms before the start,
					// the age exceeds the limit and the result is STALE with a null playlist; a
					// negative age is treated the same way, and max age 0 skips the check
					// entirely.
					if ((max_age_millisecs > 0) && ((age_millisecs < 0) || (age_millisecs > max_age_millisecs))) {
						// The playlist is too old or its timestamp lies in the future.
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist was loaded OK.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// The playlist file was not found with the given filename.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// The playlist file could not be loaded with the given filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Falls back to UNKNOWN when no status has been persisted yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sp && sp.contains(PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end with ERROR_SAVING and
	 * an error broadcast; only a completed save sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// At this point there was an error saving the playlist.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus new_status) {
		status = new_status;
		// commit() writes synchronously, so the persisted status matches the field when this
		// returns.
		saveStatusPref(PREF_KEY_STATUS, status);
	}

	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatusPref(final String key, final PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor spe = sp.edit();
			if (null != spe) {
				spe.putString(key, status.name());
				spe.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the failure status before
	 * calling this; filename and id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlist_id) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlist_id) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; otherwise a running or pending loader is
		// marked cancelled, and an active expander is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (null != loader) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (null != expander) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	// Handles the work requested by the incoming intent.
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent
		if (workIntent != null) {
			final String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Loads a playlist.
				setStatus(PlaylistStatus.LOADING);
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always sets it to
				// 0.
				final long max_age_millisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, /* ONE_DAY_MILLISECS */86400000L);
				if ((null == filename) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, max_age_millisecs);
					// True if the cancel flag is set, if the loader reports cancelled, or if an
					// expander from an earlier expand in this instance is cancelled.
					if (cancelled || (!cancelled && ((null != loader) && loader.isCancelled()) || (null != expander) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The loading has not been stopped.
						if (null != loadedPlaylist) {
							// The playlist was obtained.
							Intent intent = new Intent();
							intent.setAction(ACTION_PLAYLIST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call getLastPlaylist
							// see the new playlist.
							Audio626867_PlaylistManager.setLastPlaylist(loadedPlaylist);
							intent.putExtra(EXTRA_FILENAME, filename);
							intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(intent);
						} else {
							Intent intent = new Intent();
							intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Get the status of the load operation.
							intent.putExtra(EXTRA_STATUS, status.name());
							intent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(intent);
						}
					}
				}
			} else {
				if (ACTION_EXPAND.equals(action)) {
					// Expands an existing (already loaded, hopefully) playlist.
					setStatus(PlaylistStatus.EXPANDING);
					// Expansion needs an earlier successful load or expand; with no last playlist
					// it fails with ERROR_EXPANDING and an error broadcast that has neither
					// filename nor id.
					Playlist existingPlaylist = lastPlaylist;
					if (null != existingPlaylist) {
						final String playlistId = existingPlaylist.id;
						// Missing extras leave these ids at 0, which getStringArray cannot
						// resolve.
						final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
						// An empty filename turns saving off; a null filename keeps the flag, and
						// savePlaylist then rejects it with ERROR_SAVING.
						final boolean save_after_expanding = ("".equals(filename)) ? false : workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						Playlist expandedPlaylist = null;
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, existingPlaylist.id);
							return;
						} else {
							// The playlist expansion request has not been cancelled yet.
							final Playlist originalPlaylist = existingPlaylist;
							if (null != originalPlaylist) {
								final Resources res = getResources();
								if (null != res) {
									// The expander copies the original's metadata, then builds
									// from four parallel string arrays: files, titles,
									// descriptions and track types.
									expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
									if (null != expander) {
										expander.author = originalPlaylist.author;
										expander.version = originalPlaylist.version;
										expander.description = originalPlaylist.description;
										expander.updated = originalPlaylist.updated; // Expand.
										expander.path = originalPlaylist.folder;
										expandedPlaylist = expander.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descsResId), res.getStringArray(trackTypesResId)).build();
									}
								}
							}
						}
						// Checked after expand returns, so a cancel that arrives during expansion
						// discards the result.
						if ((null != expander) && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
						if (null != expandedPlaylist) {
							// The playlist was expanded.
							setStatus(PlaylistStatus.EXPANDED);
							// Receives the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (null != expandedPlaylist) {
								Intent intent = new Intent();
								intent.setAction(ACTION_PLAYLIST_EXPANDED);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio626867_PlaylistManager.setLastPlaylist(expandedPlaylist);
								intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								localBroadcastManager.sendBroadcast(intent);
								// The save runs after the expanded broadcast, so the status then
								// moves on from EXPANDED to SAVING and SAVED or ERROR_SAVING.
								if (save_after_expanding) {
									savePlaylist(expandedPlaylist, filename);
								}
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else {
					if (ACTION_SAVE.equals(action)) {
						// Saves an existing (already loaded, hopefully) playlist.
						setStatus(PlaylistStatus.SAVING);
						// Saves the static last playlist to the filename extra; a null playlist or
						// filename leads to ERROR_SAVING.
						savePlaylist(Audio626867_PlaylistManager.getLastPlaylist(), workIntent.getStringExtra(EXTRA_FILENAME));
					} else {
						if (ACTION_CANCEL.equals(action)) {
						}
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// Explicitly stop the service.
				stopSelf();
			}
		}
		// The cancel intent is still queued through super, but onHandleIntent does no work for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
