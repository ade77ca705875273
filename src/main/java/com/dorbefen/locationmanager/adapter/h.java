package com.dorbefen.locationmanager.adapter;

class h implements Runnable {
    final BackgroundGeolocation b;
    TSCallback a_2;

    public h(BackgroundGeolocation adapter, TSCallback success) {
        b = adapter;
        this.a_2 = success;
    }

    public void run() {
        if (com.dorbefen.locationmanager.logger.a.b()) {
            a_2.success(f.a(GetGeofencesTask.decrypt("")));
        } else {
            a_2.error(f.a(GetGeofencesTask.decrypt("")));
        }
    }
}
