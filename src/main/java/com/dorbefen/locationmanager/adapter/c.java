package com.dorbefen.locationmanager.adapter;

class c implements Runnable {

    final BackgroundGeolocation a;

    c(BackgroundGeolocation adapter) {
        a = adapter;
    }
    public void run() {
        a.locationManager.stopWatchPosition();
    }
}
