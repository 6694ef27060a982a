/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread. Each
 * job records its progress as a PlaylistStatus, both in a field and in a private SharedPreferences
 * file, so other components can poll it through the static readStatus helpers. Each job reports
 * its result through local broadcasts. A successful load or expand replaces the static
 * currentPlaylist, which later expand and save jobs read instead of taking a playlist from the
 * intent. A cancel request is handled on the main thread in onStartCommand; it sets flags and
 * cancels the loader and expander objects that the worker checks after its long call returns.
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

public class Audio626868_PlaylistManager extends IntentService {

	/**
	 * Actions, broadcast actions and the preferences file name all derive from this prefix, and
	 * getActionPrefix exposes it to receivers.
	 */
	private static final String ACTION_PREFIX = "com.elratix.eljocker.Audio626868.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.elratix.eljocker.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Staleness limit for a load; zero or a negative value turns the age check in loadPlaylist
	 * off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Honoured only together with EXTRA_FILENAME on an expand intent; the save then goes to that
	 * file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Yields "com.elratix.eljocker.Audio626868.PlaylistManager", which is the SharedPreferences file
	 * name.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1); // Remove trailing period from ACTION_PREFIX
	private static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS = "STATUS";

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it
	 * through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for any intent this service
	 * instance handles later.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the most recent worker objects so that onStartCommand and onDestroy can cancel them
	 * from the main thread; savePlaylist also stores its loader here.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Static, so the playlist outlives this service instance; the loaded and expanded broadcast
	 * helpers and setCurrentPlaylist write it, and expand and save jobs read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
	 * helper can use it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio626868_PlaylistManager() {
		super("Audio626868_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name must match a PlaylistStatus
	 * constant, since valueOf rejects any other name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS)) {
			String statusName = prefs.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as busy here and in isBusySaving, because an expand job may load resources
	 * and then save.
	 */
	static boolean isBusyLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusySaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 disables the staleness check, so any saved playlist loads as fresh; load
	 * intents without this extra default to 24 hours instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio626868_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the save in progress is not marked cancelled;
		// the expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once rather than waiting behind the current job; the cancel intent is still passed to
		// super and reaches onHandleIntent, which ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long ageLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
			// An empty or missing name fails at once; broadcastError leaves out a null filename.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, ageLimit);
				// Cancellation is checked after loadPlaylist returns and wins over its result,
				// replacing even FRESH with CANCELLED_LOADING; a cancelled expander left from an
				// earlier job also counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					broadcastPlaylistLoaded(playlist, filename);
				}
				else {
					// A null result carries whatever status loadPlaylist left, such as STALE or
					// NOT_FOUND, in the broadcast.
					broadcastPlaylistNotLoaded(filename);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static field once, so a concurrent setCurrentPlaylist cannot swap the
			// playlist partway through the job.
			Playlist current = currentPlaylist;
			if (current != null) {
				String playlistId = current.id;
				// All four IDs are needed, since 0 is not a resource ID that getStringArray can
				// resolve.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename passes this test because "".equals(null) is false;
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist playlist;
				// Checked before expanding so a cancel that came in earlier skips the resource
				// reads.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				else {
					playlist = expandPlaylist(current, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist before the broadcast, which also makes it the
					// currentPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					if (saveAfterExpanding) {
						// Saving replaces EXPANDED with SAVING, then with SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the static current playlist; a null playlist or filename ends in ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Returns a playlist only when it loads and is fresh. With ageMax 86400000 and a timestamp
	 * 90000000 ms before now, age exceeds the limit, so the status becomes STALE and the method
	 * returns null; a timestamp in the future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long ageMax) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		Playlist playlist = null;
		PlaylistStatus status;
		try {
			// Taken before loading, so the time spent reading the file is not counted in the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// When the load is cancelled or has failed, null is returned and the status is not
			// changed here.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long age = now - loader.timestamp;
				if (ageMax > 0 && (age < 0 || age > ageMax)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			return playlist;
		}
		catch (FileNotFoundException e) {
			// Caught before IOException, of which it is a subclass, so a missing file gets
			// NOT_FOUND instead of ERROR_LOADING.
			status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(status);
		return playlist;
	}

	/**
	 * Returns null when there is no playlist or no Resources. Otherwise a new expander, kept in
	 * the field so it can be cancelled, copies the old playlist's metadata, with folder becoming
	 * path, and builds a new playlist from the four string arrays.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist newPlaylist = null;
		if (playlist != null) {
			Resources res = getResources();
			if (res != null) {
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (expander != null) {
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					Playlist.PlaylistExpander currentExpander = expander;
					currentExpander.author = playlist.author;
					currentExpander.artwork = playlist.artwork;
					currentExpander.description = playlist.description;
					currentExpander.url = playlist.url;
					currentExpander.path = playlist.folder;
					newPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return newPlaylist;
	}

	/**
	 * The loader wrapping the playlist goes into the field, so onDestroy sees SAVING and does not
	 * cancel it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			// The early return keeps a successful save from reaching the error status below.
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PLAYLIST_MANAGER_PREFS_KEY_STATUS, status);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Stored before sending, so receivers calling getCurrentPlaylist already get the new
		// playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status from the last setStatus call, which each caller sets first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components supply the playlist that later expand and save jobs use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
