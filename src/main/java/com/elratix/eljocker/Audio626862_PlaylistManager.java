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
 * An {@link IntentService} subclass for loading {@link Playlist} instances and broadcasting
 * the results to other components in the application through a {@link BroadcastReceiver}.
 * Expand and save requests are also handled for the same loaded playlist.
 */
public class Audio626862_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it to
	 * receivers, so changing it renames all of them.
	 */
	private static final String ACTION_PREFIX = "com.elratix.eljocker.Audio626862.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.elratix.eljocker.PlaylistManager.extra.";

	/**
	 * setStatus writes and getStatus reads under this name, so both must use the same file for
	 * other components to see the status.
	 */
	private static final String PREFS_NAME = "com.elratix.eljocker.Audio626862.PlaylistManager";

	private static final String PROP_STATUS = "STATUS";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000. This is the default maximum age when a load intent carries
	 * no EXTRA_MAX_AGE_MS.
	 */
	private static final long ONE_DAY_MS = 86400000L;

	/**
	 * Broadcast notifying that a playlist was successfully loaded from a file.
	 */
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast notifying that a playlist was successfully saved to a file.
	 */
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast notifying that a playlist could not be loaded.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast notifying that a playlist was successfully expanded.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast notifying that an error occurred or a request was cancelled.
	 */
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Action for dispatching an asynchronous load request.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action for dispatching an asynchronous expand request.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action for dispatching an asynchronous save request.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action for cancelling pending requests.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Static, so it outlives a single service instance while the process lives; load and expand
	 * set it, and save and expand read it.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent. Once true, it stays true for this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	/*
	 * The playlist status for interacting with the UI.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio626862_PlaylistManager() {
		super("Audio626862_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the staleness check, so a saved playlist of any age is
	 * accepted. An absent extra would instead mean one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio626862_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or hits an IOException.
	 * Cancellation or failure without an exception leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {

			try {
				// Age is measured from before the load. With lastModified two hours earlier, age
				// is 7,200,000 ms; against one day (86,400,000) the playlist is fresh.
				long timestamp = System.currentTimeMillis();
				this.playlistLoader.load(this, fileName);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					long playlistAgeMs = timestamp - this.playlistLoader.timestamp;
					// A negative age, from a modification time later than now, also counts as
					// stale.
					if (maxAgeMillis > 0L && (playlistAgeMs < 0L || playlistAgeMs > maxAgeMillis)) {
						// A saved playlist older than the maximum age is considered "stale"
						// and no playlist is returned.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/*
	 * Gets the last {@link PlaylistStatus} reported by the {@link Audio626862_PlaylistManager} and
	 * persisted in {@link SharedPreferences}.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PROP_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(preferences.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns the action prefix for creating broadcast {@link Intent} objects.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/*
	 * Directly set the loaded playlist previously loaded by this service.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// Nothing is written for a null playlist or a null or empty filename; receivers get
		// ERROR_SAVING through the error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING must be set before the write starts, because onDestroy leaves the loader
		// uncancelled while this status holds.
		setStatus(PlaylistStatus.SAVING);
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader == null) return;

		try {
			this.playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/*
	 * Sets the playlist status and persists it in SharedPreferences so that other
	 * components can read it.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first, so broadcastError and the failure broadcast read the new
		// status.
		this.status = status;
		persistStatus(PROP_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS tells receivers which error or cancellation occurred. Filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The loaded {@link Playlist} object.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Tests whether or not the default playlist manager is in the process of expanding the
	 * loaded playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests whether or not the default playlist manager is in the process of loading, or expanding,
	 * a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests whether or not the default playlist manager is in the process of saving or expanding
	 * a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set here, since every broadcast on the worker thread uses it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a running or pending load unless a save is in progress, so a save can finish
	 * writing. A running or pending expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {

		// do an orderly shutdown
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null
				&& (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending()))
			this.playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent is ignored.
		if (intent == null) return;

		final String action = intent.getAction();

		// load a playlist
		if (ACTION_LOAD.equals(action)) {

			// mark as loading
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An absent max age defaults to one day; 0 accepts any age.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MS, ONE_DAY_MS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

			} else {

				final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked first, so even a successfully loaded playlist is
				// discarded and reported as CANCELLED_LOADING.
				if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
						(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				} else if (playlist == null) {

					// notify that the playlist could not be loaded
					Intent failureIntent = new Intent();
					failureIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading failed, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					failureIntent.putExtra(EXTRA_STATUS, this.status.name());
					failureIntent.putExtra(EXTRA_FILENAME, filename);
					this.localBroadcastManager.sendBroadcast(failureIntent);

				} else if (playlist != null) {

					// notify that the playlist was loaded successfully
					Intent successIntent = new Intent();
					successIntent.setAction(ACTION_PLAYLIST_LOADED);
					successIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers calling getLoadedPlaylist see the
					// new playlist.
					loadedPlaylist = playlist;
					successIntent.putExtra(EXTRA_FILENAME, filename);
					successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.localBroadcastManager.sendBroadcast(successIntent);

				}
			}

		/*
		 * Expand the current loaded playlist with the tracks
		 * described by the given array resources.
		 */
		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			Playlist existingPlaylist = loadedPlaylist;
			if (existingPlaylist != null) {

				String id = existingPlaylist.id;

				// files array resource
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

				// titles array resource
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

				// descriptions array resource
				int descsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

				// track types array resource
				int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// filename used to save the expanded playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A save happens only when the flag is true and the filename is not empty. A null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveExpanded = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylist.id);
					return;
				} else {
					if (existingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {

							// The expander takes only id and name, so author, description, genre
							// and folder are copied over below to carry them into the expanded
							// playlist.
							this.playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.name);
							if (this.playlistExpander != null) {

								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descs = resources.getStringArray(descsResourceId);
								String[] types = resources.getStringArray(typesResourceId);

								this.playlistExpander.name = existingPlaylist.name;
								this.playlistExpander.author = existingPlaylist.author;
								this.playlistExpander.description = existingPlaylist.description;
								this.playlistExpander.genre = existingPlaylist.genre;
								this.playlistExpander.path = existingPlaylist.folder;

								expandedPlaylist = this.playlistExpander
										.expand(files, titles, descs, types)
										.build();
							}
						}
					}
				}

				// A cancellation during expansion discards any built playlist.
				if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else {

					// notify that the playlist was expanded
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandSuccessIntent = new Intent();
							expandSuccessIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers see the expanded
							// playlist.
							loadedPlaylist = expandedPlaylist;
							expandSuccessIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.localBroadcastManager.sendBroadcast(expandSuccessIntent);
						}
						// Saving runs after the expanded broadcast; the status moves from EXPANDED
						// to SAVING, then to SAVED or ERROR_SAVING.
						if (saveExpanded) savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		/*
		 * Save the current loaded playlist.
		 */
		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

		} else if (ACTION_CANCEL.equals(action)) {

			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy with an earlier request. The CANCEL branch in onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.playlistLoader != null)
					this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
