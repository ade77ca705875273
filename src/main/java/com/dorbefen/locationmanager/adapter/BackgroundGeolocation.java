/*
 * Holds the single shared adapter behind the library's operations. getInstance creates it once
 * with the application context: it loads Settings, fetches the HttpService, builds and connects a
 * Play Services client with the location API, and obtains the GeofenceManager. The
 * TSLocationManager is only created when that client reports connected, and an event announces it.
 * Nearly every public method wraps its arguments in a task and queues it on one single-thread
 * executor, so tasks run one at a time, in submission order, off the caller's thread, and answer
 * through a TSCallback; sync and the schedule methods act directly on the caller's thread instead.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.scheduler.ScheduleService;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's public face: each call runs its task on one background executor.
 */
public class BackgroundGeolocation implements GoogleApiClient.ConnectionCallbacks {
    /**
     * Created once under the class lock in getInstance and never replaced.
     */
    private static BackgroundGeolocation instance;

    /**
     * Created lazily by getLocationDAO and shared by every task that reads or writes stored
     * locations.
     */
    static SQLiteLocationDAO locationDAO;
    /**
     * Package-visible so PlaySoundTask can null it after a failure, which makes the next
     * getToneGenerator call build a fresh generator.
     */
    static ToneGenerator toneGenerator;

    public Context context;
    public Intent intent;
    /**
     * Becomes true the first time a non-null intent is passed to getInstance; nothing shown here
     * resets it.
     */
    public boolean hasIntent;
    public GoogleApiClient googleApiClient;
    /**
     * Null until onConnected runs, so every task that calls into it depends on the Play Services
     * connection having come up.
     */
    public TSLocationManager locationManager;
    public GeofenceManager geofenceManager;
    public HttpService httpService;
    /**
     * Replaced by each start call with the task it just queued.
     */
    ServiceStartTask startTask;

    /**
     * A single worker thread means tasks never overlap, and a slow task delays every task queued
     * after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Call on the main thread first: the GeofenceManager needs its Looper. */
    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the long-lived
            // singleton holds no Activity.
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        // A null intent keeps whatever intent an earlier call stored.
        if (intent != null) {
            instance.intent = intent;
            instance.hasIntent = true;
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        Settings.load(context);
        httpService = HttpService.getInstance(context);
        // Registers this object for connection callbacks, so onConnected can build the location
        // manager; connect below is asynchronous, so the constructor returns before that happens.
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .build();
        // The GeofenceManager receives the same client before connect is called, so both share one
        // connection.
        geofenceManager = GeofenceManager.getInstance(context, googleApiClient);
        googleApiClient.connect();
    }

    public static synchronized SQLiteLocationDAO getLocationDAO(Context context) {
        // Built on the first call only; later calls ignore their context argument.
        if (locationDAO == null) {
            locationDAO = new SQLiteLocationDAO(context);
        }
        return locationDAO;
    }

    static synchronized ToneGenerator getToneGenerator() {
        if (toneGenerator == null) {
            // Uses the notification audio stream at the generator's maximum volume.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        return toneGenerator;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // A new TSLocationManager is built on every connection callback, replacing any earlier
        // one.
        locationManager = new TSLocationManager(context);
        EventBus.getDefault().post(new GooglePlayServicesConnectedEvent());
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    public void configure(JSONObject config, TSCallback callback) {
        executor.execute(new ConfigureTask(this, config, callback));
    }

    public void setConfig(JSONObject config, TSCallback callback) {
        executor.execute(new ConfigUpdateTask(this, config, callback));
    }

    public void start(TSCallback callback) {
        // startTask is assigned on the calling thread before the task is queued, so it already
        // names the new task while that task waits to run.
        startTask = new ServiceStartTask(this, callback);
        executor.execute(startTask);
    }

    public void stop() {
        executor.execute(new ServiceStopTask(this));
    }

    public void getCurrentPosition(JSONObject options, TSCallback callback) {
        executor.execute(new GetCurrentPositionTask(this, options, callback));
    }

    public void watchPosition(JSONObject options) {
        executor.execute(new WatchPositionTask(this, options));
    }

    public void stopWatchPosition() {
        executor.execute(new StopWatchPositionTask(this));
    }

    public void addGeofence(JSONObject config, TSCallback callback) {
        executor.execute(new AddGeofenceTask(this, config, callback));
    }

    public void addGeofences(JSONArray geofences, TSCallback callback) {
        executor.execute(new AddGeofencesTask(this, geofences, callback));
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        executor.execute(new RemoveGeofencesTask(this, identifier, callback));
    }

    public void removeGeofences(JSONArray identifiers, TSCallback callback) {
        executor.execute(new RemoveGeofencesTask(this, identifiers, callback));
    }

    public void getGeofences(TSCallback callback) {
        executor.execute(new GetGeofencesTask(this, callback));
    }

    public void getLocations(TSCallback callback) {
        executor.execute(new GetLocationsTask(this, callback));
    }

    public void getCount(TSCallback callback) {
        executor.execute(new GetCountTask(this, callback));
    }

    public void clearDatabase(TSCallback callback) {
        executor.execute(new ClearDatabaseTask(this, callback));
    }

    public void insertLocation(JSONObject location, TSCallback callback) {
        // An existing uuid is kept, and otherwise a random one is generated; it is written back
        // into the caller's JSON object and also passed to the task separately.
        String uuid = location.optString("uuid", UUID.randomUUID().toString());
        try {
            location.put("uuid", uuid);
        } catch (JSONException ignored) {
        }
        executor.execute(new InsertLocationTask(this, location, uuid, callback));
    }

    public void getLog(TSCallback callback) {
        executor.execute(new GetLogTask(this, callback));
    }

    public void destroyLog(TSCallback callback) {
        executor.execute(new DestroyLogTask(this, callback));
    }

    public void resetOdometer() {
        executor.execute(new OdometerResetTask(this));
    }

    public void playSound(int tone) {
        executor.execute(new PlaySoundTask(tone));
    }

    public void onLocationChange(JSONObject location) {
        // Each location change becomes its own task, so inserts and syncs happen in the order the
        // locations arrived.
        executor.execute(new InsertAndSyncTask(this, location));
    }

    public void sync() {
        // Runs on the caller's thread rather than the executor, so it is not ordered against
        // queued tasks.
        httpService.flush();
    }

    public void startSchedule() {
        // The flag is set before the ScheduleService is started; stopSchedule clears it and then
        // stops the same service.
        Settings.setSchedulerEnabled(true);
        context.startService(new Intent(context, ScheduleService.class));
    }

    public void stopSchedule() {
        Settings.setSchedulerEnabled(false);
        context.stopService(new Intent(context, ScheduleService.class));
    }
}
