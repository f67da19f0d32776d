/*
 * Handles one save request at a time on the IntentService worker thread: the live map that
 * AudioCacheService holds under the filename is written through AtomicFile, and the result goes
 * back as a local broadcast. Its static helpers for the foreground notification, the atomic write
 * and the answer broadcast are shared by the other cache services.
 */
package com.lorvedex.ratihpurwasihterbaik;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a cache file's name to that file in the
 * app's private files. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.lorvedex.ratihpurwasihterbaik.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must soon call startForeground. It shows in
     * the channel that AudioCacheService creates.
     */
    static void startForeground(Service service) {
        // Below API 26 nothing is done, since startForegroundService and its notification rule
        // exist only from API 26 on.
        if (Build.VERSION.SDK_INT >= 26) {
            service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .build());
        }
    }

    /** Replaces the file whole, so a failed write leaves the old one. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // startWrite keeps the old file as a backup until finishWrite removes it; failWrite
        // deletes the partial file and restores the backup before the error is rethrown.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            map.write(out);
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    /** Broadcasts the action locally with the request's extras, for AudioCacheService to match. */
    static void answer(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT, because an intent matches only filters
        // that contain every one of its categories.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra, the filename included, lets the requester match the answer to its
        // request.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        // With no map registered under the filename the file is left untouched and ERROR is sent.
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AudioCacheSaver.answer(this, BROADCAST_PREFIX + result, intent);
    }
}
