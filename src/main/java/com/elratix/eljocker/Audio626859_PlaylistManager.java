/*
 * Runs playlist loading, expansion and saving as queued background jobs, reports each outcome
 * through in-process broadcasts, and records progress as a PlaylistStatus. The status is kept both
 * in a field and in shared preferences, so other components can query it through the static
 * helpers. Loading reads a file through a PlaylistLoader and accepts it only if it is new enough.
 * Expansion builds a new playlist from the static currentPlaylist plus four string-array
 * resources, then optionally saves it. Saving writes currentPlaylist. Cancel requests are caught
 * in onStartCommand on the main thread, which flags the loader or expander that is currently
 * running.
 */
package com.elratix.eljocker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio626859_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.elratix.eljocker.Audio626859.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.elratix.eljocker.Audio626859.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.elratix.eljocker.Audio626859.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.elratix.eljocker.Audio626859.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.elratix.eljocker.Audio626859.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elratix.eljocker.Audio626859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.elratix.eljocker.Audio626859.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.elratix.eljocker.Audio626859.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.elratix.eljocker.Audio626859.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.elratix.eljocker.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.elratix.eljocker.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.elratix.eljocker.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.elratix.eljocker.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elratix.eljocker.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.elratix.eljocker.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.elratix.eljocker.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elratix.eljocker.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elratix.eljocker.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Milliseconds in a day: 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int. A load intent
	 * without a max-age extra falls back to this value.
	 */
	private static final int ONE_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Names the SharedPreferences file that holds the status. With a dot appended, it is also the
	 * prefix of every ACTION_ and BROADCAST_ name above, though not of the EXTRA_ names.
	 */
	private static final String PREFS_BASENAME = "com.elratix.eljocker.Audio626859.PlaylistManager";

	static public String getActionPrefix()
	{
		return PREFS_BASENAME + ".";
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * writes this field on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and each save, so a cancel or onDestroy acts on whichever loader was
	 * created most recently.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a cancel intent on the main thread, and read by the load and expand paths on the
	 * worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives any one service instance; load, expand, save and the two
	 * accessors below all share it.
	 */
	private static Playlist currentPlaylist;

	public Audio626859_PlaylistManager() {
		super("Audio626859_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy()
    {
    	// A loader created for a save is not marked cancelled while status is SAVING, so a write
    	// in progress is left to finish.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
    	{
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}

    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}

    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);

            	// createLoadIntent always passes 0L here, so ONE_DAY applies only to load intents
            	// built some other way.
            	long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);

            	// An empty or null name ends with ERROR_LOADING. A null filename is simply left
            	// out of the error broadcast.
            	if (filename == null || "".equals(filename))
            	{
            		// can't load a playlist that hasn't been named
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}

        		Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
        		// Cancellation is checked after the load from three sources: the service flag, the
        		// loader's own state, and any leftover expander.
        		if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
        		{
        			if (playlist != null)
        			{
        				if (playlist != null)
        				{
        					final Intent message = new Intent();
        					message.setAction(BROADCAST_PLAYLIST_LOADED);
        					message.addCategory(Intent.CATEGORY_DEFAULT);
                 			// currentPlaylist is replaced before the broadcast, so receivers that
                 			// call getCurrentPlaylist see the new playlist.
                 			currentPlaylist = playlist;
        					message.putExtra(EXTRA_FILENAME, filename);
        					message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        					broadcastManager.sendBroadcast(message);
        				}
        			}
        			else
        			{
        				final Intent message = new Intent();
    					message.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    					message.addCategory(Intent.CATEGORY_DEFAULT);
                 		// A null playlist can mean STALE, NOT_FOUND, ERROR_LOADING, or a failed
                 		// read that leaves status at LOADING. The status extra lets receivers tell
                 		// these cases apart.
                 		message.putExtra(EXTRA_STATUS, status.name());
    					message.putExtra(EXTRA_FILENAME, filename);
    					broadcastManager.sendBroadcast(message);
        			}
        		}
        		else
        		{
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        		}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist playlist = null;

            	// Copied into a local so that a concurrent setCurrentPlaylist cannot swap the
            	// source partway through the expansion.
            	final Playlist originalPlaylist = currentPlaylist;
        		if (originalPlaylist == null)
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
            	String playlistId = originalPlaylist.id;

            	// Each missing resource-id extra defaults to 0.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Trace for a null filename: !"".equals(null) is true, so autosave follows the
            	// flag. savePlaylist then rejects the null name and reports ERROR_SAVING.
            	boolean autosave = !"".equals(filename) &&
            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            	// Checked before any resources are read, so a cancel that arrived while an earlier
            	// job was running skips this work entirely.
            	if (cancelled)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, originalPlaylist.id);
            		return;
            	}
            	else if (originalPlaylist != null)
            	{
            		final Resources resources = getResources();

                	if (resources != null)
                	{
	            		// Stored in the field before expand() runs, so a cancel intent handled on
	            		// the main thread can reach it through expander.cancel().
	            		expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);

                		if (expander != null)
                		{
    	            		// track data comes from the string-array resources named in the intent
    	            		String[] tracks = resources.getStringArray(filesResId);
    	            		String[] titles = resources.getStringArray(titlesResId);
    	            		String[] descriptions = resources.getStringArray(descriptionsResId);
    	            		String[] trackTypes = resources.getStringArray(trackTypesResId);

	            			// Metadata is copied from the original so the expanded playlist keeps
	            			// its source, flags, version, order key and folder, with the folder
	            			// going into path.
	            			expander.source = originalPlaylist.source;
	            			expander.flags = originalPlaylist.flags;
	            			expander.version = originalPlaylist.version;
	            			expander.orderKey = originalPlaylist.orderKey;
	            			expander.path = originalPlaylist.folder;

    	            		playlist = expander.expand(tracks, titles, descriptions, trackTypes).build();
                		}
                	}
                }

            	// Cancellation during expand() is detected through the expander alone; the service
            	// flag is not checked again here.
            	if (expander != null && expander.isCancelled())
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}

                if (playlist != null)
                {
                	// Order: status becomes EXPANDED, AudioService is notified, currentPlaylist is
                	// replaced and announced, and only then does any autosave start.
                	setStatus(PlaylistStatus.EXPANDED);

                	AudioService.onPlaylistExpanded(playlist);

                	if (playlist != null)
                	{
                		final Intent message = new Intent();
						message.setAction(BROADCAST_PLAYLIST_EXPANDED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
         				currentPlaylist = playlist;
						message.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(message);
                	}

                	if (autosave)
                	{
                		// savePlaylist moves status to SAVING and then to SAVED or ERROR_SAVING,
                		// and sends its own broadcast.
                		savePlaylist(playlist, filename);
                	}
                }
            	else
            	{
            		// Reached when no playlist was built, for example when getResources() returned
            		// null.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);

            	// Saves whatever currentPlaylist holds when this intent is handled; a null
            	// playlist gives ERROR_SAVING.
            	final Playlist playlist = currentPlaylist;
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Runs on the main thread for every start request, before the intent is queued. Only here
    	// can a cancel interrupt a job already running, because onHandleIntent would reach it only
    	// after that job finished.
    	if (intent != null)
    	{
	    	final String action = intent.getAction();
	    	if (ACTION_CANCEL.equals(action))
	    	{
	    		cancelled = true;

	    		if (loader != null)
	    		{
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}

	    		if (expander != null)
	    		{
	    			expander.cancel();
	    		}

	    		// The cancel intent is still passed to super and queued, but its handler does
	    		// nothing; stopping leads to onDestroy, which cancels again if work is still
	    		// pending or running.
	    		stopSelf();
	    	}
    	}

    	return super.onStartCommand(intent, flags, startId);
    }

	static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio626859_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // a max age of zero disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


	private void writeStatus(String key, PlaylistStatus value) {
		android.content.SharedPreferences settings = getSharedPreferences(PREFS_BASENAME, MODE_PRIVATE);
		if (settings != null) {
			android.content.SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit() writes synchronously, so once this returns, readStatus in another
				// component sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf would throw IllegalArgumentException
	 * for a stored string that is not a constant name, but writeStatus only ever stores name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		android.content.SharedPreferences  settings = contextWrapper.getSharedPreferences(PREFS_BASENAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, status.name()));
		}
		return status;
	}

	/**
	 * The field supplies EXTRA_STATUS in broadcasts; the preference serves the static is...
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// Expanding also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; // expanding includes saving the expanded playlist
	}

	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
    		try
    		{
    			long fileAge;

    			// The time is taken before the read, so time spent loading does not count toward
    			// the file's age.
    			long now = System.currentTimeMillis();

    			loader.load(this, filename);

				// A cancelled or failed read sets no status and returns null, which leaves status
				// at LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					fileAge = now - loader.timestamp;

					// Example: now = 1,000,000 and timestamp = 900,000 give fileAge 100,000, which
					// is fresh under ONE_DAY. A timestamp later than now makes fileAge negative
					// and counts as stale, unless maxPlaylistAge is 0 or less.
					if (maxPlaylistAge <= 0 || (fileAge >= 0 && fileAge <= maxPlaylistAge))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told only about fresh playlists; stale ones are never
						// built.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
    		}
			catch (FileNotFoundException e)
			{
				// no need to see the stack when the file doesn't exist yet
				setStatus(PlaylistStatus.NOT_FOUND);
			}
    		catch (IOException e)
    		{
        		// FileNotFoundException is a subclass of IOException, so it must be caught first;
        		// every other I/O error becomes ERROR_LOADING.
        		e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

		return playlist;
	}


	private void savePlaylist(Playlist playlist, String filename) {
    	// Both a playlist and a non-empty filename are required. Otherwise the save fails at once
    	// with ERROR_SAVING and an error broadcast.
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		// Replacing the shared loader means a cancel or onDestroy now targets this save.
    		// onDestroy skips it while status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);

    		if (loader != null)
    		{
    			try
    			{
    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
    			}
    			catch (IOException e)
    			{
    				e.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
	    			broadcastError(filename, null);
    			}
    		}
    	}
    	else
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent message = new Intent();
		message.setAction(BROADCAST_PLAYLIST_SAVED);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(message);
	}

	/**
	 * Carries the status current at send time. The filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent message = new Intent();
		message.setAction(BROADCAST_ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
 			message.putExtra(EXTRA_STATUS, status.name());
 			if (filename != null)
 			{
 	 			message.putExtra(EXTRA_FILENAME, filename);
 			}
 			if (playlistId != null)
 			{
 	 			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
 			}
		broadcastManager.sendBroadcast(message);
	}

}
