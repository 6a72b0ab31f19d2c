package io.dcloud;

/**
 * Stand-in for the web-app host's resource table: the ids of the app's own resources that the
 * host uses, filled in when the application starts (DCloudApplication).
 */
public class RInformation {
    /**
     * The app's drawable "splash".
     */
    public static int DRAWABLE_SPLASH;
}
