/*
 * Runs real downloads against a local HTTP server and checks how AudioCacheService and
 * FileDownloader turn them into cache files, broadcasts and notifications. setUp starts the
 * server, whose reply depends on the path ending (an HTML page, a 404, a slow drip, or the AUDIO
 * bytes), and creates the service so tests can query its items. Each test starts DOWNLOAD intents
 * through ServiceHost and waits on the resulting AudioCache broadcasts; tearDown destroys services
 * before stopping the server.
 */
package com.elsadex.tasbihdigitalcounteroffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Twenty thousand bytes of test audio; the whole response is compared byte for byte with the
     * downloaded file.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final ServiceHost host = new ServiceHost();
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // One nonzero byte, so the byte comparison checks content and not only length.
        AUDIO[7] = 7;
        // Port 0 asks the system for a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool lets the slow response keep running while other requests are
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.endsWith("/missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.endsWith("/slow.mp3")) {
                // drips for at most ten seconds, or until the client goes
                exchange.sendResponseHeaders(200, 1000000);
                try (OutputStream out = exchange.getResponseBody()) {
                    // 500 writes of 1000 bytes send only half of the declared 1,000,000, so this
                    // download cannot complete before it is cancelled or the drip ends.
                    for (int i = 0; i < 500; i++) {
                        out.write(new byte[1000]);
                        out.flush();
                        Thread.sleep(20);
                    }
                } catch (Exception e) {
                    // the client went away
                }
            } else {
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            }
            exchange.close();
        });
        server.start();
        // nanoTime in the path gives each test run its own keys.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime();
        service = host.create(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    private Intent download(String key) {
        return new Intent("com.elsadex.tasbihdigitalcounteroffline.AudioCache.action.DOWNLOAD")
                .setClass(host.app, AudioCacheService.class)
                .putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI", key);
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        String key = base + "/a.mp3";
        List<CharSequence> progressTexts = new ArrayList<>();
        IntentFilter progress = new IntentFilter("com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each PROGRESS broadcast captures the download notification's current text, so
                // the last entry shows what the notification said at the end.
                progressTexts.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)
                        .extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }, progress);
        // The test later expects this intent to have been broadcast, showing that AUTOPLAY
        // triggered it.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"),
                PendingIntent.FLAG_IMMUTABLE);

        // Names the cache file that the later SAVED broadcast is expected to have written.
        service.setCurrentFile("d.cache", false);
        host.app.startService(download(key)
                .putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.AUTOPLAY", true)
                .putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.AUTOPLAY_INTENT", autoplay));
        Intent downloaded = host.await("DOWNLOADED");

        String path = downloaded.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.TO_PATH");
        assertEquals(service.getCachePath(key), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(key).getStatus());
        assertTrue(host.actions().indexOf("DOWNLOADING") < host.actions().indexOf("DOWNLOADED"));
        assertEquals(new File(path).getName(), progressTexts.get(progressTexts.size() - 1).toString());
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // the last finished download saves the changes
        host.await("SAVED");
        assertTrue(AudioCacheMap.read(service.getFileStreamPath("d.cache"), 10).isCached(key));

        // A second download of a key already cached answers ALREADY_IN_CACHE with the same path.
        host.app.startService(download(key));
        assertEquals(path, host.await("ALREADY_IN_CACHE").getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.TO_PATH"));
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        for (String key : new String[] {base + "/page.html", base + "/missing.mp3"}) {
            // Clearing the record makes await find this key's ERROR, not the one from the previous
            // turn of the loop.
            host.broadcasts.clear();
            host.app.startService(download(key));
            String message = host.await("ERROR").getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FILE");
            // The error text names the cause: the HTML content type for the page, the status code
            // for the missing file.
            assertTrue(message, message.contains(key.endsWith(".html") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(key).getStatus());
            assertFalse(new File(service.getCachePath(key)).exists());
        }

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, startDownload refuses at once and no service start is recorded.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(base + "/b.mp3"));
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void stoppingTheDownloaderCancels() throws Exception {
        String key = base + "/slow.mp3";
        host.app.startService(download(key));
        // Waits until the drip has begun, while the service is still in the foreground.
        host.await("DOWNLOADING");
        assertFalse(shadowOf(service).isForegroundStopped());

        // The host destroys the downloader on its next step; the item is then expected to turn
        // CANCELLED, the service to leave the foreground and the partial file to be gone.
        host.app.stopService(new Intent(host.app, FileDownloader.class));
        host.runUntil(() -> service.getItem(key).getStatus() == CacheItem.Status.CANCELLED);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(new File(service.getCachePath(key)).exists());
    }
}
