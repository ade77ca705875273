package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;

/**
 * This service is the receiver for the AlarmClock, which fires a PendingIntent to this service when the time
 * comes to start or stop (depending upon the set state clocked in the alarm) the Location-services.
 */
public class ScheduleAlarmService extends IntentService{

    public static String serviceName = Schedule.decryptString(Schedule.decryptStringB(""));

    public ScheduleAlarmService() {
        super(Schedule.decryptString(Schedule.decryptStringB("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Boolean enabled = intent.getBooleanExtra(Schedule.decryptString(Schedule.decryptStringB("")), false);
        Settings.setEnabled(enabled);
        EventBus.getDefault().post(new ScheduleEvent(enabled));
    }
}
