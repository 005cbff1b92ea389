package com.braronex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Poll screen: lets the user vote on a question, or shows the results once they have voted.
public class poll_screen extends BT_fragment implements AbsListView.OnScrollListener {
    private DownloadScreenDataWorker downloadScreenDataWorker;
    private ChildItemAdapter childItemAdapter;													//Custom adapter for our listview
    private ChildItemAdapterResults childItemAdapterResults;									//Custom adapter for our results listview
    private String response = "";
    private boolean didCreate = false;
    private boolean didLoadData = false;
    private String JSONData = "";
    private ArrayList<BT_item> childItems = null;             								//Handle to <BT_item>data source for our ListView
    private ListView myListView = null;															//Handle to ListView control
    private int selectedIndex = -1; 															//Holds the row index of the selected item in the list
    public boolean isFlinging = false;															//True - while the list is flinging
    private TextView questionText = null; 														//Holds the text of the poll question
    private boolean allowVote = true;															//If false, the user can't vote (they might have already)?
    private boolean showResults = true;															//Show the results?
    private boolean didVote = false;															//True once a vote was taken, until the screen is left
    private int totalVotes = 0; 																//Total # of votes cast
    private boolean hasImage = false;															//True = the poll question has an image
    public String dataURL = "";																	//URL to poll data
    public String saveAsFileName = "";															//File name to save the downloaded poll data as?
    public String listStyle = "";																//Table cell display style
    public String preventAllScrolling = "";														//Prevent all scrolling and show all data on the screen
    public String listBackgroundColor = "";														//Background color of list
    public String listRowBackgroundColor = "";													//Background color of list's rows
    public String listRowSelectionStyle = ""; 													//Style of list's rows when they are tapped
    public String listTitleFontColor = "";														//Title text font color
    public String listRowSeparatorColor = "";													//Color of the row separator
    public String scriptURL = "";																//URL to the script used to submit votes
    public String popUpMsg = "";																//Pop up window message asking the user to confirm their vote
    public String popUpYesBtn = "";																//Yes button
    public String popUpNoBtn = "";																//No button
    public int listRowHeight = 0; 																//Height of each row in the listview
    public int listTitleHeight = 0;																//Height of the list title
    public int listTitleFontSize = 0;															//Font size of each row's title
    public int descriptionFontSize = 0; 														//Font size of each row's descriptionText
    public int descriptionHeight = 0;															//Height of descriptionText
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        BT_debugger.showIt(fragmentName + ":onCreateView JSON itemId: \"" + this.screenData.getItemId() + "\" itemType: \"" + this.screenData.getItemType() + "\" itemNickname: \"" + this.screenData.getItemNickname() + "\"");

        //Determine if the user can vote --- if they already voted. If so, we show the results of the vote -- if not, then we show the vote creator.
        allowVote = true;
        showResults = true;
        if(BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "expired", "No").equalsIgnoreCase("yes")){
            allowVote = false;
        }

        //See if the user already voted?
        String voteString = "cr_vc_" + this.screenData.getItemId();
        String voteResponse = BT_strings.getPrefString(voteString);
        String hasVotedString = "yes";
        BT_debugger.showIt(fragmentName + ": " + voteString + " = " + voteResponse);
        BT_debugger.showIt(fragmentName + ": voteResponse length = " + voteResponse.length());
        // A stored "yes", ignoring case, means the user has voted. Like an expired poll, that
        // shows the results instead of the choices.
        if(voteResponse.equalsIgnoreCase(hasVotedString)){
            allowVote = false;
        }
        BT_debugger.showIt(fragmentName + ": allowVote = " + allowVote);

        //Create our data source for the list
        childItems = new ArrayList<BT_item>();

        //Get the data URL for this screen's JSON data - it's a URL for data that is used to build the screen.
        dataURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "dataURL", "");
        // Once the user has voted, results come from resultsDataURL. If that is empty, dataURL
        // ends up empty and the rows are read from the screen JSON.
        if(allowVote == false){
            dataURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "resultsDataURL", "");
        }
        saveAsFileName = this.screenData.getItemId() + "_screenData.txt";

        //If there is no data URL, it means that all the data is stored in this screen's JSON file...
        if(dataURL.length() < 1){
            //Delete the file that would hold the screen data IF it exists - this is where newly dowloaded screen data is saved to
            BT_fileManager.deleteFile(saveAsFileName);
        }
        //Get the script URL used to submit votes
        scriptURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(), "scriptURL", "");

        //Get some settings/properties that we'll need...
        listBackgroundColor = BT_strings.getStyleValueForScreen(this.screenData, "listBackgroundColor", "0");
        preventAllScrolling = BT_strings.getStyleValueForScreen(this.screenData, "preventAllScrolling", "0");
        // This second read replaces the one two lines above, so an unset background color falls
        // back to "clear", not "0".
        listBackgroundColor = BT_strings.getStyleValueForScreen(this.screenData, "listBackgroundColor", "clear");
        listRowBackgroundColor = BT_strings.getStyleValueForScreen(this.screenData, "listRowBackgroundColor", "clear");
        listRowSelectionStyle = BT_strings.getStyleValueForScreen(this.screenData, "listRowSelectionStyle", "none");
        listTitleFontColor = BT_strings.getStyleValueForScreen(this.screenData, "listTitleFontColor", "#000000");
        listRowSeparatorColor = BT_strings.getStyleValueForScreen(this.screenData, "listRowSeparatorColor", "");
        popUpMsg = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "popUpMsg", "Are you sure you want to vote for this item?");
        popUpYesBtn = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "popUpYesBtn", "Yes");
        popUpNoBtn = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "popUpNoBtn", "No");
        if(BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "showResults", "Yes").equalsIgnoreCase("No")){
            showResults = false;
        }

        //Determine if we need to show an image or not?
        String imageFileName = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "imageFileName", "");
        String imageURL = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "imageURL", "");
        if (imageFileName.length() > 0 || imageURL.length() > 0) {
            hasImage = true;
        }

        //Get sizes for row heights, fonts, etc...
        if(braronex_appDelegate.rootApp.getRootDevice().getIsLargeDevice()) {
            listRowHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listRowHeightLargeDevice", "50"));
            listTitleHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listTitleHeightLargeDevice", "30"));
            listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listTitleFontSizeLargeDevice", "20"));
            descriptionFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listDescriptionFontSizeLargeDevice", "15"));
        }
        else{
            listRowHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listRowHeightSmallDevice", "50"));
            listTitleHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listTitleHeightSmallDevice", "50"));
            listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listTitleFontSizeSmallDevice", "20"));
            descriptionFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listDescriptionFontSizeSmallDevice", "15"));
        }
        //Inflate the view for this screen
        View thisScreensView = null;
        if(allowVote) {
            thisScreensView = voteOnCreateView(inflater, container, savedInstanceState);
        }
        else{
            thisScreensView = resultsOnCreateView(inflater, container, savedInstanceState);
        }
        didCreate = true;
        return thisScreensView;
    }
    /**
     * Builds the results view, or the no-results view when showResults is off. It uses the same
     * layout as the vote view but with taller rows and the results adapter.
     */
    public View resultsOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        BT_debugger.showIt(fragmentName + ": resultsOnCreateView");
        View thisScreensView = inflater.inflate(R.layout.screen_cr_poll_creator, null);
        if(allowVote) {
            BT_debugger.showIt(fragmentName + ": allowVote = yes");
        }
        else{
            BT_debugger.showIt(fragmentName + ": allowVote = no");
        }
        //Get sizes that we need
        int rowHeightAdjustment = 80;
        int rowHeightLg = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listRowHeightLargeDevice", "50"));
        int rowHeightSm = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listRowHeightSmallDevice", "50"));
        String rowHeightLgSt = "" + (rowHeightAdjustment + rowHeightLg);
        String rowHeightSmSt = "" + (rowHeightAdjustment + rowHeightSm);
        //Adjust the screenData to accomodate the taller rows (with results displayed) for this current screen
        JSONObject tmpData = screenData.getJsonObject();
        try {
            tmpData.put("listRowHeightLargeDevice", rowHeightLgSt);
            tmpData.put("listRowHeightSmallDevice", rowHeightSmSt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // When results are hidden, this layout is replaced by the no-results layout, and
        // myListView, questionText and the adapters are not assigned here.
        if(showResults) {
            //The poll question (text view) at the top of the screen
            questionText = (TextView) thisScreensView.findViewById(R.id.questionText);
            Float questionFontSize = Float.parseFloat(BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "questionFontSize", "16"));
            questionText.setTextSize(questionFontSize);
            String questionTextString = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "pollQuestion", "");
            questionText.setText(questionTextString);
            BT_debugger.showIt(fragmentName + ": questionText=" + questionTextString);
            questionText.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
            //The list view
            myListView = (ListView) thisScreensView.findViewById(R.id.listView);
            myListView.setOnScrollListener(this);
            myListView.setVerticalScrollBarEnabled(false);
            myListView.setHorizontalScrollBarEnabled(false);
            myListView.setFastScrollEnabled(false);
            myListView.setSmoothScrollbarEnabled(false);
            //Attach the data source to the ListView
            if (allowVote) {
                childItemAdapter = new ChildItemAdapter();
            } else {
                childItemAdapterResults = new ChildItemAdapterResults();
            }
            //Once and my data source has been defined, load the data into the ListView and tell it we're done so it can do it's thing
            if (allowVote) {
                myListView.setAdapter(childItemAdapter);
            } else {
                myListView.setAdapter(childItemAdapterResults);
            }
            //preventAllScrolling is forced on; no special handling is applied
            preventAllScrolling = "1";
            //If the background color is set to unique value, then set it...
            if (listBackgroundColor.length() > 0) {
                myListView.setCacheColorHint(BT_color.getColorFromHexString(listBackgroundColor));
                myListView.setBackgroundColor(BT_color.getColorFromHexString(listBackgroundColor));
            }
            //If the separator color is set to unique value, then set it...
            if (listRowSeparatorColor.length() > 0) {
                ColorDrawable dividerColor = new ColorDrawable(BT_color.getColorFromHexString(listRowSeparatorColor));
                myListView.setDivider(dividerColor);
                myListView.setDividerHeight(1);
            }
        }
        else{
            thisScreensView = skipResultsOnCreateView(inflater, container, savedInstanceState);
        }
        return thisScreensView;
    }
    /**
     * Builds the voting view: the question at the top and a list of choices. The rows are filled
     * later by parseScreenData.
     */
    public View voteOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        BT_debugger.showIt(fragmentName + ": voteOnCreateView");
        View thisScreensView = inflater.inflate(R.layout.screen_cr_poll_creator, null);
        //The poll question (text view) at the top of the screen
        questionText = (TextView) thisScreensView.findViewById(R.id.questionText);
        Float questionFontSize = Float.parseFloat(BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "questionFontSize", "16"));
        questionText.setTextSize(questionFontSize);
        String questionTextString = BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "pollQuestion", "");
        questionText.setText(questionTextString);
        BT_debugger.showIt(fragmentName + ": questionText=" + questionTextString);
        questionText.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
        //The list view
        myListView = (ListView) thisScreensView.findViewById(R.id.listView);
        myListView.setOnScrollListener(this);
        myListView.setVerticalScrollBarEnabled(false);
        myListView.setHorizontalScrollBarEnabled(false);
        myListView.setFastScrollEnabled(false);
        myListView.setSmoothScrollbarEnabled(false);
        //Attach the data source to the ListView
        if(allowVote){
            childItemAdapter = new ChildItemAdapter();
        }
        else {
            childItemAdapterResults = new ChildItemAdapterResults();
        }
        //Once and my data source has been defined, load the data into the ListView and tell it we're done so it can do it's thing
        if(allowVote) {
            myListView.setAdapter(childItemAdapter);
        }
        else {
            myListView.setAdapter(childItemAdapterResults);
        }
        //preventAllScrolling is forced on; no special handling is applied
        preventAllScrolling = "1";
        //If the background color is set to unique value, then set it...
        if(listBackgroundColor.length() > 0) {
            myListView.setCacheColorHint(BT_color.getColorFromHexString(listBackgroundColor));
            myListView.setBackgroundColor(BT_color.getColorFromHexString(listBackgroundColor));
        }
        //If the separator color is set to unique value, then set it...
        if(listRowSeparatorColor.length() > 0) {
            ColorDrawable dividerColor = new ColorDrawable(BT_color.getColorFromHexString(listRowSeparatorColor));
            myListView.setDivider(dividerColor);
            myListView.setDividerHeight(1);
        }
        return thisScreensView;
    }
    /**
     * Shown when the user may not vote and showResults is off. It shows only the skipResultsTxt
     * message, in the title color and font size.
     */
    public View skipResultsOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        BT_debugger.showIt(fragmentName + ": skipResultsOnCreateView");
        View thisScreensView = inflater.inflate(R.layout.cr_pollcreator_noresults, null);
        //Config the skip results text view
        TextView skipResultsTxt = (TextView)thisScreensView.findViewById(R.id.skipResultsTxt);
        skipResultsTxt.setText(BT_strings.getJsonPropertyValue(this.screenData.getJsonObject(), "skipResultsTxt", "We're currently not showing the results of this question yet - we may show the results at a later time so keep checking!"));
        //Get the font size & color for this screen
        listTitleFontColor = BT_strings.getStyleValueForScreen(this.screenData, "listTitleFontColor", "#000000");
        if(braronex_appDelegate.rootApp.getRootDevice().getIsLargeDevice()) {
            listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listTitleFontSizeLargeDevice", "20"));
            descriptionFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listDescriptionFontSizeLargeDevice", "15"));
        }
        else{
            listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listTitleFontSizeSmallDevice", "20"));
            descriptionFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(this.screenData, "listDescriptionFontSizeSmallDevice", "15"));
        }
        skipResultsTxt.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
        skipResultsTxt.setTextSize(listTitleFontSize);
        return thisScreensView;
    }
    @Override
    public void onStart() {
        super.onStart();
        // & binds tighter than ||, so this reads allowVote || (!allowVote & showResults), which is
        // the same as allowVote || showResults. When both are false the no-results layout is
        // shown, myListView stays null and nothing is loaded.
        if (allowVote || !allowVote & showResults) {
            //Create our data source for the list view
            if (childItemAdapter == null) {
                childItemAdapter = new ChildItemAdapter();
            }
            //Is this the first time loading this controller into view? If so then get the data that goes into it...
            if ((!didLoadData) && (saveAsFileName.length() > 1)) {
                // A URL of one character counts as no URL. The same length test guards
                // refreshScreenData and the refresh menu item.
                if (dataURL.length() > 1) {
                    //If we have a data URL for this screen's data, then download the data and save it to the filesystem, then parse it and display it...
                    BT_debugger.showIt(fragmentName + ":onStart downloading screen data from URL");
                    refreshScreenData();
                } else {
                    //The app developer chose for all of this screen's data to be stored in the app's JSON file (not downloaded via a URL call)... so parse it.
                    BT_debugger.showIt(fragmentName + ":onStart using data from app's configuration file");
                    // The empty string tells parseScreenData to read childItems from the screen's
                    // own JSON instead of from downloaded text.
                    parseScreenData(""); //Pass empty string so the data is retrieved directly from the app's JSON configration file instead of the downloaded data file
                }
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if (allowVote || !allowVote & showResults) {
            //Was the list view scrolled to a particular row/location? If so, set it to that spot...
            if (didCreate && didLoadData && selectedIndex > -1) {
                if (this.myListView != null) {
                    // Restoring is skipped when the list has fewer rows than the saved index. An
                    // index equal to the row count still passes this test.
                    if (this.myListView.getAdapter().getCount() >= selectedIndex) {
                        this.myListView.requestFocusFromTouch();
                        this.myListView.setSelection(selectedIndex);
                    }
                }
            }
        }
        leaveAfterVoteHandler.sendEmptyMessage(0);
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onStop() {
        super.onStop();
        //Stop any thread that might be downloading screen data right now
        if(this.downloadScreenDataWorker != null){
            // run() never reads threadRunning, so clearing it does not stop the download. Nothing
            // waits for it either: if the screen is left by then, the handler drops the result.
            this.downloadScreenDataWorker.setThreadRunning(false);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    //Listens for list scrolling...
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // isFlinging is true only during a fling. Any other state, idle or touch scroll, clears
        // it.
        if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            isFlinging = true;
        } else {
            isFlinging = false;
        }
    }
    //Listens for list scrolling...
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
    //This method loads data for the UI to display --- 2 places to get it from: 1. configuration file with the app or 2. downloaded with the app via a URL call when run..
    public void parseScreenData(String theJSONString){
        BT_debugger.showIt(fragmentName + ":parseScreenData");
        try {
            // Clearing first makes a refresh replace the rows instead of appending to them.
            // totalVotes is reset for the same reason, because every results row divides by it.
            childItems.clear();
            totalVotes = 0;
            JSONArray items = null;
            if (theJSONString.length() < 1) {
                if (this.screenData.getJsonObject().has("childItems")) {
                    items = this.screenData.getJsonObject().getJSONArray("childItems"); //get data from the configuration file for the whole app
                }
            } else {
                JSONObject raw = new JSONObject(theJSONString);
                if (raw.has("childItems")) {
                    items = raw.getJSONArray("childItems"); //Get the data from the downloaded screen data information...
                }
            }
            // With no childItems array the list stays empty and didLoadData stays false, so the
            // next onStart tries to load again.
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject tmpJson = items.getJSONObject(i);
                    //Create a BT_Item object and add it to our data source
                    BT_item tmpItem = new BT_item();
                    if (tmpJson.has("itemId")) {
                        tmpItem.setItemId(tmpJson.getString("itemId"));
                    }
                    if (tmpJson.has("itemType")) {
                        tmpItem.setItemType(tmpJson.getString("itemType"));
                    }
                    tmpItem.setJsonObject(tmpJson);
                    childItems.add(tmpItem);
                    //Get the vote count for this item and add it to the total vote count
                    int voteCt = Integer.parseInt(BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "voteCount", "0"));
                    totalVotes = totalVotes + voteCt;
                }
                didLoadData = true;
            } else {
                BT_debugger.showIt(fragmentName + ":parseScreenData NO CHILD ITEMS?");
            }
        } catch (Exception e) {
            BT_debugger.showIt(fragmentName + ":parseScreenData EXCEPTION " + e.toString());
        }
        //This is the handler for when a list item is tapped
        AdapterView.OnItemClickListener listItemClickHandler = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                //The row position that was tapped
                selectedIndex = position; //used to restore the selection when the screen resumes
                //Show confirmation popup for them to vote
                AlertDialog.Builder confirmVote = new AlertDialog.Builder(poll_screen.this.getActivity());
                // The Yes label goes on the negative button, and that button calls confirmVote.
                // The No label goes on the positive button and only cancels. If the buttons are
                // rearranged, keep each label with its action.
                confirmVote.setNegativeButton(popUpYesBtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //The vote is posted off the UI thread, so the app keeps running while the server answers
                        showProgress(null, null);
                        new Thread(new Runnable() {
                            public void run() {
                                confirmVote();
                            }
                        }).start();
                    }
                });
                confirmVote.setPositiveButton(popUpNoBtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                confirmVote.setTitle(popUpMsg);
                confirmVote.show();
            }
        };

        //Attach an event listener to the listview so know what to do when a user taps a row
        if(allowVote) {
            this.myListView.setOnItemClickListener(listItemClickHandler);
        }

        //Once and my data source has been defined, load the data into the ListView and tell it we're done so it can do it's thing
        if(allowVote) {
            this.myListView.setAdapter(this.childItemAdapter);
        }
        else {
            this.myListView.setAdapter(this.childItemAdapterResults);
        }
        //Refresh/redraw it again JUST in case
        this.myListView.invalidate();

        //Get rid of the progress UI
        hideProgress();
    }

    @Override
    public String performPost(final String encodedData, final String theURL) {
        // The request runs on its own thread, but the caller joins it straight away. The calling
        // thread, here the one that the dialog's click handler starts for confirmVote, waits until
        // the server answers or the connection fails.
        Thread performPostThread = new Thread(new Runnable() {
            public void run() {
                URL url;
                HttpURLConnection urlc = null;
                DataOutputStream dataout;
                BufferedReader reader = null;
                OutputStreamWriter writer = null;
                String line;
                try {
                    BT_debugger.showIt(fragmentName + ": posting to:" + theURL);
                    BT_debugger.showIt(fragmentName + ": data: " + encodedData);
                    url = new URL(theURL);
                    //Prep to send our http POST info to a server, so start the connection
                    urlc = (HttpURLConnection) url.openConnection();
                    urlc.setRequestMethod("POST");
                    urlc.setDoOutput(true);
                    urlc.setDoInput(true);
                    urlc.setUseCaches(false);
                    urlc.setAllowUserInteraction(false);
                    urlc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    //Send the data to the server via an HTTP POST command
                    dataout = new DataOutputStream(urlc.getOutputStream());
                    dataout.writeBytes(encodedData);
                    dataout.close();
                    //Get the response from the URL we just connected to and called via POST
                    reader = new BufferedReader(new InputStreamReader(urlc.getInputStream()), 8096);
                    StringBuilder sb = new StringBuilder();
                    BT_debugger.showIt(fragmentName + ": the response=");
                    while ((line = reader.readLine()) != null) {
                        BT_debugger.showIt(line);
                        // Each line gets a trailing "\n", so a one-line reply "success" comes back
                        // as "success\n". confirmVote therefore matches with contains, not equals.
                        sb.append(line + "\n");
                    }
                    response = sb.toString();
                    reader.close();
                    reader = null;
                } catch (ProtocolException exception) {
                    // On failure the exception text becomes the response, so confirmVote treats it
                    // as a reply without "success". An empty or malformed scriptURL throws
                    // MalformedURLException, which is an IOException, and ends up here.
                    response = exception.toString();
                } catch (IOException exception) {
                    response = exception.toString();
                } finally {
                    try {
                        if (writer != null) {
                            writer.close(); //close the post?
                            writer = null;
                        }
                        if (reader != null) {
                            reader.close(); //close the response from the server?
                            reader = null; //set reader to null if above has a problem
                        }
                    } catch (IOException exception) {
                        response = exception.toString();
                    }
                    if (urlc != null) {
                        urlc.disconnect(); //free the connection
                    }
                }
            }
        });
        //Make the thread that will call performPost just wait until this thread is done...
        performPostThread.start();
        try {
            performPostThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The result comes back through the response field. If the join is interrupted, whatever
        // response already holds is returned, which may be text from an earlier post.
        return response;
    }
    //This sends the user's vote to the server
    private void confirmVote(){
        BT_debugger.showIt(fragmentName + ": confirmVote");
        //Get the data source for this list
        BT_item tappedItem = childItems.get(selectedIndex);
        //Submit the user's vote to the server script so it can be saved or processed...
        String appGuid = braronex_appDelegate.rootApp.getItemId();
        String encodedString = "vote=" + tappedItem.getItemId() + "&device=" + braronex_appDelegate.rootApp.getRootDevice().getDeviceId() + "&parentId=" + this.screenData.getItemId() + "&appId=" + appGuid;
        String encodedStringResponse = performPost(encodedString, scriptURL);
        //Dialogs may be dismissed from any thread
        hideProgress();
        // Any response that contains "success" anywhere counts as accepted. Otherwise nothing is
        // stored, no message is shown and the vote screen stays as it is.
        if(encodedStringResponse.contains("success")){
            //We can mark this user as having voted, post successfully
            BT_strings.setPrefString("cr_vc_" + this.screenData.getItemId(), "yes");
            //Build an item describing the results version of this screen
            String thisItemId = this.screenData.getItemId() + "r"; //the "r" denotes the results version of this screen
            String thisItemNickname = this.screenData.getItemNickname() + "r";
            String thisItemType = this.screenData.getItemType();
            //The JSON for this screen, marked as expired
            JSONObject tmpJson = this.screenData.getJsonObject();
            //Add new data ("expired": "Yes") to the screen's JSON data
            try {
                 tmpJson.put("expired", "Yes");
             } catch (JSONException e) {
                 e.printStackTrace();
             }
            String  thisJSON = tmpJson.toString();
            BT_debugger.showIt(fragmentName + ": thisJSON = " + thisJSON);
            BT_item tapScreenLoadObject = new BT_item();
            tapScreenLoadObject.setItemId(thisItemId);
            tapScreenLoadObject.setItemNickname(thisItemNickname);
            tapScreenLoadObject.setItemType(thisItemType);
            tapScreenLoadObject.setJsonObject(tmpJson);
            if(tapScreenLoadObject != null) {
                BT_debugger.showIt(fragmentName + ": dismissing current fragment...");
                //dismiss the current fragment, on the UI thread...
                didVote = true;
                leaveAfterVoteHandler.sendEmptyMessage(0);
            }
            else{
                BT_debugger.showIt(fragmentName + ":handleItemTap ERROR. No screen is connected to this item?");
                showAlert(braronex_appDelegate.getApplication().getString(R.string.errorTitle), braronex_appDelegate.getApplication().getString(R.string.errorNoScreenConnected));
            }
        }
    }
    //Dismisses this screen on the UI thread once a vote was taken, when the screen is showing.
    //onResume sends it again, for a vote that was answered while the screen was away.
    Handler leaveAfterVoteHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(didVote && isResumed()){
                didVote = false;
                getFragmentManager().popBackStackImmediate();
            }
        }
    };
    //Starts a background thread that downloads this screen's data
    public void refreshScreenData(){
        BT_debugger.showIt(fragmentName + ":refreshScreenData");
        //Show a progress indicator so the user knows we're busy downloading and parsing!
        showProgress(null, null);
        // The progress UI is shown before the URL check. After a download, the handler hides it
        // through parseScreenData or the error branch.
        if(dataURL.length() > 1) {
            downloadScreenDataWorker = new DownloadScreenDataWorker();
            downloadScreenDataWorker.setDownloadURL(dataURL);
            downloadScreenDataWorker.setSaveAsFileName(this.saveAsFileName);
            downloadScreenDataWorker.setThreadRunning(true);
            downloadScreenDataWorker.start();
        }
        else{
            BT_debugger.showIt(fragmentName + ":refreshScreenData NO DATA URL for this screen? Not downloading.");
        }
    }
    //Adds a refresh button when this screen's data comes from a URL
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        BT_debugger.showIt(fragmentName + ":onCreateOptionsMenu JSON itemId: \"" + this.screenItemId + "\"");
        if(this.dataURL.length() > 1) {
            // onOptionsItemSelected matches menu id 1 to trigger a refresh, so change both
            // together.
            MenuItem menuItem = menu.add(0, 1, 0, getString(R.string.refreshScreenData));
            menuItem.setIcon(getActivity().getResources().getDrawable(R.drawable.bt_refresh));
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    //Called by the UI Framework when a menu item is tapped/clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BT_debugger.showIt(fragmentName + ":onOptionsItemSelected JSON itemId: \"" + this.screenItemId + "\" Selected Item's Id: " + item.getItemId());
        boolean handled = false;
        switch(item.getItemId()) {
            case 1:
                refreshScreenData();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    //This handler gets called by a background thread after it has finished downloading the screen (dynamic) data
    Handler downloadScreenDataHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The worker writes JSONData before it sends the message, so the value is final here.
            // An empty result counts as a failed download: the progress UI is hidden and an error
            // is shown.
            if(!isAdded()){
                //The screen was left while its data downloaded: only its progress UI is left to hide
                hideProgress();
            }
            else if(JSONData.length() < 1){
                //ERROR: No data was downloaded
                hideProgress();
                showAlert(getString(R.string.errorTitle), getString(R.string.errorDownloadingData));
            }
            else {
                //Load/parse the data for the UI to display
                parseScreenData(JSONData);
            }
        }
    };
    //This class holds a thread that will download the screen's dynamic data
    public class DownloadScreenDataWorker extends Thread {
        //Working variables
        boolean threadRunning = false;
        String downloadURL = "";
        String saveAsFileName = "";
        //Init and setup methods
        void setThreadRunning(boolean bolRunning){
            this.threadRunning = bolRunning;
        }
        void setDownloadURL(String theURL){
            this.downloadURL = theURL;
        }
        void setSaveAsFileName(String theFileName){
            this.saveAsFileName = theFileName;
        }
        /**
         * Downloads the merged dataURL, keeps the text in JSONData and posts one empty message to
         * downloadScreenDataHandler whatever the outcome.
         */
        public void run() {
            //Set the screen's data (object) as the current data so it can be used below if merge values are used in it
            braronex_appDelegate.rootApp.setCurrentScreenData(screenData);
            String useURL = BT_strings.mergeBTVariablesInString(dataURL);
            BT_debugger.showIt(fragmentName + ": downloading screen data from " + useURL);
            BT_downloader objDownloader = new BT_downloader(useURL);
            objDownloader.setSaveAsFileName(this.saveAsFileName);
            JSONData = objDownloader.downloadTextData();
            this.setThreadRunning(false);
            //Hand the result back to the UI thread
            downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());
        }
    }
    //Custom ChildItemAdapter for the vote view screen
    private class ChildItemAdapter extends BaseAdapter {
        /**
         * Vote rows show only a title and a description. Both adapters read childItems directly,
         * so the list has to be given its adapter again after childItems is rebuilt.
         */
        Drawable chevron_detailsDrawable = null;
        Drawable chevron_arrowDrawable = null;
        TextView titleView = null;
        TextView descriptionTxt = null;
        @Override
        public int getCount() {
            return childItems.size();
        }
        @Override
        public Object getItem(int i) {
            // An index equal to the size yields null here and -1 in getItemId. Any larger index
            // throws from childItems.get.
            return (i == childItems.size() ? null : childItems.get(i));
        }
        @Override
        public long getItemId(int i) {
            return (i == childItems.size() ? -1 : childItems.get(i).getItemIndex());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            BT_item tmpItem = childItems.get(position);
            //Get the data that needs to be displayed in each control/label/etc that is within the cell...
            String titleText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "titleText", "");
            String descriptionText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "descriptionText", "");
            if (rowView == null) {
                this.chevron_detailsDrawable = BT_fileManager.getDrawableByName("bt_chevron_details.png");
                this.chevron_arrowDrawable = BT_fileManager.getDrawableByName("bt_chevron_arrow.png");
                //Create the view/cell -- NORMAL LIST STYLE
                LayoutInflater inflater = (LayoutInflater) braronex_appDelegate.getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.cr_cell_poll_vote, parent, false);
            }
            //Set the label for the row item
            this.titleView = (TextView)rowView.findViewById(R.id.titleView);
            this.titleView.setTextSize(listTitleFontSize);
            this.descriptionTxt = (TextView)rowView.findViewById(R.id.descText);
            this.descriptionTxt.setTextSize(descriptionFontSize);
            //Store the item's data object in the cell
            rowView.setTag(tmpItem);
            //Configure the colors for the cells
            if(listTitleFontColor.length() > 0) {
                this.titleView.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
                this.descriptionTxt.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
            }
            //Configure the font sizes for the cells
            if(listTitleFontSize > 0){
                this.titleView.setTextSize(listTitleFontSize);
            }
            //Set the label for the row item
            this.titleView.setText(titleText);
            this.descriptionTxt.setText(descriptionText);
            //Hide/remove the descriptionText if it's empty? A recycled row gets its height back if not
            if(descriptionText.length() < 1){
                this.descriptionTxt.setHeight(0);
            }
            else{
                this.descriptionTxt.setMaxHeight(Integer.MAX_VALUE);
            }
            return rowView;
        }
    }
    //Custom ChildItemAdapter for the results view screen
    private class ChildItemAdapterResults extends BaseAdapter {
        /**
         * Results rows show each item's share of totalVotes as a bar and a label, so totalVotes
         * must be summed before the rows are drawn.
         */
        Drawable chevron_detailsDrawable = null;
        Drawable chevron_arrowDrawable = null;
        TextView titleView = null;
        TextView descView = null;
        ImageView indicatorView = null;
        ProgressBar votePercBar = null;
        TextView descriptionTxt = null;
        @Override
        public int getCount() {
            return childItems.size();
        }
        @Override
        public Object getItem(int i) {
            return (i == childItems.size() ? null : childItems.get(i));
        }
        @Override
        public long getItemId(int i) {
            return (i == childItems.size() ? -1 : childItems.get(i).getItemIndex());
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            BT_item tmpItem = childItems.get(position);
            //Get the data that needs to be displayed in each control/label/etc that is within the cell...
            String titleText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "titleText", "");
            if (rowView == null) {
                //Create the view/cell -- NORMAL LIST STYLE
                LayoutInflater inflater = (LayoutInflater) braronex_appDelegate.getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.cr_cell_poll_results, parent, false);
            }
            //Get vote stats
            String theVotes = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "voteCount", "0");
            int voteCt = Integer.parseInt(theVotes);
            BT_debugger.showIt(fragmentName + ": votes = " + voteCt + " / " + totalVotes);
            float votePercFloat = 0;
            if (totalVotes > 0) {
                // The cast to float comes before the division. Integer division would give 0 for
                // every item short of all the votes. For example, 3 of 8 votes gives 37.5. With no
                // votes at all, every row shows 0.
                votePercFloat = ((float)voteCt/totalVotes) * 100;
            }
            double votePerc = votePercFloat;
            BT_debugger.showIt(fragmentName + ": votePerc = " + votePerc + "%");
            // The cast truncates toward zero, so 99.9 shows as 99 on the bar while the label shows
            // "99.90".
            int votePercInt = (int) votePerc;
            BT_debugger.showIt(fragmentName + ": votePercInt=" + votePercInt + "%");
            // The formatter uses the device's default locale, so the decimal separator may be a
            // comma, as in "37,50% (3 votes)".
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);
            String votePercString = formatter.format(votePerc);
            //Get the percent bar - votePercBar
            this.votePercBar = (ProgressBar)rowView.findViewById(R.id.progressBar);
            //Get the description text
            String descriptionText = BT_strings.getJsonPropertyValue(tmpItem.getJsonObject(), "descriptionText", "");
            //Set the current value for the bar
            votePercBar.setProgress(votePercInt);
            //Set the vote stats and progress bar
            this.descView = (TextView)rowView.findViewById(R.id.descView);
            this.descView.setText(votePercString + "% (" + theVotes + " votes)");
            //Set the label for the row item
            this.titleView = (TextView)rowView.findViewById(R.id.titleView);
            this.titleView.setTextSize(listTitleFontSize);
            this.descriptionTxt = (TextView)rowView.findViewById(R.id.descriptionTextView);
            this.descriptionTxt.setTextSize(descriptionFontSize);
            //Store the item's data object in the cell
            rowView.setTag(tmpItem);
            //Configure the colors for the cells
            if(listTitleFontColor.length() > 0) {
                this.titleView.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
                this.descriptionTxt.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
                this.descView.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
            }
            //Configure the font sizes for the cells
            if(listTitleFontSize > 0){
                this.titleView.setTextSize(listTitleFontSize);
            }
            if(descriptionFontSize > 0){
                this.descriptionTxt.setTextSize(descriptionFontSize);
            }
            //Set the label for the row item
            this.titleView.setText(titleText);
            this.descriptionTxt.setText(descriptionText);
            //Hide/remove the descriptionText if it's empty? A recycled row gets its height back if not
            if(descriptionText.length() < 1){
                this.descriptionTxt.setHeight(0);
            }
            else{
                this.descriptionTxt.setMaxHeight(Integer.MAX_VALUE);
            }
            return rowView;
        }
    }
}
