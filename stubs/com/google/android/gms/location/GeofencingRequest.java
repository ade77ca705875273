// Stand-in for Google Play services: its client only talks to the Play services app on a
// device, which no machine here has. Written from this code's callers, not from the library.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** The geofences of one addGeofences call, with the trigger wanted when already inside. */
public class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;

    private final List<Geofence> geofences;
    private final int initialTrigger;

    private GeofencingRequest(List<Geofence> geofences, int initialTrigger) {
        this.geofences = geofences;
        this.initialTrigger = initialTrigger;
    }

    List<Geofence> getGeofences() {
        return geofences;
    }

    public static class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        private int initialTrigger;

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofence(Geofence geofence) {
            geofences.add(geofence);
            return this;
        }

        public GeofencingRequest build() {
            // An empty request builds here; Play services' build() throws when no geofence has
            // been added.
            return new GeofencingRequest(new ArrayList<>(geofences), initialTrigger);
        }
    }
}
