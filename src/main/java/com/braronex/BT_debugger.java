package com.braronex;

import android.util.Log;

//Writes the app's debug messages to the log.
public class BT_debugger {
    public static void showIt(String message) {
        // Messages are written at info level, so filter the log on this tag.
        Log.i("BT_debugger", message);
    }
}
