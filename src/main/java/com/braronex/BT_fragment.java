package com.braronex;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;

//The base of every screen. BT_activity_host gives each screen its BT_item before showing it.
public class BT_fragment extends Fragment {
    /**
     * getClass is the runtime class, so this is the subclass's name, used in log lines.
     */
    public String fragmentName = getClass().getSimpleName();
    public BT_item screenData = null;
    public String screenItemId = "";
    private ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // screenData must be set before the fragment is created; showScreen does this.
        screenItemId = screenData.getItemId();
        //Screens add their own items, such as refresh, to the action bar
        setHasOptionsMenu(true);
    }

    public void showProgress(String title, String message) {
        // An open dialog is dismissed first, so its reference is never lost and only one shows.
        hideProgress();
        // The dialog is indeterminate: it shows no amount of progress.
        progressDialog = ProgressDialog.show(getActivity(), title, message, true);
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showAlert(String title, String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    //Opens the screen that a tapped item names
    public void loadScreenObject(BT_item theMenuItem, BT_item theScreen) {
        // The screen is added to the back stack, so back returns here. The activity must be a
        // BT_activity_host.
        BT_debugger.showIt(fragmentName + ":loadScreenObject \"" + theScreen.getItemId() + "\" itemType: \"" + theScreen.getItemType() + "\"");
        ((BT_activity_host) getActivity()).showScreen(theScreen, true);
    }

    //Screens that post data to a server override this; the answer is the server's reply
    public String performPost(String data, String url) {
        // "" is the answer when there is no reply.
        return "";
    }
}
