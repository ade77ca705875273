/*
 * Runs tracking as an Android service. On each start it checks that a GPS or network provider is
 * enabled, then fetches the shared adapter and marks the settings enabled and moving. It then
 * starts location updates and geofence monitoring and posts a started event on the default
 * EventBus. The static running flag records whether that whole sequence completed, so onDestroy
 * only stops what was started and other code can poll it through isRunning.
 */
package com.dorbefen.locationmanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;

/**
 * Tracks the device while it runs: location updates and geofence monitoring.
 */
public class BackgroundGeolocationService extends Service {
    /**
     * Volatile so isRunning sees the latest value from any thread; it is set only after both
     * managers have been started.
     */
    private static volatile boolean running = false;

    private BackgroundGeolocation adapter;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound, so no binder is handed out.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationManager platform = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With both providers off no fix is possible, so the failure is posted as an event and the
        // service stops itself without asking to be recreated.
        if (!platform.isProviderEnabled(LocationManager.GPS_PROVIDER) && !platform.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            EventBus.getDefault().post(new SettingsFailureEvent("Location services are disabled"));
            stopSelf();
            return START_NOT_STICKY;
        }
        // Passing a null intent leaves any intent already stored on the shared instance untouched.
        adapter = BackgroundGeolocation.getInstance(getApplicationContext(), null);
        Settings.setEnabled(true);
        Settings.setIsMoving(true);
        // adapter.locationManager is only assigned in BackgroundGeolocation.onConnected, so this
        // call needs the Play Services client to have connected first.
        adapter.locationManager.startUpdates();
        adapter.geofenceManager.start();
        running = true;
        EventBus.getDefault().post(new StartedEvent());
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // False when onStartCommand bailed out on disabled providers, in which case adapter was
        // never set and nothing was started.
        if (running) {
            adapter.locationManager.stopUpdates();
            adapter.geofenceManager.stop();
            running = false;
        }
        super.onDestroy();
    }
}
