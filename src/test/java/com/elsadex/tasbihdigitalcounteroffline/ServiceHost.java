package com.elsadex.tasbihdigitalcounteroffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric, where startService only records the intent: each
 * started service gets one instance per class that takes its start intents in order, a stopped
 * service or one that stopped itself after its last start is destroyed, the main looper runs and
 * time passes. It also records every AudioCache broadcast.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by class name: one instance per class, as the system keeps it.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * stopSelf only ends a service when its id matches the latest start of that class.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter for all classes; ids only grow.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (print) {
                System.out.println(intent.getAction() + " " + intent.getExtras());
            }
        }
    };
    /**
     * Set by the start runner to echo each broadcast.
     */
    boolean print;

    ServiceHost() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.elsadex.tasbihdigitalcounteroffline.AudioCache.broadcast." + name);
        }
        // The AudioCache broadcasts are matched with DEFAULT, as in FileDownloaderTest.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    /**
     * Creates the service as the system does on its first start or bind.
     */
    <T extends Service> T create(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        running.put(type.getName(), controller);
        return controller.get();
    }

    /**
     * One turn of the host: stops, starts, self-stops, then 10 ms of main looper time.
     */
    void step() throws InterruptedException {
        Intent intent;
        // Stops go first, so a service stopped and started in the same turn comes back as a fresh
        // instance.
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                controller.create();
                running.put(name, controller);
            }
            lastStartIds.put(name, ++startId);
            // Flags 0; the id is recorded above so a later self-stop can be matched to it.
            controller.withIntent(intent).startCommand(0, startId);
        }
        // A copy of the keys, since destroy removes entries while this loops.
        for (String name : new ArrayList<>(running.keySet())) {
            ShadowService service = shadowOf(running.get(name).get());
            // A service that was created but never started has no recorded id and is never
            // self-stopped here.
            if (service.isStoppedBySelf() && lastStartIds.get(name) != null
                    && service.getStopSelfId() == lastStartIds.get(name)) {
                destroy(name);
            }
        }
        // idleFor only moves the fake clock; the short real sleep lets server and download threads
        // get on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(5);
    }

    private void destroy(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Runs the host until done holds; fails after 20 seconds.
     */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // A wall-clock deadline, since looper time is fake.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out; broadcasts: " + actions());
            }
            step();
        }
    }

    /**
     * Runs the host until no worker service is left and nothing was broadcast for half a second.
     */
    void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        // -1 never equals a size, so the first pass starts the quiet period.
        int seen = -1;
        // One entry is the service the caller created; any further one, such as a running
        // FileDownloader, keeps the loop going.
        while (running.size() > 1 || System.currentTimeMillis() - quietSince < 500) {
            if (broadcasts.size() != seen) {
                seen = broadcasts.size();
                quietSince = System.currentTimeMillis();
            }
            step();
        }
    }

    /**
     * Runs the host until an AudioCache broadcast of that name arrives, and returns it.
     */
    Intent await(String name) throws InterruptedException {
        runUntil(() -> find(name) != null);
        // The first match counts, so an earlier broadcast of that name satisfies it at once.
        return find(name);
    }

    Intent find(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.elsadex.tasbihdigitalcounteroffline.AudioCache.broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The last dotted segment, e.g. "...broadcast.DOWNLOADED" gives "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /**
     * Destroys every service still running and stops recording.
     */
    void close() {
        for (String name : new ArrayList<>(running.keySet())) {
            destroy(name);
        }
        // Unregistering keeps this host's list from growing once it is closed.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }
}
