/*
 * Checks BT_strings against the app built from the real configuration file, which each test loads
 * by starting BT_activity_host under Robolectric.
 */
package com.braronex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BT_stringsTest {
    @Test
    public void styleComesFromTheScreenElseTheThemeElseTheDefault() {
        Robolectric.buildActivity(BT_activity_host.class).setup();
        BT_item poll = braronex_appDelegate.rootApp.getScreenDataByItemId("poll1");
        BT_item more = braronex_appDelegate.rootApp.getScreenDataByItemNickname("More");
        // The configuration gives these two screens different headerImageSize values, through the
        // screen or the theme; noSuchStyle is in neither, so the default comes back
        assertEquals("Small", BT_strings.getStyleValueForScreen(more, "headerImageSize", "Medium"));
        assertEquals("Large", BT_strings.getStyleValueForScreen(poll, "headerImageSize", "Medium"));
        assertEquals("Medium", BT_strings.getStyleValueForScreen(poll, "noSuchStyle", "Medium"));
    }

    @Test
    public void urlVariablesAreFilledFromTheAppTheDeviceAndTheCurrentScreen() {
        Robolectric.buildActivity(BT_activity_host.class).setup();
        BT_app app = braronex_appDelegate.rootApp;
        app.setCurrentScreenData(app.getScreenDataByItemId("poll1"));
        // The device id is stored on its first call, so calling it again here gives the same value
        // that was merged
        assertEquals("http://h/poll1?a=braronex-app&d=" + app.getRootDevice().getDeviceId(),
                BT_strings.mergeBTVariablesInString("http://h/[screenId]?a=[appId]&d=[deviceId]"));
        // The query "?size=2" is cut off before the part after the last slash is taken
        assertEquals("header.png", BT_strings.getSaveAsFileNameFromURL("http://h/img/header.png?size=2"));
    }
}
