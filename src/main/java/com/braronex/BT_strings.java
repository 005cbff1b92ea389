package com.braronex;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

//Reads values from the configuration's JSON, the app's preferences and URLs.
public class BT_strings {
    private static final String PREFS_NAME = "braronex";

    //The named property of a JSON object as a string, or the default when it has none
    public static String getJsonPropertyValue(JSONObject theJsonObject, String propertyName, String defaultValue) {
        // A null object, a missing property and a JSON null all give the default. Other values
        // become text: 3 gives "3".
        if (theJsonObject != null && theJsonObject.has(propertyName) && !theJsonObject.isNull(propertyName)) {
            return theJsonObject.optString(propertyName, defaultValue);
        }
        return defaultValue;
    }

    //The screen's own value, else the theme's, else the default
    public static String getStyleValueForScreen(BT_item theScreenData, String propertyName, String defaultValue) {
        // The theme's value is only the fallback; the screen's own value overrides it. This needs
        // rootApp to be set.
        String themeValue = getJsonPropertyValue(braronex_appDelegate.rootApp.getRootTheme().getJsonObject(), propertyName, defaultValue);
        return getJsonPropertyValue(theScreenData.getJsonObject(), propertyName, themeValue);
    }

    public static String getPrefString(String name) {
        // "" means the value was never set.
        return preferences().getString(name, "");
    }

    public static void setPrefString(String name, String value) {
        // apply writes to disk later, but the new value can be read at once.
        preferences().edit().putString(name, value).apply();
    }

    //Fills [appId], [deviceId] and [screenId] with the app's, the device's and the current screen's ids
    public static String mergeBTVariablesInString(String theString) {
        BT_app app = braronex_appDelegate.rootApp;
        BT_item currentScreen = app.getCurrentScreenData();
        // Every occurrence is replaced. [deviceId] creates the id on first use, and with no
        // current screen [screenId] becomes "".
        return theString.replace("[appId]", app.getItemId())
                .replace("[deviceId]", app.getRootDevice().getDeviceId())
                .replace("[screenId]", currentScreen == null ? "" : currentScreen.getItemId());
    }

    //The last part of the URL's path, without its query: the name a download is saved as
    public static String getSaveAsFileNameFromURL(String theURL) {
        String path = theURL.split("[?#]", 2)[0];
        // With no "/", lastIndexOf gives -1, so the whole string is kept.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static SharedPreferences preferences() {
        return braronex_appDelegate.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
