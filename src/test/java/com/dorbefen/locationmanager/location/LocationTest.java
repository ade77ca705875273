/*
 * Checks getCurrentPosition, watchPosition, tracking and resetOdometer against Robolectric's
 * LocationManager shadow. fix(i) builds repeatable GPS fixes and deliver() pushes one through the
 * shadow, idling so the listeners run. The tests then poll the listener list, the stored record
 * count or Settings. Timeouts are checked by advancing the paused main Looper's clock instead of
 * waiting in real time.
 */
package com.dorbefen.locationmanager.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.RequestData;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.settings.Settings;

import java.time.Duration;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationTest extends TestSupport {

    private ShadowLocationManager platform() {
        return shadowOf(context.getSystemService(LocationManager.class));
    }

    /** Fixes ~1.1 km and 60 s apart, so that every request takes them. */
    private static Location fix(int i) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Latitude steps 0.01 degree per index, so fix(3) is at 45.03.
        location.setLatitude(45 + i * 0.01);
        location.setLongitude(-73);
        location.setAccuracy(5);
        location.setTime(1_700_000_000_000L + i * 60_000L);
        // Elapsed time is (i + 1) × 60 s, so fix(0) is at 60 s rather than zero.
        location.setElapsedRealtimeNanos((i + 1) * 60_000_000_000L);
        return location;
    }

    private void deliver(Location location) {
        platform().simulateLocation(location);
        // Idling runs the main-thread callbacks the delivery queued.
        idle();
    }

    @Test
    public void getCurrentPositionAnswersWithTheNextFix() throws Exception {
        BackgroundGeolocation adapter = connectedAdapter();
        Result result = new Result();
        adapter.getCurrentPosition(new JSONObject(), result);
        // The request is registered off the test thread; delivering a fix before the listener
        // exists would miss it.
        waitFor(() -> !platform().getLocationUpdateListeners().isEmpty());

        deliver(fix(3));
        JSONObject location = (JSONObject) result.await();
        assertTrue(result.succeeded);
        assertEquals(45.03, location.getJSONObject("coords").getDouble("latitude"), 1e-9);
        // One answer only: the listener is removed after the first fix.
        assertTrue(platform().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void getCurrentPositionFailsAtItsTimeoutWithoutAFix() throws Exception {
        BackgroundGeolocation adapter = connectedAdapter();
        Result result = new Result();
        adapter.getCurrentPosition(new JSONObject().put("timeout", 1000), result);
        waitFor(() -> !platform().getLocationUpdateListeners().isEmpty());

        // At 999 ms the 1000 ms timeout has not fired; one more millisecond reaches it exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(result.answered());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        result.await();
        assertFalse(result.succeeded);
        // The timeout also removes the listener.
        assertTrue(platform().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void watchPositionTracksFixesUntilStopped() throws Exception {
        BackgroundGeolocation adapter = connectedAdapter();
        adapter.watchPosition(new JSONObject().put("interval", 5000));
        waitFor(() -> !platform().getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // The requested interval reaches the GPS request unchanged.
        assertEquals(5000, platform().getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        deliver(fix(0));
        deliver(fix(1));
        // The odometer grows by the distance between the two fixes, about 1.1 km.
        assertEquals(fix(0).distanceTo(fix(1)), Settings.getOdometer(), 0.01);
        waitFor(() -> BackgroundGeolocation.getLocationDAO(context).count() == 2);

        adapter.stopWatchPosition();
        // stopWatchPosition removes the listener, off the test thread.
        waitFor(() -> platform().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void trackedFixesAddUpTheOdometerAndKeepTheNewestRecords() throws Exception {
        BackgroundGeolocation adapter = connectedAdapter();
        Result configured = new Result();
        adapter.configure(new JSONObject().put("maxRecordsToPersist", 2), configured);
        configured.await();
        Result started = new Result();
        adapter.start(started);
        waitFor(() -> shadowOf(context).peekNextStartedService() != null);
        ServiceController<BackgroundGeolocationService> service =
                Robolectric.buildService(BackgroundGeolocationService.class, shadowOf(context).getNextStartedService());
        service.create().startCommand(0, 1);
        started.await();
        try {
            for (int i = 0; i < 3; i++) {
                deliver(fix(i));
            }
            // Two legs of about 1.1 km each.
            float expected = fix(0).distanceTo(fix(1)) + fix(1).distanceTo(fix(2));
            assertEquals(expected, Settings.getOdometer(), 0.01);

            // maxRecordsToPersist 2: the first fix is dropped once the third is stored.
            SQLiteLocationDAO dao = BackgroundGeolocation.getLocationDAO(context);
            // Poll until the store holds two records and the oldest is fix(1), meaning the trim
            // ran after the third insert.
            waitFor(() -> dao.count() == 2 && dao.all().get(0).data.optJSONObject("coords").optDouble("latitude") == 45.01);
            List<RequestData> stored = dao.all();
            assertEquals(2, stored.size());
            assertEquals(45.02, stored.get(1).data.getJSONObject("coords").getDouble("latitude"), 1e-9);
            // Each record carries the odometer at its time, so the newest holds the full sum.
            assertEquals(expected, stored.get(1).data.getDouble("odometer"), 0.01);
        } finally {
            // Destroyed in finally so a failed assertion does not leave the service running.
            service.destroy();
        }
    }

    @Test
    public void resetOdometerWaitsForPlayServicesThenResets() throws Exception {
        BackgroundGeolocation adapter = BackgroundGeolocation.getInstance(context, null);
        Settings.setOdometer(500);
        adapter.resetOdometer();
        // Not idling: Play services answer on the main Looper, so the task must wait for them.
        long end = System.currentTimeMillis() + 10_000;
        // Polls on the real clock for up to 10 s until resetOdometer has subscribed for the
        // connected event.
        while (!EventBus.getDefault().hasSubscriberForEvent(GooglePlayServicesConnectedEvent.class)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // While waiting, the odometer is still unchanged.
        assertEquals(500, Settings.getOdometer(), 0);
        // Idling delivers Play services' answer on the main Looper, which lets the reset run.
        idle();
        assertEquals(0, Settings.getOdometer(), 0);
        // The subscription is dropped once the event has been handled.
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(GooglePlayServicesConnectedEvent.class));

        Settings.setOdometer(500);
        adapter.resetOdometer();
        // Once connected, a reset no longer waits for the event, but it may still run off the test
        // thread, hence the poll.
        waitFor(() -> Settings.getOdometer() == 0);
    }
}
