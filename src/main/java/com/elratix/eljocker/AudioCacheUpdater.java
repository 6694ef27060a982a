package com.elratix.eljocker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download (KEY, PATH) as downloaded in the map of the cache file
 * AUDIO_CACHE_FILENAME, taken from AudioCacheService's registry or else from disk, and saves that
 * file. It broadcasts SAVED or ERROR with the start intent's extras, so KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT travel back. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showSavingNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elratix.eljocker.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elratix.eljocker.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getMapCapacity(), null);
                try {
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: this entry starts it.
                }
            }
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.setPath(key, intent.getStringExtra("com.elratix.eljocker.extra.PATH"));
            map.save(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.elratix.eljocker.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
