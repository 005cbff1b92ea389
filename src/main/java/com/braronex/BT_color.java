package com.braronex;

import android.graphics.Color;

//Turns the colour values of the configuration ("#RRGGBB", "#AARRGGBB" or "clear") into colours.
public class BT_color {
    public static int getColorFromHexString(String hexString) {
        // "clear" matches in any letter case.
        if (hexString.equalsIgnoreCase("clear")) {
            return Color.TRANSPARENT;
        }
        try {
            return Color.parseColor(hexString);
        } catch (IllegalArgumentException e) {
            // A value that isn't a colour is logged and becomes transparent; it never throws.
            BT_debugger.showIt("BT_color: not a colour: \"" + hexString + "\"");
            return Color.TRANSPARENT;
        }
    }
}
