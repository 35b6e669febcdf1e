/*
 * Each start is handled on the IntentService worker thread, so downloads run one after another.
 * onHandleIntent sends every answer built by answer(), which copies all the start's extras,
 * through send(), a local broadcast. cancelled is the only state shared across threads: onDestroy
 * sets it and the copy loop checks it before each read, so a stop ends the download after the
 * current chunk. Nothing resets it, so it stays set for this instance.
 */
package com.elsadex.tasbihdigitalcounteroffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one start at a time. It broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, or ERROR with ERROR_MESSAGE, or CANCELLED when the service is
 * stopped during the download; every answer carries the start's extras (FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT). A failed or cancelled download leaves no
 * file at TO_PATH; without OVERWRITE a file already there is kept and answered with DOWNLOADED.
 */
public class FileDownloader extends IntentService {
    /**
     * Volatile so that the worker thread sees the write made by onDestroy.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Every answer carries the default category and all extras of the start, so a receiver can
     * match it to its request by FROM_URI or AUDIO_CACHE_FILENAME.
     */
    private Intent answer(Intent start, String action) {
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(start);
        return answer;
    }

    private void send(Intent answer) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.TO_PATH"));

        // DOWNLOADING goes out first on every path, even when the file is already there.
        send(answer(intent, "com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.DOWNLOADING"));

        // Without OVERWRITE, an existing file counts as done: no connection is opened and nothing
        // is deleted.
        if (file.exists() && !intent.getBooleanExtra("com.elsadex.tasbihdigitalcounteroffline.extra.OVERWRITE", false)) {
            send(answer(intent, "com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.DOWNLOADED"));
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.elsadex.tasbihdigitalcounteroffline.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Codes of 400 and up become an IOException, so the catch below deletes the file and
            // answers ERROR with a message such as "HTTP 404 Not Found". With OVERWRITE, this also
            // removes a file that was there before.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.elsadex.tasbihdigitalcounteroffline.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the bare MIME type is compared: "text/html; charset=utf-8" becomes "text/html",
            // which must equal an entry exactly.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + " from " + uri);
            }

            // This is -1 when the server sends no length. Progress then never equals total, and
            // only the time test sends updates.
            long total = connection.getContentLengthLong();
            long progress = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // at most four updates a second, and always the last one
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always reports. For
                    // example, with total 20000 and reads that fill the 8192-byte buffer within
                    // 250 ms, updates go out at 8192 and at 20000, and 16384 is skipped.
                    if (progress == total || now - lastProgressTime >= 250) {
                        lastProgressTime = now;
                        Intent update = answer(intent, "com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.PROGRESS");
                        update.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.PROGRESS_BYTES", progress);
                        update.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.TOTAL_BYTES", total);
                        send(update);
                    }
                }
            }
            // Both streams are closed by this point, so the partial file of a cancelled download
            // is removed.
            if (cancelled) {
                file.delete();
                send(answer(intent, "com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.CANCELLED"));
            } else {
                send(answer(intent, "com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.DOWNLOADED"));
            }
        } catch (IOException e) {
            // Reached on failures of the network, the HTTP status, the content type or the write.
            // Any partial file is removed.
            file.delete();
            Intent error = answer(intent, "com.elsadex.tasbihdigitalcounteroffline.FileDownloader.broadcast.ERROR");
            error.putExtra("com.elsadex.tasbihdigitalcounteroffline.extra.ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            // connection stays null when the URL is malformed or openConnection fails.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
