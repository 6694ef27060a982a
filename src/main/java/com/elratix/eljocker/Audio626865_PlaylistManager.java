/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the action: LOAD reads a saved playlist
 * through PlaylistLoader and checks its age, EXPAND builds a new playlist from string-array
 * resources through PlaylistExpander, and SAVE writes the current playlist to a file. Every status
 * change goes both to a volatile field and to SharedPreferences, so the static isLoading,
 * isExpanding and isSaving helpers can read it without a service instance. The static
 * currentPlaylist is shared between the actions: LOAD and EXPAND replace it on success, while
 * EXPAND and SAVE read it, so a successful load or setCurrentPlaylist has to come first. CANCEL is
 * caught in onStartCommand, which flags the running loader or expander and stops the service.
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

public class Audio626865_PlaylistManager extends IntentService
{
  /**
   * Holds the last value passed to setStatus, which broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast send as the reason. The fields here are volatile because onStartCommand and
   * onDestroy read or change them on the main thread while onHandleIntent runs on the worker
   * thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader serializer;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives each service instance and is reachable through getCurrentPlaylist and
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio626865_PlaylistManager()
  {
    super("Audio626865_PlaylistManager");
  }

  /**
   * Passes a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age. A
   * LOAD intent built without this extra gets the one-day default in onHandleIntent (86400000 ms =
   * 24 × 60 × 60 × 1000).
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.elratix.eljocker.Audio626865.PlaylistManager.action.LOAD", null, context, Audio626865_PlaylistManager.class);
    intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null on cancel, loader failure, a stale file, a missing file or an IO error, and sets
   * STALE, NOT_FOUND or ERROR_LOADING to match. The cancel and failure path sets no status, so
   * LOADING from onHandleIntent stays in place. The time is taken before the load, so the age is
   * measured from the start of the load. For example, with maxAgeMillis 86400000 and a timestamp
   * 90000000 ms old, age is greater than the maximum and the result is STALE with null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    // Stored in the field rather than a local so that onStartCommand and onDestroy can mark it
    // cancelled while the load is running.
    this.serializer = new Playlist.PlaylistLoader();
    if (this.serializer != null)
      try
      {
        long now = System.currentTimeMillis();
        this.serializer.load(this, filename);
        if ((this.serializer.isCancelled()) || (this.serializer.hasFailed()))
        {
          playlist = null;
        }
        else
        {
          long age = now - this.serializer.timestamp;
          // A non-positive max age accepts a saved playlist of any age
          if ((maxAgeMillis > 0L) && ((age < 0) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }
          else
          {
            playlist = this.serializer.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before onHandleIntent stores it in
            // currentPlaylist and sends the broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  /**
   * Reads the persisted status, so the result reflects the last setStatus from any service
   * instance. It returns UNKNOWN when nothing has been stored yet, and Enum.valueOf throws if the
   * stored string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.elratix.eljocker.Audio626865.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return storedStatus;
  }

  /**
   * Matches the start of the action and broadcast strings used here, but not the extra keys, which
   * use a different prefix.
   */
  public static String getPrefix()
  {
    return "com.elratix.eljocker.Audio626865.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING. An IOException
   * falls through to the same error path. Only a successful save returns early, after SAVED and
   * its broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.serializer = new Playlist.PlaylistLoader(playlist);
      if (this.serializer == null)
        return;
      try
      {
        this.serializer.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field and the stored copy together, so this instance and the static helpers see
   * the same value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.elratix.eljocker.Audio626865.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit() writes synchronously on the worker thread, so a status query made right after
   * setStatus already sees the new value.
   */
  private void putStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.elratix.eljocker.Audio626865.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra carries the current status as the failure reason. FILENAME and PLAYLIST_ID
   * are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.elratix.eljocker.Audio626865.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.elratix.eljocker.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * This helper and the two below read the stored status and not the instance field, so any
   * ContextWrapper can ask without a bound service.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    boolean result = false;
    if (readStatus(wrapper) == PlaylistStatus.EXPANDING)
      result = true;
    return result;
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    boolean result = false;
    PlaylistStatus storedStatus = readStatus(wrapper);
    if ((storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING))
      result = true;
    return result;
  }

  /**
   * EXPANDING counts as saving as well, because an expand may end in a save.
   */
  static boolean isSaving(ContextWrapper wrapper)
  {
    boolean result = false;
    PlaylistStatus storedStatus = readStatus(wrapper);
    if ((storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING))
      result = true;
    return result;
  }

  /**
   * The broadcast manager must exist before any broadcast. IntentService calls onCreate before it
   * delivers intents.
   */
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A running load is cancelled, but not while the status is SAVING, so a save in progress is not
   * flagged as cancelled. A pending or running expansion is cancelled in every case.
   */
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.serializer != null) && ((this.serializer.isPending()) || (this.serializer.isRunning())))
      this.serializer.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * IntentService calls this on its single worker thread, one queued intent at a time, so LOAD,
   * EXPAND and SAVE never overlap within one instance.
   */
  protected void onHandleIntent(Intent intent)
  {
if (intent != null)
{
        String action = intent.getAction();
        if ("com.elratix.eljocker.Audio626865.PlaylistManager.action.LOAD".equals(action))
        {
        // LOADING is set before the filename is checked, so isLoading reports true for the whole
        // request, including the error path.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename)))
                {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load, so a cancel that arrives mid-load is
                    // reported as CANCELLED_LOADING even if a playlist was read. This class never
                    // resets cancelled for this instance.
                    if ((this.cancelled == true) || ((this.serializer != null) && (this.serializer.isCancelled() == true)) || ((this.expander != null) && (this.expander.isCancelled() == true)))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                        else if (playlist != null)
                        {
            Intent broadcast = new Intent();
            broadcast.setAction("com.elratix.eljocker.Audio626865.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            broadcast.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.elratix.eljocker.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        else
                        {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.elratix.eljocker.Audio626865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // The status sent here is STALE, NOT_FOUND or ERROR_LOADING. It
                                // stays LOADING when the loader failed without throwing.
                                broadcast.putExtra("com.elratix.eljocker.PlaylistManager.extra.STATUS", this.status.name());
                                broadcast.putExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME", filename);
                                this.broadcastManager.sendBroadcast(broadcast);
                        }
                }

        }
        else if ("com.elratix.eljocker.Audio626865.PlaylistManager.action.EXPAND".equals(action))
        {
        setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field, used for the rest of this expansion even if the
                // field changes.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null)
                {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                }
                else
                {
                        String playlistId = sourcePlaylist.id;
                        Playlist newPlaylist = null;
                        int trackFilesResId = intent.getIntExtra("com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID", 0);
                        int trackTitlesResId = intent.getIntExtra("com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID", 0);
                        int trackDescrsResId = intent.getIntExtra("com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                        int trackTypesResId = intent.getIntExtra("com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                        String filename = intent.getStringExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME");
                        // The flag counts only when the filename is not the empty string. A null
                        // filename still passes this check, and savePlaylist then reports
                        // ERROR_SAVING.
                        boolean saveAfterExpanding = "".equals(filename) != true && intent.getBooleanExtra("com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        // A cancel flagged before the expansion starts reports CANCELLED_EXPANDING
                        // with the source id and returns at once.
                        if (this.cancelled == true)
                        {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, sourcePlaylist.id);
                                return;
                        }
                        else if (sourcePlaylist != null)
                        {
                                Resources resources = getResources();
                                if (resources != null)
                                {
                                        // Stored in the field so that a CANCEL handled in
                                        // onStartCommand can reach it during expand().
                                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                                        if (this.expander != null)
                                        {
                                                String[] files = resources.getStringArray(trackFilesResId);
                        String[] titles = resources.getStringArray(trackTitlesResId);
                        String[] descriptions = resources.getStringArray(trackDescrsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The new playlist keeps the folder, name, description and default track
                        // type of the source. Only the track arrays come from the resources.
                        this.expander.path = sourcePlaylist.folder;
                        this.expander.name = sourcePlaylist.name;
                        this.expander.description = sourcePlaylist.description;
                        this.expander.trackType = sourcePlaylist.trackType;
                        newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                        }
                                }
                        }
                        // Runs after every branch above, so an early cancel is still followed by an error report
                        if ((this.expander != null) && (this.expander.isCancelled() == true))
                        {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, playlistId);
                        }
                        else if (newPlaylist == null)
                        {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                        }
                        else
                        {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService receives the new playlist before currentPlaylist is
                                // replaced and the broadcast is sent.
                                AudioService.onPlaylistExpanded(newPlaylist);
                                if (newPlaylist != null)
                                {
                                        Intent broadcast = new Intent();
                                        broadcast.setAction("com.elratix.eljocker.Audio626865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                        broadcast.addCategory("android.intent.category.DEFAULT");
                                        currentPlaylist = newPlaylist;
                                        broadcast.putExtra("com.elratix.eljocker.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                        this.broadcastManager.sendBroadcast(broadcast);
                                }
                                if (saveAfterExpanding)
                                {
                                        // The save overwrites EXPANDED with SAVED or ERROR_SAVING,
                                        // so the final stored status comes from the save.
                                        savePlaylist(newPlaylist, filename);
                                }
                        }

                }

        }
        else if ("com.elratix.eljocker.Audio626865.PlaylistManager.action.SAVE".equals(action))
        {
                // savePlaylist sets SAVING again itself. It reports ERROR_SAVING if no playlist
                // has been loaded or expanded yet.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.elratix.eljocker.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
        }
        else if ("com.elratix.eljocker.Audio626865.PlaylistManager.action.CANCEL".equals(action))
        {
                // Cancellation is handled in onStartCommand
        }
}
  }

  /**
   * Runs on the main thread as soon as an intent arrives, before it joins the worker queue, so a
   * CANCEL reaches a loader or expander that is still running. The CANCEL intent is still queued
   * by super and later reaches the empty branch in onHandleIntent. stopSelf() asks the service to
   * stop, which also leads to onDestroy.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.elratix.eljocker.Audio626865.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.serializer != null)
        this.serializer.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
