package com.braronex;

//Helpers for sizing views.
public class BT_viewUtilities {
    //Converts a size in density-independent points to pixels on this device
    public static int convertToPixels(int points) {
        float density = braronex_appDelegate.getApplication().getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 25 points at density 1.5 give 38 pixels.
        return (int) (points * density + 0.5f);
    }
}
