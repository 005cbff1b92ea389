/*
 * Builds the app from the parsed configuration: its id, the theme as an item, and one BT_item per
 * entry of the screens array, kept in file order so that index 0 is home. BT_activity_host stores
 * it in braronex_appDelegate.rootApp, screens are looked up by id or nickname, and showScreen
 * records the current one.
 */
package com.braronex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

//The app as its configuration file describes it: its id, its theme and its screens.
//The first screen is the home screen.
public class BT_app {
    private final String itemId;
    private final BT_item rootTheme = new BT_item();
    private final ArrayList<BT_item> screens = new ArrayList<BT_item>();
    private final BT_device rootDevice = new BT_device();
    /**
     * Null until the first showScreen; until then mergeBTVariablesInString fills [screenId] with
     * an empty string
     */
    private BT_item currentScreenData = null;

    public BT_app(JSONObject configuration) throws JSONException {
        // getString throws JSONException when itemId or screens, or a screen's itemId or itemType,
        // is missing
        itemId = configuration.getString("itemId");
        // optJSONObject gives null when there is no theme, and BT_strings.getJsonPropertyValue
        // reads a null object as having no values
        rootTheme.setJsonObject(configuration.optJSONObject("theme"));
        JSONArray screensArray = configuration.getJSONArray("screens");
        for (int i = 0; i < screensArray.length(); i++) {
            JSONObject screenJson = screensArray.getJSONObject(i);
            BT_item screen = new BT_item();
            screen.setItemId(screenJson.getString("itemId"));
            screen.setItemNickname(screenJson.optString("itemNickname", ""));
            screen.setItemType(screenJson.getString("itemType"));
            screen.setJsonObject(screenJson);
            screens.add(screen);
        }
    }

    public String getItemId() {
        return itemId;
    }
    public BT_item getRootTheme() {
        return rootTheme;
    }
    public BT_device getRootDevice() {
        return rootDevice;
    }
    public BT_item getHomeScreenData() {
        // Needs at least one screen: with an empty screens array get(0) throws
        // IndexOutOfBoundsException
        return screens.get(0);
    }
    public BT_item getCurrentScreenData() {
        return currentScreenData;
    }
    public void setCurrentScreenData(BT_item currentScreenData) {
        this.currentScreenData = currentScreenData;
    }

    public BT_item getScreenDataByItemId(String theItemId) {
        for (BT_item screen : screens) {
            if (screen.getItemId().equals(theItemId)) {
                return screen;
            }
        }
        return null;
    }

    public BT_item getScreenDataByItemNickname(String theNickname) {
        for (BT_item screen : screens) {
            if (screen.getItemNickname().equals(theNickname)) {
                return screen;
            }
        }
        return null;
    }
}
