/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The resulting playlist is kept in a static field that other classes read and replace through
 * getCurrentPlaylist and setCurrentPlaylist. Each request records a PlaylistStatus through
 * setStatus, which stores it both in a volatile field and in private shared preferences, so the
 * static isLoading, isSaving and isExpanding checks work from any component without a reference to
 * the service. Results go out as local broadcasts, and failure broadcasts carry the current status
 * name. A CANCEL intent is caught in onStartCommand, before it reaches the worker queue, and flags
 * the loader, the expander and the service as cancelled so the request in progress ends early.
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

public class Audio626858_PlaylistManager extends IntentService {
	/**
	 * Shared with the rest of the package; written on the worker thread after a successful load or
	 * expand, and read by getCurrentPlaylist and by the expand and save requests.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * changes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	public Audio626858_PlaylistManager() {
		super("Audio626858_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, so any
	 * successfully read file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio626858_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the file through a new PlaylistLoader kept in the loader field so a cancel can reach
	 * it. Returns the playlist only when the load neither failed nor was cancelled and the file's
	 * timestamp is within maxAgeMillisecs. Otherwise it returns null, with the status set to
	 * STALE, NOT_FOUND or ERROR_LOADING, or left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				// Taken before the load, so the age check measures from when the request started.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed()) {
					final long timediff = (now - loader.timestamp);
					
					// Example: with the one-day default of 86400000 and a file stamped 90000000 ms
					// before now, timediff exceeds the limit and the playlist is marked STALE. A
					// negative timediff, from a timestamp in the future, is also rejected unless
					// the limit is 0 or less.
					if((maxAgeMillisecs <= 0) || ( (timediff >= 0) && (timediff <= maxAgeMillisecs) )) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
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

	/**
	 * Writes the playlist and reports SAVED with a PLAYLIST_SAVED broadcast. A null playlist, or a
	 * null or empty filename, skips the write and reports ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if( (playlist != null) && (filename != null) && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the loader field so that onDestroy sees it; onDestroy does not cancel it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here so the in-memory value and the persisted copy read by
	 * readStatus stay the same.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the worker moves on.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedpreferences = getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
		
		if(sharedpreferences != null) {	
			final SharedPreferences.Editor editor = sharedpreferences.edit();
		
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The extra holds whatever the status field contains now, so callers set the failure status
	 * first. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		
		// EXPANDING counts as loading as well.
		return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		
		// Also reports true while the status is EXPANDING.
		return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}

	/**
	 * Reads the status persisted by saveStatus and returns UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedpreferences = contextWrapper.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
		
		if( (sharedpreferences != null) && sharedpreferences.contains("STATUS") ) {
			status = PlaylistStatus.valueOf( sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.elratix.eljocker.Audio626858.PlaylistManager.";
	}
	
	/**
	 * Name of the private preferences file that holds the STATUS key.
	 */
	private static final String PREFERENCES_TAG = "com.elratix.eljocker.Audio626858.PlaylistManager";
	
	public static final String ACTION_PREFIX = getActionPrefix() + "action.";

	private static final String LOAD_ACTION = ACTION_PREFIX + "LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "SAVE";
	public static final String CANCEL_ACTION = ACTION_PREFIX + "CANCEL";

	public static final String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";

	public static final String PLAYLIST_LOADED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String ERROR_ACTION = BROADCAST_ACTION_PREFIX + "ERROR";
	
	public static final String EXTRA_PREFIX = "com.elratix.eljocker.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	 @Override
	 public void onCreate() {
		 super.onCreate();
		 
		broadcaster = LocalBroadcastManager.getInstance(this);
	 }
	 
	 @Override
	 public void onDestroy() {
		// A loader that is saving is left to finish so the write is not cut off; a running or
		// pending load or expansion is cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if( loader.isRunning() || loader.isPending() ) {
					// Tells the loader to stop
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		 
		if(expander != null) {
			if( expander.isRunning() || expander.isPending() ) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	 }

	/**
	 * Called once per queued intent on a single worker thread, so loads, expansions and saves
	 * never overlap within the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if( (filename != null) && !"".equals(filename) ) {	
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				
					// A cancel during the load wins over any result: a loaded playlist is dropped
					// and CANCELLED_LOADING is broadcast instead.
					if(cancelled || ( (loader != null) && loader.isCancelled() ) || ( (expander != null) && expander.isCancelled() )) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
		    			if(playlist != null) {
							final Intent broadcastIntent = new Intent();
						
							broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast so receivers
							// calling getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcaster.sendBroadcast(broadcastIntent);
		    			}
					} else {
						// The status in this broadcast tells receivers why nothing was loaded, for
						// example STALE or NOT_FOUND.
						final Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;			
				String playlistId = null;
				// Read once into a local so the whole expansion works from one playlist even if
				// setCurrentPlaylist replaces the static field in the meantime.
				final Playlist currPlaylist = currentPlaylist;
				
				if(currPlaylist != null) {
					playlistId = currPlaylist.id;

					// Each id names a string-array resource; missing extras default to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String autoSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the SAVE_AFTER_EXPANDING extra to be true and
					// the filename not to be empty.
					final boolean autoSaveAfterExpanding = (!"".equals(autoSaveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);					
						return;
					} else if(currPlaylist != null) {
						final Resources resources = getResources();

						if(resources != null) {
							// Seeded with the current playlist's id, name, index, modes, position
							// and folder, so these carry over into the expanded playlist.
							expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);

							if(expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.currentIndex = currPlaylist.getCurrentIndex();
								expander.shuffleMode = currPlaylist.shuffleMode;
								expander.repeatMode = currPlaylist.repeatMode;
								expander.position = currPlaylist.position;
								expander.path = currPlaylist.folder;

								// expand receives the four arrays in this order: files, titles,
								// descriptions, track types.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked after the expansion because onStartCommand can
					// cancel the expander while expand runs.
					if( (expander != null) && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the expanded playlist; currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(playlist);

						if(playlist != null) {
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Reuses savePlaylist, which moves the status on to SAVING and then to
						// SAVED or ERROR_SAVING.
						if(autoSaveAfterExpanding) {
							savePlaylist(playlist, autoSaveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds at this point; a null playlist or filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(CANCEL_ACTION.equals(action)) {
				
			}
		}
	}
	
	@Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			
			// Handled here on the main thread because onHandleIntent would only see the CANCEL
			// intent after the current request finished.
			if(CANCEL_ACTION.equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		
		// Every intent, this one included, is still passed on so IntentService queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	 }
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
