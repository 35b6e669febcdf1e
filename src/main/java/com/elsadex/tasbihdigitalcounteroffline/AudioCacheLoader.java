package com.elsadex.tasbihdigitalcounteroffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a new map, registers it with
 * AudioCacheService.putCache and answers LOADED; FILE_NOT_FOUND when there is no such file and
 * ERROR when it cannot be read. Every answer carries FILENAME and MERGE_AND_DELETE as the load was
 * started with them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME");
        // The name is resolved in the app's private files folder; a name holding a path separator
        // makes getFileStreamPath throw IllegalArgumentException.
        File file = getFileStreamPath(fileName);

        Intent answer = new Intent();
        if (!file.exists()) {
            answer.setAction("com.elsadex.tasbihdigitalcounteroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            try {
                // Only a fully read file reaches putCache: a bad line throws first, so no part of
                // a map is ever registered.
                AudioCacheService.putCache(fileName,
                        AudioCacheMap.read(file, AudioCacheService.getCacheSize()));
                answer.setAction("com.elsadex.tasbihdigitalcounteroffline.AudioCacheLoader.broadcast.LOADED");
            } catch (IOException e) {
                answer.setAction("com.elsadex.tasbihdigitalcounteroffline.AudioCacheLoader.broadcast.ERROR");
            }
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME", fileName);
        // Echoed so the receiver knows whether to merge the loaded map and delete the file; an
        // absent extra gives false.
        answer.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.elsadex.tasbihdigitalcounteroffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
