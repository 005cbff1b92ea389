package com.braronex;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

//The launcher: reads the configuration file into braronex_appDelegate.rootApp, shows the home
//screen and hosts the screens that are opened from it.
public class BT_activity_host extends Activity {
    /**
     * The configuration asset is read once, when the activity is created. A missing or malformed
     * file stops the app.
     */
    public static final String CONFIGURATION_FILE = "BT_config.txt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Screens get their data from this activity, so none is restored by the framework
        super.onCreate(null);
        try {
            String configuration = new String(BT_fileManager.readAll(getAssets().open(CONFIGURATION_FILE)), StandardCharsets.UTF_8);
            // rootApp must be set before showScreen below, because screens and BT_strings read it
            // as soon as they are created.
            braronex_appDelegate.rootApp = new BT_app(new JSONObject(configuration));
        } catch (Exception e) {
            // There is no fallback configuration: any read, UTF-8 or JSON failure ends the start
            // here.
            throw new IllegalStateException("can't read the configuration file " + CONFIGURATION_FILE, e);
        }
        // The home screen goes on no back stack, so back from it reaches super.onBackPressed and
        // leaves the app.
        showScreen(braronex_appDelegate.rootApp.getHomeScreenData(), false);
    }

    //Shows the screen whose itemType names its class; with addToBackStack, back returns to the one before
    public void showScreen(BT_item theScreen, boolean addToBackStack) {
        BT_fragment screen;
        try {
            // itemType must be the simple name of a class in BT_fragment's package with a
            // no-argument constructor: "poll_screen" loads com.braronex.poll_screen.
            screen = (BT_fragment) Class.forName(BT_fragment.class.getPackage().getName() + "." + theScreen.getItemType()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no screen class for itemType \"" + theScreen.getItemType() + "\"", e);
        }
        // This must be set before commit, because BT_fragment.onCreate reads screenData.
        screen.screenData = theScreen;
        // This is set before the screen starts its downloads, so [screenId] in their URLs names
        // this screen.
        braronex_appDelegate.rootApp.setCurrentScreenData(theScreen);
        FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(android.R.id.content, screen);
        if (addToBackStack) {
            transaction.addToBackStack(theScreen.getItemId());
        }
        transaction.commit();
    }

    //Back returns to the screen before; from the home screen it leaves the app
    @Override
    public void onBackPressed() {
        // popBackStackImmediate returns false when no entry is left to pop.
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
