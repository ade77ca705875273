/*
 * Turns the stored schedule configuration into AlarmManager alarms and starts or stops
 * BackgroundGeolocationService to match. onStartCommand parses the schedules, registers the
 * service on the EventBus and calls evaluateSchedule. That method either arms one alarm for the
 * next start or end boundary, or posts a ScheduleEvent. Each ScheduleEvent, whether from
 * evaluateSchedule or from ScheduleAlarmService when an alarm fires, reaches onScheduleEvent. That
 * handler evaluates again with the new state and starts or stops tracking. onDestroy cancels the
 * pending alarm and unregisters from the bus.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * This service is started if any Schedules exist (from the config options).  Its sole job
 * is to clock the AlarmManager for setting tracking-state.
 */
public class ScheduleService extends Service {
    private static String logTag = Schedule.decryptString(Schedule.decryptStringB(""));

    private BackgroundGeolocation backgroundGeolocation;
    /**
     * Holds Schedule objects parsed in onStartCommand; evaluateSchedule reads them in list order.
     */
    private List schedules = new ArrayList();

    /**
     * Set only when a non-empty schedule was loaded and cleared in onDestroy, so isRunning reports
     * whether schedules are active.
     */
    private static ScheduleService instance = null;

    private void scheduleAlarm(Boolean starting, Calendar calendar) {
        Locale locale = Locale.getDefault();
        SimpleDateFormat fmt = new SimpleDateFormat(Schedule.decryptString(Schedule.decryptStringB("")));

        TSLog.logger.info(TSLog.ok(Schedule.decryptString(Schedule.decryptStringB("")) + ((starting) ? Schedule.decryptString(Schedule.decryptStringB("")) : Schedule.decryptString(Schedule.decryptStringB(""))) + Schedule.decryptString(Schedule.decryptStringB("")) + fmt.format(calendar.getTime()) + Schedule.decryptString(Schedule.decryptStringB("")) + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)));

        Intent serviceIntent = new Intent(this, ScheduleAlarmService.class);
        serviceIntent.putExtra(Schedule.decryptString(Schedule.decryptStringB("")), starting);
        // The fixed request code 0 with FLAG_CANCEL_CURRENT keeps one pending alarm, so each new
        // alarm replaces the earlier one.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmMgr = (AlarmManager) getSystemService(Schedule.decryptString(Schedule.decryptStringB("")));
        // RTC_WAKEUP uses wall-clock time and wakes the device, so the boundary fires even while
        // it sleeps.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }
    private void evaluateSchedule(Calendar calendar, Boolean enabled) {
        Schedule schedule = null;
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        TSLog.logger.debug(TSLog.info(Schedule.decryptString(Schedule.decryptStringB("")) + dayOfWeek + Schedule.decryptString(Schedule.decryptStringB(""))));

        // The first schedule set for this weekday whose end is still after the calendar wins; if
        // none matches, schedule ends the loop as null.
        for (Iterator iterator = schedules.iterator(); iterator.hasNext();) {
            schedule = (Schedule) iterator.next();

            schedule.alignTo(calendar);

            if (schedule.isScheduled(dayOfWeek) && (calendar.before(schedule.end))) {
                break;
            }
            schedule = null;
        }

        if (schedule != null) {
            TSLog.logger.debug(TSLog.ok(Schedule.decryptString(Schedule.decryptStringB("")) + schedule.toString()));

            // Example: calendar Monday 10:00 with a schedule Monday 09:00 to 17:00. If tracking is
            // off, an enable event is posted, whose handler runs this again with enabled true.
            // That second pass arms the stop alarm at 17:00.
            if (calendar.after(schedule.start) && calendar.before(schedule.end)) {
                if (!enabled) {
                    EventBus.getDefault().post(new ScheduleEvent(true));
                } else {
                    // Already in the middle of the schedule. Schedule next alarm for END of schedule.
                    scheduleAlarm(false, schedule.end);
                }
            } else if (calendar.before(schedule.start)) {
                if (enabled) {
                    // Only this branch also writes the disabled state to Settings before posting
                    // the event.
                    Settings.setEnabled(false);
                    EventBus.getDefault().post(new ScheduleEvent(false));
                } else {
                    // Schedule next alarm for START of schedule.
                    scheduleAlarm(true, schedule.start);
                }
            } else if (calendar.after(schedule.end)) {
                // Past the end and still enabled: post a disable event. Otherwise step to midnight
                // of the next day and search again.
                if (enabled) {
                    EventBus.getDefault().post(new ScheduleEvent(false));
                } else {
                    // Re-compute tomorrow.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    evaluateSchedule(calendar, enabled);
                }
            } else {
                TSLog.logger.warn(TSLog.warn(Schedule.decryptString(Schedule.decryptStringB(""))));
            }
        } else {
            TSLog.logger.debug(TSLog.info(Schedule.decryptString(Schedule.decryptStringB(""))));
            // Eight days ahead with no match: no schedule is active on any weekday.
            if (calendar.getTimeInMillis() - System.currentTimeMillis() > 8 * AlarmManager.INTERVAL_DAY) {
                return;
            }
            // Re-compute tomorrow.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);

            evaluateSchedule(calendar, enabled);
        }
    }

    public static boolean isRunning() {
        return (instance != null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        instance = null;
        TSLog.logger.info(TSLog.off(Schedule.decryptString(Schedule.decryptStringB(""))));

        // AlarmManager.cancel matches by Intent equality, which ignores extras, so this intent
        // without the extra still cancels the alarm set in scheduleAlarm.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, ScheduleAlarmService.class), 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Schedule.decryptString(Schedule.decryptStringB("")));
        alarmMgr.cancel(pendingIntent);

        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            synchronized (eventBus) {
                eventBus.unregister(this);
            }
        }
    }

    /**
     * ASYNC mode runs this off the posting thread, so the evaluateSchedule calls that post events
     * don't re-enter each other directly.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onScheduleEvent(ScheduleEvent scheduleEvent) {
        TSLog.logger.info(TSLog.header(Schedule.decryptString(Schedule.decryptStringB("")) + scheduleEvent.isEnabled()));

        // Re-evaluating with the new state arms the next alarm. Enabled inside a window gives the
        // end alarm; disabled before a window gives the start alarm.
        evaluateSchedule(Calendar.getInstance(Locale.US), scheduleEvent.isEnabled());

        Intent serviceIntent = new Intent(this, BackgroundGeolocationService.class);
        if (scheduleEvent.isEnabled()) {
            if (!BackgroundGeolocationService.isRunning()) {
                startService(serviceIntent);
            }
        } else {
            // Before we go, ensure state.isMoving is false
            Settings.setIsMoving(false);
            stopService(serviceIntent);
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = Service.START_NOT_STICKY;
        JSONArray config = Settings.getSchedule();

        // With no schedules the service stops at once, and START_NOT_STICKY keeps the system from
        // restarting it.
        if ((config == null) || (config.length() == 0)) {
            TSLog.logger.warn(TSLog.warn(Schedule.decryptString(Schedule.decryptStringB(""))));
            stopSelf();
            result = Service.START_NOT_STICKY;
        } else {
            instance = this;
            backgroundGeolocation = BackgroundGeolocation.getInstance(getApplicationContext(), intent);

            EventBus eventBus = EventBus.getDefault();
            // Repeated start commands reach this branch again; the check keeps the service from
            // registering twice.
            if (!eventBus.isRegistered(this)) {
                synchronized (eventBus) {
                    eventBus.register(this);
                }
            }

            // Cleared so a repeated start command rebuilds the list instead of appending
            // duplicates.
            schedules.clear();
            StringBuffer buf = new StringBuffer();
            buf.append(TSLog.header(Schedule.decryptString(Schedule.decryptStringB(""))));

            for (int i = 0; i < config.length(); i++) {
                try {
                    Schedule schedule = new Schedule(config.getString(i));
                    schedules.add(schedule);
                    buf.append(TSLog.boxRow(schedule.toString()));
                } catch (JSONException e) {
                    Log.e(logTag, Schedule.decryptString(Schedule.decryptStringB("")));
                    TSLog.logger.error(TSLog.error(Schedule.decryptString(Schedule.decryptStringB(""))), e);
                }
            }
            buf.append(Schedule.decryptString(Schedule.decryptStringB("")));
            TSLog.logger.info(buf.toString());

            // The first evaluation uses the stored enabled flag.
            evaluateSchedule(Calendar.getInstance(Locale.US), Settings.getEnabled());

            // START_STICKY asks the system to recreate the service if it is killed while schedules
            // exist.
            result = Service.START_STICKY;
        }
        return result;
    }
}
