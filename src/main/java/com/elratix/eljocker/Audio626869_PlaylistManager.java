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
 * An {@link IntentService} subclass for handling asynchronous load, expand, save and
 * cancel request in a service on a separate handler thread.
 */
public class Audio626869_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.elratix.eljocker.Audio626869.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.elratix.eljocker.Audio626869.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.elratix.eljocker.Audio626869.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.elratix.eljocker.Audio626869.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.elratix.eljocker.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.elratix.eljocker.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.elratix.eljocker.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.elratix.eljocker.Audio626869.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.elratix.eljocker.Audio626869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.elratix.eljocker.Audio626869.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.elratix.eljocker.Audio626869.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR =
            "com.elratix.eljocker.Audio626869.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_MANAGER_PREFS =
            "com.elratix.eljocker.Audio626869.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREF_STATUS = "STATUS";


    // Background loader and expander
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    // Transient flag for cancelling the PlaylistManager service
    private volatile boolean cancelRequested;
    // Current playlist
    private static Playlist currentPlaylist;
    // Playlist status, tracks progress and errors
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // A {@link LocalBroadcastManager} used for sending local broadcasts to whoever will listen
    private LocalBroadcastManager broadcastManager;


    /**
     * Creates the playlist load intent and populates required intent extras.
     *
     *@param context      Context used to create the intent
     *@param playlistFile File the playlist is to be loaded from
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio626869_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFile);
        // Zero turns the age check off in loadPlaylist. Without this extra, onHandleIntent falls
        // back to 86400000 ms (24 h), so callers using this factory load a saved playlist however
        // old it is.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads the playlist from the specified file.
     *
     *@param  aPlaylistFile Storage file containing the playlist.
     *@param  maxAgeMillisec Maximum allowable age of the loaded file, in milliseconds.<br><br>
     *                      <i>Note:</i> If the value is zero or less (negative), the age is not
     *                      checked i.e. no age limits will be applied.
     *@return The loaded playlist, or null.
     */
    private Playlist loadPlaylist(String aPlaylistFile, long maxAgeMillisec){
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the file is read, so the age is measured from when the
                // request started, not from when reading finished.
                long timeNowMillis = System.currentTimeMillis();
                loader.load(this, aPlaylistFile);
                // When the loader reports cancelled or failed, no status is set here and null is
                // returned. The caller reads the loader state to report cancellation.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileModifiedTimeMillis = loader.timestamp;
                    long ageMillis = timeNowMillis - fileModifiedTimeMillis;
                    // The age check applies only when maxAgeMillisec is positive. A negative age
                    // means the file's timestamp is later than the clock reading, and that is also
                    // treated as stale. For example, with a limit of 86400000 and a file written
                    // 25 h ago, the age is 90000000 and the result is STALE with a null return.
                    if ((maxAgeMillisec > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillisec))) {
                        // The playlist file is too old, signal an error condition
                        setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }
                    loadedPlaylist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException exc) {
                // There's no saved playlist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Retrieves the stored playlist status.
     *
     *@param  servicesContext Application or higher-level context which must implement
     *                        ContextWrapper (Activity, Service, Application).
     *@return The stored playlist status, UNKNOWN if none was stored.
     */
    static PlaylistStatus loadStatus(ContextWrapper servicesContext) {

        PlaylistStatus resStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = servicesContext.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_MANAGER_PREF_STATUS)) {
                String statusString = prefs.getString(PLAYLIST_MANAGER_PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                resStatus = PlaylistStatus.valueOf(statusString);
            }
        }
        return resStatus;
    }

    /**
     * This string matches the start of every ACTION_* string and the preferences name. The EXTRA_*
     * keys use a different prefix.
     */
    public static String getPrefix() {
        return "com.elratix.eljocker.Audio626869.PlaylistManager.";
    }

    /**
     * Sets the current playlist
     *
     *@param aPlaylist The latest playlist.
     */
    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * Saves the specified playlist under a file name.
     *
     *@param  aPlaylist Playlist to be saved.
     *@param  playlistFile Name of the file under which the playlist is to be saved.
     */
    private void savePlaylist(Playlist aPlaylist, String playlistFile){

        if ((aPlaylist != null) && (playlistFile != null) && (!"".equals(playlistFile))) {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field for the writer lets onStartCommand and onDestroy reach a
            // save that is in progress.
            loader = new Playlist.PlaylistLoader(aPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, playlistFile);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(playlistFile);
                return;
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }
        // This is reached for a null playlist, a null or empty file name, or a failed write. All
        // three report ERROR_SAVING with the given file name.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }

    /**
     * Stores the specified playlist status, progress and potential errors.
     *
     *@param  aStatus Resultant status of a load, expand or save playlist request.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        // The status is kept both in memory and in shared preferences. The static is* queries read
        // only the stored copy, so they work from any ContextWrapper even when the service is not
        // running. commit() writes before returning, so the stored value is current by the time a
        // broadcast goes out.
        saveStatus(PLAYLIST_MANAGER_PREF_STATUS, aStatus);
    }

    /**
     * Broadcasts successful playlist saving.
     *
     *@param  playlistFile Name of the file under which the playlist is to be saved.
     */
    private void broadcastSaved(String playlistFile) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, playlistFile);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Persists the PlaylistManager state across service restarts.
     *
     *@param  key Preference to be saved.
     *@param  value State value to be saved.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // The preference file survives service restarts and process death. A status such as
        // LOADING, stored when work was interrupted, is still returned by loadStatus afterwards.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor mngrEditor = prefs.edit();
            if (mngrEditor != null) {
                mngrEditor.putString(key, value.name());
                mngrEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error
     *
     *@param  saveFileName Name of the playlist file being saved.
     *@param  playlistID ID of the current thread playlist.
     */
    private void broadcastError(String saveFileName, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error intent carries whatever status is current, so setStatus must be called before
        // broadcastError.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (saveFileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, saveFileName);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Provides access to the current playlist.
     *
     *@return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines if a playlist is being expanded.
     *
     *@return true when the stored status is EXPANDING, false otherwise.
     */
    static boolean isExpanding(ContextWrapper servicesContext) {
        return Audio626869_PlaylistManager.loadStatus(servicesContext)
                == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if a playlist is being loaded or expanded.
     *
     *@return true when the stored status is LOADING or EXPANDING, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper servicesContext) {
        PlaylistStatus status = Audio626869_PlaylistManager.loadStatus(servicesContext);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if a playlist is being saved or expanded.
     *
     *@return true when the stored status is SAVING or EXPANDING, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper servicesContext) {
        PlaylistStatus status = Audio626869_PlaylistManager.loadStatus(servicesContext);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio626869_PlaylistManager() {
        // The superclass uses this name for its worker thread.
        super("Audio626869_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing while the status is SAVING is left alone, so a save still in
        // progress is not marked cancelled when the service is torn down.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * In addition to the superclass's implementation,
     * intercepts ACTION_CANCEL before anything is queued,
     * to allow immediate cancellation.
     *
     * @param intent  The Intent supplied to Context.startService(Intent), as given.
     * @param flags   Additional data about this start request.
     * @param startId A unique integer representing this specific request to start.
     *                Use with stopSelfResult(int).
     *@return The return value indicates what semantics the system should use for the service's
     * current started state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread when a start request arrives, while onHandleIntent runs
        // queued requests one at a time on the worker. Handling ACTION_CANCEL here lets it reach a
        // load or expansion that is already running, instead of waiting behind it in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass and queued. onHandleIntent ignores
        // it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Invoked from {@link IntentService} when an asynchronous load, expand, save or cancel request
     * is received. Loads, expands, saves or cancels a playlist in the worker thread
     * with the supplied parameterss.
     * Broadcasts appropriate action intents to notify the requesting activity/class of reception.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveExpanded = false;
        String playlistFile = null;
        String savePlaylistFile = null;
        long maxAgeMillisec;
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding
                // reports true as soon as a load request is being handled.
                setStatus(PlaylistStatus.LOADING);
                playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((playlistFile != null) && (!"".equals(playlistFile))) {
                    playlist = loadPlaylist(playlistFile, maxAgeMillisec);
                } else {
                    // No filename was specified, ignore the request
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }

                // If cancel has been requested or if either the loader or the expander
                // has been cancelled, indicate loading has been cancelled
                if (cancelRequested || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                    // The playlist service has been cancelled while loading, signal cancellation
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);

                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING,
                    // as set in loadPlaylist.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Expansion starts from the static current playlist. If there is none, the request
                // ends with ERROR_EXPANDING and an error broadcast that has no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = getCurrentPlaylist();
                String playlistID = null;
                if (sourcePlaylist != null) {
                    playlistID = sourcePlaylist.id;
                    // A missing resource id stays 0, and getStringArray with an id of 0 throws
                    // Resources.NotFoundException.
                    int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    savePlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing file name still allows saving when
                    // the flag is set. savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    saveExpanded = (!"".equals(savePlaylistFile)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelRequested) {
                        // The playlist service has been cancelled while expanding,
                        // signal cancellation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        // Retrieve data resources
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before it runs, so a cancel
                            // request handled in onStartCommand or onDestroy can stop it while
                            // expand() is working.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesID);
                                String[] titles = res.getStringArray(titlesID);
                                String[] descriptions = res.getStringArray(descriptionsID);
                                String[] trackTypes = res.getStringArray(trackTypesID);
                                expander.path = sourcePlaylist.folder;
                                expander.trackType = sourcePlaylist.trackType;
                                expander.description = sourcePlaylist.description;
                                expander.version = sourcePlaylist.version;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // If the expander has been cancelled, indicate expanding has been cancelled
                    if (expander != null && expander.isCancelled()) {
                        // The playlist service has been cancelled while expanding,
                        // signal cancellation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, currentPlaylist and the broadcast id all take the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The expanded playlist is saved only after the EXPANDED broadcast has
                        // been sent, so listeners see the expansion first and a separate SAVED or
                        // error broadcast afterwards.
                        if (saveExpanded) {
                            savePlaylist(playlist, savePlaylistFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylistFile = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a null or empty file name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(getCurrentPlaylist(), savePlaylistFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

}
