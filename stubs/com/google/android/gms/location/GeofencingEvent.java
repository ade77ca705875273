// Stand-in for Google Play services: its client only talks to the Play services app on a
// device, which no machine here has. Written from this code's callers, not from the library.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofence transition as delivered to the PendingIntent given to addGeofences. The intent
 * carries it in extras under the keys below, so an intent can be built as the service sends it.
 */
public class GeofencingEvent {
    /** int: the error code; absent when there was no error. */
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.GeofencingEvent.ERROR_CODE";
    /** int: GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL. */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.GeofencingEvent.TRANSITION";
    /** ArrayList of String: the request ids of the geofences that triggered. */
    public static final String EXTRA_TRIGGERING_GEOFENCE_IDS = "com.google.android.gms.location.GeofencingEvent.TRIGGERING_GEOFENCE_IDS";
    /** android.location.Location: where the device was when they triggered. */
    public static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.gms.location.GeofencingEvent.TRIGGERING_LOCATION";

    private static final int NONE = -1;

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences = new ArrayList<>();
    private final Location triggeringLocation;

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, NONE);
        transition = intent.getIntExtra(EXTRA_TRANSITION, NONE);
        List<String> requestIds = intent.getStringArrayListExtra(EXTRA_TRIGGERING_GEOFENCE_IDS);
        if (requestIds != null) {
            for (String requestId : requestIds) {
                // Only the request id is set, which this stub's Geofence.Builder accepts; Play
                // services' build() would throw without a region, transition types and expiration.
                triggeringGeofences.add(new Geofence.Builder().setRequestId(requestId).build());
            }
        }
        triggeringLocation = intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != NONE;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
