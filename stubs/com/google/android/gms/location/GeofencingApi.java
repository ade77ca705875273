// Stand-in for Google Play services: its client only talks to the Play services app on a
// device, which no machine here has. Written from this code's callers, not from the library.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps the monitored geofences by request id, each with the PendingIntent it would fire. */
public class GeofencingApi {
    private final Map<String, Geofence> geofences = new HashMap<>();
    private final Map<String, PendingIntent> intents = new HashMap<>();

    /** A geofence added again under a request id it already has replaces the old one. */
    public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        // Only records the geofences; unlike Play services, nothing is monitored, no PendingIntent
        // is fired and no result is returned.
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
            intents.put(geofence.getRequestId(), pendingIntent);
        }
    }

    public synchronized void removeGeofences(GoogleApiClient client, List<String> requestIds) {
        for (String requestId : requestIds) {
            geofences.remove(requestId);
            intents.remove(requestId);
        }
    }

    public synchronized void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        intents.values().removeIf(pendingIntent::equals);
        geofences.keySet().retainAll(intents.keySet());
    }
}
