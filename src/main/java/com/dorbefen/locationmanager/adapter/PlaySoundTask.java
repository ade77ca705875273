/*
 * Plays the requested tone for 1000 ms on the shared notification ToneGenerator, on the executor
 * thread.
 */
package com.dorbefen.locationmanager.adapter;

import android.media.ToneGenerator;

import com.dorbefen.locationmanager.logger.TSLog;

final class PlaySoundTask implements Runnable {
    final int tone;

    PlaySoundTask(int tone) {
        this.tone = tone;
    }
    public void run() {
        ToneGenerator toneGenerator = BackgroundGeolocation.getToneGenerator();

        try {
            toneGenerator.startTone(tone, 1000);
        } catch (RuntimeException e) {
            // Dropping the shared generator makes the next call build a new one; the failure
            // message is logged.
            BackgroundGeolocation.toneGenerator = null;
            TSLog.logger.error(TSLog.error(ConfigureTask.decrypt(GetGeofencesTask.decrypt("")) + e.getMessage()));
        }
    }
}
