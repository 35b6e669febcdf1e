package com.elsadex.tasbihdigitalcounteroffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void boundClientHearsStatusChanges() throws Exception {
        AudioCacheService service = host.create(AudioCacheService.class);
        host.app.startService(new Intent("com.elsadex.tasbihdigitalcounteroffline.AudioCache.action.START")
                .setClass(host.app, AudioCacheService.class));
        host.step();

        AudioCacheControl control = (AudioCacheControl) ((ServiceBinder<?>) service.onBind(
                new Intent(host.app, AudioCacheService.class))).getService();
        List<String> heard = new ArrayList<>();
        control.setStatusListener((key, status) -> heard.add(key + " " + status));
        control.setItemState("http://h/a.mp3", CacheItem.Status.QUEUED);

        Intent change = host.await("STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.STATUS"));
        assertEquals("http://h/a.mp3", change.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILE"));
        assertEquals(List.of("http://h/a.mp3 QUEUED"), heard);
        assertTrue(control.isQueued("http://h/a.mp3"));
    }
}
