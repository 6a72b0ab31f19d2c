package io.dcloud.application;

import android.app.Application;

import io.dcloud.RInformation;

/**
 * Stand-in for the web-app host's Application: looks up the app resources that the host uses.
 */
public class DCloudApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        RInformation.DRAWABLE_SPLASH = getResources().getIdentifier("splash", "drawable", getPackageName());
    }
}
