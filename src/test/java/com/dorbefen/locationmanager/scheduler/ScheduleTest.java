/*
 * Tests the scheduler through the adapter and its services under Robolectric. startSchedule and
 * stopSchedule flip the scheduler flag in Settings and start or stop ScheduleService, which warns
 * and stops itself when no schedule is set. With a schedule present, ScheduleService's start
 * command throws while reading it, yet the service still counts as running until destroy, and a
 * disabling ScheduleEvent stops BackgroundGeolocationService. ScheduleAlarmService turns its
 * boolean extra into the enabled setting and posts a ScheduleEvent on the default EventBus, which
 * this class receives through its subscriber.
 */
package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The scheduler's steps that run: a non-empty schedule stops at Schedule's hidden delimiters,
 * so no schedule is ever read.
 */
public class ScheduleTest extends TestSupport {
    /**
     * Written by the subscriber and polled by waitFor, so volatile keeps the write visible across
     * threads.
     */
    private volatile ScheduleEvent event;

    @Subscribe
    public void onScheduleEvent(ScheduleEvent event) {
        this.event = event;
    }

    @Test
    public void startAndStopScheduleDriveScheduleService() {
        BackgroundGeolocation adapter = connectedAdapter();

        adapter.startSchedule();
        assertTrue(Settings.getSchedulerEnabled());
        // getNextStartedService removes the intent from Robolectric's queue, so each assertion
        // sees the next start in order.
        assertEquals(ScheduleService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        adapter.stopSchedule();
        assertFalse(Settings.getSchedulerEnabled());
        assertEquals(ScheduleService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void scheduleServiceWithoutScheduleWarnsAndStopsItself() {
        connectedAdapter().startSchedule();
        Intent intent = shadowOf(context).getNextStartedService();

        // Building the service from the started intent replays what startSchedule asked for;
        // startCommand runs with flags 0 and start id 1.
        ScheduleService service = Robolectric.buildService(ScheduleService.class, intent).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(ShadowLog.getLogsForTag("TSLocationManager").stream().anyMatch(item -> item.type == Log.WARN));
    }

    @Test
    public void scheduleServiceEndsWhenNoScheduleMatchesAndIsNotRunningOnceDestroyed() throws Exception {
        Settings.values.put("schedule", new JSONArray().put("1-5 09:00-17:00"));
        ServiceController<ScheduleService> service = Robolectric.buildService(ScheduleService.class).create();
        // The entry splits on Schedule's hidden delimiters and throws: no schedule is read.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> service.startCommand(0, 1));
        // The flag survives the failed start and is cleared during destroy before its exception.
        assertTrue(ScheduleService.isRunning());

        service.get().onScheduleEvent(new ScheduleEvent(false));
        assertEquals(BackgroundGeolocationService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        // onDestroy asks for the alarm service under a hidden name and gets null.
        assertThrows(NullPointerException.class, service::destroy);
        assertFalse(ScheduleService.isRunning());
    }

    @Test
    public void alarmIntentSetsEnabledAndPostsScheduleEvent() {
        // Registering this test lets onScheduleEvent receive what the alarm service posts.
        EventBus.getDefault().register(this);
        // the alarm's extra, under the key the given code gives it
        Intent alarm = new Intent(context, ScheduleAlarmService.class).putExtra("", true);

        Robolectric.buildService(ScheduleAlarmService.class, alarm).create().startCommand(0, 1);
        // The event may arrive after startCommand returns, so the test polls until the subscriber
        // has stored it.
        waitFor(() -> event != null);
        assertTrue(event.isEnabled());
        assertTrue(Settings.getEnabled());
    }
}
