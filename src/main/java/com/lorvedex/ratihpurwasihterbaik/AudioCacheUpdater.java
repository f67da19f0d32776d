/*
 * Runs as a foreground service from onCreate on and handles one request at a time on its worker
 * thread. A registered map is changed in place, so the live map sees the download too, and its
 * statusListener, if set, hears of it on this worker thread. Every request gets an answer,
 * whatever the outcome.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (action SET_DOWNLOADED, the URI in KEY) in a cache file that is not
 * the current one: the map registered under its name, else the file's own, else a new one, is
 * marked and written back. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_PREFIX = "com.lorvedex.ratihpurwasihterbaik.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lorvedex.ratihpurwasihterbaik.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.lorvedex.ratihpurwasihterbaik.extra.KEY";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "ERROR";
        // Any other action skips the update but still gets an ERROR answer.
        if ("com.lorvedex.ratihpurwasihterbaik.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                AudioCacheMap map = AudioCacheService.getMap(filename);
                if (map == null) {
                    try {
                        // A missing file means the cache has no entries yet; a file that exists
                        // but cannot be parsed raises IOException, gives ERROR and is left
                        // unchanged.
                        map = AudioCacheMap.read(new AtomicFile(getFileStreamPath(filename)).readFully());
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                    }
                }
                // completed is what write stores; the state is set too, so getState on a live map
                // agrees with it.
                map.setCompleted(key, true);
                map.setState(key, CacheItem.State.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheSaver.answer(this, BROADCAST_PREFIX + result, intent);
    }
}
