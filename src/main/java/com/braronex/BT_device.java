package com.braronex;

import android.content.res.Configuration;

import java.util.UUID;

//The device the app runs on.
public class BT_device {
    //Large and extra-large screens count as large devices
    public boolean getIsLargeDevice() {
        // The mask keeps only the size bits. Size values grow with the screen, so extra-large also
        // passes the comparison.
        int size = braronex_appDelegate.getApplication().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    //An id made on the first call and kept in the app's preferences
    public String getDeviceId() {
        String deviceId = BT_strings.getPrefString("deviceId");
        // An empty preference means this is the first call. The new id is then kept until the
        // app's preferences are cleared.
        if (deviceId.length() < 1) {
            deviceId = UUID.randomUUID().toString();
            BT_strings.setPrefString("deviceId", deviceId);
        }
        return deviceId;
    }
}
