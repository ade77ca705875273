/*
 * Drives the adapter's tracking calls under Robolectric, which records started and stopped
 * services instead of running them. Each test gets an adapter, calls one method with a Result
 * callback, plays Android's part by building the recorded service, then awaits the Result and
 * checks the returned state, Settings and the recorded service starts and stops. restart()
 * rebuilds the library from storage so each test can check what persists. The service controller
 * field is shared between runStartedService and the @After hook, which destroys whatever service a
 * test left running.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.scheduler.ScheduleService;
import com.dorbefen.locationmanager.settings.Settings;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/** configure, setConfig, start, stop and playSound, with Robolectric playing Android's part. */
public class TrackingTest extends TestSupport {
    private ServiceController<BackgroundGeolocationService> service;

    @After
    public void stopService() {
        // Stays null when the test never had a service started.
        if (service != null) {
            service.destroy();
        }
    }

    /** Android starts the service the library asked for. */
    private void runStartedService() {
        // The library asks for the service from another thread, so poll until Robolectric has
        // recorded the request; peek leaves the record in place for getNextStartedService to take.
        waitFor(() -> shadowOf(context).peekNextStartedService() != null);
        Intent intent = shadowOf(context).getNextStartedService();
        // Fails if the first recorded start is any service other than the tracking one.
        assertEquals(BackgroundGeolocationService.class.getName(), intent.getComponent().getClassName());
        // create followed by startCommand (flags 0, startId 1) repeats the two calls Android would
        // make with this intent.
        service = Robolectric.buildService(BackgroundGeolocationService.class, intent).create().startCommand(0, 1);
    }

    private Intent nextStoppedService() {
        // A one-element array lets the lambda hand the intent out, since captured locals must be
        // effectively final; getNextStoppedService consumes the record, so each call yields the
        // next stop.
        Intent[] stopped = new Intent[1];
        waitFor(() -> (stopped[0] = shadowOf(context).getNextStoppedService()) != null);
        return stopped[0];
    }

    /** The app restarts: the library comes back from what it stored. */
    private BackgroundGeolocation restart() throws Exception {
        // The rebuilt library is connected again so its stored settings can be read back.
        freshLibrary();
        return connectedAdapter();
    }

    /**
     * Counts ConfigChangeEvent posts; the counter is atomic because the bus may deliver on the
     * posting thread rather than the test thread.
     */
    public static class ConfigChanges {
        public final AtomicInteger count = new AtomicInteger();

        @Subscribe
        public void onConfigChange(ConfigChangeEvent event) {
            count.incrementAndGet();
        }
    }

    @Test
    public void configureWaitsForPlayServicesThenAnswersTheState() throws Exception {
        BackgroundGeolocation bg = BackgroundGeolocation.getInstance(context, null);
        Result result = new Result();
        bg.configure(new JSONObject().put("logMaxDays", 5), result);
        // The task runs while Play services have not answered yet (the main Looper holds the answer).
        for (int i = 0; i < 1000 && !result.answered()
                && !EventBus.getDefault().hasSubscriberForEvent(GooglePlayServicesConnectedEvent.class); i++) {
            // Polls for at most 1000 × 10 ms = 10 s, stopping early once configure either answers
            // or has subscribed for the connected event, which shows it is waiting.
            Thread.sleep(10);
        }
        // Fails if configure answered without waiting for the connection.
        assertFalse("answered before Play services connected", result.answered());

        // Once the connection arrives, configure answers with the whole resulting state as JSON.
        JSONObject state = (JSONObject) result.await();
        assertTrue(result.succeeded);
        assertEquals(5, state.getInt("logMaxDays"));
        assertFalse(state.getBoolean("schedulerEnabled"));
        // The config does not set enabled, so no service start is recorded.
        assertNull(shadowOf(context).peekNextStartedService());
        assertNotNull(bg.locationManager);
    }

    @Test
    public void configureStartsTrackingWhenEnabledUnlessTheSchedulerGovernsIt() throws Exception {
        BackgroundGeolocation bg = connectedAdapter();
        // A config holding the scheduler's key starts only when the scheduler is enabled.
        Result scheduled = new Result();
        // enabled is true, yet with the scheduler's key present and the scheduler off, configure
        // answers without asking for the service.
        bg.configure(new JSONObject().put("enabled", true).put("", 1), scheduled);
        assertTrue(scheduled.await() instanceof JSONObject);
        assertNull(shadowOf(context).peekNextStartedService());

        Result result = new Result();
        bg.configure(new JSONObject().put("enabled", true), result);
        // Android's start must be played before awaiting, because the answer comes only once the
        // service is running.
        runStartedService();
        JSONObject state = (JSONObject) result.await();
        assertTrue(result.succeeded);
        assertTrue(state.getBoolean("enabled"));
        assertTrue(BackgroundGeolocationService.isRunning());
    }

    @Test
    public void setConfigMergesPostsTheChangeAndRunsFollowUpsOnlyForChangedKeys() throws Exception {
        BackgroundGeolocation bg = connectedAdapter();
        Result configured = new Result();
        // A first config gives setConfig something to merge into.
        bg.configure(new JSONObject().put("logLevel", 4), configured);
        configured.await();
        ConfigChanges changes = new ConfigChanges();
        // Registered only after configure, so configure's own posts are not counted.
        EventBus.getDefault().register(changes);

        Result result = new Result();
        bg.setConfig(new JSONObject().put("logMaxDays", 5).put("", 1), result);
        JSONObject state = (JSONObject) result.await();
        assertTrue(result.succeeded);
        // logLevel from the earlier configure survives, so setConfig merges rather than replaces.
        assertEquals(4, state.getInt("logLevel"));
        assertEquals(5, state.getInt("logMaxDays"));
        // One post for the whole setConfig, not one per key.
        assertEquals(1, changes.count.get());
        // The changed hidden key runs the schedule follow-up: no schedule, so the scheduler stops.
        assertEquals(ScheduleService.class.getName(), nextStoppedService().getComponent().getClassName());

        Result again = new Result();
        // The same value again: a change is still posted, but since the value did not change its
        // follow-up does not run.
        bg.setConfig(new JSONObject().put("", 1), again);
        again.await();
        assertEquals(2, changes.count.get());
        assertNull("unchanged key ran its follow-up", shadowOf(context).getNextStoppedService());

        // The merged values must come back from storage after the rebuild.
        restart();
        assertEquals(5, Settings.getLogMaxDays());
        assertEquals(4, Settings.getLogLevel());
    }

    @Test
    public void startAnswersOnceTheServiceStartedAndAtOnceWhenItRuns() throws Exception {
        // The app's intent carries a location, under the key the given code reads.
        BackgroundGeolocation.getInstance(context, new Intent().putExtra("", "{\"uuid\":\"a\"}"));
        BackgroundGeolocation bg = connectedAdapter();
        Result result = new Result();
        bg.start(result);
        runStartedService();
        JSONObject state = (JSONObject) result.await();
        assertTrue(result.succeeded);
        assertTrue(state.getBoolean("enabled"));
        // The location from the app's intent is stored once the service runs, so the store reaches
        // one record.
        waitFor(() -> BackgroundGeolocation.getLocationDAO(context).count() == 1);

        LocationManager platform = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Listener count taken before the second start, for the comparison below.
        int listeners = shadowOf(platform).getRequestLocationUpdateListeners().size();
        Result again = new Result();
        // A second start while the service runs answers at once, with no new start recorded.
        bg.start(again);
        again.await();
        assertTrue(again.succeeded);
        assertNull(shadowOf(context).peekNextStartedService());
        assertEquals("no position asked for", listeners + 1, shadowOf(platform).getRequestLocationUpdateListeners().size());
    }

    @Test
    public void startFailsWithAToastWhenNoProviderIsEnabled() {
        LocationManager platform = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        // With both providers off the service cannot track.
        shadowOf(platform).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(platform).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        BackgroundGeolocation bg = connectedAdapter();
        Result result = new Result();
        bg.start(result);
        runStartedService();
        Object error = result.await();
        assertFalse(result.succeeded);
        // The error returned is also the text of the latest toast.
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertFalse(BackgroundGeolocationService.isRunning());
        // A failed start also leaves the stored enabled flag false.
        assertFalse(Settings.getEnabled());
    }

    @Test
    public void stopDisablesTrackingAndStopsTheService() throws Exception {
        Result result = new Result();
        connectedAdapter().start(result);
        runStartedService();
        result.await();
        // The tracking state outlives a restart of the app.
        BackgroundGeolocation bg = restart();
        // The enabled flag came back from storage after the rebuild.
        assertTrue(Settings.getEnabled());

        bg.stop();
        // stop records a stop of the tracking service and clears the stored flag.
        assertEquals(BackgroundGeolocationService.class.getName(), nextStoppedService().getComponent().getClassName());
        assertFalse(Settings.getEnabled());
        // Robolectric only records the stop, so the test destroys the service itself; nulling the
        // field keeps the @After hook from destroying it again.
        service.destroy();
        service = null;
        assertFalse(BackgroundGeolocationService.isRunning());

        restart();
        // Disabled is what persists across the next rebuild.
        assertFalse(Settings.getEnabled());
    }

    @Test
    public void playSoundPlaysTheTone() {
        BackgroundGeolocation bg = connectedAdapter();
        bg.playSound(ToneGenerator.TONE_PROP_BEEP);
        // The tone may be played off the test thread, so poll until one is recorded.
        waitFor(() -> !ShadowToneGenerator.getPlayedTones().isEmpty());
        ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
        assertEquals(ToneGenerator.TONE_PROP_BEEP, tone.type());
        // The tone plays for one second.
        assertEquals(Duration.ofSeconds(1), tone.duration());
    }
}
