/*
 * Application subclass that stores itself in a static field when constructed, so getInstance
 * returns it, and sets the upload library's namespace once the app is created.
 */
package com.telsafen.geoworld;

import android.app.Application;

import net.gotev.uploadservice.UploadService;

public class GeoworldApplication extends Application {

    private static GeoworldApplication instance;

    public GeoworldApplication() {
        instance = this;
    }

    public static GeoworldApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UploadService.NAMESPACE = "com.telsafen.geoworld";
    }
}
