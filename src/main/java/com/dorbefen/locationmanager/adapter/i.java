package com.dorbefen.locationmanager.adapter;

class i implements Runnable {
    final BackgroundGeolocation a;

    private TSCallback b;

    public i(BackgroundGeolocation adapter, TSCallback success) {
        a = adapter;
        this.b = success;
    }

    public void run() {
        b.success(BackgroundGeolocation.getLocationDAO(a.context).count());
    }
}
