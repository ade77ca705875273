/*
 * Resets the odometer on the location manager, or, when the manager does not exist yet, defers the
 * reset until a GooglePlayServicesConnectedEvent arrives.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OdometerResetTask implements Runnable {
    final BackgroundGeolocation geolocation;

    OdometerResetTask(BackgroundGeolocation geolocation) {
        this.geolocation = geolocation;
    }

    /**
     * EventBus requires subscriber methods to be public. Unregistering first makes the deferred
     * reset run for one event only, even if the services connect again later.
     */
    @Subscribe
    public void onPlayServicesConnect(GooglePlayServicesConnectedEvent event) {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        geolocation.locationManager.resetOdometer();
    }

    @Override
    public void run() {
        // When locationManager is null, the task subscribes itself on the default EventBus so that
        // onPlayServicesConnect performs the reset later.
        if (geolocation.locationManager != null) {
            geolocation.locationManager.resetOdometer();
        } else {
            EventBus.getDefault().register(this);
        }
    }
}
