package com.braronex;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*  WB_screen_menuImage

    This WhiteBox screen displays a menu with an optional image in the header.

*/
public class WB_screen_menuImage  extends BT_fragment implements AbsListView.OnScrollListener {
    // a flag that the screen's view was created
    private boolean didCreate = false;
    // a flag that the screen's child items were parsed
    private boolean didLoadData = false;
    // the downloader object (a worker thread), downloads the header image from its URL
    private DownloadHeaderImageWorker downloadHeaderImageWorker;
	// the actual header image (downloaded, read from the cache or loaded from resources)
	private Drawable myHeaderImageDrawable = null;
    // the downloader object (a worker thread), downloads the screen's JSON array from URL
    private DownloadScreenDataWorker downloadScreenDataWorker;
	// the JSON array of items, downloaded from configuration URL
	private String JSONData = "";
	// Child items for this screen, defined on JSON configuration file.
    // See  BT_item class for details on each item.
    private ArrayList<BT_item> childItems = null;
	// our list view, where the items are displayed as a list
	private ListView myListView = null;
    // the list view adapter - very important !
	private ChildItemAdapter childItemAdapter;
	// Image view, inside the LinearLayout defined on the fragment's "wb_screen_menuimage.xml" layout file
	private ImageView headerImageView = null;
	// index of the selected menu item, this property is used during onResume()
	private int selectedIndex = -1;
	// file name to save downloaded data as, this gets populated during onCreateView
	private String saveAsFileName = "";
	// the URL to download and parse the screen's JSON data
	private String dataURL = "";

    // list background color, read from the "theme"
	private String listBackgroundColor = "";
    // item title font color, read from the "theme"
	private String listTitleFontColor = "";
    // item description font color, read from the "theme"
	private String listDescriptionFontColor = "";
    // row separator bar color, read from the "theme"
	private String listRowSeparatorColor = "";
    // list row height, read from the "theme"
	private int listRowHeight = 0;
    // List Title font size rank, read from the "theme"
	private int listTitleFontSize = 0;
    // List Description font size rank, read from the "theme"
	private int listDescriptionFontSize = 0;
	// the header image's file name (defined on configuration file)
	private String imageFileName = "";
	// the header image's URL (defined on configuration file)
	private String imageURL = "";
	// the header image's size (defined on configuration file)
	private String headerImageSize = "";

	/*  New fragments always override this method */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // this example uses the R.layout.wb_screen_menuimage screen layout
		View thisScreensView = inflater.inflate(R.layout.wb_screen_menuimage, container, false);
		// construct the childItems ArrayList
		childItems = new ArrayList<BT_item>();
		// the screen's data is usually defined on a JSON array (in the local JSON configuration file)
		// or it can be stored on the parent Internet server and downloaded at run-time
		dataURL = BT_strings.getJsonPropertyValue(screenData.getJsonObject(),"dataURL","");
		// this is the file's name used to save downloaded screen's data
		saveAsFileName = screenData.getItemId() + "_screenData.txt";
		// if dataURL is not defined, there's no reason to have a saved file for it!
		if (dataURL.length() < 1){
			// make sure any saved data is removed from previous downloads by, using this screen-specific "saveAs" file name
			BT_fileManager.deleteFile(saveAsFileName);
		}
		// get any style items that are used on this screen
		listBackgroundColor	= BT_strings.getStyleValueForScreen(screenData, "listRowBackgroundColor", "#FFFFFF");
		listTitleFontColor = BT_strings.getStyleValueForScreen(screenData,"listTitleFontColor","#999999");
        listDescriptionFontColor = BT_strings.getStyleValueForScreen(screenData,"listDescriptionFontColor","#999999");
		listRowSeparatorColor = BT_strings.getStyleValueForScreen(screenData,"listRowSeparatorColor","#999999");
		// get the image's file name, if any
		imageFileName = BT_strings.getStyleValueForScreen(screenData, "imageFileName", "");
		// get the image's URL, if any
		imageURL = BT_strings.getStyleValueForScreen(screenData, "imageURL", "");
		BT_debugger.showIt(dataURL);
		// get the list row's height, numbers below will be transformed to "points"
        // (using convertToPixels method of the BT_viewUtilities class)
		if (braronex_appDelegate.rootApp.getRootDevice().getIsLargeDevice()) {
			// use LARGE size device configuration value, read from the "theme"
            listRowHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData,"listRowHeightLargeDevice","45"));
            // hard-code font size values for large size devices
            listTitleFontSize = 19;
			// On large devices the theme's font sizes are ignored and 19 and 14 are always used.
			// Only the row height comes from the theme.
			listDescriptionFontSize = 14;
		} else {
			// use SMALL size device configuration values, read from the "theme"
			listRowHeight = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData,"listRowHeightSmallDevice","45"));
			// Integer.parseInt throws NumberFormatException on a non-numeric theme value. Nothing
			// in onCreateView catches it.
			listTitleFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData,"listTitleFontSizeSmallDevice","22"));
			listDescriptionFontSize = Integer.parseInt(BT_strings.getStyleValueForScreen(screenData,"listDescriptionFontSizeSmallDevice","18"));
		}
		// Find the empty "listViewEnd" layout in the screen view
        View lastDivider = thisScreensView.findViewById(R.id.listViewEnd);
        // The bottom "listViewEnd" view uses the separator colour so the last row gets a line
        // matching the dividers.
        lastDivider.setBackgroundColor(BT_color.getColorFromHexString(listRowSeparatorColor));
		// Transform list row height to "points"
        if (listRowHeight > 0) {
            // Only positive values are converted. A zero row height or font size stays zero, and
            // getView then skips setTextSize for that font.
            listRowHeight = BT_viewUtilities.convertToPixels(listRowHeight);
        }
		// Transform list title and description fonts to "points"
		if (listTitleFontSize > 0) {
			listTitleFontSize = BT_viewUtilities.convertToPixels(listTitleFontSize);
		}
		if (listDescriptionFontSize > 0) {
			listDescriptionFontSize = BT_viewUtilities.convertToPixels(listDescriptionFontSize);
		}
		// Find the ListView, this is defined on the screen's layout
		myListView = ((ListView) thisScreensView.findViewById(R.id.listView));
		// This fragment is the list's scroll listener, see "onScroll" and "onScrollStateChanged" below
		myListView.setOnScrollListener(this);
		// Hide vertical scrollbars
		myListView.setVerticalScrollBarEnabled(false);
		// Hide horizontal scrollbars
		myListView.setHorizontalScrollBarEnabled(false);
		// Disable the fast scroller
		myListView.setFastScrollEnabled(false);
		// Disable the smooth scroll bar
		myListView.setSmoothScrollbarEnabled(false);
		// Create the ListView adapter (this fragment also defines this class, just below all of the methods)
		// The list adapter should only be created ONCE!
		if (childItemAdapter == null){
			// Construct the list adapter
			childItemAdapter = new ChildItemAdapter();
			// Set the list view adapter
			myListView.setAdapter(childItemAdapter);
		}
		// Set the list cache and background color
		if (listBackgroundColor.length() > 0){
			// The cache colour hint matches the background so the list does not draw a different
			// colour while scrolling.
			myListView.setCacheColorHint( BT_color.getColorFromHexString(listBackgroundColor));
			myListView.setBackgroundColor( BT_color.getColorFromHexString(listBackgroundColor));
		}
		// Set the list row separator color
		if (listRowSeparatorColor.length() > 0){
			ColorDrawable listDivider = new ColorDrawable(BT_color.getColorFromHexString(listRowSeparatorColor));
			myListView.setDivider(listDivider);
			// Dividers are 1 px high, regardless of density.
			myListView.setDividerHeight(1);
		}
		// if there's NO image file name AND no image URL, use the default white box header image!
		if ((imageFileName.length() < 1) && (imageURL.length() < 1)){
			// The default image only applies when both the file name and the URL are empty. A
			// defined file name always wins over a URL, so the URL branch runs only with no file
			// name.
			imageFileName = "wb_abstractblue.png";
		}
		// Find the Image's container by searching for its id (defined on the wb_screen_menuimage layout XML).
		LinearLayout headerImageContainer = ((LinearLayout) thisScreensView.findViewById(R.id.headerImageContainer));
		// Get the header image container's layout parameters, this is so we can modify them
		ViewGroup.LayoutParams myImageLayoutParams = headerImageContainer.getLayoutParams();
		// Find the ImageView (inside the above LinearLayout)
		// Search by declared XML ID, see: /res/layout/wb_screen_menuimage.xml
		headerImageView = ((ImageView) thisScreensView.findViewById(R.id.headerImageView));
		// The image starts invisible and becomes visible only through setHeaderDrawable. A missing
		// resource or a failed cache read therefore leaves the header blank.
		if (headerImageView != null){
			// scale the image to fit its container
			headerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// hide the image view until an image is set
			headerImageView.setVisibility(View.INVISIBLE);
			// use display metrics to get pixel density and pixel ratios
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// get the size to use from the app's "theme" file
			headerImageSize = BT_strings.getStyleValueForScreen(screenData,"headerImageSize","Large");
			BT_debugger.showIt(fragmentName + ":HeaderImageSize is " + headerImageSize);
			///////////////////////////////////////////////////////////////////////////////////////////
			// IMPORTANT! Set the image's *container* layout height here, based on screen's pixel density
			///////////////////////////////////////////////////////////////////////////////////////////
			myImageLayoutParams.height = (int)(150 * metrics.density);
			// Make sure we're using the correct Height for selected image size!
			if (headerImageSize.equalsIgnoreCase("Medium")) {
				BT_debugger.showIt(fragmentName + ":Using the Medium Image Size");
				myImageLayoutParams.height = (int)(100 * metrics.density);
			}
			// equalsIgnoreCase means "small" and "SMALL" also match. If the Medium branch already
			// ran, this check can still override it.
			if (headerImageSize.equalsIgnoreCase("Small")) {
				BT_debugger.showIt(fragmentName + ":Using the Small Image Size");
				myImageLayoutParams.height = (int)(58 * metrics.density);
			}
			// Image Logic Flow
			// 1.) If the image file name is defined, load it from the drawable resources.
			// 2.) Otherwise, if an image URL is defined, use the cached copy or download it.
			if (imageFileName.length()>1){
				BT_debugger.showIt(fragmentName + ": header image exists in resources folder: \"" + imageFileName + "\"");
				// Load the image from the "res" resource drawable folder...
				myHeaderImageDrawable = BT_fileManager.getDrawableByName(imageFileName);
				// If null, the image does not exist in the resources
				if (myHeaderImageDrawable != null) {
					// this method assigns the drawable to the ImageView
					setHeaderDrawable(myHeaderImageDrawable);
				}
			} else {
				// The image is NOT in the resource folder, it is read from the cache or
				// downloaded on a worker thread so the app's UI is not blocked.
				if (imageURL.length() > 1) {
					// get the download's cached file name, this is the file name that will be saved to cache memory.
					String tmpSaveAsFileName = BT_strings.getSaveAsFileNameFromURL(imageURL);
					BT_debugger.showIt(fragmentName + ": checking cache for header image: \"" + tmpSaveAsFileName + "\"");
					// If the image exists (from the last download perhaps) then load it and display it
					if (BT_fileManager.doesCachedFileExist(tmpSaveAsFileName)) {
						BT_debugger.showIt(fragmentName + ": header image exists in the cache: \"" + tmpSaveAsFileName + "\"");
						myHeaderImageDrawable = BT_fileManager.getDrawableFromCache(tmpSaveAsFileName);
						// this method assigns the drawable to the ImageView
						if (myHeaderImageDrawable != null) {
							// show the image view
							setHeaderDrawable(myHeaderImageDrawable);
						}
					} else {
						BT_debugger.showIt(fragmentName + ": header image does not exist in the cache, downloading from: \"" + imageURL + "\" then saving as: " + tmpSaveAsFileName + "\"");
						// Image does not exist in the cache memory, use the downloadHeaderImageWorker thread to download it
						downloadHeaderImageWorker = new DownloadHeaderImageWorker();
						downloadHeaderImageWorker.setDownloadURL(imageURL);
						downloadHeaderImageWorker.setSaveAsFileName(tmpSaveAsFileName);
						downloadHeaderImageWorker.setThreadRunning(true);
						downloadHeaderImageWorker.start();
					}
				}
			}
		} else {
			// this should never happen! If the headerImageView was not in the xml layout,
			// then the app will crash when load is tried on it.
			headerImageContainer.setVisibility(View.GONE);
			headerImageView.setVisibility(View.GONE);
		}
		// set "did-create" flag to true so onResume knows the view exists
		didCreate = true;
		// return the view to the fragment's activity, which then is rendered on the device's screen
		return thisScreensView;
	}

	/*  Fragment code executes on each start event */
	@Override
    public void onStart() {
    	BT_debugger.showIt(fragmentName + ":onStart");
        super.onStart();
		// This repeats the guard in onCreateView so the list has an adapter before any data is
		// parsed below.
		if (childItemAdapter == null) {
			// Construct the list adapter
			childItemAdapter = new ChildItemAdapter();
			// Set the list view adapter
			myListView.setAdapter(childItemAdapter);
		}
		// saveAsFileName always ends with "_screenData.txt" once onCreateView has run, so this
		// check always passes. The cached file is preferred over dataURL; only the refresh menu
		// item forces a new download.
		if (saveAsFileName.length() > 1){
			// if a previous download was cached, read it and parse it
			if (BT_fileManager.doesCachedFileExist(saveAsFileName) ){
				BT_debugger.showIt(fragmentName + ":onStart using cached screen data");
				String parseData = BT_fileManager.readTextFileFromCache(saveAsFileName);
				parseScreenData(parseData);
			}else {
				// we have the screen's data URL, but we need to cache the data
				if (dataURL.length() > 1) {
					BT_debugger.showIt(fragmentName + ":onStart downloading screen data from URL");
					// Download the screen data from remote URL, the progress bar will
					// spin until the data is downloaded
					refreshScreenData();
				} else {
					// no data URL for this screen, therefore the data is in the configuration file.
					BT_debugger.showIt(fragmentName + ":onStart using data from app's configuration file");
					// An empty string tells parseScreenData to read "childItems" from the screen's
					// own configuration JSON. When dataURL is empty, onCreateView deletes any old
					// cached file, so this branch is reached instead of stale data.
					parseScreenData("");
				}
			}
		}
    }

	/*  Fragment code executes on each resume event */
	@Override
    public void onResume() {
        super.onResume();
		BT_debugger.showIt(fragmentName + ":onResume");
		// Sync the app-screen's listView, set scroll offset if there's 
		// a selectedIndex defined - restore list view selection.
		if ((!didCreate) || (!didLoadData)){
			// do not attempt to show screen contents until
			// onCreateView has been called.
			// Do not attempt to sync list because no data has loaded...
		}else if ((selectedIndex > -1) && (myListView != null) && (myListView.getAdapter().getCount() >= selectedIndex)){
			// This means, the user has clicked on a menu item
			// and is coming back to this screen, so scroll the menu to the clicked position.
			myListView.requestFocusFromTouch();
			// sync item and scroll offset
			myListView.setSelection(selectedIndex);
			// The offset is index times the converted row height. For example, index 3 with a 90
			// px row places that item 270 px below the top of the list.
			myListView.setSelectionFromTop(selectedIndex,selectedIndex * listRowHeight);
        }
    }

	/*  Fragment code executes on each pause event */
	@Override
	public void onPause() {
		super.onPause();
	}

	/*  Fragment code executes on each stop event */
	@Override
	public void onStop() {
		super.onStop();
		// Stop the downloadScreenDataWorker thread (just in case!)
		if (downloadScreenDataWorker != null) {
			// run() never reads the running flag, so the download goes on, but nothing waits for
			// it: if the screen is left by then, downloadScreenDataHandler drops the result.
			downloadScreenDataWorker.setThreadRunning(false);
		}
	}

	/*  Fragment code executes on each destroy event */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	//////////////////////////////////////////////////
	// Scroll listener callbacks
	//////////////////////////////////////////////////

	/*
		onScrollStateChanged
	 	 * Callback method to be invoked while the list view or grid view is being scrolled. If the
	 * view is being scrolled, this method will be called before the next frame of the scroll is
	 * rendered. In particular, it will be called before any calls to
	 * {@link Adapter#getView(int, View, ViewGroup)}.
	 *
	 * @param view The view whose scroll state is being reported
	 *
	 * @param scrollState The current scroll state. One of
	 * {@link #SCROLL_STATE_TOUCH_SCROLL} or {@link #SCROLL_STATE_IDLE}.
	 */
	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
		// put your code here...
	}

	/*
		onScroll
	 	 * Callback method to be invoked when the list or grid has been scrolled. This will be
	 * called after the scroll has completed
	 * <p>
	 * This callback will also be called if visible item range changes after a layout
	 * calculation. In that case, scrollState will be {@link #SCROLL_STATE_FLING}.
	 * @param firstVisibleItem the index of the first visible cell (ignore if
	 *        visibleItemCount == 0)
	 * 
	 * @param visibleItemCount the number of visible cells
	 * 
	 * @param totalItemCount the number of items in the list adaptor
	 */
	@Override
    public void onScroll(AbsListView view, int firstVisibleItem,  int visibleItemCount, int totalItemCount) {
		// put your code here...
	}

 	// Parses the screen's child items from the given JSON string or, when it is
 	// empty, from the screen's configuration data, then fills the list
 	public void parseScreenData(String theJSONString){
 		BT_debugger.showIt(fragmentName + ":parseScreenData");
 		try {
 			// delete previous run data, we do not want the same items showing up twice
 			childItems.clear();
 			// search the JSON data for a "childItems" JSONArray, each menu item is a JSON object
 			JSONArray childItemsArray = null;
 			if (theJSONString.length() < 1){
 				// no URL data, default back to JSON data found in the local JSON file
 				if (screenData.getJsonObject().has("childItems")) {
 					childItemsArray = screenData.getJsonObject().getJSONArray("childItems");
 				}
 			} else {
 				// parse the downloaded (or cached) data
 				JSONObject rawData = new JSONObject(theJSONString);
 				if (rawData.has("childItems")) {
 					childItemsArray = rawData.getJSONArray("childItems");
 				}
 			}
 			// loop the JSONArray and turn each item into a BT_item item
 			if (childItemsArray != null){
	 			// An empty array still sets didLoadData to true. If an element fails to parse, the
	 			// catch below keeps the items added before it, and the list is still attached and
	 			// the progress hidden.
	 			for (int i = 0; i < childItemsArray.length(); i++) {
	 				JSONObject tmpJson = childItemsArray.getJSONObject(i);
	 				BT_item tmpItem = new BT_item();
	 				if (tmpJson.has("itemId")) {
	 					tmpItem.setItemId(tmpJson.getString("itemId"));
	 				}
	 				if (tmpJson.has("itemType")) {
	 					tmpItem.setItemType(tmpJson.getString("itemType"));
	 				}
	 				// The full JSON object is kept because getView and the click handler read
	 				// titleText, iconName and the load targets from it.
	 				tmpItem.setJsonObject(tmpJson);
	 				// Add the new item to the childrenArrayList...
	 				childItems.add(tmpItem);
	 			}
	 			// onResume restores the selection only when this flag and didCreate are both true.
	 			// A missing "childItems" array leaves it false.
	 			didLoadData = true;
 			} else {
 				BT_debugger.showIt(fragmentName + ":parseScreenData NO CHILD ITEMS?");
 			}
 		}catch (Exception ex) {
			// Execution continues after a parse failure. The click handler and adapter are still
			// set, and the list shows whatever items were added.
			BT_debugger.showIt(fragmentName + ":parseScreenData EXCEPTION " + ex.toString());
		}

		// A new listener is built on each parse and replaces the previous one. It reads childItems
		// when tapped, so it always sees the latest list.
		AdapterView.OnItemClickListener myItemClickHandler = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// save selected index
				selectedIndex = position;
				// List positions match childItems indexes because getCount returns the size of
				// childItems.
				BT_item myItem = childItems.get(position);
				String loadScreenWithItemId = BT_strings.getJsonPropertyValue(myItem.getJsonObject(),"loadScreenWithItemId","");
				String loadScreenWithNickname = BT_strings.getJsonPropertyValue(myItem.getJsonObject(),"loadScreenWithNickname","");
				// A target of "none" makes the row only highlight on tap. In that case no screen
				// is loaded and no alert is shown.
				if (loadScreenWithItemId.equalsIgnoreCase("none")){
					// take no action - just highlight the button and do nothing!
				} else {
					BT_item loadScreenObject = null;
					// check which screen to load
					if ((loadScreenWithItemId.length() > 1) && (!loadScreenWithItemId.equalsIgnoreCase("none"))){
						BT_debugger.showIt(fragmentName+":handleItemTap loads screen with itemId: \"" + loadScreenWithItemId + "\"");
						loadScreenObject = braronex_appDelegate.rootApp.getScreenDataByItemId(loadScreenWithItemId);
					}else if (loadScreenWithNickname.length() > 1){
						BT_debugger.showIt(fragmentName+":handleItemTap loads screen with nickname: \"" + loadScreenWithNickname + "\"");
						loadScreenObject = braronex_appDelegate.rootApp.getScreenDataByItemNickname(loadScreenWithNickname);
					}else {
						// no itemId or nickname was defined
						try{
							// perhaps the button defines "loadScreenObject"?
							JSONObject jsonObjectData = myItem.getJsonObject();
							if(jsonObjectData.has("loadScreenObject")) {
								BT_debugger.showIt(fragmentName+":handleItemTap button loads screen object configured with JSON object.");
								JSONObject tmpLoadScreenObject = jsonObjectData.getJSONObject("loadScreenObject");
								// The inline object becomes a fresh BT_item. Only itemId,
								// itemNickname and itemType are copied into fields, and the whole
								// JSON object is attached as well.
								loadScreenObject = new BT_item();
								// create a new menu item, fill it with data from loadScreenObject JSONObject data defined for the button that was tapped...
								if (tmpLoadScreenObject.has("itemId")) {
									loadScreenObject.setItemId(tmpLoadScreenObject.getString("itemId"));
								}
								if (tmpLoadScreenObject.has("itemNickname")) {
									loadScreenObject.setItemNickname(tmpLoadScreenObject.getString("itemNickname"));
								}
								if (tmpLoadScreenObject.has("itemType")) {
									loadScreenObject.setItemType(tmpLoadScreenObject.getString("itemType"));
								}
								if (jsonObjectData.has("loadScreenObject")) {
									// assign JSONObject data
									loadScreenObject.setJsonObject(tmpLoadScreenObject);
								}
							}
						}catch (Exception ex) {
			    			BT_debugger.showIt(fragmentName + ":handleItemTap EXCEPTION reading screen-object for item: " + ex.toString());
			    		}
					}
					// load the connected screen, if any
					if (loadScreenObject != null){
						loadScreenObject(myItem, loadScreenObject);
					}else {
						// No screen was connected to this menu button/item!
						BT_debugger.showIt(fragmentName + ":handleItemTap ERROR. No screen is connected to this item?" );
						// Reached whenever none of the three sources produced a screen object,
						// including when the inline JSON failed to parse.
						showAlert(braronex_appDelegate.getApplication().getString(R.string.errorTitle) , braronex_appDelegate.getApplication().getString(R.string.errorNoScreenConnected));
					}
				}
			} // end of onItemClicked event
		};
		///////////////////////////////////////////////////////////////////////////////////////////
		// Finally, enable menu item on-click
		///////////////////////////////////////////////////////////////////////////////////////////
		myListView.setOnItemClickListener(myItemClickHandler);
		// attach the adapter and redraw the list
		myListView.setAdapter(childItemAdapter);
		myListView.invalidate();
		// Now that the screen's listView is set to the adapter (above), stop the progress indicator
		hideProgress();
	}
	
	// set the header drawable and fade it in
	public void setHeaderDrawable(Drawable image){
		// Must run on the main thread because it changes the view. It is called from onCreateView
		// and from downloadHeaderImageHandler.
		BT_debugger.showIt(fragmentName + ":setHeaderDrawble");
		// show the image view, it was hidden in onCreateView
		headerImageView.setVisibility(View.VISIBLE);
		try{
			headerImageView.setImageDrawable(image);
			// turns on "redraw" events
			headerImageView.invalidate();
		}catch ( Exception ex) {
			BT_debugger.showIt(fragmentName + ":setHeaderDrawble EXCEPTION " + ex.toString());
		}
		////////////////////////////////////////////////////////////////////////////////
		// LOAD THE IMAGE, THEN ANIMATE IT INTO PLACE
		////////////////////////////////////////////////////////////////////////////////
		Animation myFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		// The fade goes from fully transparent to opaque over 1500 ms. It restarts every time a
		// drawable is set.
		myFadeInAnimation.setDuration(1500);
		headerImageView.startAnimation(myFadeInAnimation);
	}
	
	public void refreshScreenData(){
		BT_debugger.showIt(fragmentName + ":refreshScreenData");
		// display the progress loading indicator
		showProgress(null,null);
		// Without a dataURL nothing is downloaded and no handler message is sent.
		if (dataURL.length() > 1){
			downloadScreenDataWorker = new DownloadScreenDataWorker();
			downloadScreenDataWorker.setDownloadURL(dataURL);
			downloadScreenDataWorker.setSaveAsFileName(saveAsFileName);
			downloadScreenDataWorker.setThreadRunning(true);
			downloadScreenDataWorker.start();
		}else{
            BT_debugger.showIt(fragmentName + ":refreshScreenData NO DATA URL for this screen? Not downloading.");
		}
	}

	// Menu overrides
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		BT_debugger.showIt(fragmentName + ":onCreateOptionsMenu JSON itemId: \"" + screenItemId + "\"");
		// The refresh item is added only when the data comes from a URL. Its id 1 must match case
		// 1 in onOptionsItemSelected.
		if (dataURL.length() > 1){
			// add a refresh button when the screen's data is downloaded from a URL
			MenuItem myRefreshItem = menu.add(0, 1, 0, getString(R.string.refreshScreenData));
			// set the icon for this item
			myRefreshItem.setIcon(getActivity().getResources().getDrawable(R.drawable.bt_refresh));
			// show the item in the action bar if there's room
			myRefreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item ) {
		BT_debugger.showIt(fragmentName + ":onOptionsItemSelected JSON itemId: \"" + screenItemId + "\" Selected Item's Id: " + item.getItemId()); 
	    boolean result = true; 
	    switch (item.getItemId()) {
	    // The value 1 is the id given to the refresh item in onCreateOptionsMenu.
	    case 1:
	    	 // Refresh event, the menu's ID from "getItemId()" is compared
	    	 // to the hard-coded value used in onCreateOptionsMenu
	    	 // reset and reload screen data
	    	 refreshScreenData();
	    	 break;
	    default:
	       // The user's selection didn't match any 
	       // cases, so let superclass handle it. 
	       result = super.onOptionsItemSelected(item); 
	    } 
	    return result;
	}	
	
	//////////////////////////////
	//
	// Worker threads
	//
	//////////////////////////////
	
	public class DownloadHeaderImageWorker extends Thread {
		// running flag, set before the thread starts and cleared when it finishes
		boolean myThreadRunning = false;
		String myDownloadURL = "";
		String mySaveAsFileName = "";

		void setThreadRunning(boolean bolRunning){
			this.myThreadRunning = bolRunning;
		}
		
		void setDownloadURL(String theURL){
			this.myDownloadURL = theURL;
		}
		
		void setSaveAsFileName(String theFileName){
			this.mySaveAsFileName = theFileName;
		}
		
		// This is the entry point into a `Thread`... so treat it as the "main" method
		public void run() {
			// set this app-wide so we can find it easily later
			braronex_appDelegate.rootApp.setCurrentScreenData(screenData);
			// now download the data...
			String useURL = BT_strings.mergeBTVariablesInString(imageURL);
			// run() merges the outer imageURL field, not myDownloadURL. The two hold the same
			// string because setDownloadURL was given imageURL.
			BT_debugger.showIt(fragmentName + ": downloading image from " + useURL);
			BT_downloader objDownloader = new BT_downloader(useURL);
			objDownloader.setSaveAsFileName(mySaveAsFileName);
			// The drawable is stored in the outer field rather than returned. The save-as name is
			// the one onCreateView checks with doesCachedFileExist, so a later visit can take the
			// cache branch.
			myHeaderImageDrawable = objDownloader.downloadDrawable();
			setThreadRunning(false);
			// This is critical!
			// Downloading is complete, send the message to the main thread (this fragment)'s
			// downloadHeaderImageHandler method and set the image...
            downloadHeaderImageHandler.sendMessage(downloadHeaderImageHandler.obtainMessage());
		}
	}

    // this inner class is the HANDLER that accepts messages from downloader worker-thread!
    Handler downloadHeaderImageHandler = new Handler() {
        // Runs on the fragment's construction thread, after the worker has assigned
        // myHeaderImageDrawable. The handler reads that field and does not use the message itself.
        @Override
        public void handleMessage(Message msg) {
            //////////////////////////////////////////////////////////////////////////////////////////////////
            // Code below is executed on the main thread when the worker-thread finishes downloading
            // the header image and assigning it to "myHeaderImageDrawable".
            //////////////////////////////////////////////////////////////////////////////////////////////////
            if (myHeaderImageDrawable == null) {
                BT_debugger.showIt(fragmentName + ":downloadHeaderImageHandler myHeaderDrawable is null?");
            } else {
                setHeaderDrawable(myHeaderImageDrawable);
            }
        }
    };

	/**
	 * This worker is started from refreshScreenData. onStop does not wait for it; a result that
	 * comes after the screen was left is dropped by downloadScreenDataHandler.
	 */
	public class DownloadScreenDataWorker extends Thread {
		// running flag, set before the thread starts and cleared when it finishes
		boolean myThreadRunning = false;
		String myDownloadURL = "";
		String mySaveAsFileName = "";

		void setThreadRunning(boolean bolRunning){
			this.myThreadRunning = bolRunning;
		}
		
		void setDownloadURL(String theURL){
			this.myDownloadURL = theURL;
		}
		
		void setSaveAsFileName(String theFileName){
			this.mySaveAsFileName = theFileName;
		}

		// This is the entry point into a `Thread`... so treat it as the "main" method
		public void run() {
			// set this app-wide so we can find it easily later
			braronex_appDelegate.rootApp.setCurrentScreenData(screenData);
			// now download the data...
			String useURL = BT_strings.mergeBTVariablesInString(dataURL);
			BT_debugger.showIt(fragmentName + ": downloading screen data from " + useURL);
			// The merged URL is downloaded and the text is saved under saveAsFileName. That is the
			// file onStart reads on the next visit.
			BT_downloader objDownloader = new BT_downloader(useURL);
			objDownloader.setSaveAsFileName(mySaveAsFileName);
			// keep the downloaded JSON text
			JSONData = objDownloader.downloadTextData();
			// the thread is done
			setThreadRunning(false);
			// This is critical!
			// Downloading is complete, send the message to the main thread (this fragment)'s
			// downloadScreenDataHandler method and parse the data...
            downloadScreenDataHandler.sendMessage(downloadScreenDataHandler.obtainMessage());
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////
	// Code below is executed on the main thread when the worker-thread finishes downloading
	// the screen data and assigning it to "JSONData".
	///////////////////////////////////////////////////////////////////////////////////////////////////

    // this inner class is the HANDLER that accepts messages from Thread!
    Handler downloadScreenDataHandler = new Handler() {
        // This Handler was built with the looper of the thread that constructed the fragment, so
        // handleMessage runs there and not on the worker. That is why parseScreenData, which
        // touches the list view, is reached only through this message.
        @Override
        public void handleMessage(Message msg) {
            if (!isAdded()){
                // the screen was left while its data downloaded: only its progress UI is left to hide
                hideProgress();
            } else if (JSONData.length() < 1){
                // the JSON data string will be "" if we were unable to download the data
                // Show alert dialog box informing the user.
                hideProgress();
                showAlert(getString(R.string.errorTitle), getString(R.string.errorDownloadingData));
            } else {
                parseScreenData(JSONData);
            }
        }
    };

	/////////////////////////
	//
	// Menu Item Adapter
	//
	/////////////////////////
	
	// Adapter for the list view
	private class ChildItemAdapter extends BaseAdapter {
		// the accessory images shown on the right side of the rows,
		// loaded in getView when a new row view is inflated
	    Drawable chevron_detailsDrawable = null;
        Drawable chevron_arrowDrawable = null;

        /**
         * These fields are overwritten on every getView call. They refer only to the row currently
         * being built.
         */
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView iconView = null;
        ImageView indicatorView = null;

		@Override
		public int getCount() {
			return childItems.size();
		}

		@Override
		public Object getItem(int position) {
			// return NULL for a position just past the last item in the list
			if (position == childItems.size()){
		       return null;
			}else {
				return childItems.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			// return -1 for a position just past the last item in the list
			if (position == childItems.size()){
		       return -1;
			}else {
			   return childItems.get(position).getItemIndex();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			/////////////////////////////////////////////////////////////////////////////////////////
			// Builds (or recycles) a row view and fills it with the item's title, description,
			// icon and accessory image. Remote icons are loaded by BT_imageLoader.
			/////////////////////////////////////////////////////////////////////////////////////////
			 View vi = convertView;
			 BT_item tmpDictionary = childItems.get(position);
			 String titleText = BT_strings.getJsonPropertyValue(tmpDictionary.getJsonObject(),"titleText","");
			 String descriptionText = BT_strings.getJsonPropertyValue(tmpDictionary.getJsonObject(),"descriptionText","");
             String rowAccessoryType = BT_strings.getJsonPropertyValue(tmpDictionary.getJsonObject(),"rowAccessoryType","");
             // A new row is inflated only when there is no recycled view. The chevron drawables
             // are loaded at that point and reused for recycled rows.
             if (vi == null) {
			     chevron_detailsDrawable = BT_fileManager.getDrawableByName("bt_chevron_details.png");
			     chevron_arrowDrawable = BT_fileManager.getDrawableByName("bt_chevron_arrow.png");
			     // inflate a new row view using the application's layout inflater
                LayoutInflater inflater = (LayoutInflater)braronex_appDelegate.getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				vi = inflater.inflate(R.layout.wb_screen_menuimage_row, parent, false );
			 }

			 // A ListView recycles its views, we need to find UIElement subviews inside this view
			 // Find the row's 4 UIElements search by declared XML ID, see: /res/layout/wb_screen_menuimage_row.xml
			 titleView = ((TextView)vi.findViewById(R.id.titleView));
			 descriptionView = ((TextView)vi.findViewById(R.id.descriptionView));
			 iconView = ((ImageView)vi.findViewById(R.id.iconView));
			 indicatorView = ((ImageView)vi.findViewById(R.id.indicatorView));
			
			 // Set item's data array in this row using the tag property
			 vi.setTag(tmpDictionary);
			
			 // Set Row style, this is done one property at a time because the
			 // colors are not always defined
			 if (listBackgroundColor.length() > 0){
				 vi.setBackgroundColor(BT_color.getColorFromHexString(listBackgroundColor));
			 }
			 if (listTitleFontColor.length() > 0){
				 titleView.setTextColor(BT_color.getColorFromHexString(listTitleFontColor));
			 }
            if (listDescriptionFontColor.length() > 0){
                descriptionView.setTextColor(BT_color.getColorFromHexString(listDescriptionFontColor));
            }
			 if (listTitleFontSize > 0){
				 titleView.setTextSize(listTitleFontSize);
			 }
			 if (listDescriptionFontSize > 0){
				 descriptionView.setTextSize(listDescriptionFontSize);
			 }

			 // Title
			 titleView.setText(titleText);
			 // Description
			 descriptionView.setText(descriptionText);

             // Image (Remote) or Icon Image (Local)
             Drawable myDrawable = null;
             boolean useIconImage = false;
             String myIconName = BT_strings.getJsonPropertyValue(tmpDictionary.getJsonObject(), "iconName", "");
             String myIconURL = BT_strings.getJsonPropertyValue(tmpDictionary.getJsonObject(), "iconURL", "");
             // (1) Check which icon to load (or none) to this row's icon imageView
             if (myIconName.length() > 0) {
                // load "local" icon-image from the drawable resources
                myDrawable = BT_fileManager.getDrawableByName(myIconName);
             } else if (myIconURL.length() > 0) {
                 // download the icon image from the remote server, assign it to the ChildItem row icon ImageView
                 if (iconView != null) {
                    BT_imageLoader.loadImage(getActivity(), tmpDictionary, iconView, myIconURL);
                    // the image loader sets the icon view's contents, do not overwrite it below
                    useIconImage = true;
                 }
             }else {
                 // no image field was found, do not display any icon or image, nor the one
                 // that a recycled row showed or was still loading for the item before
                 iconView.setImageDrawable(null);
                 iconView.setTag(null);
                 iconView = null;
                 // Setting iconView to null only affects this call, because the field is
                 // reassigned on the next row. It selects the narrow title margin below.
                 myDrawable = null;
             }

             // (2) set "myDrawable" icon image loaded from the local file resources
             if ((iconView != null) && (useIconImage == false)) {
                 iconView.setImageDrawable(myDrawable);
             }

             // set the title's layout and margins, leaving room for the icon if there is one
             if (iconView == null){
                 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                 DisplayMetrics metrics = getResources().getDisplayMetrics();
                 // Without an icon the title starts 5 units from the left. For example, at density
                 // 2.0 that is 10 px on the left and 60 px on the right for the accessory.
                 lp.leftMargin = (int)(5 * metrics.density);
                 lp.rightMargin = (int)(30 * metrics.density);
                 lp.addRule(RelativeLayout.CENTER_VERTICAL);
                 titleView.setLayoutParams(lp);
             }else {
                 RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                 DisplayMetrics metrics = getResources().getDisplayMetrics();
                 BT_debugger.showIt(fragmentName + ":density for this device is " + metrics.density);
                 // With an icon the title starts 55 units from the left to clear it. For example,
                 // at density 2.0 that is 110 px.
                 lp.leftMargin = (int)(55 * metrics.density);
                 lp.rightMargin = (int)(30 * metrics.density);
                 lp.addRule(RelativeLayout.CENTER_VERTICAL);
                 titleView.setLayoutParams(lp);
             }

             // set the accessory type for this row-item
             if (rowAccessoryType.equalsIgnoreCase("none")) {
                 // hide the indicator's view
                indicatorView.setVisibility(View.GONE);
             } else {
                 indicatorView.setVisibility(View.VISIBLE);
                 // default accessory image is "arrow", check if "rowAccessoryType" is defined as "details"
                 if (rowAccessoryType.equalsIgnoreCase("details")){
                     indicatorView.setImageDrawable(chevron_detailsDrawable);
                 } else {
                     indicatorView.setImageDrawable(chevron_arrowDrawable);
                 }
             }
            // Hide the row's accessory image if the title text is NOT defined,
            // otherwise show it unless rowAccessoryType is "none"
            if (titleText.length() < 1) {
                // A row without a title never shows the indicator.
                indicatorView.setVisibility(View.GONE);
            } else if (!rowAccessoryType.equalsIgnoreCase("none")) {
                indicatorView.setVisibility(View.VISIBLE);
            }
			return vi;
		}
	}
	
}
