/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a status both in a volatile
 * field and in private SharedPreferences, so other components can query it through the static
 * helpers without binding to the service. Load reads a file through a PlaylistLoader and keeps it
 * only if its timestamp is within a maximum age. Expand builds a new playlist from the static
 * current playlist plus four string-array resources, and may then save it. Cancel requests arrive
 * through onStartCommand on the main thread and only set flags that the worker checks, which is
 * why the shared fields are volatile.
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
  * @see com.elratix.eljocker.Playlist.PlaylistLoader
  * @see com.elratix.eljocker.Playlist.PlaylistExpander
  */
public class Audio626864_PlaylistManager extends IntentService
{
    /**
     * Set by a cancel request on the main thread and read by the worker thread; nothing in this
     * class clears it, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts send its name and
     * onDestroy reads it to decide whether to cancel the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the most recent load or save; each call replaces it, so cancellation only reaches
     * the latest one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; successful load and expand broadcasts set it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX = "com.elratix.eljocker.Audio626864.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.elratix.eljocker.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Name of the private preference file that holds the persisted status under STATUS_STORE_KEY.
     */
    private static final String STORE_PREF = "com.elratix.eljocker.Audio626864.PlaylistManager";

    private static final String STATUS_STORE_KEY = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
        + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
        + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    public Audio626864_PlaylistManager() { super(Audio626864_PlaylistManager.class.getSimpleName()); }

    /**
     * Returns UNKNOWN when the key has never been written; within this class only storeStatus
     * writes the key, always with an enum constant name, so valueOf gets a valid name.
     */
    static PlaylistStatus getStatus(ContextWrapper parent)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences store = parent.getSharedPreferences(STORE_PREF, MODE_PRIVATE);

        if ((store != null) && store.contains(STATUS_STORE_KEY))
        {
            status = PlaylistStatus.valueOf(store.getString(STATUS_STORE_KEY,
                status.name()));
        }

        return status;
    }

    /**
     * The max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
     * extra the handler would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intentLoad = new Intent(ACTION_LOAD, null, context,
            Audio626864_PlaylistManager.class);
        intentLoad.putExtra(EXTRA_FILENAME, fileName);
        intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return(intentLoad);
    }

    /**
     * EXPANDING also counts as loading here, and isSaving counts it too, since an expand can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper parent)
    {
        PlaylistStatus status = getStatus(parent);
        return(
            (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING) );
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    static boolean isSaving(ContextWrapper parent)
    {
        PlaylistStatus status = getStatus(parent);
        return(
            (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isExpanding(ContextWrapper parent)
    {
        PlaylistStatus status = getStatus(parent);
        return(status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled; every send method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService queues intents and handles them one after another, so a cancel left to
     * onHandleIntent would only run after the current job; here it takes effect at once on the
     * main thread. The intent is still passed to super and queued, and onHandleIntent then does
     * nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName, playlistID;

        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Set before the file name is checked, so isLoading reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

                // A null name produces an error broadcast without the file name extra, because
                // sendError leaves out null values.
                if ((fileName == null) || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist came back, and CANCELLED_LOADING overwrites the FRESH or STALE
                    // status set by loadPlaylist.
                    if (cancelled
                        || (loader != null) && loader.isCancelled()
                        || (expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(fileName, null);
                    }
                    else if (playlist != null) sendPlaylistLoaded(playlist, fileName);
                    else sendPlaylistNotLoaded(fileName);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Local copy, so a concurrent setCurrentPlaylist cannot change the playlist
                // mid-expand.
                Playlist playlistToExpand = currentPlaylist;
                Playlist playlist = null;
                boolean save = false;

                if (playlistToExpand != null)
                {
                    playlistID = playlistToExpand.id;

                    // Resource ids of the four string arrays passed to the expander; each defaults
                    // to 0 when the extra is absent.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the flag is set and the name is not empty; a null name
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) save = true;

                    // A cancel that arrived before expanding starts sends CANCELLED_EXPANDING at
                    // once; the !cancelled test below keeps this case from sending a second error.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistToExpand.id);
                    }
                    else if (playlistToExpand != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            expander = new Playlist.PlaylistExpander(
                                playlistToExpand.id, playlistToExpand.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // The new playlist inherits the source playlist's metadata, and
                                // the source's folder becomes the expander's path.
                                expander.description = playlistToExpand.description;
                                expander.genre = playlistToExpand.genre;
                                expander.author = playlistToExpand.author;
                                expander.artwork = playlistToExpand.artwork;
                                expander.path = playlistToExpand.folder;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // As with load, a cancelled expander takes precedence over a built playlist.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistID);
                    }
                    else if (playlist != null)
                    {
                        // AudioService is told before the broadcast; sendPlaylistExpanded then
                        // makes this the current playlist, and the save that may follow writes
                        // this same object.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) sendPlaylistExpanded(playlist);
                        if (save) savePlaylist(playlist, fileName);
                    }
                    else if (!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or name is
                // missing.
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // This is handled by onStartCommand() which calls stopSelf()
            }
        }
    }

    /**
     * Runs when the service stops, including after stopSelf from a cancel; it only flags the
     * loader and expander, and the worker thread notices the flags.
     */
    @Override
    public void onDestroy()
    {
        // Don't cancel saving.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
            && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();

        super.onDestroy();
    }

    /**
     * Returns null unless the file loaded and is fresh enough. The time is taken before loading,
     * so age is measured from the start of the load. Example: max age 86400000 and a timestamp two
     * hours earlier give timeDiff 7200000, so the playlist is kept; a timestamp later than now
     * gives a negative timeDiff, which is STALE unless max age is 0 or less.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                // On cancel or failure the status stays LOADING, and onHandleIntent decides what
                // to report.
                if (loader.isCancelled() || loader.hasFailed()) return(playlist);

                long timeDiff = now - loader.timestamp;

                if ((maxAgeMillis <= 0L)
                    || ((timeDiff >= 0L) && (timeDiff <= maxAgeMillis)))
                {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else setStatus(PlaylistStatus.STALE);
            }
            catch (FileNotFoundException fnfe)
            {
                // Caught before IOException because FileNotFoundException is a subclass of it; a
                // missing file is reported as NOT_FOUND and nothing is printed.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    /**
     * Used both by the save action and by expand when saving after expanding; the playlist must be
     * non-null and the name non-empty.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist == null) || (fileName == null) || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy sees this saving loader and leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null)
        {
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(fileName);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(fileName, null);
            }
        }
    }

    /**
     * commit writes the preference synchronously, so a getStatus call made right after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus(STATUS_STORE_KEY, status);
    }

    /**
     * Sets the current playlist before broadcasting, so receivers can fetch it with
     * getCurrentPlaylist.
     */
    private void sendPlaylistLoaded(Playlist playlist, String fileName)
    {
        if (playlist == null) return;

        Intent intentPlaylistLoaded = new Intent();
        intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, fileName);
        intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intentPlaylistLoaded);
    }

    private void sendPlaylistExpanded(Playlist playlist)
    {
        if (playlist == null) return;

        Intent intentPlaylistExpanded = new Intent();
        intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intentPlaylistExpanded);
    }

    private void sendPlaylistNotLoaded(String fileName)
    {
        Intent intentPlaylistNotLoaded = new Intent();
        intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intentPlaylistNotLoaded);
    }

    private void sendPlaylistSaved(String fileName)
    {
        Intent intentPlaylistSaved = new Intent();
        intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        intentPlaylistSaved.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intentPlaylistSaved);
    }

    /**
     * The status comes from the field, so callers must call setStatus before this.
     */
    private void sendError(String fileName, String playlistID)
    {
        Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) intentError.putExtra(EXTRA_FILENAME, fileName);
        if (playlistID != null) intentError.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(intentError);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences store = getSharedPreferences(STORE_PREF, MODE_PRIVATE);

        if (store != null)
        {
            SharedPreferences.Editor writer = store.edit();

            if (writer != null)
            {
                writer.putString(key, status.name());
                writer.commit();
            }
        }
    }
}
