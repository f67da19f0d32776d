/*
 * Handles one load request at a time on the IntentService worker thread: it parses the named cache
 * file into an AudioCacheMap, registers that map with AudioCacheService and broadcasts the outcome
 * with all of the request's extras, so the sender can tell which file the answer concerns.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files and registers its map with AudioCacheService
 * under the file's name. Answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.lorvedex.ratihpurwasihterbaik.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.read(new AtomicFile(getFileStreamPath(filename)).readFully()));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        AudioCacheSaver.answer(this, BROADCAST_PREFIX + result, intent);
    }
}
