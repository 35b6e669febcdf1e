/*
 * Keeps per-file maps of cached audio items and downloads audio into them, with the loading,
 * saving and downloading handed to separate AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater
 * and FileDownloader services whose results return as local broadcasts. Requests arrive through
 * onStartCommand actions or through bound AudioCacheControl calls. Four inner receivers turn those
 * results into item state changes, bookkeeping of in-flight file names and pending download keys,
 * and AudioCache broadcasts for the rest of the app. A static table of maps keyed by file name is
 * shared by every instance, and one of its maps is held as the current cache. A count of active
 * downloads keeps the service in the foreground with a progress notification, and saves changed
 * state when that count returns to zero.
 */
package com.elsadex.tasbihdigitalcounteroffline;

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
 * Implements AudioCacheControl by passing item queries and updates to the map held in cache.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Every known map keyed by cache file name. It is static, so all instances and static callers
     * of putCache and getCache share it. It is a ConcurrentHashMap created on the first putCache.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Size argument passed to every AudioCacheMap this service creates, and also returned by
     * getCacheSize.
     */
    private static final int CACHE_SIZE = 1024;

    /**
     * File name under which the current cache is registered. Downloads are tagged with it, and
     * download events that carry it count as belonging to the current cache.
     */
    String currentFileName = "";
    /**
     * Name of the load in flight, or empty when there is none. It stays null until onCreate
     * registers the loader receiver.
     */
    private String loadingFileName;
    /**
     * A load deferred because its file was being saved. The saver receiver starts it once that
     * save ends with SAVED, CANCELLED or ERROR.
     */
    private String pendingFileName = "";
    /**
     * Name of the save in flight, or empty. While it is set, a second save of the same name is
     * skipped and a load of it is deferred.
     */
    private String savingFileName;

    LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Compared with lastChangeTime by hasChanged. Both hold wall-clock milliseconds.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Download keys this instance started or saw start. The set is created on the first add and
     * set back to null once it is emptied.
     */
    private Set<String> pendingDownloads;

    /**
     * Downloads holding the foreground notification. Each call of download that gets past its
     * pending check adds one, and finishActiveDownload removes one, clamped at zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder downloadNotificationBuilder;

    /**
     * The single outside listener set through setStatusListener. It is told of each status change
     * after the STATUS_CHANGE broadcast goes out.
     */
    private AudioCacheControl.StatusListener listener;

    /**
     * Clients that bind get a ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // The application context is passed, and it lives as long as the process rather than this
        // service.
        ConnectivityHelper.setContext(getApplicationContext());

        // notification channel for download progress (API 26 and up)

        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));

        // Notification channels exist only from API 26. The id audio_cache must match the one
        // given to the builder in getDownloadNotification. Creating a channel again with the same
        // id does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel
                    = new NotificationChannel("audio_cache", name,
                    NotificationManager.IMPORTANCE_LOW);

            // Low importance plus these settings keep download progress quiet: hidden on the lock
            // screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already set cache, so a fresh map replaces it only if it was
        // cleared or is the shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
        }

        // statusListener is declared after cache, and instance initializers run in textual order.
        // It was therefore still null when the initializer of cache ran, so it is attached here.
        cache.statusListener = statusListener;

        // Each receiver is registered on the LocalBroadcastManager only, so it gets only
        // broadcasts sent through that manager inside this process.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.DOWNLOADED");

            // One receiver handles all five downloader actions and picks its branch by action
            // inside onReceive.
            filter.addAction("com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Registering the saver receiver also resets savingFileName, so no save appears to be in
        // flight.
        if (saverReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.elsadex.tasbihdigitalcounteroffline.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.elsadex.tasbihdigitalcounteroffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elsadex.tasbihdigitalcounteroffline.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        // Registering the loader receiver likewise resets loadingFileName to empty.
        if (loaderReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.elsadex.tasbihdigitalcounteroffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elsadex.tasbihdigitalcounteroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elsadex.tasbihdigitalcounteroffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elsadex.tasbihdigitalcounteroffline.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // The updater receiver gets the results of SET_DOWNLOADED requests sent by
        // requestSetDownloaded.
        if (updaterReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(
                            "com.elsadex.tasbihdigitalcounteroffline.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.elsadex.tasbihdigitalcounteroffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elsadex.tasbihdigitalcounteroffline.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered and nulled, and the in-flight save and load names are
        // reset along with their receivers.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // saveIfChanged runs after the receivers are unregistered, so this instance does not see
        // the result broadcast of that save.
        saveIfChanged();

        // A map can stay in the static caches table after this service ends. Its listeners are
        // cleared so it stops calling back into the destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles AudioCacheLoader results. A plain result acts only when it names the current file or
     * the load in flight. MERGE_AND_DELETE results take their own path and never touch
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A cache file finished loading. Notify listeners.
            if ("com.elsadex.tasbihdigitalcounteroffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A merge result folds the loaded map into the current one through
                    // mergeLoadedCache, and announces LOADED only if a merge happened. A name
                    // equal to currentFileName makes mergeLoadedCache return false.
                    if (intent.getBooleanExtra("com.elsadex.tasbihdigitalcounteroffline.extra.MERGE_AND_DELETE",
                            false)) {
                        if (mergeLoadedCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }
                    // A load of a file other than the current one is not applied: its map waits in
                    // caches for setCurrentFile. It still ends the load in flight.
                    if (fileName.equals(currentFileName)) {
                        // With keepPreviousCache true, the loaded map first absorbs the entries of
                        // the old current map and then becomes current.
                        setCurrentFile(fileName, true);

                        // A load that was deferred behind a save is now satisfied, so it must not
                        // start again when that save ends.
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        // Stamping a change makes hasChanged true, so the next saveIfChanged
                        // writes the merged state.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        loadingFileName = "";
                    } else if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.elsadex.tasbihdigitalcounteroffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME");

                // Only the load in flight is reported as cancelled. Cancels for other names are
                // ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.elsadex.tasbihdigitalcounteroffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME");
                // A missing merge file is only recorded in shared preferences, and no broadcast is
                // sent.
                if (intent.getBooleanExtra("com.elsadex.tasbihdigitalcounteroffline.extra.MERGE_AND_DELETE",
                        false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                // A missing file for the active load is reported as a generic error with an empty
                // FILE extra.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.elsadex.tasbihdigitalcounteroffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME");
                // Merge errors are dropped without any broadcast.
                if (intent.getBooleanExtra("com.elsadex.tasbihdigitalcounteroffline.extra.MERGE_AND_DELETE",
                        false)) {
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for savingFileName. Each outcome clears that name
     * and then starts any load that startLoading deferred behind the save. Only SAVED moves
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The cache was saved. Notify listeners.
            if ("com.elsadex.tasbihdigitalcounteroffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";

                    // savingFileName is already empty here, so startLoading starts the loader
                    // instead of deferring again. When the names match, it also clears
                    // pendingFileName itself.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.elsadex.tasbihdigitalcounteroffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.elsadex.tasbihdigitalcounteroffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event touches the current map only when it is tagged with
     * currentFileName or its key is queued there. A DOWNLOADED event for another file is also
     * forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The downloader echoes the AUDIO_CACHE_FILENAME that download put on its request,
            // which was currentFileName at request time.
            String fileName = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.AUDIO_CACHE_FILENAME");

            // Example: a download requested while file A was current still arrives tagged A after
            // B became current, so isCurrent is false for it.
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);

            // A download has started. Notify listeners.
            if ("com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI");

                // Events whose key is missing or empty, or that belong neither to the current file
                // nor to a key queued in the current map, are ignored.
                if (key != null && key.length() > 0
                        && (isCurrent || cache.isQueued(key))) {

                    String path = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.TO_PATH");

                    // Update the item's state
                    cache.setItemState(key, CacheItem.Status.DOWNLOADING);
                    // Recording the key as pending lets later CANCELLED, ERROR and DOWNLOADED
                    // events for it release an active-download slot.
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }

            // The file was downloaded successfully. Notify listeners.
            if ("com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.isQueued(key)) {

                        String path = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.TO_PATH");

                        // Update the item's state
                        cache.setItemKeep(key, true);
                        // The item is flagged to keep before it is marked DOWNLOADED.
                        cache.setItemState(key, CacheItem.Status.DOWNLOADED);

                        // If there's an intent to auto-play, do it now
                        if (intent.getBooleanExtra("com.elsadex.tasbihdigitalcounteroffline.extra.AUTOPLAY", false)) {
                            // The PendingIntent given with the request fires once the file is on
                            // disk. If its creator has cancelled it, send throws, and playback is
                            // skipped without an error broadcast.
                            PendingIntent autoplayIntent = intent
                                    .getParcelableExtra("com.elsadex.tasbihdigitalcounteroffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the pending intent was cancelled
                                }
                            }
                        }

                        // requested must be read before removePendingDownload, which makes
                        // isPending false. It decides whether this event releases an
                        // active-download slot; current-file events release one even when they are
                        // not pending.
                        boolean requested = isCurrent || isPending(key);
                        removePendingDownload(key);

                        // Notify listeners
                        broadcastDownloaded(key, path);
                        if (requested) {
                            finishActiveDownload();
                        }
                    }

                    // If key is not the current file name's cache,
                    // set the item cached property in the other file cache.
                    if (!isCurrent) {
                        // A download tagged with another file goes to AudioCacheUpdater so that
                        // file's stored map is marked downloaded, and the reply comes through
                        // AudioCacheUpdaterReceiver. A key that is also queued in the current map
                        // is updated in both places.
                        String path = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.TO_PATH");
                        requestSetDownloaded(fileName, key, path, intent);
                    }
                }
            } else if ("com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI");

                if (key != null && key.length() > 0
                        && (isCurrent || cache.isQueued(key))) {

                    // Missing byte counts default to 0. Both counts are narrowed to int for
                    // setProgress.
                    long progressBytes = intent.getLongExtra("com.elsadex.tasbihdigitalcounteroffline.extra.PROGRESS_BYTES",
                            0);
                    long totalBytes = intent.getLongExtra("com.elsadex.tasbihdigitalcounteroffline.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.TO_PATH");
                    // The notification shows the base name of the target path. For example, a path
                    // ending in /audio/001.mp3 shows 001.mp3.
                    String name = path != null ? getBaseName(path) : "";

                    // The shared builder is changed and rebuilt on each update. setOnlyAlertOnce
                    // keeps repeat updates silent, and the fixed id replaces the earlier
                    // notification.
                    Notification notification = getDownloadNotification()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI");

                if (key != null && key.length() > 0
                        && (isCurrent || cache.isQueued(key))) {
                    // The item is marked CANCELLED even if this instance did not request it. The
                    // active count drops only for current-file or pending downloads.
                    cache.setItemState(key, CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(key)) {
                        removePendingDownload(key);
                        finishActiveDownload();
                    }
                }
            } else if ("com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrent || cache.isQueued(key))) {
                    cache.setItemState(key, CacheItem.Status.ERROR);

                    String message = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.ERROR_MESSAGE");
                    // With a message, the ERROR broadcast carries the message text in the FILE
                    // extra. Without one, broadcastError sends an empty FILE extra.
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.elsadex.tasbihdigitalcounteroffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILE", message);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isPending(key)) {
                        removePendingDownload(key);
                        finishActiveDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles the answers to requestSetDownloaded. They are matched by the KEY extra, which is the
     * download key, not a cache file name.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The cache was successfully updated. Notify listeners.
            if ("com.elsadex.tasbihdigitalcounteroffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.PATH");

                    // If there's an intent to auto-play, do it now
                    if (intent.getBooleanExtra("com.elsadex.tasbihdigitalcounteroffline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.elsadex.tasbihdigitalcounteroffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the pending intent was cancelled
                            }
                        }
                    }
                    // DOWNLOADED is broadcast on both branches. Only a pending key also clears its
                    // entry and releases its active-download slot.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishActiveDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.elsadex.tasbihdigitalcounteroffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.KEY");

                // Cancels and errors for keys this instance is not tracking are ignored.
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingDownload(key);
                    finishActiveDownload();
                }
            } else if ("com.elsadex.tasbihdigitalcounteroffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.KEY");

                if (key != null && key.length() > 0 && isPending(key)) {
                    removePendingDownload(key);
                    finishActiveDownload();
                }
            }
        }
    }


    /**
     * Dispatches on the start action. START and SET_ITEM only make sure the service is running.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.elsadex.tasbihdigitalcounteroffline.AudioCache.action.START")) {
            // do nothing - we already started
        } else if (action.equals("com.elsadex.tasbihdigitalcounteroffline.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current file is used. If that is empty too, key stays
            // null or empty and saveCache does nothing.
            String key = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME");
            if (key == null || key.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    key = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED true, the save is skipped unless a change came after the last
            // successful save. When the flag is false or absent, the save always runs.
            if (!intent.getBooleanExtra("com.elsadex.tasbihdigitalcounteroffline.extra.ONLY_IF_CHANGED", false)
                    || hasChanged()) {
                saveCache(key);
            }
        } else if (action.equals("com.elsadex.tasbihdigitalcounteroffline.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME");

            if (key == null || key.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    key = currentFileName;
                }
            }

            // startLoading defers this load if the same file is being saved, and ignores it if the
            // same load is already running.
            startLoading(key);
        } else if (action.equals("com.elsadex.tasbihdigitalcounteroffline.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("com.elsadex.tasbihdigitalcounteroffline.AudioCache.action.DOWNLOAD")) {
            // Download options come straight from the extras. A missing FROM_URI gives a null key,
            // which download rejects after taking and releasing an active slot.
            String key = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elsadex.tasbihdigitalcounteroffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elsadex.tasbihdigitalcounteroffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.elsadex.tasbihdigitalcounteroffline.extra.AUTOPLAY_INTENT");

            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.elsadex.tasbihdigitalcounteroffline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI");
            // deleteCache ignores a null or empty key and returns false.
            deleteCache(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * Each call takes one active-download slot. Calling startForeground again with the same id
     * updates the existing foreground notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    static int getCacheSize() {
        return CACHE_SIZE;
    }

    /**
     * Switches the current map to the one registered for currentFile. With none registered, a
     * fresh empty map is registered and a load is started, so its contents arrive later through
     * LOADED. An existing map takes over this service's listeners and, with keepPreviousCache,
     * absorbs the old map's entries. The old map is not removed from caches.
     */
    void setCurrentFile(String currentFile, boolean keepPreviousCache) {
        AudioCacheMap map = getCache(currentFile);
        if (map == null) {
            // no cache in memory for this file yet: create one and load it
            cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
            cache.statusListener = statusListener;
            putCache(currentFile, cache);
            startLoading(currentFile);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (keepPreviousCache && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFileName = currentFile;
    }

    /**
     * Starts AudioCacheSaver for key, with cacheMap registered under that key. An empty key or a
     * null map does nothing, and a save already in flight for the same key is not started twice.
     */
    private void startSaving(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMap != null) {
                if (!key.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    // register the cache under this file name so the saver can find it
                    putCache(key, cacheMap);

                    intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME", key);

                    // Set before the saver starts, so any load of the same file is deferred until
                    // the saver answers.
                    savingFileName = key;

                    // ContextCompat uses startForegroundService on API 26 and up and startService
                    // below that.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    void saveCache(String key) {
        startSaving(key, this.cache);
    }

    /**
     * At most one load per file name runs at a time. A load of the file being saved waits in
     * pendingFileName until the save ends. Starting a load also clears a matching pendingFileName
     * so it is not started twice.
     */
    private void startLoading(String key) {
        if (key != null && key.length() > 0) {
            // Example: if LOAD_CACHE for A arrives while A is being saved, pendingFileName becomes
            // A. The saver's SAVED, CANCELLED or ERROR for A then calls startLoading(A) again.
            if (key.equals(savingFileName)) {
                pendingFileName = key;
            } else if (!key.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME", key);
                loadingFileName = key;
                startService(intent);
                if (key.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Directory of the current map, or empty after onDestroy has cleared cache.
     */
    public String getCurrentPath() {
        if (cache != null) {
            return cache.getDirectory();
        }

        return "";
    }

    /**
     * Records in the private AudioCacheService preferences that fileName had no file, under
     * notfound_ followed by the name. apply writes in the background. Null or empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {

            SharedPreferences sp = context.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Folds a loaded run file's map into the current state. It returns false and changes nothing
     * when the name is empty, equals currentFileName, or has no map in caches. Otherwise the
     * loaded map absorbs the current entries and becomes current. Its file is then deleted, the
     * name is marked not found and is dropped from caches, so a repeat result for the same name
     * returns false.
     */
    private boolean mergeLoadedCache(String runFileName) {
        if (runFileName != null && runFileName.length() > 0
                && !runFileName.equals(currentFileName)) {
            AudioCacheMap map = getCache(runFileName);
            if (map != null) {
                map.deleteListener = deleteListener;
                map.statusListener = statusListener;
                if (map != this.cache && this.cache != null) {
                    map.mergeFrom(this.cache);
                }
                this.cache = map;
                // Registering the map under currentFileName makes the next save of the current
                // file write the merged map.
                putCache(currentFileName, this.cache);
                // getFileStreamPath resolves the name inside the app's private files directory.
                File runFile = getFileStreamPath(runFileName);
                String filePath = runFile.getAbsolutePath();
                if (runFile.exists()) {
                    // The deletion runs on a FileDeleteTask and its result is not used.
                    // markNotFound below is written whether or not the deletion succeeds.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // the result is ignored
                        }
                    });
                    deleteTask.execute(filePath);
                }
                markNotFound(AudioCacheService.this, runFileName);
                if (runFileName != null && runFileName.length() > 0) {
                    if (caches != null) {
                        caches.remove(runFileName);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current map under currentFileName only when hasChanged is true. An empty
     * currentFileName makes startSaving do nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Sends a local broadcast with CATEGORY_DEFAULT, with the key in FROM_URI and the path in
     * TO_PATH. DOWNLOADED, ALREADY_IN_CACHE and DELETED below use the same layout.
     */
    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.elsadex.tasbihdigitalcounteroffline.AudioCache.broadcast.DOWNLOADING");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI", key);
        intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.TO_PATH", path);

        broadcaster.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.elsadex.tasbihdigitalcounteroffline.AudioCache.broadcast.DOWNLOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI", key);
        intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.TO_PATH", path);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.elsadex.tasbihdigitalcounteroffline.AudioCache.broadcast.ALREADY_IN_CACHE");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI", key);
        intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.TO_PATH", path);

        broadcaster.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.elsadex.tasbihdigitalcounteroffline.AudioCache.broadcast.DELETED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI", key);
        intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.TO_PATH", path);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * SAVED, LOADED and CANCELLED carry a name in FILENAME. For CANCELLED, that name is the load
     * or save that was cancelled.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.elsadex.tasbihdigitalcounteroffline.AudioCache.broadcast.SAVED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME", fileName);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastLoaded(String fileName) {
        Intent intent = new Intent();

        intent.setAction("com.elsadex.tasbihdigitalcounteroffline.AudioCache.broadcast.LOADED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME", fileName);

        broadcaster.sendBroadcast(intent);
    }

    void broadcastCancelled(String key) {
        Intent intent = new Intent();

        intent.setAction("com.elsadex.tasbihdigitalcounteroffline.AudioCache.broadcast.CANCELLED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME", key);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE.
     */
    void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.elsadex.tasbihdigitalcounteroffline.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILE", "");

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Error tied to a key: the key goes in FILE and the text in ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();

        intent.setAction("com.elsadex.tasbihdigitalcounteroffline.AudioCache.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILE", key);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheUpdater to mark key as downloaded at path in the stored map of fileName. All
     * three must be non-empty, or nothing is sent.
     */
    private void requestSetDownloaded(String fileName, String key, String path, Intent original) {
        if (fileName != null && !fileName.isEmpty()
                && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent update = new Intent("com.elsadex.tasbihdigitalcounteroffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (original != null) {
                // The downloader's extras are copied first, so options such as AUTOPLAY and its
                // PendingIntent travel along. The three values below then overwrite any copies.
                update.putExtras(original.getExtras());
            }
            update.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.AUDIO_CACHE_FILENAME", fileName);
            update.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.KEY", key);
            update.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.PATH", path);
            ContextCompat.startForegroundService(this, update);
        }
    }

    /**
     * Example: a status change at 5000 ms after a save at 4000 ms gives true. A save that finishes
     * at 6000 ms makes it false until the next change. Cancelled or failed saves never move
     * lastSaveTime.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Registers cacheMap under fileName, replacing any map already there, or removes the entry
     * when cacheMap is null. Null or empty names are ignored.
     */
    public static void putCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(fileName, cacheMap);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any putCache, or when nothing is registered under the
     * name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                return caches.get(fileName);
            }
        }

        return null;
    }

    /**
     * Given to every map this service makes current. It turns the map's delete outcome into
     * DELETED, or into an error whose localized message names the path. It is declared before
     * cache so that the initializer of cache receives it non-null.
     */
    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleted(String key, String path, boolean result) {
                    if (result) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, AudioCacheService.this
                                .getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * The current map, which AudioCacheControl item calls and download events act on.
     * setCurrentFile and mergeLoadedCache replace it, and it is null after onDestroy.
     */
    AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE, deleteListener);

    /**
     * Each item status change stamps lastChangeTime, which is what lets hasChanged and
     * saveIfChanged act. STATUS_CHANGE then goes out with the status name and the key in FILE, and
     * the bound listener is told last.
     */
    private AudioCacheControl.StatusListener statusListener
            = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.elsadex.tasbihdigitalcounteroffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.STATUS", status.name());
            intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILE", key);
            broadcaster.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Holds one listener only: a later call replaces the earlier one, and null stops forwarding.
     */
    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * This and the item accessors below act on the current map. When cache is null they fall back
     * to an empty string, false, nothing at all, or CacheItem.empty().
     */
    public String getCachePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }

        return "";
    }

    public String getCacheFileName(String key) {
        if (cache != null) {
            return cache.getCacheFileName(key);
        }

        return "";
    }

    public boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }

        return false;
    }

    public void setItemState(String key, CacheItem.Status state) {
        if (cache != null) {
            cache.setItemState(key, state);
        }
    }

    public void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setItemSize(key, size);
        }
    }

    public void setItemSizeAndState(String key, int size, CacheItem.Status state) {
        if (cache != null) {
            cache.setItemSizeAndState(key, size, state);
        }
    }

    public void setItemKeep(String key, boolean keep) {
        if (cache != null) {
            cache.setItemKeep(key, keep);
        }
    }

    public boolean isQueued(String key) {
        if (cache != null) {
            return cache.isQueued(key);
        }

        return false;
    }

    public CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * Deletes the cached file for key from the current map. It returns true whenever the device is
     * online and the key is cached, before the background deletion finishes; the outcome arrives
     * later as DELETED or an error broadcast. Being offline, an uncached key or a null cache gives
     * false.
     */
    public boolean deleteCache(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (ConnectivityHelper.isOnline() && cache.isCached(key)) {
                final String path = cache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    // A file already gone from disk resets the item to not kept and READY at once,
                    // with no DELETED broadcast.
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                // Success clears keep and sets READY. Through statusListener, that
                                // also stamps a change for the next save.
                                if (result) {
                                    cache.setItemKeep(key, false);
                                    cache.setItemState(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, AudioCacheService.this
                                            .getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        cache.setItemKeep(key, false);
                        cache.setItemState(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A plain download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean startDownload(String key) {
        return download(key, false, false, null);
    }

    // download with overwrite, if specified
    public final boolean download(String key, boolean overwrite, boolean autoplay,
                                  PendingIntent pendingIntent) {
        // A key already pending returns true without taking another active slot or starting a
        // second download.
        if (isPending(key)) {
            return true;
        }

        // A slot is taken before any other check. From there, every path either keeps it for a
        // started download, whose end events call finishActiveDownload, or releases it before
        // returning.
        Notification notification = getDownloadNotification()
                .setContentText("")
                .build();

        startForegroundNotification(notification);

        if (cache != null && key != null && key.length() > 0) {
            // Skip the download if the file is already in the cache
            if (!overwrite && cache.isCached(key)) {
                // Unless overwrite is set, a cached item whose file still exists is set READY and
                // reported ALREADY_IN_CACHE. A cached item whose file is missing from disk falls
                // through to a new download.
                String path = cache.getFilePath(key);
                File file = new File(path);
                if (file.exists()) {
                    cache.setItemState(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, path);

                    finishActiveDownload();
                    return true;
                }
            }
            // Requests made offline, and a null or empty key, fall through to release the slot and
            // return false.
            if (ConnectivityHelper.isOnline()) {
                cache.setItemState(key, CacheItem.Status.QUEUED);
                // mkdirs creates the cache directory and any parents if they are missing; its
                // result is not checked.
                File directory = new File(cache.getDirectory());
                directory.mkdirs();

                // The item's path is set from getTempPath before the request is built, and TO_PATH
                // is then read back with getFilePath.
                String path = cache.getTempPath(key);
                cache.setItemPath(key, path);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI", key);
                intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.TO_PATH", cache.getFilePath(key));
                // The request asks for audio and passes text/html to the downloader as a MIME type
                // to reject.
                intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.AUTOPLAY", autoplay);
                // This tag lets FileDownloaderReceiver route events back to this map, or to
                // AudioCacheUpdater if the current file has changed in the meantime.
                intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");

                intent.putStringArrayListExtra("com.elsadex.tasbihdigitalcounteroffline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);

                startService(intent);

                // The key is recorded only after the request is sent. A later DOWNLOADING event
                // adds it again, which the set ignores as a duplicate.
                addPendingDownload(key);

                return true;
            }
        }

        finishActiveDownload();
        return false;
    }

    /**
     * One builder on channel audio_cache is created on first use and reused for every download
     * notification. Callers set the content text and progress on it before build, so earlier
     * values stay on it until they are overwritten.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if (downloadNotificationBuilder == null) {
            downloadNotificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }

        return downloadNotificationBuilder;
    }

    /**
     * ArraySet holds each key at most once.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Setting the emptied set back to null keeps the null check in isPending and
     * addPendingDownload as the single empty case.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two started downloads give 2. The first ending leaves 1 and keeps the notification;
     * the second brings the count to 0, which saves any changes and leaves the foreground. Extra
     * calls are clamped back to 0 instead of going negative.
     */
    private void finishActiveDownload() {
        activeDownloads--;

        // When the last download is done, save the changes and remove the notification.
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/'. A name
     * with neither is returned whole. Example: a/b/c.mp3 gives c.mp3, and null gives an empty
     * string.
     */
    private static String getBaseName(String name) {
        if (name == null) {
            return "";
        }

        int pos = name.lastIndexOf('/');

        if (pos < 0) {
            pos = name.lastIndexOf('\\');
        }

        if (pos >= 0) {
            name = name.substring(pos + 1);
        }

        return name;
    }

    /**
     * False for a null key or when no download is pending.
     */
    private boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
}
