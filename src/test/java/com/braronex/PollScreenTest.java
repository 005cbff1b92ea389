/*
 * Drives poll_screen: opening the configuration's poll, showing each choice's share once the
 * device has voted, refusing votes on an expired poll, and posting a vote to scriptURL. A vote
 * counts as stored when the preference cr_vc_ plus the screen's itemId reads "yes". After a
 * successful reply the screen goes back to home, and a later visit downloads the counts.
 */
package com.braronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ProgressBar;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PollScreenTest extends ScreenTestSupport {
    /**
     * Two choices with item ids a and b; a vote for position 1 posts vote=b
     */
    static final String CHOICES = "[{\"itemId\": \"a\", \"titleText\": \"Red\"}, {\"itemId\": \"b\", \"titleText\": \"Blue\"}]";

    //Taps a choice and confirms the vote with the Yes button
    void confirm(int position) {
        tap(position);
        // The Yes button is the dialog's negative button
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    //Votes, and waits for the server's reply to be handled
    void vote(int position) throws InterruptedException {
        confirm(position);
        waitForThreadsOf(poll_screen.class);
    }

    @Test
    public void pollRowOpensTheQuestionAndItsChoices() {
        start();
        tap(0);
        assertTrue(screen() instanceof poll_screen);
        assertEquals("Which season do you like best?", text(screen().getView(), R.id.questionText));
        assertEquals(Arrays.asList("Spring", "Summer", "Winter"), rowTitles());
    }

    @Test
    public void onceVotedThePollShowsEachChoicesShare() throws Exception {
        start();
        // Setting cr_vc_p marks poll p as voted, so results show instead of the vote view
        BT_strings.setPrefString("cr_vc_p", "yes");
        open("{itemId: 'p', itemType: 'poll_screen', childItems: [{titleText: 'A', voteCount: 3}, {titleText: 'B', voteCount: '1'}]}");
        // 3 and 1 votes make 4: 3/4 is 75.00% and 1/4 is 25.00%; voteCount is read whether it is a
        // number or a string
        assertEquals("75.00% (3 votes)", text(row(0), R.id.descView));
        assertEquals(75, ((ProgressBar) row(0).findViewById(R.id.progressBar)).getProgress());
        assertEquals("25.00% (1 votes)", text(row(1), R.id.descView));
    }

    @Test
    public void onceVotedWithShowResultsNoOnlyTheMessageShows() throws Exception {
        start();
        BT_strings.setPrefString("cr_vc_p", "yes");
        open("{itemId: 'p', itemType: 'poll_screen', showResults: 'No', skipResultsTxt: 'Later', childItems: [{titleText: 'A'}]}");
        // With showResults No, skipResultsTxt takes the place of the results
        assertEquals("Later", text(screen().getView(), R.id.skipResultsTxt));
    }

    @Test
    public void anExpiredPollTakesNoVotes() throws Exception {
        start();
        open("{itemId: 'p', itemType: 'poll_screen', expired: 'Yes', childItems: [{titleText: 'A', voteCount: 2}]}");
        // An expired poll shows the result bars even without a vote
        assertNotNull(row(0).findViewById(R.id.progressBar));
        tap(0);
        // Tapping a choice opens no confirmation dialog
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void voteIsPostedStoredAndTheServersCountShownOnTheNextVisit() throws Exception {
        serve("pv.json", "{\"childItems\": " + CHOICES + "}");
        start();
        BT_fragment poll = open("{itemId: 'pv', itemType: 'poll_screen', scriptURL: '" + backendURL + "vote', resultsDataURL: '"
                + backendURL + "poll?parentId=[screenId]', childItems: " + CHOICES + "}");
        vote(1);
        // A successful reply stores the vote under cr_vc_pv and returns to home
        assertEquals("yes", BT_strings.getPrefString("cr_vc_pv"));
        assertEquals("home", screen().screenData.getItemId());
        activity.showScreen(poll.screenData, true);
        idle();
        // The revisit lists results after a background download, hence the wait for both rows
        waitFor(() -> list().getCount() == 2);
        assertEquals("100.00% (1 votes)", text(row(1), R.id.descView));
        // Only b was voted for: 1 of 1 votes is 100.00% and 0 votes is 0.00%
        assertEquals("0.00% (0 votes)", text(row(0), R.id.descView));
        // The posted body carries the choice's itemId, the stored device id, the poll's itemId and
        // the app id from the configuration
        String posted = "vote=b&device=" + braronex_appDelegate.rootApp.getRootDevice().getDeviceId() + "&parentId=pv&appId=braronex-app";
        assertTrue(java.nio.file.Files.readString(backendLog.toPath()).contains(posted));
    }

    @Test
    public void aVoteOnASlowNetworkKeepsTheUIThreadFreeAndGoesBackOnceAnswered() throws Exception {
        SlowServer script = new SlowServer(200, "success".getBytes());
        start();
        open("{itemId: 'ps', itemType: 'poll_screen', scriptURL: '" + script.url + "', childItems: " + CHOICES + "}");
        confirm(0);
        // confirm returned before the server answered, so the post did not block the main thread
        assertFalse(script.answered);
        script.letGo.countDown();
        waitForThreadsOf(poll_screen.class);
        assertEquals("yes", BT_strings.getPrefString("cr_vc_ps"));
        // Only once the reply arrives is the vote stored and home shown
        assertEquals("home", screen().screenData.getItemId());
    }

    @Test
    public void leavingWhileThePollDownloadsNeitherWaitsNorFails() throws Exception {
        leaveWhileDownloading(poll_screen.class);
    }

    @Test
    public void aReplyWithoutSuccessLeavesTheVoteView() throws Exception {
        start();
        BT_fragment poll = open("{itemId: 'pf', itemType: 'poll_screen', scriptURL: '" + backendURL + "nothing', childItems: " + CHOICES + "}");
        vote(0);
        // No success in the reply means no vote is stored
        assertEquals("", BT_strings.getPrefString("cr_vc_pf"));
        assertSame(poll, screen());
        // The poll stays on screen with its vote rows, which have descText
        assertNotNull(row(0).findViewById(R.id.descText));
    }

    @Test
    public void refreshDownloadsThePollAgainAndRedraws() throws Exception {
        serve("pr.json", "{childItems: [{titleText: 'Old'}]}");
        start();
        open("{itemId: 'pr', itemType: 'poll_screen', dataURL: '" + backendURL + "pr.json'}");
        waitFor(() -> list().getCount() == 1);
        assertEquals(Arrays.asList("Old"), rowTitles());
        serve("pr.json", "{childItems: [{titleText: 'New'}, {titleText: 'Newer'}]}");
        // Refresh downloads dataURL again, replacing the one row with two
        refresh();
        waitFor(() -> list().getCount() == 2);
        assertEquals(Arrays.asList("New", "Newer"), rowTitles());
    }
}
