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
 * Background service that loads, expands and saves playlists.
 * Results are reported to clients through local broadcasts; the current
 * status is also stored in the shared preferences, so that
 * {@link #isLoading(ContextWrapper)}, {@link #isSaving(ContextWrapper)} and
 * {@link #isExpanding(ContextWrapper)} can be queried from outside the service.
 * Cancelling is requested with the cancel action, which is handled in
 * {@link #onStartCommand(Intent, int, int)}.
 */
public class Audio626861_PlaylistManager extends IntentService {

    /** Most recently loaded or expanded playlist */
    private static Playlist lastPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so these fields are volatile.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Used to send the results back to the client */
    private LocalBroadcastManager broadcastManager;

    
    
    /**
     * Creates a new Audio626861_PlaylistManager with a tag.
     *
     */
    public Audio626861_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Audio626861_PlaylistManager");
    }
    

    /**
     * Prefix of the broadcast actions sent to interested receivers.
     */
    private static final String ACTION_BROADCAST_PREFIX = 
        Audio626861_PlaylistManager.getPrefsPrefix() + "broadcast.";

    
    /**
     * Contains the action code to load the {@link Playlist} 
     */
    private static final String ACTION_LOAD = 
        getPrefsPrefix() + "action.LOAD";
    
    /** Action for broadcasting that the {@link Playlist} has been loaded */
    private static final String BROADCAST_PLAYLIST_LOADED = 
            ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    
    /** Action for broadcasting that the {@link Playlist} could not be loaded. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
            ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    
    /**
     * Contains the {@link Intent} action code to begin expanding the {@link Playlist} 
     */
    private static final String ACTION_EXPAND = 
        getPrefsPrefix() + "action.EXPAND";
    
    /** Action for broadcasting that the {@link Playlist} has been expanded */
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
            ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    

    /**
     * Contains the {@link Intent} action code to save the {@link Playlist} 
     */
    private static final String ACTION_SAVE = 
        getPrefsPrefix() + "action.SAVE";
    
    /**
     * Contains the {@link Intent} action code to cancel any
     * work in progress, such as loading, saving, or expanding the {@link Playlist} 
     */
    private static final String ACTION_CANCEL = 
        getPrefsPrefix() + "action.CANCEL";
    
    /** Action for broadcasting that the {@link Playlist} has been saved */
    private static final String BROADCAST_PLAYLIST_SAVED = 
            ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    /**
     * Action for broadcasting errors and cancellations.
     */
    private static final String 
        BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";    

    /** Extra containing the filename of a {@link Playlist} */
    private static final String EXTRA_FILENAME =
        "com.elratix.eljocker.PlaylistManager.extra.FILENAME"; 

    /** Extra containing the playlist id of a {@link Playlist} */
    private static final String EXTRA_PLAYLIST_ID =
        "com.elratix.eljocker.PlaylistManager.extra.PLAYLIST_ID"; 

    /** Extra containing the resource ID of the file names used to create a {@link Playlist} */
    private static final String 
         EXTRA_FILES_RES_ID = "com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID";
    
    /** Extra containing the resource ID of the titles used to create a {@link Playlist} */
    private static final String 
         EXTRA_TITLES_RES_ID = "com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra containing the resource ID of the descriptions used to create a {@link Playlist} */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
         "com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /** Extra containing the resource ID of the track types used to create a {@link Playlist} */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
         "com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** 
     * Extra containing the status. Typically: cancelled
     * or error when loading, saving, or expanding. 
     */ 
    private static final String EXTRA_STATUS = 
        "com.elratix.eljocker.PlaylistManager.extra.STATUS";
    
    /** Extra containing the maximum age of the playlist */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS";

    
    /** Extra containing the save after expand flag */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 

    /** Default maximum age of playlist (24 hours) */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Sets the lastPlaylist.
     *
     * @param lastPlaylist the last loaded or expanded playlist
     */
    static void setLastPlaylist(Playlist lastPlaylist) {
        // Static, so the playlist outlives any single service instance and stays visible to
        // callers of getLastPlaylist.
        Audio626861_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * Gets the last loaded or expanded playlist.
     *
     * @return the last loaded or expanded playlist
     */
    static Playlist getLastPlaylist() {
        return Audio626861_PlaylistManager.lastPlaylist;
    }

    /**
     * Creates the load intent.
     *
     * @param context the context
     * @param filename the filename
     *
     * @return the intent that commands the
     * Audio626861_PlaylistManager class to load a saved file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = 
                new Intent(ACTION_LOAD, null, context, Audio626861_PlaylistManager.class);

            intent.putExtra(EXTRA_FILENAME, filename);
            // A maximum age of 0 turns off the staleness check, so a saved file loads whatever its
            // age. Intents without this extra get DEFAULT_MAX_AGE instead.
            intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
 
        return intent;
    }
  
    /**
     * Prefix used for the actions of this service
    * @return the action prefix
     */
    public static String getPrefsPrefix() {
        // Every action and broadcast name is built from this prefix. Changing it breaks senders
        // and receivers that use the old names.
        return "com.elratix.eljocker.Audio626861.PlaylistManager.";
    }

    /**
     * Loads the playlist. Called by onHandleIntent.
     *
     * @param filename the filename
     * @param maxAgeMillisecs the maximum allowable age of a saved {@link Playlist}
     *
     * @return the playlist
     */
    private final Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        // The FileNotFoundException clause must stay ahead of the IOException clause because it is
        // a subclass; Java rejects the reverse order as unreachable.
        try {
            // Taken before loading, so the age is measured from the start of the load.
            long creationTime = System.currentTimeMillis(); 

            loader.load(this, filename);
            // a cancelled or failed load yields no playlist
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Example: a file stamped 1,000,000 and a load starting at 91,000,000 give an age
                // of 90,000,000 ms. That exceeds the 86,400,000 ms default, so the file is stale.
                long age = creationTime - loader.timestamp;
                
                // A maximum age of 0 or less disables the check. When the check is on, a timestamp
                // in the future (negative age) always counts as stale.
                if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);

                    // Returns null. Unless a cancel was requested, the caller then broadcasts
                    // PLAYLIST_NOT_LOADED with STALE in its status extra.
                    return playlist;
                }
                playlist = loader.getPlaylist(this);                

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }

        } catch(FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioexc) {
            ioexc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        // After a cancelled or failed load the status is left unchanged, still LOADING as set by
        // onHandleIntent.
        return playlist;
    }

    /**
     * Reads the current playlist manager status.
     *
     * @param contextWrapper the context wrapper
     *
     * @return the playlist manager status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // The stored value outlives the service, so this reports the last status written even
        // after the service has stopped.
        SharedPreferences settings;
        PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
        
        
        // This file name and the "STATUS" key must match those used by storeStatus and setStatus.
        settings = contextWrapper.getSharedPreferences("com.elratix.eljocker.Audio626861.PlaylistManager",
                android.content.Context.MODE_PRIVATE);
        
        if (settings != null) {
            if (settings.contains("STATUS")) {
                // valueOf throws IllegalArgumentException if the stored name is no longer an enum
                // constant. Renaming a constant therefore breaks previously stored values.
                mStatus = PlaylistStatus.valueOf(settings.getString("STATUS", mStatus.name()));

            }
        }
        
        
       return mStatus;
    }
    
    /**
     * Sets the status for the Audio626861_PlaylistManager.
     *
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds the status extras of this instance's broadcasts; the stored copy serves
        // readStatus callers outside the service.
        this.status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    /**
     * Store status.
     *
     * @param key the key
     * @param value the {@link PlaylistStatus} to store
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        
        settings =
                Audio626861_PlaylistManager.this.getSharedPreferences("com.elratix.eljocker.Audio626861.PlaylistManager",
                    android.content.Context.MODE_PRIVATE);
        if (settings == null) {
            return;
        }

        editor = settings.edit();
        if (editor != null) {
            // value must not be null, since name() is called on it.
            editor.putString(key, value.name());
            // commit writes synchronously, so the new status is stored before any broadcast that
            // follows.
            editor.commit();
        }        
    }

    /**
     * Save playlist.
     *
     * @param playlist the playlist
     * @param filename the filename
     *
     */
    private void savePlaylist(Playlist playlist,
                                      String filename) {

        // A null playlist, or a null or empty file name, falls through to ERROR_SAVING below.
        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    setStatus(PlaylistStatus.SAVING);

                    // Replaces any loader left over from loading. onDestroy leaves this loader
                    // alone while the status is SAVING.
                    loader = new Playlist.PlaylistLoader(playlist);

                    if (loader == null) {
                        return;
                    }
                    
                    try {
                        loader.save(Audio626861_PlaylistManager.this, filename);

                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                        // Skips the error reporting below after a successful save.
                        return;
                    } catch (IOException ioexc) {
                        ioexc.printStackTrace();                            
                    }
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);

        // A null file name is left out of the error broadcast.
        broadcastError(filename, null);
    }


    /**
     * Checks if the playlist manager is expanding a playlist.
     *
     * @param contextWrapper the context wrapper
     *
     * @return true, if is expanding
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * Checks if the playlist manager is loading a playlist.
     *
     * @param contextWrapper the context wrapper
     *
     * @return true if loading a playlist
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        
        // EXPANDING counts as loading here and as saving in isSaving, so both return true during
        // an expansion.
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist manager is saving a playlist.
     *
     * @param contextWrapper the context wrapper
     *
     * @return true, if saving a playlist.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        
        // While saving, the loader is left running; in any other status a started or running
        // loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
                }
            }
        }
        
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                final String filename;
                long maxAge;
                
                // Set first, so each exit below overwrites it with the outcome.
                setStatus(PlaylistStatus.LOADING);
                
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra, files older than DEFAULT_MAX_AGE are rejected as stale.
                // createLoadIntent always sends 0 instead.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);
                
                // A cancel request wins even if a playlist was loaded, and that result is dropped.
                if (cancelRequested ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(BROADCAST_PLAYLIST_LOADED, playlist, filename);
                    } else {
                        // The status extra tells receivers why nothing was loaded, e.g. NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        broadcastPlaylistLoaded(BROADCAST_PLAYLIST_NOT_LOADED, playlist, filename);
                    }   
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistID = null;
                Resources resources = null;
                
                Playlist playlist = null;
                // Expansion starts from the last loaded or expanded playlist. Without one it fails
                // at once, with no id in the error broadcast.
                Playlist oldPlaylist = lastPlaylist;
                
                if (oldPlaylist != null) {
                    playlistID = oldPlaylist.id;
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);    
                    broadcastError(null, playlistID);

                    return;
                }
                // A missing extra yields 0, which is never a valid resource ID, so getStringArray
                // below throws Resources.NotFoundException. All four IDs must be supplied.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = 
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = 
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // An empty file name turns saving off. A null one does not, and savePlaylist then
                // reports ERROR_SAVING.
                final boolean saveAfterExpand = 
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                // A cancel that arrived before this point stops the expansion before it starts.
                if (cancelRequested) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    resources = getResources();
                    
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                oldPlaylist.name);
                        
                        if (expander != null) {
                        String[] files = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = 
                                resources.getStringArray(descriptionsResID);
                        String[] trackTypes = 
                                resources.getStringArray(trackTypesResID);
                        // carry the settings of the old playlist over to the expanded one
                        expander.mode = oldPlaylist.mode;
                        expander.options = oldPlaylist.options;
                        expander.flags = oldPlaylist.flags;
                        expander.settings = oldPlaylist.settings;
                        expander.path = oldPlaylist.folder;
                        
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // A cancelled expander takes precedence over a built playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);
                    
                    if (playlist != null) {

                        // This also makes the expanded playlist lastPlaylist, so the save below
                        // and later ACTION_SAVE requests use it.
                        broadcast(BROADCAST_PLAYLIST_EXPANDED, playlist);
                    }
                    
                    // The status then moves on from EXPANDED to SAVING, and then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, and reports ERROR_SAVING when there is no last
                // playlist or no file name.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }

    }

    /**
     * Broadcasts that the requested playlist has been saved.
     *
     * @param playlistFile the file name of the saved playlist
     */
    private void broadcastPlaylistSaved(String playlistFile) {
        final Intent intent = new Intent();
        
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFile);
        
        // Local broadcasts reach only receivers registered in this app's process.
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Broadcasts whether the requested playlist has been loaded.
     * A loaded playlist becomes the last playlist.
     *
     * @param broadcastMessage the broadcast action (BROADCAST_PLAYLIST_LOADED
     * or BROADCAST_PLAYLIST_NOT_LOADED)
     * @param playlist the loaded playlist
     * @param playlistFile the file name of the playlist
     */
    private void broadcastPlaylistLoaded(String broadcastMessage,
                                                 Playlist playlist,
                                                 final String playlistFile) {
        Intent intent = new Intent();
        
        intent.setAction(broadcastMessage);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // PLAYLIST_NOT_LOADED carries the status but no playlist id, since the playlist is null.
        if (broadcastMessage.equals(BROADCAST_PLAYLIST_NOT_LOADED)){
            intent.putExtra(Audio626861_PlaylistManager.EXTRA_STATUS,
                    status.name());
            intent.putExtra(EXTRA_FILENAME, playlistFile);
        } else {
            // Stored before sending, so receivers that call getLastPlaylist get the new playlist.
            // The playlist must be non-null here.
            lastPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, playlistFile);
            intent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylist.id);
        }

        broadcastManager.sendBroadcast(intent);
    }


    /**
    * Broadcasts that the requested playlist has been expanded.
    * The expanded playlist becomes the last playlist.
    *
    * @param broadcastMessage the broadcast action
    * @param playlist the expanded playlist
    */
    private void broadcast(final String broadcastMessage, Playlist playlist) {
        Intent intent =  new Intent(broadcastMessage);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, lastPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Broadcasts error messages concerning status.
     *
     * @param filename the file
     * @param id the playlist id 
     */
    private void broadcastError(final String filename, final String id) {
        Intent intent =  new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field as it stands, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        
        broadcastManager.sendBroadcast(intent);
    }

    
    /**
     * This runs on the main thread as soon as an intent arrives, while onHandleIntent handles
     * intents one at a time. Handling cancel here lets it reach work already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
                
                // Stopping the service also leads to onDestroy, which cancels a running loader or
                // expander again.
                stopSelf();
            }
        }

        // The superclass still queues the cancel intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
