package com.dorbefen.locationmanager.adapter;

class g implements Runnable {
    final BackgroundGeolocation b;
    TSCallback a;

    public g(BackgroundGeolocation adapter, TSCallback success) {
        b = adapter;
        this.a = success;
    }

    public void run() {
        BackgroundGeolocation.getLocationDAO(b.context).clear();
        a.success(true);
    }
}
