/*
 * Stand-in for the part of the Android host that Robolectric leaves out: it runs the services that
 * the app starts (a start of a running service goes to that instance until it stops itself or is
 * stopped, then it is destroyed), and turns the main looper (its clock keeping pace) while
 * background work finishes.
 */
package com.lannoren.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

public final class Host {
    private Host() {}

    /** A running service and the id of its last start. */
    private static final class Running {
        final ServiceController<? extends Service> controller;
        int startId;

        Running(ServiceController<? extends Service> controller) {
            this.controller = controller;
        }

        /** stopSelf() stops it; stopSelf(id) only with the last start's id, as on a device. */
        boolean stoppedItself() {
            ShadowService shadow = shadowOf(controller.get());
            return shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == startId);
        }
    }

    /** The running services of the current application, by class name. */
    private static final Map<String, Running> RUNNING = new HashMap<>();

    /**
     * Destroys each service stopped with stopService since the last call, hands each start the app asked
     * for to the running instance of its service (else to a new one), then destroys those that stopped themselves.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // a former test's services ran in its own application
        RUNNING.values().removeIf(r -> r.controller.get().getApplication() != RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStoppedService()) != null) {
            Running stopped = RUNNING.remove(intent.getComponent().getClassName());
            // Android keeps a service that is still bound alive until its clients unbind; here
            // stopService destroys it at once, whatever binds it.
            if (stopped != null) stopped.controller.destroy();
        }
        // Stops are handled before starts, whatever order the app used: on Android a startService
        // followed by stopService ends stopped, here it ends running.
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Running running = RUNNING.get(name);
            if (running == null || running.stoppedItself()) {
                if (running != null) running.controller.destroy();
                try {
                    running = new Running(Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                RUNNING.put(name, running);
            }
            running.controller.withIntent(intent).startCommand(0, ++running.startId);
        }
        for (Iterator<Running> i = RUNNING.values().iterator(); i.hasNext(); ) {
            Running running = i.next();
            if (running.stoppedItself()) {
                running.controller.destroy();
                i.remove();
            }
        }
    }

    /** Whether a service of the class runs: started, and neither stopped nor stopped by itself. */
    public static boolean running(Class<? extends Service> service) {
        runStartedServices();
        return RUNNING.containsKey(service.getName());
    }

    /** Runs the host until the condition holds, for at most the given time; tells whether it holds. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
