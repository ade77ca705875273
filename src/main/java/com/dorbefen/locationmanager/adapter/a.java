package com.dorbefen.locationmanager.adapter;

import android.media.ToneGenerator;

import com.dorbefen.locationmanager.logger.TSLog;

final class a implements Runnable {
    final int a;

    a(int tone) {
        this.a = tone;
    }
    public void run() {
        ToneGenerator toneGenerator = BackgroundGeolocation.c();

        try {
            toneGenerator.startTone(a, 1000);
        } catch (RuntimeException e) {
            BackgroundGeolocation.f_2 = null;
            TSLog.logger.error(TSLog.error(f.a(GetGeofencesTask.decrypt("")) + e.getMessage()));
        }
    }
}
