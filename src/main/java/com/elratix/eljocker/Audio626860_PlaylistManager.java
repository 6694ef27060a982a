/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in memory and
 * in a private SharedPreferences file, so other components can poll it through the static
 * isLoading, isSaving and isExpanding helpers. Playlists move between callers and the worker
 * through the static sharedPlaylist: a load or expand publishes it, and expand and save read it. A
 * cancel intent is handled on the main thread in onStartCommand, where it flags the service and
 * cancels the current loader or expander while the worker is still busy.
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
 * Loads, expands and saves playlists on a background thread and reports the
 * results through local broadcasts.
 */
public class Audio626860_PlaylistManager extends IntentService {
    // Intent Actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * ACTION_CANCEL is acted on in onStartCommand; the other three actions are carried out in
     * onHandleIntent.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * NOT_LOADED and ERROR broadcasts carry EXTRA_STATUS to give the reason, while LOADED and
     * EXPANDED carry only the playlist id, with the playlist itself left in sharedPlaylist.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    // Extras
    private static final String EXTRA_FILENAME = "com.elratix.eljocker.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.elratix.eljocker.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.elratix.eljocker.PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
     * setStatus also mirrors it to SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the worker's current loader, also used for saving, so the main thread can mark it
     * cancelled from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent and checked by the load and expand branches.
     */
    private volatile boolean cancelled;

    /**
     * Last playlist loaded or expanded; the expand and save actions take their input from here.
     */
    private static Playlist sharedPlaylist;

    public Audio626860_PlaylistManager() {
        super("Audio626860_PlaylistManager");
    }


    /**
     * Creates an intent that loads the playlist from the given file without
     * an age limit.
     */
    static Intent createLoadIntent(Context parent, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, parent, Audio626860_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero max age makes loadPlaylist accept the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when the load finished, did not fail and passed the age
     * check; otherwise it returns null and any status it set tells why.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (null != this.loader) {
            try {
                // Taken before the load starts, so age is measured from the start of this request.
                long checkTime = System.currentTimeMillis();

                loader.load(this, filename);
                // A cancelled or failed load sets no new status here, so the caller's LOADING
                // remains and a null playlist is returned.
                if (loader.isCancelled()) {
                } else {
                    if (!loader.hasFailed()) {
                        long age = checkTime - loader.timestamp;
                        // && binds before ||, so a positive limit needs 0 <= age <= max; with max
                        // 1000 and checkTime 5000, timestamp 4500 gives age 500 (FRESH) and
                        // timestamp 3000 gives age 2000 (STALE), as does a timestamp later than
                        // checkTime.
                        if ((maxAgeMillis <= 0) || (age >= 0) && (age <= maxAgeMillis)) {
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is an IOException, so it has to be caught first to get its
                // own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the same file and "STATUS" key that saveStatus writes, giving UNKNOWN when nothing is
     * stored; a stored name that is not a PlaylistStatus constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                "com.elratix.eljocker.Audio626860.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPrefs) {
            if (sharedPrefs.contains("STATUS")) {
                String statusStr = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = Enum.valueOf(PlaylistStatus.class, statusStr);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.elratix.eljocker.Audio626860.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        Audio626860_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException during saving all end in
     * ERROR_SAVING plus an error broadcast; only a completed save gives SAVED and a saved
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (null != playlist) {
            if (null != filename) {
                if (!"".equals(filename)) {
                    setStatus(PlaylistStatus.SAVING);
                    // The playlist is wrapped in a loader so that it can be written with the
                    // loader's save; onDestroy leaves this loader alone while the status is
                    // SAVING.
                    this.loader = new Playlist.PlaylistLoader(playlist);
                    if (null == this.loader) {
                        return;
                    }
                    try {
                        this.loader.save(this, filename);
                        saved = true;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and the persisted copy together; commit writes synchronously,
     * so a poller sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(final String key, PlaylistStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences("com.elratix.eljocker.Audio626860.PlaylistManager", Context.MODE_PRIVATE);
        if (null != sharedPrefs) {
            final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (null != sharedPrefsEditor) {
                sharedPrefsEditor.putString(key, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * The status extra is read at send time, so callers must call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * report true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed mid-run, an active load or expansion is cancelled, but a
        // loader used for an ongoing save is left to finish.
        if ((status != PlaylistStatus.SAVING) && (null != loader) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 default applies only when the extra is absent; createLoadIntent
                // always sets 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so a cancel that arrives
                    // during loading still reports CANCELLED_LOADING even if a playlist was
                    // produced.
                    if (cancelled
                            || (null != loader && loader.isCancelled())
                            || (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null != playlist) {
                            if (null != playlist) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast so that receivers can fetch it
                                // through getSharedPlaylist.
                                sharedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null result gets NOT_LOADED with the status loadPlaylist left:
                            // STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a failed or
                            // cancelled load.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist published by an earlier load or expand; with
                // none, it goes straight to ERROR_EXPANDING.
                Playlist sourcePlaylist = sharedPlaylist;
                if (null != sourcePlaylist) {
                    final String playlistId = sourcePlaylist.id;
                    // An absent id extra gives 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename passes this test, so a save request with no filename reaches
                    // savePlaylist and ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                            save = true;
                        }
                    }
                    // A cancel flagged before the work starts aborts before the expander is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlist = null;
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        playlist = null;
                        if (null != sourcePlaylist) {
                            final Resources resources = getResources();
                            if (null != resources) {
                                this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                                playlist = null;
                                if (null != this.expander) {
                                    final String[] filesArr = resources.getStringArray(filesResId);
                                    final String[] titlesArr = resources.getStringArray(titlesResId);
                                    final String[] descriptionsArr = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypesArr = resources.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the source playlist's id, name,
                                    // author, artwork, description, version and folder.
                                    this.expander.author = sourcePlaylist.author;
                                    this.expander.artwork = sourcePlaylist.artwork;
                                    this.expander.description = sourcePlaylist.description;
                                    this.expander.version = sourcePlaylist.version;
                                    this.expander.path = sourcePlaylist.folder;
                                    playlist = this.expander
                                            .expand(filesArr, titlesArr, descriptionsArr, trackTypesArr)
                                            .build();
                                }
                            }
                        }
                    }
                    // Checked after expand and build return, so a cancel during expansion discards
                    // whatever result was built.
                    boolean expanderCancelled = (null != expander) && expander.isCancelled();
                    if (expanderCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before sharedPlaylist is replaced and the
                            // broadcast is sent.
                            AudioService.onPlaylistExpanded(playlist);
                            if (null != playlist) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving comes after the EXPANDED broadcast, so that broadcast goes
                            // out before SAVED or ERROR.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist sourcePlaylist = sharedPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sourcePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio626860_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Stop loading, saving or expanding
                this.cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, which queues it for onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
