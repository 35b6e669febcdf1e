package com.elsadex.tasbihdigitalcounteroffline;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs AudioCacheService under Robolectric as its host and prints every AudioCache
 * broadcast. System properties: file (the current cache file) and intents, a comma-separated list
 * of ACTION or ACTION=VALUE, where VALUE is FROM_URI for DOWNLOAD and DELETE and FILENAME for
 * SAVE_CACHE and LOAD_CACHE. Run it with the README's start command; `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceStart {
    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        host.print = true;
        // Creating the service first puts it in the host's running map, so the START below goes to
        // this instance instead of a second one built by the host.
        AudioCacheService service = host.create(AudioCacheService.class);
        host.app.startService(new Intent("com.elsadex.tasbihdigitalcounteroffline.AudioCache.action.START")
                .setClass(host.app, AudioCacheService.class));
        // Binding is called directly and its binder is dropped; only the call itself matters here.
        service.onBind(new Intent(host.app, AudioCacheService.class));

        String file = System.getProperty("file", "");
        if (file.length() > 0) {
            service.setCurrentFile(file, false);
        }
        // settle returns once this service is the only one left and broadcasts have been quiet for
        // half a second.
        host.settle();

        for (String entry : System.getProperty("intents", "").split(",")) {
            // "".split(",") gives one empty entry, and ",," gives empty ones in between; these are
            // skipped.
            if (entry.length() == 0) {
                continue;
            }
            // Limit 2 keeps a value that holds '=' whole, e.g. "SAVE_CACHE=a=b.cache" gives the
            // value "a=b.cache".
            String[] parts = entry.split("=", 2);
            Intent intent = new Intent("com.elsadex.tasbihdigitalcounteroffline.AudioCache.action." + parts[0])
                    .setClass(host.app, AudioCacheService.class);
            if (parts.length > 1) {
                boolean uri = parts[0].equals("DOWNLOAD") || parts[0].equals("DELETE");
                intent.putExtra(uri ? "com.elsadex.tasbihdigitalcounteroffline.extra.FROM_URI"
                        : "com.elsadex.tasbihdigitalcounteroffline.extra.FILENAME", parts[1]);
            }
            System.out.println("> " + intent.getAction() + " " + intent.getExtras());
            host.app.startService(intent);
            host.settle();
        }
        host.close();
    }
}
