/*
 * Drives AudioCacheService through ServiceHost under Robolectric, by direct calls and by start
 * intents, and checks its answers and broadcasts. Each test creates the service first, so later
 * start intents reach that same instance when the host steps. cachedFile gives a key a real file,
 * which the delete and eviction tests then expect to vanish.
 */
package com.elsadex.tasbihdigitalcounteroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own host and
     * its own broadcast record.
     */
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        // Destroys services left running and unregisters the recorder, so a later test does not
        // collect this test's broadcasts.
        host.close();
    }

    @Test
    public void boundClientHearsStatusChanges() throws Exception {
        AudioCacheService service = host.create(AudioCacheService.class);
        host.app.startService(new Intent("com.elsadex.tasbihdigitalcounteroffline.AudioCache.action.START")
                .setClass(host.app, AudioCacheService.class));
        // Under Robolectric startService only records the intent; this step delivers START to the
        // instance created above.
        host.step();

        AudioCacheControl control = (AudioCacheControl) ((ServiceBinder<?>) service.onBind(
                new Intent(host.app, AudioCacheService.class))).getService();
        List<String> heard = new ArrayList<>();
        // The listener stores key and status as one string, so the list assertion below also shows
        // it was called exactly once.
        control.setStatusListener((key, status) -> heard.add(key + " " + status));
        control.setItemState("http://h/a.mp3", CacheItem.Status.QUEUED);

        Intent change = host.await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.STATUS"));
        assertEquals("http://h/a.mp3", change.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILE"));
        assertEquals(List.of("http://h/a.mp3 QUEUED"), heard);
        assertTrue(control.isQueued("http://h/a.mp3"));
    }

    @Test
    public void itemCallsChangeWhatTheCacheAnswers() {
        AudioCacheService service = host.create(AudioCacheService.class);
        String key = "http://h/b.mp3";
        assertFalse(service.isCached(key));

        // Points the item at its temp path before marking it downloaded; the test then expects
        // isCached to turn true.
        service.cache.setItemPath(key, service.cache.getTempPath(key));
        service.setItemSizeAndState(key, 7, CacheItem.Status.DOWNLOADED);
        service.setItemKeep(key, true);

        assertTrue(service.isCached(key));
        assertEquals(7, service.getItem(key).getSize());
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).getStatus());
        // The cache path is the current cache folder joined with the per-key file name.
        assertEquals(new File(service.getCurrentPath(), service.getCacheFileName(key)).getPath(),
                service.getCachePath(key));
        assertFalse(service.isQueued(key));
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
        AudioCacheService service = host.create(AudioCacheService.class);
        String key = "http://h/c.mp3";
        File file = cachedFile(service, key);

        host.app.startService(delete(key));
        Intent deleted = host.await("DELETED");
        assertEquals(key, deleted.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        assertEquals(CacheItem.Status.READY, service.getItem(key).getStatus());

        // a folder with a file in it cannot be deleted
        String stuck = "http://h/" + System.nanoTime() + "/d.mp3";
        File folder = cachedFile(service, stuck);
        // Replaces the written file with a folder holding a child, so deleting that path fails and
        // the service is expected to broadcast ERROR and keep the item cached.
        folder.delete();
        new File(folder, "x").mkdirs();
        host.app.startService(delete(stuck));
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()), host.await("ERROR")
                .getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.ERROR_MESSAGE"));
        assertTrue(service.isCached(stuck));
    }

    @Test
    public void aFullMapDropsItsOldestItemAndFile() throws Exception {
        AudioCacheService service = host.create(AudioCacheService.class);
        String oldest = "http://h/e.mp3";
        File file = cachedFile(service, oldest);
        // Adds getCacheSize kept items on top of the oldest one, for getCacheSize plus one items
        // in all; the test expects the oldest to be dropped while the first added item stays kept.
        for (int i = 0; i < AudioCacheService.getCacheSize(); i++) {
            service.setItemKeep("http://h/" + i, true);
        }

        assertEquals(oldest, host.await("DELETED").getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI"));
        assertFalse(file.exists());
        assertEquals("", service.getCachePath(oldest));
        assertTrue(service.getItem("http://h/0").isKeep());
    }

    /**
     * Makes key a kept item of the current cache with a file at its path.
     */
    static File cachedFile(AudioCacheService service, String key) throws Exception {
        // Writes three bytes at the key's temp path, creating missing parent folders, then records
        // that path for the item and marks it kept.
        File file = new File(service.cache.getTempPath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        service.cache.setItemPath(key, file.getPath());
        service.setItemKeep(key, true);
        return file;
    }

    private Intent delete(String key) {
        // Builds a DELETE start intent naming the key in FROM_URI.
        return new Intent("com.elsadex.tasbihdigitalcounteroffline.AudioCache.action.DELETE")
                .setClass(host.app, AudioCacheService.class)
                .putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI", key);
    }
}
