/*
 * Starts the background geolocation service as a Runnable and reports the outcome through a
 * TSCallback, using the default EventBus to wait for the events it needs. run registers the task
 * on the bus and calls startTracking at once if the owner's Google API client is connected;
 * otherwise onPlayServicesConnect calls it when the connect event arrives. startTracking either
 * starts the service and leaves onStarted to report success, or, with the service already running,
 * requests a position and reports success itself. Every completion path unregisters from the bus
 * and clears the owner's startTask, and cancel does the same unregistering and marks the task
 * finished so startTracking and onStarted return without acting.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStartTask implements Runnable {

    /**
     * Owner whose context, intent, API client, location manager and startTask field this task
     * reads and writes.
     */
    final BackgroundGeolocation geolocation;

    /**
     * Set only by cancel; checked by startTracking and onStarted.
     */
    private Boolean finished;
    private TSCallback callback;

    public ServiceStartTask(BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation = geolocation;

        this.finished = false;
        this.callback = callback;
    }

    private void startTracking() {
        // Returns without effect after cancel, including when run is invoked after cancel.
        if (finished) { return; }

        Boolean isEnabled = Settings.getEnabled();

        Log.i(ConfigureTask.decrypt(GetGeofencesTask.decrypt("")), ConfigureTask.decrypt(GetGeofencesTask.decrypt("")) + isEnabled + ConfigureTask.decrypt(GetGeofencesTask.decrypt("")) + "");

        Intent serviceIntent = new Intent(geolocation.context, BackgroundGeolocationService.class);
        serviceIntent.putExtra(ConfigureTask.decrypt(GetGeofencesTask.decrypt("")), ConfigureTask.decrypt(GetGeofencesTask.decrypt("")));

        // Hand a location carried by the intent to onLocationChange
        if (geolocation.hasIntent && geolocation.intent.hasExtra(ConfigureTask.decrypt(GetGeofencesTask.decrypt("")))) {
            try {
                // The extra holds a location serialised as JSON; a parse failure is only logged
                // and startup continues.
                JSONObject location = new JSONObject(geolocation.intent.getStringExtra(ConfigureTask.decrypt(GetGeofencesTask.decrypt(""))));
                geolocation.onLocationChange(location);
            } catch (JSONException e) {
                TSLog.logger.error(e.getMessage(), e);
            }
        }

        // A service that is not yet running is started here, and onStarted completes the task once
        // a StartedEvent arrives.
        if (!BackgroundGeolocationService.isRunning()) {
            geolocation.context.startService(serviceIntent);
        } else {
            // Service is already up: fetch a position and report success right away
            unregisterFromBus();
            // Unregistering first keeps a later StartedEvent from calling success a second time.
            geolocation.locationManager.getCurrentPosition();
            this.callback.success(Settings.getState());
            // Clearing startTask drops the owner's reference to this completed task.
            geolocation.startTask = null;
        }
    }

    private void unregisterFromBus() {
        EventBus bus = EventBus.getDefault();
        // The check makes repeated calls harmless, since cancel and several completion paths all
        // call this.
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }

    public void cancel() {
        unregisterFromBus();
        finished = true;
    }

    @Subscribe
    public void onPlayServicesConnect(GooglePlayServicesConnectedEvent event) {
        startTracking();
    }

    @Subscribe
    public void onSettingsFailure(SettingsFailureEvent event) {
        unregisterFromBus();
        // The failure is reported both as a long toast and through callback.error, each with the
        // event message after a fixed prefix.
        Toast.makeText(geolocation.context, ConfigureTask.decrypt(GetGeofencesTask.decrypt("")) + event.message, Toast.LENGTH_LONG).show();
        this.callback.error(ConfigureTask.decrypt(GetGeofencesTask.decrypt("")) + event.message);
        this.geolocation.startTask = null;
    }

    @Subscribe
    public void onStarted(StartedEvent event) {
        // A task cancelled before the event is delivered does not report success.
        if (!finished) {
            unregisterFromBus();
            this.callback.success(Settings.getState());
            this.geolocation.startTask = null;
        }
    }

    @Override
    public void run() {
        // Registering before the connection check lets a connect event posted after the check
        // still reach onPlayServicesConnect.
        EventBus.getDefault().register(this);

        if ((geolocation.googleApiClient != null) && geolocation.googleApiClient.isConnected()) {
            startTracking();
        } else {
            // Not connected: only a notice is logged, and startTracking waits for
            // GooglePlayServicesConnectedEvent.
            TSLog.logger.info(TSLog.notice(ConfigureTask.decrypt(GetGeofencesTask.decrypt(""))));
        }
    }
}
