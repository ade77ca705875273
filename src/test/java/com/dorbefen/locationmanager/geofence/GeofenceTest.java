/*
 * Exercises the adapter's geofence jobs and the GeofenceManager's monitoring, building each
 * geofence from a one-key config as the class comment describes. run() turns a callback job into a
 * blocking call that returns its Result, and stored() and ids() read results back. The tracking
 * tests start the service as Android would, feed GPS fixes through the platform LocationManager
 * shadow with fix(), and let the manager's scheduled refresh run with refresh(). They then read
 * the monitored request ids by reflection from LocationServices.GeofencingApi. The start and fixes
 * fields make each fix's wall time and elapsed time advance from the moment the test was built.
 */
package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Geofence jobs (issue 7); a config {"": v} is the geofence "v" at latitude v, longitude v, radius v. */
public class GeofenceTest extends TestSupport {
    private ServiceController<BackgroundGeolocationService> service;
    /**
     * Base for fix() wall times: a fix at 80 s gets start + 80 000 ms.
     */
    private final long start = System.currentTimeMillis();
    /**
     * Counts the fixes so that each gets an elapsed time 60 s later than the one before.
     */
    private int fixes;

    @After
    public void stopTracking() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void addGeofenceStoresOneWithAnIdentifier() throws Exception {
        BackgroundGeolocation bg = connectedAdapter();
        JSONObject config = new JSONObject("{\"\":10}");
        // The Result's value is the new geofence's identifier.
        Result added = run(cb -> bg.addGeofence(config, cb));
        assertTrue(added.succeeded);
        assertEquals("10", added.value);
        // A config without an identifier fails and stores nothing, as the count below confirms.
        assertFalse(run(cb -> bg.addGeofence(new JSONObject(), cb)).succeeded);
        JSONArray stored = (JSONArray) run(bg::getGeofences).value;
        assertEquals(1, stored.length());
        // The stored JSON equals GeofenceRecord's own rendering of the config.
        assertEquals(new GeofenceRecord(config).toJson().toString(), stored.get(0).toString());
    }

    @Test
    public void addGeofencesStoresThoseWithAnIdentifier() throws Exception {
        BackgroundGeolocation bg = connectedAdapter();
        JSONArray some = new JSONArray("[{\"\":10},{},{\"\":20}]");
        // A batch succeeds when at least one entry has an identifier and skips the others; a batch
        // with none fails, leaving 2 stored.
        assertTrue(run(cb -> bg.addGeofences(some, cb)).succeeded);
        JSONArray none = new JSONArray("[{}]");
        assertFalse(run(cb -> bg.addGeofences(none, cb)).succeeded);
        assertEquals(2, stored(bg));
    }

    @Test
    public void removeGeofenceDeletesAKnownOne() throws Exception {
        BackgroundGeolocation bg = connectedAdapter();
        JSONObject config = new JSONObject("{\"\":10}");
        run(cb -> bg.addGeofence(config, cb));
        assertTrue(run(cb -> bg.removeGeofence("10", cb)).succeeded);
        // Removing an identifier that is no longer stored fails.
        assertFalse(run(cb -> bg.removeGeofence("10", cb)).succeeded);
        assertEquals(0, stored(bg));
    }

    @Test
    public void removeGeofencesDeletesTheListedOnesOrAll() throws Exception {
        BackgroundGeolocation bg = connectedAdapter();
        JSONArray three = new JSONArray("[{\"\":10},{\"\":20},{\"\":30}]");
        run(cb -> bg.addGeofences(three, cb));
        assertTrue(run(cb -> bg.removeGeofences(new JSONArray().put("10"), cb)).succeeded);
        assertEquals(2, stored(bg));
        // An empty list removes every geofence.
        assertTrue(run(cb -> bg.removeGeofences(new JSONArray(), cb)).succeeded);
        assertEquals(0, stored(bg));
    }

    @Test
    public void radiusQueryGivesTheNearestFirst() throws Exception {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // Fences at 10, 10.004, 10.008 and 10.1 degrees: 10.008 lies about 1.2 km from (10, 10),
        // inside 1500 m, while 10.1 lies about 15 km away.
        dao.create(new JSONArray("[{\"\":10.008},{\"\":10.1},{\"\":10},{\"\":10.004}]"));
        assertEquals(List.of("10", "10.004", "10.008"), ids(dao.allWithinRadius(1500, 10, 10, 100)));
        // The last argument caps the count: 100 returns all three in range, 2 keeps the nearest
        // two.
        assertEquals(List.of("10", "10.004"), ids(dao.allWithinRadius(1500, 10, 10, 2)));
    }

    @Test
    public void trackingMonitorsTheGeofencesNearbyAndDropsThoseLeftBehind() throws Exception {
        BackgroundGeolocation bg = startTracking();
        JSONArray fences = new JSONArray("[{\"\":10},{\"\":10.005},{\"\":10.1}]");
        run(cb -> bg.addGeofences(fences, cb));
        // Lets the refresh that the add scheduled run before any fix.
        refresh();
        List<Object> changes = new ArrayList<>();
        // Collects each answer of the registered callback; an error answer fails the test.
        bg.geofenceManager.registerCallback("", callback(changes));

        // The first fix scans: the two fences near (10, 10) are monitored, the one about 15 km off
        // is not, and one change is reported.
        fix(10, 10, 0);
        assertTrue(registered().containsAll(Set.of("10", "10.005")));
        assertFalse(registered().contains("10.1"));
        assertEquals(1, changes.size());

        fix(10.05, 10.05, 20);      // <-- less than 30 s after the last scan: no rescan
        assertTrue(registered().containsAll(Set.of("10", "10.005")));

        // At 80 s the last scan is more than 30 s old, so the manager rescans around (10.1, 10.1),
        // monitoring that fence and dropping the two left behind.
        fix(10.1, 10.1, 80);
        assertTrue(registered().contains("10.1"));
        assertFalse(registered().contains("10") || registered().contains("10.005"));
        assertEquals(2, changes.size());
        // The second change lists the dropped ids, in this order, under the callback payload's
        // key.
        assertEquals(new JSONArray().put("10").put("10.005").toString(), ((JSONObject) changes.get(1)).get("").toString());
    }

    @Test
    public void changingTheStoredGeofencesRefreshesTheMonitoring() throws Exception {
        BackgroundGeolocation bg = startTracking();
        JSONObject near = new JSONObject("{\"\":20}");
        // Adding and removing stored geofences schedules a refresh, which refresh() runs without a
        // new fix.
        run(cb -> bg.addGeofence(near, cb));
        refresh();
        fix(20, 20, 0);
        assertTrue(registered().contains("20"));

        JSONObject other = new JSONObject("{\"\":20.005}");
        run(cb -> bg.addGeofence(other, cb));
        run(cb -> bg.removeGeofence("20", cb));
        refresh();
        assertTrue(registered().contains("20.005"));
        assertFalse(registered().contains("20"));
    }

    @Test
    public void transitionBecomesALocationRecord() throws Exception {
        BackgroundGeolocation bg = connectedAdapter();
        Location where = new Location(LocationManager.GPS_PROVIDER);
        where.setLatitude(10);
        where.setLongitude(10);
        // Builds the intent that GeofencingEvent parses: an exit transition, the triggering id and
        // the location.
        Intent intent = new Intent(context, GeofenceService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_TRIGGERING_GEOFENCE_IDS, new ArrayList<>(List.of("10")))
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, where);
        // Runs the geofence service directly on that intent.
        Robolectric.buildService(GeofenceService.class, intent).create().startCommand(0, 1);
        // The record is written off the test thread, so poll until the store has one.
        waitFor(() -> BackgroundGeolocation.getLocationDAO(context).count() > 0);

        JSONObject record = ((JSONArray) run(bg::getLocations).value).getJSONObject(0);
        assertEquals("10", record.getJSONObject("geofence").getString("identifier"));
        // The transition is stored with its action spelled EXIT.
        assertEquals("EXIT", record.getJSONObject("geofence").getString("action"));
        assertEquals(10, record.getJSONObject("coords").getDouble("latitude"), 0);
    }

    /**
     * Blocks until the job answers; a Consumer fits both lambdas and method references such as
     * bg::getGeofences.
     */
    private static Result run(Consumer<TSCallback> job) {
        Result result = new Result();
        job.accept(result);
        result.await();
        return result;
    }

    private static int stored(BackgroundGeolocation bg) {
        return ((JSONArray) run(bg::getGeofences).value).length();
    }

    private static List<String> ids(List<GeofenceRecord> records) {
        return records.stream().map(record -> record.requestId).collect(Collectors.toList());
    }

    private static TSCallback callback(List<Object> changes) {
        return new TSCallback() {
            @Override
            public void success(Object o) {
                changes.add(o);
            }

            @Override
            public void error(Object o) {
                fail(String.valueOf(o));
            }
        };
    }

    /** Configures and starts tracking, playing Android's part in starting the service. */
    private BackgroundGeolocation startTracking() {
        BackgroundGeolocation bg = connectedAdapter();
        run(cb -> bg.configure(new JSONObject(), cb));
        Result started = new Result();
        bg.start(started);
        waitFor(() -> shadowOf(context).peekNextStartedService() != null);
        service = Robolectric.buildService(BackgroundGeolocationService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(started.await() != null && started.succeeded);
        return bg;
    }

    /** Lets the GeofenceManager's scheduled refresh run. */
    private static void refresh() {
        // Advances the paused main Looper's clock by 250 ms and runs whatever falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** A fix from the device, taken the given seconds after the first. */
    private void fix(double latitude, double longitude, long seconds) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(start + seconds * 1000);
        // The elapsed time moves 60 s per fix past the current clock, so the third fix is 180 s
        // ahead and every fix is newer than the one before.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + ++fixes * 60_000_000_000L);
        shadowOf((LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling lets the delivered fix reach the listeners.
        idle();
    }

    /** The request ids Play services' stand-in monitors. */
    @SuppressWarnings("unchecked")
    private static Set<String> registered() throws Exception {
        // The monitored map is a private field, so it is read by reflection.
        Field geofences = GeofencingApi.class.getDeclaredField("geofences");
        geofences.setAccessible(true);
        // Holds the GeofencingApi object's monitor while copying the keys, and returns a copy so
        // later registrations do not change the caller's set.
        synchronized (LocationServices.GeofencingApi) {
            return new HashSet<>(((Map<String, Geofence>) geofences.get(LocationServices.GeofencingApi)).keySet());
        }
    }
}
