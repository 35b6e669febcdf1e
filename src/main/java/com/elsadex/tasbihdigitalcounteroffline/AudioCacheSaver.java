package com.elsadex.tasbihdigitalcounteroffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService.getCache(FILENAME) to the cache file of that name and answers
 * SAVED, or ERROR when it cannot, both with FILENAME. It is started as a foreground service, so
 * it enters the foreground at each start and leaves it when the file is written.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they write, on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static Notification getNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Needed at every start: onHandleIntent ends each intent with stopForeground(true), which
        // leaves the foreground.
        startForeground(R.id.audio_cache_save_notification, getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME");
        // The map is looked up by name, not carried in the intent. With none registered under that
        // name, the answer is ERROR and the file is left as it is.
        AudioCacheMap map = AudioCacheService.getCache(fileName);

        // Starts out as ERROR; only a completed write turns it into SAVED.
        Intent answer = new Intent("com.elsadex.tasbihdigitalcounteroffline.AudioCacheSaver.broadcast.ERROR");
        if (map != null) {
            try {
                map.write(getFileStreamPath(fileName));
                answer.setAction("com.elsadex.tasbihdigitalcounteroffline.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                // answered with ERROR
            }
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        // true also removes the notification.
        stopForeground(true);
    }
}
