/*
 * Runs the library end to end against a local HTTP server. The launcher activity is built, the
 * adapter is configured with the server's url and started, three simulated GPS fixes are fed in,
 * and then sync is called. Each step polls the main Looper until its condition holds. The server
 * answers every POST with 200 and {} and counts the POSTs, which lets the test know when all
 * records went out.
 */
package com.cynovan.knospehof;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TestSupport.Result;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start: Android (Robolectric) launches the app, then the app calls the library as
 * its one short example does, printing what comes back. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private final AtomicInteger posts = new AtomicInteger();

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("server <- POST " + body);
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
            // Counted after the answer is written, so posts counts requests that were fully
            // answered.
            posts.incrementAndGet();
        });
        server.start();
        try {
            run("http://127.0.0.1:" + server.getAddress().getPort() + "/locations");
        } finally {
            // Stopped even when run throws, which frees the port.
            server.stop(0);
        }
    }

    @SuppressWarnings("unchecked")
    private void run(String url) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launcher intent, so the test follows whatever the
        // manifest declares.
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        Activity activity = controller.get();
        System.out.println("launched " + launch.getComponent().flattenToShortString()
                + ": " + activity.getClass().getSimpleName() + " created, resumed=" + activity.isResumed());

        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(activity, activity.getIntent());
        // Runs whatever getInstance queued on the main Looper before configure is called.
        idle();

        // autoSync is set false so that the three records stay stored until the explicit sync
        // below.
        print("configure", call(cb -> bg.configure(new JSONObject().put("url", url).put("autoSync", false), cb)));

        Result started = new Result();
        bg.start(started);
        // Robolectric only records started services, so the test waits for the start request and
        // then creates and starts the service itself. Without that, start's callback would never
        // arrive.
        while (shadowOf(app).peekNextStartedService() == null) {
            pause();
        }
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("Android starts " + service.getComponent().getShortClassName());
        Robolectric.buildService(BackgroundGeolocationService.class, service).create().startCommand(0, 1);
        started.await();
        print("start", started);

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Fixes are 0.01 degrees of latitude apart (about 1.1 km), and 60 s apart on both
            // clocks, so each one is newer than the previous.
            fix.setLatitude(48.8566 + 0.01 * i);
            fix.setLongitude(2.3522);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis() + 60000L * i);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + 60_000_000_000L * i);
            shadowOf(locationManager).simulateLocation(fix);
            // The simulated fix is delivered on the main Looper, so idle runs the listeners.
            idle();
        }
        Result count;
        // Persisting happens on a background thread, so the count is polled until it reaches 3.
        do {
            pause();
            count = call(cb -> bg.getCount(cb));
        } while (!count.value.equals(3));
        print("getCount", count);

        // batchSync is unset, so each record is posted on its own. The loop therefore waits for
        // three POSTs and an empty store.
        bg.sync();
        while (posts.get() < 3 || !call(cb -> bg.getCount(cb)).value.equals(0)) {
            pause();
        }
        print("getCount after sync", call(cb -> bg.getCount(cb)));
        print("getLocations", call(cb -> bg.getLocations(cb)));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause() throws InterruptedException {
        idle();
        // The sleep gives the persist thread, Volley and the server time to progress between
        // Looper runs.
        Thread.sleep(10);
    }

    private static void print(String job, Result answer) {
        System.out.println(job + " -> " + (answer.succeeded ? "success " : "error ") + answer.value);
    }

    private interface Job {
        void run(TSCallback callback) throws Exception;
    }

    /**
     * Blocks in Result.await, which keeps running the main Looper, so answers posted to the main
     * thread can arrive.
     */
    private static Result call(Job job) throws Exception {
        Result answer = new Result();
        job.run(answer);
        answer.await();
        return answer;
    }
}
