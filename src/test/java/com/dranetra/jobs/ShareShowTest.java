/*
 * Robolectric tests drive the screen that lists the accounts a show is shared with, checking the
 * list rows against the server's masters table. Each test joins a show through App.joinShow and
 * reaches the share screen through openShareShow, which follows the sessions drawer and then the
 * settings list. linkOnServer writes a link straight into the server database, so the screen has
 * to fetch it. masters counts the server rows for this device and a login. App.setOnline switches
 * connectivity for the steps that follow it, so each test can try the same action offline and then
 * online.
 */
package com.dranetra.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dranetra.App;
import com.dranetra.R;
import com.dranetra.TestServer;
import com.dranetra.activities.SessionsPageActivity;
import com.dranetra.activities.ShareShowActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareShowTest {
    @Rule
    public TestServer server = new TestServer();

    @Test
    public void listsSharedAccountsFromServerAndOffline() {
        SessionsPageActivity sessions = App.joinShow("a1b2c3d4", "Booth 12");
        // The link exists only on the server, so the row that the first screen shows must come
        // from a fetch.
        linkOnServer(sessions, "Boss", "boss@x.com");

        ShareShowActivity share = openShareShow(sessions).get();
        assertEquals(1, accounts(share).getCount());
        assertEquals("boss@x.com", App.text(accounts(share).getChildAt(0), R.id.share_show_item_account_email));

        // After the account was fetched online, a share screen opened while offline is still
        // expected to show its name.
        App.setOnline(false);
        // The first screen is closed before a second one is opened through the same drawer and
        // settings path.
        share.finish();
        ShareShowActivity offline = openShareShow(sessions).get();
        assertEquals("Boss", App.text(accounts(offline).getChildAt(0), R.id.share_show_item_account_name));
    }

    @Test
    public void sharesShowWithValidAccountOnly() {
        SessionsPageActivity sessions = App.joinShow("a1b2c3d4", "Booth 12");
        ActivityController<ShareShowActivity> share = openShareShow(sessions);
        // With nothing linked yet, the empty-state text is showing.
        assertEquals(View.VISIBLE, share.get().findViewById(R.id.share_show_no_account_text).getVisibility());
        shadowOf(share.get()).clickMenuItem(R.id.action_share_show_new);
        // App.next returns the activity that the new-share menu action started, which is the form
        // holding the name and email fields.
        Activity with = App.next(share.get());
        App.type(with, R.id.share_show_name, "Boss");
        // "boss@x" has no dot after the @, and saving it raises the "Invalid Account" dialog.
        App.type(with, R.id.share_show_email, "boss@x");
        shadowOf(with).clickMenuItem(R.id.action_share_show_with_save);
        assertEquals("Invalid Account", shadowOf(App.dialog()).getTitle().toString());
        App.type(with, R.id.share_show_email, "boss@x.com");
        // A well-formed email saved while offline raises "Share Error", and the form stays open so
        // the user can retry.
        App.setOnline(false);
        shadowOf(with).clickMenuItem(R.id.action_share_show_with_save);
        assertEquals("Share Error", shadowOf(App.dialog()).getTitle().toString());
        assertFalse(with.isFinishing());

        // The same save made online finishes the form once the queued work has run.
        App.setOnline(true);
        shadowOf(with).clickMenuItem(R.id.action_share_show_with_save);
        App.idle();
        assertTrue(with.isFinishing());
        // The share screen goes through pause and resume, which is when the test expects its list
        // to pick up the new account.
        share.pause().resume();
        App.idle();

        assertEquals("Boss", App.text(accounts(share.get()).getChildAt(0), R.id.share_show_item_account_name));
        // Exactly one server row shows the save linked the account once, with no duplicate from
        // the earlier failed attempts.
        assertEquals(1, masters(sessions, "boss@x.com"));
    }

    @Test
    public void removesSharedAccountOnlyWhenOnline() {
        SessionsPageActivity sessions = App.joinShow("a1b2c3d4", "Booth 12");
        linkOnServer(sessions, "Boss", "boss@x.com");
        ShareShowActivity share = openShareShow(sessions).get();
        // The remove icon is taken once from the first row, and the same view is clicked in both
        // the offline and the online step.
        View remove = accounts(share).getChildAt(0).findViewById(R.id.share_show_item_remove_icon);

        // An offline removal shows "Remove Error" and leaves the server row in place.
        App.setOnline(false);
        remove.performClick();
        assertEquals("Remove Error", shadowOf(App.dialog()).getTitle().toString());
        assertEquals(1, masters(sessions, "boss@x.com"));

        // An online removal deletes the server row and empties the list, which brings back the
        // empty-state text.
        App.setOnline(true);
        remove.performClick();
        App.idle();

        assertEquals(View.VISIBLE, share.findViewById(R.id.share_show_no_account_text).getVisibility());
        assertEquals(0, masters(sessions, "boss@x.com"));
    }

    /** Show settings from the sessions page drawer, then its "Share show" row. */
    private static ActivityController<ShareShowActivity> openShareShow(SessionsPageActivity sessions) {
        // Position 8 of the sessions drawer opens the settings screen, and App.next fetches that
        // started activity.
        shadowOf((ListView) sessions.findViewById(R.id.sessions_page_left_drawer)).performItemClick(8);
        Activity settings = App.next(sessions);
        shadowOf((ListView) settings.findViewById(R.id.settings_list)).performItemClick(1);
        // Robolectric records the intent that the settings row starts instead of launching it, so
        // the test builds that intent into a controller itself; setup() takes the activity through
        // create, start and resume.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ActivityController<ShareShowActivity> controller = Robolectric.buildActivity(ShareShowActivity.class, intent).setup();
        // Idling after setup lets queued work finish before the caller reads the screen.
        App.idle();
        return controller;
    }

    /**
     * populateItems makes the shadow ListView create its row views, so getChildAt returns rows; it
     * is called on every access, so the rows match the adapter's current data.
     */
    private static ListView accounts(ShareShowActivity share) {
        ListView list = share.findViewById(R.id.share_show_account_list);
        shadowOf(list).populateItems();
        return list;
    }

    /** The account as the server holds it after a link made earlier, e.g. at the new-show profile. */
    private void linkOnServer(SessionsPageActivity sessions, String name, String login) {
        // The INSERT adds one masters row with the device id, name and login for each shows row
        // whose token matches; if no show has that token, nothing is inserted.
        server.execute("INSERT INTO masters SELECT event_id, ?, ?, ? FROM shows WHERE token = ?",
                sessions.getUniqueDeviceId(), name, login, App.token(sessions));
    }

    /**
     * The server-side count that the tests compare after each save or removal.
     */
    private long masters(SessionsPageActivity sessions, String login) {
        return server.queryLong("SELECT COUNT(*) FROM masters WHERE device_id = ? AND login = ?",
                sessions.getUniqueDeviceId(), login);
    }
}
