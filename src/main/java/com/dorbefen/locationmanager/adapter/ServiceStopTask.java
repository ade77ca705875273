/*
 * Stops tracking by writing enabled=false to Settings and then asking the owner's context to stop
 * BackgroundGeolocationService; the flag is written before the stop request is sent.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.settings.Settings;

class ServiceStopTask implements Runnable {

    final BackgroundGeolocation geolocation;

    ServiceStopTask(BackgroundGeolocation geolocation) {
        this.geolocation = geolocation;
    }

    @Override
    public void run() {
        Settings.setEnabled(false);
        this.geolocation.context.stopService(new Intent(this.geolocation.context, BackgroundGeolocationService.class));
    }
}
