package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SmokeTest extends TestSupport {
    @Test
    public void smoke() throws Exception {
        BackgroundGeolocation bg = connectedAdapter();
        Result r = new Result();
        bg.configure(new JSONObject(), r);
        System.out.println("configure -> " + r.await());
        Result s = new Result();
        bg.start(s);
        waitFor(() -> shadowOf(context).peekNextStartedService() != null);
        Intent intent = shadowOf(context).getNextStartedService();
        Robolectric.buildService(BackgroundGeolocationService.class, intent).create().startCommand(0, 1);
        System.out.println("start -> " + s.succeeded + " " + s.await());
        LocationManager lm = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        for (int i = 0; i < 3; i++) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(45 + i * 0.01); l.setLongitude(-73); l.setAccuracy(5); l.setTime(System.currentTimeMillis() + i * 60000);
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + i * 60_000_000_000L);
            shadowOf(lm).simulateLocation(l);
            idle();
        }
        Thread.sleep(300);
        Result c = new Result();
        bg.getCount(c);
        System.out.println("count -> " + c.await());
        Result g = new Result();
        bg.getLog(g);
        System.out.println("log -> " + g.succeeded + " " + g.await());
    }
}
