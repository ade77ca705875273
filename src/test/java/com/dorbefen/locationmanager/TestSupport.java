/*
 * A base class for Robolectric tests that share the library's static state. Before each test, it
 * nulls the singletons by reflection so that the next getInstance builds them again, resets
 * Settings and the log history, and clears the service's running flag. Tests then drive
 * asynchronous work with idle, waitFor and Result, each of which runs the main Looper while it
 * waits.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.logger.LogHistory;
import com.dorbefen.locationmanager.settings.Settings;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs each test on a fresh library: the singletons of the previous test are dropped. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    protected Application context;

    @Before
    public void freshLibrary() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The names must match private static fields. If a field is renamed, every test fails here
        // with NoSuchFieldException.
        clear(BackgroundGeolocation.class, "instance");
        clear(BackgroundGeolocation.class, "locationDAO");
        clear(GeofenceManager.class, "instance");
        clear(GeofenceDAO.class, "instance");
        clear(HttpService.class, "instance");
        // With preferences null, the next Settings.load reads the preferences again.
        clear(Settings.class, "preferences");
        // EventBus.getDefault builds a new instance when this is null, so subscribers from the
        // previous test are gone.
        clear(EventBus.class, "defaultInstance");
        Field running = BackgroundGeolocationService.class.getDeclaredField("running");
        running.setAccessible(true);
        // The null receiver addresses the static field.
        running.setBoolean(null, false);
        // Reset directly, because load does not clear values before reading.
        Settings.values = new HashMap<>();
        LogHistory.clear();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver, since every field cleared here is static.
        field.set(null, null);
    }

    /** The adapter as an app gets it, once Play services answered. */
    protected BackgroundGeolocation connectedAdapter() {
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(context, null);
        // Runs what getInstance posted to the main Looper before the test uses the adapter.
        idle();
        return adapter;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running the main Looper, until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is measured with nanoTime, so wall-clock changes do not move it.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            // Runs the main Looper on the test thread, where the library's main-thread callbacks
            // would otherwise never run.
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interruption is turned into a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** A callback that records its answer. */
    public static class Result implements TSCallback {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile, because the answer may come from a thread other than the waiting one.
         */
        public volatile boolean succeeded;
        public volatile Object value;

        @Override
        public void success(Object o) {
            value = o;
            succeeded = true;
            // Counted down last, so a waiter that sees the answer also sees value and succeeded.
            done.countDown();
        }

        @Override
        public void error(Object o) {
            // succeeded stays false, which marks an error answer.
            value = o;
            done.countDown();
        }

        public boolean answered() {
            // True after either answer. A later answer only overwrites value.
            return done.getCount() == 0;
        }

        /** Waits for the answer and returns it. */
        public Object await() {
            // Fails the test if no answer arrives within 10 s.
            waitFor(this::answered);
            return value;
        }
    }
}
