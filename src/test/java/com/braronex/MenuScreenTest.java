/*
 * Drives WB_screen_menuImage through the shared screen-test helpers: starting the host, opening
 * screens from inline JSON, tapping rows and serving files from a local backend. The assertions
 * pin down how rows take style, accessory and icons, how recycled rows are cleared, how header
 * heights follow headerImageSize, and how dataURL rows and imageURL headers are downloaded, saved
 * and read back from the saved file on a later start.
 */
package com.braronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuScreenTest extends ScreenTestSupport {
    static final Path PNG = Path.of("src/main/res/drawable/wb_abstractblue.png");

    static int resourceOf(Drawable drawable) {
        // Robolectric's shadow records which drawable resource a Drawable was created from, so
        // images are compared by resource id
        return shadowOf(drawable).getCreatedFromResId();
    }

    ImageView image(View parent, int id) {
        return parent.findViewById(id);
    }

    @Test
    public void startShowsTheHomeMenuOfTheConfiguration() {
        start();
        assertTrue(screen() instanceof WB_screen_menuImage);
        // These titles come from the home screen's rows in the configuration file, in their order
        assertEquals(Arrays.asList("Poll", "More", "About"), rowTitles());
        assertEquals("A second menu", text(row(1), R.id.descriptionView));
        assertEquals(Color.parseColor("#222222"), ((TextView) row(0).findViewById(R.id.titleView)).getCurrentTextColor());
    }

    @Test
    public void rowsTakeTheScreensStyleTheirAccessoryAndLocalIcon() throws Exception {
        start();
        open("{itemId: 's', itemType: 'WB_screen_menuImage', listTitleFontColor: '#FF0000', childItems: ["
                + "{titleText: 'A', rowAccessoryType: 'details', iconName: 'bt_refresh.png'}, {titleText: 'B'}]}");
        // The screen's own listTitleFontColor replaces the colour that the home rows show
        assertEquals(Color.RED, ((TextView) row(0).findViewById(R.id.titleView)).getCurrentTextColor());
        assertEquals(R.drawable.bt_chevron_details, resourceOf(image(row(0), R.id.indicatorView).getDrawable()));
        // iconName is looked up as a drawable resource named like the file, so bt_refresh.png
        // becomes R.drawable.bt_refresh
        assertEquals(R.drawable.bt_refresh, resourceOf(image(row(0), R.id.iconView).getDrawable()));
        // A row with no rowAccessoryType gets the arrow chevron
        assertEquals(R.drawable.bt_chevron_arrow, resourceOf(image(row(1), R.id.indicatorView).getDrawable()));
        assertNull(image(row(1), R.id.iconView).getDrawable());
    }

    @Test
    public void aRecycledRowShowsNoIconOfTheItemItShowedBefore() throws Exception {
        SlowServer icons = new SlowServer(200, Files.readAllBytes(PNG));
        start();
        open("{itemId: 's', itemType: 'WB_screen_menuImage', childItems: [{titleText: 'A', iconName: 'bt_refresh.png'}, {titleText: 'B'}, "
                + "{titleText: 'C', iconURL: '" + icons.url + "c.png'}]}");
        // Rebinding row A's view to B, which has no icon, must clear A's local icon
        assertNull(image(list().getAdapter().getView(1, row(0), list()), R.id.iconView).getDrawable());
        View recycled = list().getAdapter().getView(1, row(2), list());
        icons.letGo.countDown();
        waitForThreadsOf(BT_imageLoader.class);
        // C's icon is released only after its view was rebound to B; BT_imageLoader sets an image
        // only while the view's tag still equals the URL it loaded, so the icon must not land on
        // the recycled view
        assertNull(image(recycled, R.id.iconView).getDrawable());
    }

    @Test
    public void accessoryNoneAndUntitledRowsShowNoIndicator() throws Exception {
        start();
        // The home screen's third row shows no indicator while its first one does
        assertEquals(View.GONE, image(row(2), R.id.indicatorView).getVisibility());
        assertEquals(View.VISIBLE, image(row(0), R.id.indicatorView).getVisibility());
        open("{itemId: 's', itemType: 'WB_screen_menuImage', childItems: [{descriptionText: 'untitled'}]}");
        // A row without titleText hides its indicator as well
        assertEquals(View.GONE, image(row(0), R.id.indicatorView).getVisibility());
    }

    @Test
    public void tappingRowsOpensTheirScreensAndBackReturns() {
        start();
        tap(1);
        assertEquals("more", screen().screenData.getItemId());
        // Back pops the transaction that the tap added to the back stack, which returns to home
        activity.onBackPressed();
        idle();
        assertEquals("home", screen().screenData.getItemId());
        tap(2);
        assertEquals("home", screen().screenData.getItemId());
        // Tapping the third home row leaves home on screen and opens no alert
        assertNull(alertMessage());
    }

    @Test
    public void inlineScreenObjectOpensAndAnUnconnectedRowAlerts() throws Exception {
        start();
        open("{itemId: 's', itemType: 'WB_screen_menuImage', childItems: [{titleText: 'Inline', loadScreenObject: "
                + "{itemId: 'in', itemType: 'WB_screen_menuImage', childItems: [{titleText: 'Inside'}]}}, {titleText: 'Nothing'}]}");
        tap(1);
        // A row that names no screen shows errorNoScreenConnected
        assertEquals(activity.getString(R.string.errorNoScreenConnected), alertMessage());
        tap(0);
        // The inline loadScreenObject is opened as a screen of its own, whose rows then show
        assertEquals(Arrays.asList("Inside"), rowTitles());
    }

    @Test
    public void headerHeightFollowsHeaderImageSize() throws Exception {
        start();
        float density = activity.getResources().getDisplayMetrics().density;
        View header = screen().getView().findViewById(R.id.headerImageContainer);
        // The header is 150 points times the display density on home, 58 on the "more" screen and
        // 100 for Medium
        assertEquals((int) (150 * density), header.getLayoutParams().height);
        assertEquals(R.drawable.wb_abstractblue, resourceOf(image(screen().getView(), R.id.headerImageView).getDrawable()));
        tap(1);
        assertEquals((int) (58 * density), screen().getView().findViewById(R.id.headerImageContainer).getLayoutParams().height);
        open("{itemId: 'm', itemType: 'WB_screen_menuImage', headerImageSize: 'Medium'}");
        assertEquals((int) (100 * density), screen().getView().findViewById(R.id.headerImageContainer).getLayoutParams().height);
    }

    @Test
    public void comingBackRestoresTheSelectedRow() {
        start();
        tap(1);
        activity.onBackPressed();
        idle();
        // Returning from "more" selects row 1 again, the row that was tapped
        assertEquals(1, list().getSelectedItemPosition());
    }

    @Test
    public void rowsFromDataURLAreSavedAndReadFromTheSavedFileOnTheNextStart() throws Exception {
        serve("rows.json", "{childItems: [{titleText: 'Downloaded'}]}");
        String menu = "{itemId: 'dl', itemType: 'WB_screen_menuImage', dataURL: '" + backendURL + "rows.json'}";
        start();
        open(menu);
        // Rows from dataURL arrive after a background download, so the test waits for them
        waitFor(() -> list().getCount() == 1);
        assertEquals(Arrays.asList("Downloaded"), rowTitles());
        serve("rows.json", "{childItems: [{titleText: 'Changed'}]}");
        start();
        open(menu);
        // The server now has other rows, yet the saved rows.json is shown, and with no wait
        assertEquals(Arrays.asList("Downloaded"), rowTitles());
    }

    @Test
    public void failedDownloadShowsTheErrorAlert() throws Exception {
        start();
        open("{itemId: 'bad', itemType: 'WB_screen_menuImage', dataURL: '" + backendURL + "missing.json'}");
        waitFor(() -> alertMessage() != null);
        // This test never serves missing.json, so the download fails and the errorDownloadingData
        // alert shows
        assertEquals(activity.getString(R.string.errorDownloadingData), alertMessage());
    }

    @Test
    public void leavingWhileTheRowsDownloadNeitherWaitsNorFails() throws Exception {
        leaveWhileDownloading(WB_screen_menuImage.class);
    }

    @Test
    public void refreshDownloadsAgainAndRedraws() throws Exception {
        serve("refresh.json", "{childItems: [{titleText: 'Before'}]}");
        start();
        open("{itemId: 'rf', itemType: 'WB_screen_menuImage', dataURL: '" + backendURL + "refresh.json'}");
        waitFor(() -> list().getCount() == 1);
        serve("refresh.json", "{childItems: [{titleText: 'After'}, {titleText: 'New'}]}");
        // Refresh downloads again instead of reading the saved file, so the new rows show
        refresh();
        waitFor(() -> list().getCount() == 2);
        assertEquals(Arrays.asList("After", "New"), rowTitles());
    }

    @Test
    public void headerImageFromImageURLIsSavedAndReadFromTheSavedFile() throws Exception {
        File served = new File(ScreenTestSupport.served, "header.png");
        Files.copy(PNG, served.toPath());
        String menu = "{itemId: 'h', itemType: 'WB_screen_menuImage', imageURL: '" + backendURL + "header.png'}";
        start();
        open(menu);
        waitFor(() -> image(screen().getView(), R.id.headerImageView).getDrawable() != null);
        assertEquals(View.VISIBLE, image(screen().getView(), R.id.headerImageView).getVisibility());
        assertTrue(served.delete());
        start();
        open(menu);
        assertNotNull(image(screen().getView(), R.id.headerImageView).getDrawable());
    }

    @Test
    public void rowIconIsLoadedFromIconURL() throws Exception {
        Files.copy(PNG, new File(served, "icon.png").toPath());
        start();
        open("{itemId: 'i', itemType: 'WB_screen_menuImage', childItems: [{titleText: 'I', iconURL: '" + backendURL + "icon.png'}]}");
        ImageView icon = image(row(0), R.id.iconView);
        // The icon is set only after a background download, hence the wait
        waitFor(() -> icon.getDrawable() != null);
    }
}
