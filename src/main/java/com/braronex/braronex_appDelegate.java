package com.braronex;

import android.app.Application;

//The Application. rootApp is the app built from the configuration file by BT_activity_host.
public class braronex_appDelegate extends Application {
    /**
     * This is null until BT_activity_host.onCreate has read the configuration.
     */
    public static BT_app rootApp = null;
    private static braronex_appDelegate theApplication = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // getApplication returns null before this runs, which the helpers that use it rely on not
        // happening.
        theApplication = this;
    }

    public static braronex_appDelegate getApplication() {
        return theApplication;
    }
}
