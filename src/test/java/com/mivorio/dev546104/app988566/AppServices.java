/*
 * Keeps one ServiceController per service class in running. bindable registers the bound services
 * when the object is built, get builds any other service on first use, and run repeats the same
 * cycle until no started intent is left: join the threads of stopped services, drain the worker
 * loopers, idle the main looper, tear down IntentServices that stopped themselves, then hand over
 * one started intent. Field initialisers run in textual order, so app, running and binds must be
 * declared above cache and audio. destroy ends every service but leaves the map filled.
 */
package com.mivorio.dev546104.app988566;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's services under Robolectric, which binds and starts none by itself: AudioCacheService
 * and AudioService are made first and handed to whoever binds them as the screens do, and run()
 * gives each intent that the app started to its service, as the system would.
 */
final class AppServices {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class, so there is at most one controller per class.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /** Robolectric lists a bind among the started services; it starts nothing. */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    /** The worker threads of destroyed services, which end once their work is done. */
    private final List<Thread> stopping = new ArrayList<>();
    /**
     * Built at construction, so both services exist and are bindable before any screen starts.
     */
    final AudioCacheService cache = bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    final AudioService audio = bindable(AudioService.class,
            new Intent("com.mivorio.dev546104.app988566.audio.action.START", null, app, AudioService.class));

    private <T extends Service> T bindable(Class<T> type, Intent bind) {
        // create() runs onCreate now; the service gets no start command here.
        ServiceController<T> controller = Robolectric.buildService(type, bind).create();
        running.put(type, controller);
        binds.add(new Intent.FilterComparison(bind));
        // The binder from onBind is returned for any bindService whose intent matches, so the
        // screen is given this very instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, type), controller.get().onBind(bind));
        return controller.get();
    }

    /** The running service of that class, made now if there is none. */
    <T extends Service> T get(Class<T> type) {
        // A service built here gets a default intent and is created but not started.
        if (!running.containsKey(type))
            running.put(type, Robolectric.buildService(type).create());
        return type.cast(running.get(type).get());
    }

    static Looper looperOf(Service service) {
        // Reads the private field by name, so run() calls it only for IntentService instances.
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /**
     * Runs the started intents, and the broadcasts they lead to, until none is left. With
     * waitForWork, the work of each IntentService is done before the next intent. An
     * IntentService that stops itself is destroyed, as the system would, and so drops the intents
     * it still queues; a bound service stays.
     */
    void run(boolean waitForWork) {
        Intent intent;
        do {
            if (waitForWork) {
                // Threads of services destroyed in an earlier pass are joined first, so their last
                // work has ended before the loopers are idled.
                for (Thread thread : stopping)
                    join(thread);
                for (ServiceController<? extends Service> controller : running.values())
                    if (controller.get() instanceof IntentService)
                        shadowOf(looperOf(controller.get())).idle();
            }
            // The main looper runs after the workers, so results and broadcasts posted by their
            // work are delivered in this same pass.
            shadowOf(Looper.getMainLooper()).idle();
            for (Iterator<ServiceController<? extends Service>> i = running.values().iterator(); i.hasNext(); ) {
                ServiceController<? extends Service> controller = i.next();
                // The iterator's remove lets the map shrink while it is walked.
                if (controller.get() instanceof IntentService && shadowOf(controller.get()).isStoppedBySelf()) {
                    // The thread is read before destroy(), which ends the service whose looper
                    // owns it.
                    stopping.add(looperOf(controller.get()).getThread());
                    controller.destroy();
                    i.remove();
                }
            }
            intent = shadowOf(app).getNextStartedService();
            // An intent equal to a bind intent is skipped, but it is still non-null, so the loop
            // goes round once more.
            if (intent != null && !binds.contains(new Intent.FilterComparison(intent))) {
                Class<? extends Service> type = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                        intent.getComponent().getClassName()).asSubclass(Service.class);
                get(type);
                // Every start is sent with flags 0 and start id 1.
                running.get(type).withIntent(intent).startCommand(0, 1);
            }
        } while (intent != null);
    }

    private static void join(Thread thread) {
        try {
            // Waits at most ten seconds; a thread still alive after that is left running and the
            // loop goes on.
            thread.join(10000);
        } catch (InterruptedException e) {
            // The interrupt becomes an unchecked failure, so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** Ends the services still running, so that none of their receivers outlives the test. */
    void destroy() {
        // Only destroys the services; running keeps its entries.
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
    }
}
