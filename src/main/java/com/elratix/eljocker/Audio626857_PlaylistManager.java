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
 * Asynchronously manages playlists: loading, expanding and saving playlists from/to storage.
 */
public class Audio626857_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives a single service instance. Load, expand and setCurrentPlaylist replace
   * it; save and expand read it.
   */
  private static Playlist currentPlaylist = null;

  // save this for broadcasting messages using local broadcasts
  private LocalBroadcastManager broadcaster;

  // current status of the Audio626857_PlaylistManager service
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // current playlist loader, if any (used for loading and for saving)
  private volatile Playlist.PlaylistLoader loader;

  // current playlist expander, if any
  private volatile Playlist.PlaylistExpander expander;

  // set to true once a cancel request has been received
  private volatile boolean cancelled;

  /** Constructor. */
  public Audio626857_PlaylistManager() {
    // The name labels the IntentService worker thread. onHandleIntent runs there one intent at a
    // time, while onStartCommand runs on the main thread.
    super("Audio626857_PlaylistManager");
  }

  /**
   * Creates an intent to load a playlist.
   * @param context context for creating the intent
   * @param filename filename for the playlist to load
   * @return the intent
   */
  static Intent createLoadIntent( final Context context, final String filename ) {
    final Intent intent = new Intent( Audio626857_PlaylistManager.ACTION_LOAD, null,
        context, Audio626857_PlaylistManager.class );
    intent.putExtra( Audio626857_PlaylistManager.EXTRA_FILENAME, filename );
    // A max age of 0 turns off the staleness check, so this intent loads a file of any age.
    // Without the extra, onHandleIntent uses one day.
    intent.putExtra( Audio626857_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );
    return intent;
  }

  /**
   * Tries to load a playlist file and returns it as a playlist.
   * @param filename to filename of the playlist to load
   * @param maxAge playlists stored on internal storage that are older (for which the
   *        diff between the current time and the last modified time are > this amount)
   *        than this will not be loaded
   * @return the loaded playlist, or null if it could not be loaded
   */
  private Playlist loadPlaylist( final String filename, final long maxAge ) {
    Playlist playlist = null;

    // Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
    loader = new Playlist.PlaylistLoader();
    if(null == loader) {
      return playlist;
    }

    try {
      // Time is taken before opening, so the file's age is measured from when the request started.
      final long now = System.currentTimeMillis();
      loader.load( this, filename );
      // A cancelled or failed open returns null and leaves the status unchanged. The caller then
      // reports the cancellation or sends NOT_LOADED.
      if(loader.isCancelled() || loader.hasFailed()) {
        return playlist;
      }

      final long diff = now - loader.timestamp;
      // A negative diff means a modification time ahead of the clock and counts as stale. For
      // example, maxAge 86400000 and a file written 25 hours ago give diff 90000000, so STALE.
      if(maxAge > 0L                           // caller limits file age
         && (diff < 0 || diff > maxAge)) {     // && file age is beyond limit
        setStatus( PlaylistStatus.STALE );
        return playlist;
      }

      playlist = loader.getPlaylist( this );
      setStatus( PlaylistStatus.FRESH );

      // AudioService hears of the playlist before onHandleIntent makes it current and broadcasts
      // it.
      AudioService.onPlaylistLoaded( playlist );
    } catch (FileNotFoundException e) {
      // Must stay ahead of the IOException catch, since FileNotFoundException is a subclass of it.
      setStatus( PlaylistStatus.NOT_FOUND );
    } catch (IOException e) {
      e.printStackTrace();
      setStatus( PlaylistStatus.ERROR_LOADING );
    }

    return playlist;
  }

  /**
   * Reads a persisted PlaylistStatus from shared preferences.
   * @param context context used to find shared preferences
   * @return status as a PlaylistStatus enum
   */
  static PlaylistStatus readStatus( final ContextWrapper context ) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    if(null != prefs && prefs.contains( "STATUS" )) {
      // valueOf throws IllegalArgumentException for a name that is no longer a PlaylistStatus
      // constant, so renaming a constant affects values already stored.
      status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
    }
    return status;
  }

  public static String getActionPrefix() {
    return "com.elratix.eljocker.Audio626857.PlaylistManager.";
  }

  /**
   * Built by a method call, so this is not a compile-time constant; the fields derived from it
   * rely on being declared after it.
   */
  public static final String ACTION_PREFIX = getActionPrefix();

  public static final String ACTION_LOAD //
          = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
  public static final String ACTION_SAVE //
          = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
  public static final String ACTION_EXPAND //
          = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
  public static final String ACTION_CANCEL //
          = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
  public static final String BROADCAST_PLAYLIST_LOADED //
          = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
  public static final String BROADCAST_PLAYLIST_NOT_LOADED //
          = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
  public static final String BROADCAST_PLAYLIST_SAVED //
          = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
  public static final String BROADCAST_PLAYLIST_EXPANDED //
          = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
  public static final String BROADCAST_ERROR //
          = ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$
  public static final String EXTRA_FILENAME //
          = "com.elratix.eljocker.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
  public static final String EXTRA_MAX_AGE_MILLISECS //
          = "com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
  public static final String EXTRA_FILES_RES_ID //
          = "com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
  public static final String EXTRA_TITLES_RES_ID //
          = "com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
  public static final String EXTRA_TRACK_TYPES_RES_ID //
          = "com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
  public static final String EXTRA_DESCRIPTIONS_RES_ID //
          = "com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
  public static final String EXTRA_PLAYLIST_ID //
          = "com.elratix.eljocker.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
  public static final String EXTRA_STATUS //
          = "com.elratix.eljocker.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
  public static final String EXTRA_SAVE_AFTER_EXPANDING //
          = "com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

  /**
   * Drops the trailing dot, so the preferences file is
   * "com.elratix.eljocker.Audio626857.PlaylistManager".
   */
  private static final String PREFS_NAME = ACTION_PREFIX.substring( 0, ACTION_PREFIX.length() - 1 );

  /**
   * Sets the current playlist.
   * @param playlist playlist to be managed by Audio626857_PlaylistManager
   */
  static void setCurrentPlaylist( final Playlist playlist ) {
    Audio626857_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Writes the PlaylistStatus to shared preferences.
   * @param status PlaylistStatus to persist
   */
  private void setStatus( final PlaylistStatus status ) {
    // The field feeds EXTRA_STATUS in broadcasts. The persisted copy is what readStatus and the
    // static isX checks see from other components.
    this.status = status;
    persistStatus( "STATUS", status ); // $NON-NLS-1$
  }

  /**
   * Builds a local broadcast to notify parties that a playlist was saved.
   * @param filename optional name of the saved playlist file
   */
  private void broadcastPlaylistSaved( final String filename ) {
    final Intent intent = new Intent();
    intent.setAction( BROADCAST_PLAYLIST_SAVED );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast( intent );
  }

  /**
   * Persists a PlaylistManager status in shared preferences.
   * @param property key under which the status is stored
   * @param status status to persist
   */
  private void persistStatus( final String property, final PlaylistStatus status ) {
    final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    if(null != prefs) {
      SharedPreferences.Editor settings = prefs.edit();
      if(null != settings) {
        settings.putString( property, status.name() );
        // commit() blocks until written. setStatus runs only on the worker thread, so the status
        // is stored before the step after it starts.
        settings.commit();
      }
    }
  }

  /**
   * Builds a local broadcast to notify parties that an error occurred.
   * @param filename name of file with the error
   * @param playlistId internal playlist ID
   */
  private void broadcastError( final String filename, final String playlistId ) {
    final Intent intent = new Intent();
    intent.setAction( BROADCAST_ERROR );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    // Sends the status as it is now, so callers set the error status before calling this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if(filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast( intent );
  }

  /**
   * Returns the last loaded or expanded playlist.
   * @return playlist currently being managed by Audio626857_PlaylistManager
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  /**
   * Returns true if the  Audio626857_PlaylistManager was last known to be expanding a
   * playlist.
   * @param context context used to read persisted status
   * @return true if the last known status was EXPANDING
   */
  static boolean isExpanding( final ContextWrapper context ) {
    // These read the persisted status, not the field, so a status left by an earlier run that
    // stopped without a final update still counts.
    final PlaylistStatus status = Audio626857_PlaylistManager.readStatus( context );
    return (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if the manager was last known to be loading or expanding
   * a playlist.
   * @param context context used to read persisted status
   * @return true if the  Audio626857_PlaylistManager was last known to be loading or expanding
   */
  static boolean isLoading( final ContextWrapper context ) {
    final PlaylistStatus status = Audio626857_PlaylistManager.readStatus( context );
    // LOADING or EXPANDING. isBusy below counts SAVING and EXPANDING instead, so a load alone is
    // not busy.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if the manager was last known to be busy saving or
   * expanding a playlist.
   * @param context context used to read persisted status
   * @return true if the  Audio626857_PlaylistManager was last known to be busy
   */
  static boolean isBusy( final ContextWrapper context ) {
    final PlaylistStatus status = Audio626857_PlaylistManager.readStatus( context );
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any intent is handled; every broadcast method depends on it.
    broadcaster = LocalBroadcastManager.getInstance( this );
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING, the loader is writing a file and is not cancelled. A running
    // expander is cancelled regardless.
    if(status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if(null != expander && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent( final Intent intent ) {
    if(null == intent) {
      return;
    }

    final String action = intent.getAction();

    if( ACTION_LOAD.equals( action ) ) {
      // Set before validation, so a missing filename moves the status from LOADING to
      // ERROR_LOADING.
      setStatus( PlaylistStatus.LOADING );

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // one (1) day
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      Playlist playlist = null;

      if(null == filename || "".equals( filename )) { // $NON-NLS-1$
        setStatus( PlaylistStatus.ERROR_LOADING );
        broadcastError( filename, null );
        return;
      }

      playlist = loadPlaylist( filename, maxAge );

      // cancelled is never cleared in this class, so after a cancel every later load on this
      // instance reports CANCELLED_LOADING, even a successful one.
      if(cancelled
         || (null != loader && loader.isCancelled())
         || (null != expander && expander.isCancelled())) {
        setStatus( PlaylistStatus.CANCELLED_LOADING );
        broadcastError( filename, null );

      } else if(null == playlist) {
        final Intent responseIntent = new Intent();
        responseIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
        responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
        // the open failed.
        responseIntent.putExtra( EXTRA_STATUS, status.name() );
        responseIntent.putExtra( EXTRA_FILENAME, filename );
        broadcaster.sendBroadcast( responseIntent );

      } else {
        // only the playlist ID is broadcast; the playlist itself is kept here
        if(null != playlist) {
          final Intent responseIntent = new Intent();
          responseIntent.setAction( BROADCAST_PLAYLIST_LOADED );
          responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
          // keep the loaded playlist as the current one
          currentPlaylist = playlist;
          responseIntent.putExtra( EXTRA_FILENAME, filename );
          // Receivers get only the ID and fetch the playlist through getCurrentPlaylist.
          responseIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
          broadcaster.sendBroadcast( responseIntent );
        }
      }

    } else if( ACTION_EXPAND.equals( action ) ) {
      setStatus( PlaylistStatus.EXPANDING );
      // copy existing attributes and add on track info
      final Playlist currentPlaylist = Audio626857_PlaylistManager.getCurrentPlaylist();
      // This local shadows the static field and keeps the pre-expansion playlist after the field
      // is replaced below.
      if(null == currentPlaylist) {
        setStatus( PlaylistStatus.ERROR_EXPANDING );
        broadcastError( null, null );
        return;
      }
      final String id = currentPlaylist.id;
      // Each resource ID defaults to 0, which is not a valid resource. getStringArray throws
      // Resources.NotFoundException unless all four are sent.
      final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
      final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
      final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
      final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
      // if the user wants to save the expanded playlist
      final String filename = intent.getStringExtra( EXTRA_FILENAME );
      // if true, then save after expanding
      final boolean saveExpandedPlaylist = !"".equals( filename )
          && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
      Playlist expandedPlaylist = null;

      // bail out if cancelled
      if(cancelled) {
        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
        broadcastError( null, currentPlaylist.id );
        return;

      } else if(null != currentPlaylist) {
        final Resources r = getResources();
        if(null != r) {
          // Stored in the field so a cancel on the main thread can reach it mid-expansion.
          expander = new Playlist.PlaylistExpander( currentPlaylist.id,
                                                    currentPlaylist.name );
          if(null != expander) {
            String[] files = r.getStringArray( filesResId );
            String[] titles = r.getStringArray( titlesResId );
            String[] descriptions = r.getStringArray( descriptionsResId );
            String[] trackTypes = r.getStringArray( trackTypesResId );
            // copy the current playlist's attributes onto the expander
            expander.description = currentPlaylist.description;
            expander.genre = currentPlaylist.genre;
            expander.author = currentPlaylist.author;
            expander.url = currentPlaylist.url;
            expander.path = currentPlaylist.folder;
            expandedPlaylist = expander.expand( files, titles,
                descriptions, trackTypes ).build();
          }
        }
      }

      // Checked before the result, so a cancel reports CANCELLED_EXPANDING even if expand returned
      // a playlist.
      if(null != expander && expander.isCancelled()) {
        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
        broadcastError( null, id );

      } else if(null != expandedPlaylist) {
        setStatus(PlaylistStatus.EXPANDED);

        // Receives the expanded playlist; the field switches only below.
        AudioService.onPlaylistExpanded( expandedPlaylist );

        if(null != expandedPlaylist) {
          final Intent responseIntent = new Intent();
          responseIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
          responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
          // keep the expanded playlist as the current one
          Audio626857_PlaylistManager.currentPlaylist = expandedPlaylist;
          responseIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
          broadcaster.sendBroadcast( responseIntent );
        }

        // A null filename passes the empty-string test, so with the flag set savePlaylist reports
        // ERROR_SAVING. The status then runs EXPANDED, SAVING, then SAVED or ERROR_SAVING.
        if(saveExpandedPlaylist) {
          savePlaylist( expandedPlaylist, filename );
        }

      } else {
        setStatus( PlaylistStatus.ERROR_EXPANDING );
        broadcastError( null, id );
      }

    } else if( ACTION_SAVE.equals( action ) ) {
      setStatus( PlaylistStatus.SAVING );
      // Saves whatever playlist is current; if there is none, the status becomes ERROR_SAVING.
      savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );

    } else if( ACTION_CANCEL.equals( action ) ) {
      // already handled in onStartCommand()
    }
  }

  @Override
  public int onStartCommand( final Intent intent, final int flags, final int startId ) {
    // cancel requests are handled immediately instead of waiting in the queue
    if(intent != null && ACTION_CANCEL.equals( intent.getAction() )) {
      // Runs on the main thread while the worker may be busy. The volatile fields let the worker
      // see the cancel.
      cancelled = true;
      if(null != loader) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if(null != expander) {
        expander.cancel();
      }
      // stopSelf leads to onDestroy, which checks the loader and expander again.
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent ignores it when reached.
    return super.onStartCommand( intent, flags, startId );
  }

  /**
   * Tries to save a playlist to storage.
   * @param playlist playlist to save
   * @param filename name of file to save to
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    IOException exception = null;

    // Checked before SAVING is set, so bad input goes straight to ERROR_SAVING.
    if(null == playlist || null == filename || "".equals( filename )) { // $NON-NLS-1$
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename, null );
      return;
    }

    setStatus( PlaylistStatus.SAVING );
    // Replaces any load loader. onDestroy skips cancelling it while the status is SAVING.
    loader = new Playlist.PlaylistLoader( playlist );
    if(null == loader) {
      return;
    }
    try {
      loader.save( this, filename );
      // SAVED is stored before the broadcast, so receivers that read the status see it.
      setStatus( PlaylistStatus.SAVED );
      broadcastPlaylistSaved( filename );
    } catch (IOException e) {
      exception = e;
      e.printStackTrace();
    }

    // The exception is kept so the error is reported after the try block.
    if(exception != null) {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename, null );
    }
  }
}
