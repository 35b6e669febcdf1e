/*
 * Robolectric tests of how AudioCacheService saves, loads and merges cache files through
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDownloader. Each test makes the
 * service with host.create. It drives the service by starting intents or by calling onStartCommand
 * and setCurrentFile directly, then waits with host.await for the answer it names, such as SAVED
 * or LOADED. Calling onStartCommand directly lets a test check, through Robolectric's record of
 * started services, which helper a command starts. tearDown closes the host after every test.
 */
package com.elsadex.tasbihdigitalcounteroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds a command for AudioCacheService. A null fileName leaves the extra null, and the
     * service then acts on the current file.
     */
    private Intent action(String name, String fileName) {
        return new Intent("com.elsadex.tasbihdigitalcounteroffline.AudioCache.action." + name)
                .setClass(host.app, AudioCacheService.class)
                .putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME", fileName);
    }

    @Test
    public void savedItemsComeBackWhenTheFileIsChosenAgain() throws Exception {
        AudioCacheService service = host.create(AudioCacheService.class);
        String key = "http://h/s.mp3";
        service.setCurrentFile("s.cache", false);
        assertEquals(AudioCacheLoader.class.getName(),
                shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        service.setItemSizeAndState(key, 42, CacheItem.Status.DOWNLOADED);

        host.app.startService(action("SAVE_CACHE", null)
                .putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.ONLY_IF_CHANGED", true));
        // The null file name resolves to the current file, s.cache.
        assertEquals("s.cache", host.await("SAVED").getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME"));
        // nothing changed since: no second save
        service.onStartCommand(action("SAVE_CACHE", null)
                .putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(host.app).peekNextStartedService());

        service.setCurrentFile("t.cache", false);
        // a load of a file other than the current one ends too, so a later load of it runs
        host.app.startService(action("LOAD_CACHE", "s.cache"));
        host.settle();
        // putCache with null drops s.cache from memory, so choosing it again must read the file
        // rather than reuse a map.
        AudioCacheService.putCache("s.cache", null);
        service.setCurrentFile("s.cache", false);
        // Until LOADED arrives, the current map is empty, so an unknown key reads as an empty
        // READY item.
        assertEquals(CacheItem.Status.READY, service.getItem(key).getStatus());
        host.await("LOADED");
        // The size 42 and the status DOWNLOADED come back from the file.
        assertEquals(42, service.getItem(key).getSize());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).getStatus());

        // a change left unsaved is saved when the service goes
        service.setItemState(key, CacheItem.Status.READY);
        host.close();
        assertEquals(AudioCacheSaver.class.getName(),
                shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void missingAndUnreadableFilesGiveErrors() throws Exception {
        AudioCacheService service = host.create(AudioCacheService.class);
        // No file named missing.cache exists, so this load ends in ERROR.
        service.setCurrentFile("missing.cache", false);
        host.await("ERROR");

        host.broadcasts.clear();
        // Each line must have five tab-separated fields, and this one has one field, so read
        // throws, the loader answers ERROR and no map is registered.
        Files.write(service.getFileStreamPath("bad.cache").toPath(), "not a cache".getBytes());
        host.app.startService(action("LOAD_CACHE", "bad.cache"));
        host.await("ERROR");
        assertNull(AudioCacheService.getCache("bad.cache"));
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() throws Exception {
        AudioCacheService service = host.create(AudioCacheService.class);
        service.setCurrentFile("p.cache", false);
        // p.cache does not exist yet, and ERROR marks the end of that first load.
        host.await("ERROR");
        service.setItemState("http://h/p.mp3", CacheItem.Status.ERROR);

        // For a save followed by a load of the current file, only the saver starts. The load is
        // held until SAVED, so it reads what was just written.
        service.onStartCommand(action("SAVE_CACHE", null), 0, 1);
        service.onStartCommand(action("LOAD_CACHE", null), 0, 2);
        List<Intent> started = shadowOf(host.app).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());

        host.await("LOADED");
        List<String> actions = host.actions();
        assertTrue(actions.indexOf("SAVED") < actions.indexOf("LOADED"));
        // The ERROR status set before the save survives the reload, which shows that the load read
        // the saved file.
        assertEquals(CacheItem.Status.ERROR, service.getItem("http://h/p.mp3").getStatus());
    }

    @Test
    public void aMergedFileJoinsTheCurrentMapAndIsDeleted() throws Exception {
        AudioCacheService service = host.create(AudioCacheService.class);
        service.setCurrentFile("m.cache", false);
        service.setItemKeep("http://h/from-m.mp3", true);
        // Writes m.cache to disk. putCache(null) then forgets it in memory, so the later load must
        // read the file.
        service.saveCache("m.cache");
        host.await("SAVED");
        AudioCacheService.putCache("m.cache", null);

        service.setCurrentFile("a.cache", false);
        service.setItemKeep("http://h/from-a.mp3", true);
        host.broadcasts.clear();
        // With MERGE_AND_DELETE, the loaded map joins the current one instead of replacing it.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME", "m.cache")
                .putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.MERGE_AND_DELETE", true));

        assertEquals("m.cache", host.await("LOADED").getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME"));
        assertTrue(service.getItem("http://h/from-m.mp3").isKeep());
        assertTrue(service.getItem("http://h/from-a.mp3").isKeep());
        // The current map object stays registered under a.cache. m.cache is dropped from memory,
        // marked not found in preferences, and its file is deleted afterwards.
        assertTrue(AudioCacheService.getCache("a.cache") == service.cache);
        assertNull(AudioCacheService.getCache("m.cache"));
        assertTrue(service.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_m.cache", false));
        File merged = service.getFileStreamPath("m.cache");
        host.runUntil(() -> !merged.exists());
    }

    @Test
    public void aDownloadFinishedUnderAnotherFileIsWrittenThere() throws Exception {
        AudioCacheService service = host.create(AudioCacheService.class);
        service.setCurrentFile("u1.cache", false);
        host.await("ERROR");
        String key = "http://h/u.mp3";
        // the audio is there already, so the downloader answers at once
        File audio = new File(service.cache.getTempPath(key));
        // getTempPath points into the audio folder, which may not exist yet.
        audio.getParentFile().mkdirs();
        Files.write(audio.toPath(), new byte[] {1});
        // FLAG_IMMUTABLE is required for creating a PendingIntent on newer Android versions.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);

        // There is no OVERWRITE extra, so the downloader finds the file and answers DOWNLOADED
        // without a connection.
        service.onStartCommand(new Intent("com.elsadex.tasbihdigitalcounteroffline.AudioCache.action.DOWNLOAD")
                .putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI", key)
                .putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.AUTOPLAY", true)
                .putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        // The current file changes before the answer arrives. The download must still be recorded
        // in u1.cache, the file that was current when it started.
        service.setCurrentFile("u2.cache", false);

        assertEquals(key, host.await("DOWNLOADED").getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI"));
        // The map of u2.cache lacks the key, while u1.cache on disk holds it as kept with a path.
        assertFalse(service.isCached(key));
        assertTrue(AudioCacheMap.read(service.getFileStreamPath("u1.cache"), 10).isCached(key));
        // The autoplay PendingIntent was sent as the first broadcast the app received.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }
}
