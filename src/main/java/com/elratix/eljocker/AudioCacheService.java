/*
 * Keeps the audio cache map for the current cache file, with entries keyed by source URI, and
 * hands downloads, deletions, loads and saves to separate services (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) or to FileDeleteTask. Requests arrive as
 * start-command actions or as direct calls on the bound instance. The results come back as local
 * broadcasts to four inner receivers registered in onCreate, which update the map and re-broadcast
 * under AudioCache actions. A static filename-to-map registry lets map objects outlive a file
 * switch, and startSaver puts a map there before passing only its filename. savingFilename and
 * loadingFilename block a repeat save or load of a file while one is running, lastChangeTime
 * against lastSaveTime decides whether a save is needed, and activeDownloads decides when the
 * foreground notification is removed.
 */
package com.elratix.eljocker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache map, starts downloads, deletions, loading
 * and saving of cache files and broadcasts their results.
 */
public class AudioCacheService extends Service implements CacheCallback {
	/**
	 * Assigned in onCreate and used for every send and receiver registration, so no broadcast
	 * helper may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance in the process; stays null until the first putCacheMap with a
	 * non-empty name, and until then getCacheMap returns null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Empty means no file has been chosen yet; switchToFile then merges the entries already held
	 * into the first file's map instead of saving them.
	 */
	private String currentFilename = "";
	/**
	 * Name of the file whose save is running; startSaver refuses another save of the same name
	 * until the saver receiver resets this to "".
	 */
	private String savingFilename;
	/**
	 * A file to load once the running save ends; each saver outcome loads it and clears it, and
	 * loadFile clears it when that file's load starts.
	 */
	private String pendingFilename = "";
	/**
	 * Only one load is tracked; starting a load of another file replaces this, and the earlier
	 * load's result is then applied only if it names the current file.
	 */
	private String loadingFilename;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Keys of downloads started here or reported as DOWNLOADING and not yet finished; reset to
	 * null when the last one is removed, so null and empty mean the same.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Set by every status change and after loads and merges; hasChangedSinceSave compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Advanced only when a save is confirmed, and then to saveStartTime. Example: save starts at
	 * 1000, a change lands at 1500, confirmation arrives at 2000; lastSaveTime becomes 1000 <
	 * 1500, so the map still counts as changed.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Raised once per showForegroundNotification and lowered when a counted download ends; clamped
	 * at 0, and reaching 0 triggers a save and stopForeground.
	 */
	private int activeDownloads;
	/**
	 * When set, receives each status change after the STATUS_CHANGE broadcast has been sent.
	 */
	private CacheCallback.StatusCallback externalStatusCallback;

	public AudioCacheService() {
	}

	// Capacity used for every cache map created by this service.
	static int getMapCapacity() {
		return 1024;
	}

	/**
	 * One builder is reused for all download notifications, so each build keeps any progress or
	 * text set earlier unless the caller overwrites it.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The channel id must match the channel created in onCreate on Oreo and later.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * All downloads share one notification id, so several downloads show one notification; the
	 * counter, not the notification, tracks how many are running.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Passed to every map this service creates or adopts and turns the map's own delete results
	 * into DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(String key, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Runs before onCreate, so this map has no statusCallback until onCreate sets it; 1024 matches
	 * getMapCapacity.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(1024, deleteCallback);
	/**
	 * Attached to the current map; each change marks the map unsaved, broadcasts the state name
	 * and key, then calls the external callback.
	 */
	private CacheCallback.StatusCallback statusListener = new CacheCallback.StatusCallback() {
		@Override
		public final void onStatusChanged(String file, CacheItem.CacheState status) {
			// This timestamp is what makes saveIfChanged, and so onDestroy and the end of
			// downloads, write the map.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.elratix.eljocker.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.elratix.eljocker.extra.STATUS", status.name());
			intent.putExtra("com.elratix.eljocker.extra.FILE", file);
			broadcastManager.sendBroadcast(intent);
			if (externalStatusCallback != null) {
				externalStatusCallback.onStatusChanged(file, status);
			}
		}
	};

	/**
	 * Writes only the current file; it does nothing when no change came after the last confirmed
	 * save, or when currentFilename is empty, because startSaver ignores empty names.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			saveCache(currentFilename);
		}
	}

	/**
	 * Null or empty names are ignored; a null map removes that name's entry instead of storing
	 * null, which ConcurrentHashMap would reject.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map was registered, or when the name has
	 * no entry.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Reads the "notfound_"+name flag from the private "AudioCacheService" preferences; false when
	 * the name is empty or the flag was never set.
	 */
	private static boolean isNotFound(Context context, String filename) {
		boolean notfound = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				notfound = preferences.getBoolean("notfound_".concat(String.valueOf(filename)), false);
			}
		}
		return notfound;
	}

	/**
	 * Sets the flag that makes mergeFile skip this file; apply writes it asynchronously, though
	 * later reads in this process already see it.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor prefsEdit = preferences.edit();
				if (prefsEdit != null) {
					prefsEdit.putBoolean("notfound_".concat(String.valueOf(filename)), true);
					prefsEdit.apply();
				}
			}
		}
	}

	/**
	 * Key goes under FROM_URI and the local file under TO_PATH, the same layout DELETED and
	 * ALREADY_IN_CACHE use.
	 */
	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.elratix.eljocker.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elratix.eljocker.extra.FROM_URI", key);
		intent.putExtra("com.elratix.eljocker.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.elratix.eljocker.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elratix.eljocker.extra.FROM_URI", key);
		intent.putExtra("com.elratix.eljocker.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.elratix.eljocker.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elratix.eljocker.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.elratix.eljocker.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elratix.eljocker.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE and no message, so listeners cannot tell which item or file failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.elratix.eljocker.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elratix.eljocker.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * For download and delete failures the FILE extra holds the source URI key, not a cache file
	 * name.
	 */
	final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.elratix.eljocker.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elratix.eljocker.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.elratix.eljocker.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when startDownload skips a download because the recorded file still exists.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.elratix.eljocker.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.elratix.eljocker.extra.FROM_URI", key);
		intent.putExtra("com.elratix.eljocker.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Registers the map under its name even when startSaver then skips the save because one is
	 * running, so switching back later finds this map again.
	 */
	private void saveCurrent() {
		putCacheMap(currentFilename, cacheMap);
		saveCache(currentFilename);
	}

	/**
	 * Always saves the live map, whatever name is given; a SAVE_CACHE with another filename writes
	 * the current entries under that name.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * Skips empty names, a null map and a second save of the file already being saved; a save of a
	 * different file may start while one runs and takes over savingFilename.
	 */
	private void startSaver(String filename, AudioCacheMap saveMap) {
		if (filename != null && filename.length() > 0 && saveMap != null && !filename.equals(savingFilename)) {
			Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, saveMap);
			serviceIntent.putExtra("com.elratix.eljocker.extra.FILENAME", filename);
			// Taken before the save starts so changes made during the save stay newer than the
			// eventual lastSaveTime.
			saveStartTime = System.currentTimeMillis();
			savingFilename = filename;
			ContextCompat.startForegroundService(this, serviceIntent);
		}
	}

	/**
	 * With no map registered for the name, a fresh map is made, optionally seeded from the
	 * previous map, registered and filled later by a disk load; with a registered map, callbacks
	 * are reattached, the current map is optionally merged into it, and it becomes current.
	 */
	private void setCurrentFile(String filename, boolean copyIfDefaultMap) {
		AudioCacheMap registeredMap = getCacheMap(filename);
		if (registeredMap == null) {
			AudioCacheMap previousMap = cacheMap;
			cacheMap = new AudioCacheMap(1024, deleteCallback);
			if (copyIfDefaultMap && previousMap != null) {
				cacheMap.mergeFrom(previousMap);
			}
			// The constructor already received deleteCallback, so only the status listener still
			// needs attaching.
			cacheMap.statusCallback = statusListener;
			putCacheMap(filename, cacheMap);
			loadFile(filename);
		} else{
			// Reattached because onDestroy clears them, and the map may have been registered from
			// elsewhere.
			registeredMap.deleteListener = deleteCallback;
			registeredMap.statusCallback = statusListener;
			// Skipped when the registered map is already the current one, so a map is never merged
			// into itself.
			if (copyIfDefaultMap && cacheMap != null && registeredMap != cacheMap) {
				registeredMap.mergeFrom(cacheMap);
			}
			cacheMap = registeredMap;
		}
		currentFilename = filename;
	}

	final void loadFile(String filename) {
		// A second request for a file already loading is ignored until the loader reports back.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
			serviceIntent.putExtra("com.elratix.eljocker.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(serviceIntent);
			// The deferred load is now running, so it must not be started again when the save
			// ends.
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled; the current file name is sent so the
	 * CANCELLED broadcast can be matched to this map.
	 */
	public final void cancelDownload(String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			CacheItem.CacheState status = cacheMap.getStatus(key);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent serviceIntent = new Intent("com.elratix.eljocker.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				serviceIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", key);
				serviceIntent.putExtra("com.elratix.eljocker.extra.TIMESTAMP", System.currentTimeMillis());
				serviceIntent.putExtra("com.elratix.eljocker.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(serviceIntent);
			}
		}
	}

	final boolean isPending(String key) {
		// False for a null key and whenever the set is null, which stands for no pending
		// downloads.
		return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
	}

	private void addPendingDownload(String key) {
		// Created on first use; as a set it ignores repeats, so repeated DOWNLOADING broadcasts
		// for one key add nothing.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	private boolean hasChangedSinceSave() {
		// Strictly greater: a change in the same millisecond as saveStartTime counts as saved.
		return (lastChangeTime > lastSaveTime);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding hands out the instance itself through ServiceBinder; onUnbind returning true
		// asks the system for onRebind on later binds.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, since the receiver registrations below use it.
		broadcastManager =  LocalBroadcastManager.getInstance(this);
		// Sets the directory on AudioCacheMap itself rather than on one map, placing cached audio
		// under the app's files directory in "audio_cache".
		AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Initialize notification channel (required for Android Oreo and up).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Low importance keeps download notifications silent; with secret visibility they are
			// hidden on the lock screen.
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Makes sure the service mutates a map of its own rather than nothing or the shared EMPTY
		// instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(1024, deleteCallback);
		}
		cacheMap.statusCallback = statusListener;
		// Each receiver is registered at most once; onDestroy nulls them after unregistering so a
		// new instance registers again.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elratix.eljocker.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.elratix.eljocker.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.elratix.eljocker.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.elratix.eljocker.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.elratix.eljocker.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elratix.eljocker.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.elratix.eljocker.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.elratix.eljocker.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save running, so the first startSaver is not blocked.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elratix.eljocker.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.elratix.eljocker.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.elratix.eljocker.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.elratix.eljocker.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.elratix.eljocker.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.elratix.eljocker.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.elratix.eljocker.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Saves unsaved entries of the current file before the map is dropped.
		saveIfChanged();
		// A map kept in the static registry outlives this instance, so its callbacks into this
		// service are cleared.
		if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.deleteListener = null;
		}
		// After this, direct calls from still-bound clients fall into the null-map branches and
		// return empty results.
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Expects a non-null intent with an action; START_NOT_STICKY means the system does not restart
	 * the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.elratix.eljocker.AudioCache.action.START")) {
			// Nothing to do.
		} else if (action.equals("com.elratix.eljocker.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.elratix.eljocker.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file; if both are empty,
			// startSaver ignores the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save runs only when a change came after the last
			// confirmed save.
			if (!intent.getBooleanExtra("com.elratix.eljocker.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
				saveCache(filename);
			}
		} else if (action.equals("com.elratix.eljocker.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.elratix.eljocker.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadFile(filename);
		} else if (action.equals("com.elratix.eljocker.AudioCache.action.SET_ITEM")) {
			// Nothing to do.
		} else if (action.equals("com.elratix.eljocker.AudioCache.action.DOWNLOAD")) {
			// The DOWNLOAD extras map straight onto startDownload's parameters.
			String key = intent.getStringExtra("com.elratix.eljocker.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.elratix.eljocker.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.elratix.eljocker.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.elratix.eljocker.extra.AUTOPLAY_INTENT");
			startDownload(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.elratix.eljocker.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.elratix.eljocker.extra.FROM_URI");
			deleteDownload(key);
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * filename must not be null, since length() is called on it. The same file does nothing; with
	 * no current file the map is kept and merged into the new one; otherwise the current file is
	 * saved first and the switch starts from the new file's own entries.
	 */
	public final void switchToFile(String filename) {
		if (filename.length() == 0) {
			return;
		}
		if (cacheMap != null) {
			if (filename.equals(currentFilename)) {
				return;
			}
			if (currentFilename == null || currentFilename.length() <= 0) {
				setCurrentFile(filename, true);
				return;
			}
			// Registers the outgoing map and starts its save before cacheMap is replaced, so the
			// saver and the registry keep the old entries.
			saveCurrent();
		}
		setCurrentFile(filename, false);
	}

	// Loads another cache file so that it is merged into the current one and then deleted.
	public final void mergeFile(String filename) {
		// Skipped for empty names, files already flagged as not found and the current file;
		// loadingFilename is not touched, so a merge can run alongside a normal load.
		if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
			Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
			serviceIntent.putExtra("com.elratix.eljocker.extra.FILENAME", filename);
			serviceIntent.putExtra("com.elratix.eljocker.extra.MERGE_AND_DELETE", true);
			startService(serviceIntent);
		}
	}

	/**
	 * These setters delegate to the current map and do nothing once onDestroy has cleared it.
	 */
	public final void setFlags(String fromUri, int flags) {
		if (cacheMap != null) {
			cacheMap.setFlags(fromUri, flags);
		}
	}

	public final void applyMask(String fromUri, int mask, CacheItem.CacheState defaultStatus) {
		if (cacheMap != null) {
			cacheMap.applyMask(fromUri, mask, defaultStatus);
		}
	}

	public final void setStatus(String fromUri, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	public final void setCached(String fromUri, boolean cached) {
		if (cacheMap != null) {
			cacheMap.setCached(fromUri, cached);
		}
	}

	/**
	 * Plain download: no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean download(String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, when the file is already cached, or when a
	 * download was started; false for an empty key, a null map or when CachePolicy refuses.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {
			return true;
		}
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// An entry marked downloaded whose file has gone falls through and is downloaded
			// again.
			if (!overwrite && cacheMap.isDownloaded(fromUri)) {
				String toPath = cacheMap.getPath(fromUri);
				if (new File(toPath).exists()) {
					cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}
			// A refused download leaves the entry's status unchanged.
			if (!CachePolicy.canDownload()) {
				return false;
			}
			cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
			// The directory is created before a path inside it is assigned; mkdirs returns false
			// when it already exists, and that result is not used.
			new File(cacheMap.getDirectory()).mkdirs();
			// The path is stored in the map first, so the intent below reads the same value back
			// through getPath.
			String toPath = cacheMap.createPath(fromUri);
			cacheMap.setPath(fromUri, toPath);
			Intent downloaderIntent = new Intent(this, FileDownloader.class);
			downloaderIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", fromUri);
			downloaderIntent.putExtra("com.elratix.eljocker.extra.TO_PATH", cacheMap.getPath(fromUri));
			downloaderIntent.putExtra("com.elratix.eljocker.extra.ACCEPT_HEADER", "audio/*");
			downloaderIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY", autoplay);
			downloaderIntent.putExtra("com.elratix.eljocker.extra.AUDIO_CACHE_FILENAME", currentFilename);
			downloaderIntent.putExtra("com.elratix.eljocker.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				downloaderIntent.putExtra("com.elratix.eljocker.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			// The downloader always receives OVERWRITE false; the overwrite parameter only
			// bypasses the already-in-cache check above.
			downloaderIntent.putExtra("com.elratix.eljocker.extra.OVERWRITE", false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			downloaderIntent.putStringArrayListExtra("com.elratix.eljocker.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			// Raises activeDownloads and enters the foreground with empty text; PROGRESS
			// broadcasts later fill in the file name and progress.
			showForegroundNotification(getNotificationBuilder().setContentText("").build());
			startService(downloaderIntent);
			// Marked pending so a repeat request returns early and the terminal broadcast lowers
			// activeDownloads.
			addPendingDownload(fromUri);
			return true;
		}
		return false;
	}

	public final boolean deleteDownload(String fromUri) {
		// Requires a downloaded entry and CachePolicy.canDownload(); returns true even when the
		// path is empty and nothing is deleted.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CachePolicy.canDownload() && cacheMap.isDownloaded(fromUri)) {
			String toPath = cacheMap.getPath(fromUri);
			if (toPath != null && toPath.length() > 0) {
				if (new File(toPath).exists()) {
					final String thisToPath = toPath;
					// The file is removed asynchronously, and the status update and broadcast wait
					// for the callback.
					new FileDeleteTask(new FileDeleteTask.OnDeleteListener() {
						@Override
						public final void onDeleted(boolean deleted) {
							if (deleted) {
								// cacheMap is read when the callback runs, so the update goes to
								// whichever map is current by then.
								cacheMap.setCached(fromUri, false);
								cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, thisToPath);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, thisToPath));
							}
						}
					}).execute(toPath);
				} else {
					// The file is already gone, so the entry is reset without sending a DELETED
					// broadcast.
					cacheMap.setCached(fromUri, false);
					cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * With no map, getters return CacheItem.empty(), false or "" instead of null.
	 */
	public final CacheItem getItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.hasItem(fromUri);
		}
		return false;
	}

	public final boolean isDownloaded(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(fromUri);
		}
		return false;
	}

	public final String getPath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getPath(fromUri);
		}
		return "";
	}

	public final String getFilename(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getFilename(fromUri);
		}
		return "";
	}

	public final String getDirectory() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true keeps clients able to rebind through onRebind.
		return true;
	}

	/**
	 * Receives AudioCacheUpdater results for downloads finished after their cache file stopped
	 * being current. SAVED fires autoplay and broadcasts DOWNLOADED; all three outcomes finish the
	 * foreground bookkeeping only for keys still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String key;
			if ("com.elratix.eljocker.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.elratix.eljocker.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.elratix.eljocker.extra.PATH");
					if (intent.getBooleanExtra("com.elratix.eljocker.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.elratix.eljocker.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								// A cancelled PendingIntent throws here; the exception is caught,
								// so the rest of the handling still runs.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// The autoplay target is gone; nothing to play.
							}
						}
					}
					// Only pending keys lower activeDownloads, so each counted download is
					// released once.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);
						// When the count reaches zero it is clamped, the current map is saved if
						// changed and the notification is removed.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.elratix.eljocker.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.elratix.eljocker.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.elratix.eljocker.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.elratix.eljocker.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for savingFilename; results for a save that was replaced by a newer one
	 * are ignored. Each outcome clears savingFilename and then starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String filename;
			if ("com.elratix.eljocker.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra("com.elratix.eljocker.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Confirming the save moves lastSaveTime to the time the save started, so
					// only changes made after that stay unsaved.
					lastSaveTime = saveStartTime;
					// Re-broadcast under the AudioCache action so listeners need only this
					// service's actions.
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.elratix.eljocker.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.elratix.eljocker.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.elratix.eljocker.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.elratix.eljocker.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.elratix.eljocker.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.elratix.eljocker.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// The failure is reported as a generic error, without the file name.
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results in two modes. With MERGE_AND_DELETE, the map registered under the
	 * merged name absorbs the current entries, becomes the current map, and its file is deleted
	 * and flagged. Otherwise a load for the current file is adopted through setCurrentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String filename;
			if ("com.elratix.eljocker.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra("com.elratix.eljocker.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.elratix.eljocker.extra.MERGE_AND_DELETE", false)) {
						boolean completed = false;
						// A merge naming the current file does nothing and sends no broadcast.
						if (!filename.equals(currentFilename)) {
							// The merge works only when a map is registered under the merged
							// file's name; otherwise completed stays false and nothing is
							// broadcast.
							AudioCacheMap loadedMap = getCacheMap(filename);
							if (loadedMap != null) {
								loadedMap.deleteListener = deleteCallback;
								loadedMap.statusCallback = statusListener;
								if (loadedMap != cacheMap && cacheMap != null) {
									loadedMap.mergeFrom(cacheMap);
								}
								// Now delete passed file.
								cacheMap = loadedMap;
								// The adopted map is registered under the current name; if
								// currentFilename is empty, putCacheMap ignores the call.
								putCacheMap(currentFilename, cacheMap);
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the deletion result is not used.
								File oldFile = getFileStreamPath(filename);
								String oldFilePath = oldFile.getAbsolutePath();
								if (oldFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.OnDeleteListener() {
										@Override
										public final void onDeleted(boolean deleted) {
										}
									}).execute(oldFilePath);
								}
								// Flagged so later mergeFile calls skip this file even before the
								// delete finishes.
								markNotFound(AudioCacheService.this, filename);
								// Free the loaded map.
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								completed = true;
							}
						}
						if (completed) {
							// Marks the merged map unsaved so the next saveIfChanged writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) {
						// If a map is registered under this name, setCurrentFile adopts it and
						// merges in the entries held while loading; otherwise it makes a fresh map
						// and starts another load.
						setCurrentFile(filename, true);
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					} else if (filename.equals(loadingFilename)) {
						loadingFilename = "";
					}
				}
			} else if ("com.elratix.eljocker.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.elratix.eljocker.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.elratix.eljocker.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra("com.elratix.eljocker.extra.FILENAME");
				// A missing merge source is flagged so mergeFile stops retrying; for a normal
				// load, only the file being loaded produces an error.
				if (intent.getBooleanExtra("com.elratix.eljocker.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.elratix.eljocker.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.elratix.eljocker.extra.FILENAME");
				if (intent.getBooleanExtra("com.elratix.eljocker.extra.MERGE_AND_DELETE", false)) {
					// Merge errors are ignored.
				} else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Receives FileDownloader broadcasts. isCurrent holds when the cache file name stamped on the
	 * request matches currentFilename; an event is applied when it is current or its key is
	 * already in the current map. DOWNLOADED, CANCELLED and ERROR each end a download by removing
	 * the key from pending and, when it counted, lowering activeDownloads.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String fromUri;
			boolean isCurrent = false;
			String audioCacheFilename = intent.getStringExtra("com.elratix.eljocker.extra.AUDIO_CACHE_FILENAME");
			if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename)) {
				isCurrent = true;
			}
			if ("com.elratix.eljocker.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("com.elratix.eljocker.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.elratix.eljocker.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						// Marks the key pending even when the download was started elsewhere, so
						// its terminal broadcast releases the foreground count.
						addPendingDownload(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.elratix.eljocker.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.elratix.eljocker.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.elratix.eljocker.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ("com.elratix.eljocker.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra("com.elratix.eljocker.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.elratix.eljocker.extra.TO_PATH");
						// Both updates go through the status listener, which marks the map unsaved
						// before the save at zero downloads.
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.elratix.eljocker.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.elratix.eljocker.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// The autoplay target is gone; nothing to play.
								}
							}
						}
						boolean wasPending = false;
						// A download of the current file counts as pending even when its key is
						// not in the set, so it still lowers activeDownloads.
						if (isCurrent || isPending(fromUri)) {
							wasPending = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even if the key was also handled above; AudioCacheUpdater's result
					// returns to AudioCacheUpdaterReceiver, which finishes the bookkeeping for
					// keys still pending.
					if (!isCurrent) {
						// We have already moved on to another file, so move this file to its correct cache map.
						String toPath = intent.getStringExtra("com.elratix.eljocker.extra.TO_PATH");
						if (audioCacheFilename != null && audioCacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
							Intent updateIntent = new Intent("com.elratix.eljocker.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copies the downloader's extras, including any AUTOPLAY and
								// AUTOPLAY_INTENT, so the updater's result can trigger autoplay.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.elratix.eljocker.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							updateIntent.putExtra("com.elratix.eljocker.extra.KEY", fromUri);
							updateIntent.putExtra("com.elratix.eljocker.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}

			} else if ("com.elratix.eljocker.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = intent.getStringExtra("com.elratix.eljocker.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.hasItem(fromUri)) {
						long progressBytes = intent.getLongExtra("com.elratix.eljocker.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.elratix.eljocker.extra.TOTAL_BYTES", 0L);
						String toPath = intent.getStringExtra("com.elratix.eljocker.extra.TO_PATH");
						// Shows only the last segment of the path: "/x/audio_cache/a.mp3" gives
						// "a.mp3", and a path with no '/' or '\\' is shown whole.
						String filename = "";
						if (toPath != null) {
							int pos = -1;
							pos = toPath.lastIndexOf('/');
							if (pos < 0) {
								pos = toPath.lastIndexOf('\\');
							}
							filename = pos >= 0 ? toPath.substring(pos + 1) : toPath;
						}
						// Update notification and its progress.
						Notification note = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						// Uses the startForeground id, so progress replaces the foreground
						// notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, note);
					}
				}

			} else if ("com.elratix.eljocker.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.elratix.eljocker.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// A pending key with no entry in the current map still finishes its
					// bookkeeping, but its status is set only in the current map.
					if (isCurrent || cacheMap.hasItem(fromUri) || isPending(fromUri)) {
						if (isCurrent || cacheMap.hasItem(fromUri)) {
							cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						}
						boolean wasPending = false;
						if (isCurrent || isPending(fromUri)) {
							wasPending = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}

			} else if ("com.elratix.eljocker.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("com.elratix.eljocker.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.hasItem(fromUri) || isPending(fromUri)) {
						if (isCurrent || cacheMap.hasItem(fromUri)) {
							cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
						}
						// The message text comes from the downloader as-is; without one, only the
						// generic error is sent.
						String errorMessage = intent.getStringExtra("com.elratix.eljocker.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// Show translatable error message!
							broadcastErrorMessage(fromUri, errorMessage);
						} else {
							// Show generic error message!
							broadcastError();
						}
						boolean wasPending = false;
						if (isCurrent || isPending(fromUri)) {
							wasPending = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
}
