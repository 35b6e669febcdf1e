package com.elsadex.tasbihdigitalcounteroffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded and kept at PATH in the map of the cache file
 * AUDIO_CACHE_FILENAME (the one in memory, else the one on disk) and saves that file. It answers
 * SAVED with the start's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR with them when
 * the file cannot be read or written. Like the saver it runs in the foreground while it writes.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions get no answer, but they still leave the foreground below.
        if ("com.elsadex.tasbihdigitalcounteroffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.KEY");
            String path = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.PATH");

            Intent answer = new Intent("com.elsadex.tasbihdigitalcounteroffline.AudioCacheUpdater.broadcast.ERROR");
            try {
                File file = getFileStreamPath(fileName);
                // The map in memory comes first so its unsaved changes are written too; a map read
                // or made here is not registered with the service.
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getCacheSize())
                            : new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
                // Path and keep are set before the status, so a listener hearing DOWNLOADED
                // already sees the item as cached.
                map.setItemPath(key, path);
                map.setItemKeep(key, true);
                map.setItemState(key, CacheItem.Status.DOWNLOADED);
                // The whole map is written, not just this item.
                map.write(file);
                answer.setAction("com.elsadex.tasbihdigitalcounteroffline.AudioCacheUpdater.broadcast.SAVED");
            } catch (IOException e) {
                // answered with ERROR
            }
            answer.addCategory(Intent.CATEGORY_DEFAULT);
            // Every extra of the start is copied, so the receiver gets KEY, PATH and the autoplay
            // extras back.
            answer.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        }
        // Runs for every intent, matching the startForeground of every start.
        stopForeground(true);
    }
}
