/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, choosing the work
 * by the intent action. Each step writes its status both to a volatile field and to private shared
 * preferences, so static helpers such as getStatus and isLoading can report progress from any
 * context. The most recent loaded or expanded playlist is kept in a static field, and expand and
 * save work on that playlist, so a load (or setLoadedPlaylist) must come first or they end in
 * ERROR_EXPANDING or ERROR_SAVING. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. A cancel intent is caught in onStartCommand on the main thread, so
 * it can flag work that is already running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio626866_PlaylistManager extends IntentService {
  /**
   * Name of the shared preferences file that holds the status; getPrefix appends a dot to it.
   */
  private static String prefsKey = "com.elratix.eljocker.Audio626866.PlaylistManager";

  /**
   * Shared by every instance in the process; it is replaced after a successful load or expand and
   * is read by expand and save.
   */
  private static Playlist loadedPlaylist = null;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader or
   * expander cancelled while the worker thread is using it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Set only by a cancel intent and never reset, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;

  // Broadcasters
  private LocalBroadcastManager broadcaster;

  public Audio626866_PlaylistManager() {
    super("Audio626866_PlaylistManager");
  }

  /**
   * Builds a load request with a max age of 0, which makes loadPlaylist skip the staleness check.
   * An intent without this extra falls back to ONE_DAY in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio626866_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    return intent;
  }
  
  /**
   * Returns the parsed playlist, or null when the file is stale, missing or unreadable, each with
   * its own status. When the loader was cancelled or failed, it returns null and leaves the status
   * as it was.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if ( loader != null ) {
      try {
        // The time is taken before the load, so the age is measured from the loader's timestamp to
        // the moment the request started.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if ( !(loader.isCancelled() || loader.hasFailed())) {
          long age = now - loader.timestamp;
          // A max age of 0 or less turns this check off. Example: with ONE_DAY (86,400,000 ms) and
          // a timestamp 90,000,000 ms before now, the age exceeds the limit and the result is
          // STALE. A timestamp later than now gives a negative age and is also treated as stale.
          if ( maxAge > 0 && (age < 0 || age > maxAge) ) {
            setStatus(PlaylistStatus.STALE);
            return playlist;            
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service learns of the new playlist before onHandleIntent broadcasts
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
      } catch (FileNotFoundException fnfe) {
        // A missing file is reported as NOT_FOUND rather than as a loading error.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  /**
   * Reads the status last written by setStatus and returns UNKNOWN when nothing has been stored
   * yet.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = wrapper.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
    if ( prefs != null && prefs.contains("STATUS") ) {
      // The stored string is an enum name written by saveStatus, so valueOf maps it back to the
      // enum.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }
  
  public static String getPrefix() {
    return prefsKey + ".";
  }
  
  static void setLoadedPlaylist(Playlist p) {
    loadedPlaylist = p;
  }
  
  /**
   * Writes the playlist to filename and broadcasts PLAYLIST_SAVED. It sets ERROR_SAVING and
   * broadcasts an error when the playlist or filename is null or empty, or when the write throws
   * IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ( playlist == null || filename == null || "".equals(filename) ) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if ( loader == null ) {
      return;
    }
    try {
      loader.save(this, filename);
      
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
      
      return;
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);    
  }
  
  /**
   * Keeps the in-memory status and the stored copy in step. Broadcasts report the field, and the
   * static queries read the preference.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(STATUS, newStatus);
  }
  
  private void broadcastSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcastIntent);
  }
  
  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
    if ( prefs != null ) {
      SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null ) {
        editor.putString(key, value.name());
        // commit writes synchronously, so the status is stored before the worker moves on to its
        // next step.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistID) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ERROR_BROADCAST);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The current status tells receivers which failure occurred, for example ERROR_SAVING or
    // CANCELLED_EXPANDING.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if ( filename != null ) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if ( playlistID != null ) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }
  
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper) {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING ? true : false;
  }
  
  static boolean isLoading(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    
    // An expand in progress is reported as loading as well.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ? true : false;
  }

  static boolean isSaving(ContextWrapper wrapper) {
    PlaylistStatus status = getStatus(wrapper);
    
    // EXPANDING counts here too, since an expand request can end with a save.
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ? true : false;
  }
  
  // @formatter:off
  public static final String ACTION_PREFIX              =
    "com.elratix.eljocker.Audio626866.PlaylistManager.action.";
  public static final String ACTION_LOAD                = ACTION_PREFIX + "LOAD";
  public static final String ACTION_EXPAND              = ACTION_PREFIX + "EXPAND";
  public static final String ACTION_SAVE                = ACTION_PREFIX + "SAVE";
  public static final String ACTION_CANCEL              = ACTION_PREFIX + "CANCEL";
  
  // Broadcast Actions
  public static final String BROADCAST_PREFIX       =
    "com.elratix.eljocker.Audio626866.PlaylistManager.broadcast.";
  public static final String PLAYLIST_LOADED_BROADCAST  = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  public static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  public static final String ERROR_BROADCAST            = BROADCAST_PREFIX + "ERROR";
  public static final String PLAYLIST_EXPANDED_BROADCAST  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  public static final String PLAYLIST_SAVED_BROADCAST  = BROADCAST_PREFIX + "PLAYLIST_SAVED";

  // Extra Input Parameters
  public static final String EXTRA_PREFIX             =
    "com.elratix.eljocker.PlaylistManager.extra.";
  public static final String EXTRA_FILENAME            = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_STATUS              = EXTRA_PREFIX + "STATUS";
  
  public static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  
  /**
   * Equals 86,400,000 ms, the default max age when a load intent has no EXTRA_MAX_AGE_MILLISECS.
   */
  private static final long ONE_DAY = 1000L * 60L * 60L * 24L;
  private static final String STATUS = "STATUS";

  @Override
  public void onCreate() {
    super.onCreate();
    
    // Must be set before any request is handled, since every broadcast goes through it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is left to finish. Only a running or pending load or expand is cancelled
    // when the service is torn down.
    if ( status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) ) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ( expander != null && (expander.isRunning() || expander.isPending()) ) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same IntentService, but it will not hold up anything else.
   * When all requests have been handled, the IntentService stops itself,
   * so you should not call {@link #stopSelf}.
   *
   * @param intent The value passed to {@link
   *               Context#startService(Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
        
        // A missing or empty filename fails at once with ERROR_LOADING, without creating a loader.
        if ( filename == null || "".equals(filename) ) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          
          return;
        }
        
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Checked after the load returns. A cancel flag set during the load, or a loader or
        // expander already marked cancelled, turns the result into CANCELLED_LOADING.
        if ( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if ( playlist != null ) {
          if ( playlist != null ) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The result becomes the playlist that later expand and save requests work on.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }          
        } else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status set by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
          // after a failed or cancelled loader) tells receivers why no playlist came back.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
        }
      } else if ( ACTION_EXPAND.equals(action) ) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist p = null;
        // Copied to a local so the whole request works on one playlist even if the static field
        // changes.
        Playlist loaded = loadedPlaylist;
        if ( loaded != null ) {
          String loadedPlaylistID = loaded.id;
          int filesID       = 0;
          int titlesID      = 0;
          int descriptionsID = 0;
          int trackTypesID  = 0;
          boolean saveAfter = false;
          // Each value is a string-array resource id, and a missing extra leaves 0.
          filesID           = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesID          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsID    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesID      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename also passes this test, so saving can still be requested and then ends
          // in savePlaylist with ERROR_SAVING.
          if ( !"".equals(saveFilename) ) {
            saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          if ( cancelled ) {
          	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          	broadcastError(null, loaded.id);
          	return;
          } else if ( loaded != null ) {
            Resources res = getResources();
            if ( res != null ) {
              // The expander takes its id and name from the loaded playlist. The other metadata is
              // copied below so the expanded playlist keeps it.
              expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
              if ( expander != null ) {
                String[] files        = res.getStringArray(filesID);
                String[] titles       = res.getStringArray(titlesID);
                String[] descriptions = res.getStringArray(descriptionsID);
                String[] types        = res.getStringArray(trackTypesID);
                expander.description = loaded.description;
                expander.author = loaded.author;
                expander.genre = loaded.genre;
                expander.artwork = loaded.artwork;
                expander.path = loaded.folder;
                // The four arrays are passed in the same order: files, titles, descriptions, track
                // types.
                p = expander.expand(files, titles, descriptions, types).build();
              }
            }
          }
          // A cancel from onStartCommand during the expand is reported as CANCELLED_EXPANDING,
          // whatever expand returned.
          if ( expander != null && expander.isCancelled() ) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylistID);
            return;
          }
          if ( p != null ) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(p);
            if ( p != null ) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the loaded one, so a later save request writes the
              // expanded version.
              loadedPlaylist = p;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            if ( saveAfter ) {
              // Runs on this same worker thread before the next queued request starts.
              savePlaylist(p, saveFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, loadedPlaylistID);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ( ACTION_SAVE.equals(action) ) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever was last loaded or expanded; with nothing loaded, this ends in
        // ERROR_SAVING.
        savePlaylist(loadedPlaylist, filename);        
      } else if ( ACTION_CANCEL.equals(action) ) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so it can flag
    // the request already running on the worker.
    if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
    	cancelled = true;
    	if ( loader != null ) {
    	  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ( expander != null ) {
    		expander.cancel();
    	}
    	stopSelf();
    }
    
    // The cancel intent is still passed on, so it is queued like any other and reaches
    // onHandleIntent, where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

}
