package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The scheduler's steps that run: a non-empty schedule stops at Schedule's hidden delimiters,
 * so only an empty one is driven here.
 */
public class ScheduleTest extends TestSupport {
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
        assertEquals(ScheduleService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        adapter.stopSchedule();
        assertFalse(Settings.getSchedulerEnabled());
        assertEquals(ScheduleService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void scheduleServiceWithoutScheduleWarnsAndStopsItself() {
        connectedAdapter().startSchedule();
        Intent intent = shadowOf(context).getNextStartedService();

        ScheduleService service = Robolectric.buildService(ScheduleService.class, intent).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(ShadowLog.getLogsForTag("TSLocationManager").stream().anyMatch(item -> item.type == Log.WARN));
    }

    @Test
    public void alarmIntentSetsEnabledAndPostsScheduleEvent() {
        EventBus.getDefault().register(this);
        // the alarm's extra, under the key the given code gives it
        Intent alarm = new Intent(context, ScheduleAlarmService.class).putExtra("", true);

        Robolectric.buildService(ScheduleAlarmService.class, alarm).create().startCommand(0, 1);
        waitFor(() -> event != null);
        assertTrue(event.isEnabled());
        assertTrue(Settings.getEnabled());
    }
}
