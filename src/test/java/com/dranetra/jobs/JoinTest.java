/*
 * Runs each way of joining a show, from the join screens to the screen that ends the path, against
 * a fresh test server. It checks the screens along with what the app and the server stored.
 * App.joinShow covers the typed-code path in one call. The other tests step through code entry,
 * result, profile, database download and room choice by taking each next started screen. Server
 * state is read with SQL on its tables, and local state through the application's
 * AdditionalDataBaseHelper.
 */
package com.dranetra.jobs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.dranetra.ActivityNavigator;
import com.dranetra.App;
import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.TestServer;
import com.dranetra.activities.BaseActivity;
import com.dranetra.activities.EventPageActivity;
import com.dranetra.activities.JoinShowActivity;
import com.dranetra.activities.JoinShowHelpActivity;
import com.dranetra.activities.JoinShowProfileActivity;
import com.dranetra.activities.JoinShowRoomActivity;
import com.dranetra.activities.NewEventActivity;
import com.dranetra.activities.SessionsPageActivity;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.utils.IOUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JoinTest {
    @Rule
    public TestServer server = new TestServer();

    @Test
    public void joinWithTypedCodeEndsOnSessionsPage() {
        // The code is typed in upper case, yet the server's activation row is found under
        // a1b2c3d4, so case does not separate the two.
        SessionsPageActivity page = App.joinShow("A1B2C3D4", "Booth 12");
        assertEquals("Spring Tech Expo", page.getSupportActionBar().getTitle());
        assertEquals("1001", server.queryValue("SELECT event_id FROM activations WHERE device_id = ? AND code = ?",
                page.getUniqueDeviceId(), "a1b2c3d4"));
        // The token read from the page keys the local show, which carries the same name as the
        // title.
        assertEquals("Spring Tech Expo", helper().getEvent(App.token(page)).getName());
    }

    @Test
    public void joinByScanningCommandBarcodePrefillsNickname() {
        App.inlineTasks();
        JoinShowActivity join = App.start(JoinShowActivity.class, new Intent().putExtra("has_joined_shows", false));
        // The scanned text joins the show without any typing, and the profile nickname is filled
        // as Ann Lee from it.
        App.scan(join, R.id.join_show_scan_barcode_text, "ELMCMD]ACB2C3D4E5]PRFNAnn]PRLNLee");
        Activity result = App.next(join);
        assertEquals(result.getString(R.string.activity_join_show_result_activated_message, "Spring Tech Expo"),
                App.text(result, R.id.join_show_result_activation_result_text));
        App.click(result, R.id.join_show_result_done_btn);
        JoinShowProfileActivity profile = App.next(result);
        assertEquals("Ann Lee", App.text(profile, R.id.join_show_profile_device_nickname));
        // Exactly one activation row exists for this device and code, so the scan activated once.
        assertEquals("1", server.queryValue("SELECT COUNT(*) FROM activations WHERE device_id = ? AND code = ?",
                profile.getUniqueDeviceId(), "b2c3d4e5"));
    }

    @Test
    public void joinDemoShowAfterItsWarning() {
        App.inlineTasks();
        JoinShowActivity join = App.start(JoinShowActivity.class, new Intent().putExtra("has_joined_shows", false));
        // The code 0 brings up a warning; accepting it with the positive button joins Demo Show,
        // which the server records with event id 1000.
        App.type(join, R.id.join_show_activation_code_edittext, "0");
        App.click(join, R.id.join_show_activation_code_btn);
        App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        Activity result = App.next(join);
        assertEquals(result.getString(R.string.activity_join_show_result_activated_message, "Demo Show"),
                App.text(result, R.id.join_show_result_activation_result_text));
        assertEquals("1000", server.queryValue("SELECT event_id FROM activations WHERE device_id = ?",
                ((BaseActivity) result).getUniqueDeviceId()));
    }

    @Test
    public void profileDownloadsShowDatabaseThenAsksForRoom() {
        App.inlineTasks();
        JoinShowActivity join = App.start(JoinShowActivity.class, new Intent().putExtra("has_joined_shows", false));
        App.type(join, R.id.join_show_activation_code_edittext, "c3d4e5f6");
        App.click(join, R.id.join_show_activation_code_btn);
        Activity result = App.next(join);
        // Done on the result leads to the profile; finishing the profile starts a download screen,
        // which in turn starts room choice.
        App.click(result, R.id.join_show_result_done_btn);
        JoinShowProfileActivity profile = App.next(result);
        App.type(profile, R.id.join_show_profile_device_nickname, "Booth 12 iPad");
        App.click(profile, R.id.join_show_profile_terms_checkbox);
        App.click(profile, R.id.join_show_profile_done_btn);
        Activity download = App.next(profile);
        JoinShowRoomActivity room = App.next(download);
        String token = App.token(room);
        assertEquals("Autumn Medical Forum", App.text(room, R.id.join_show_room_event_name));
        // The downloaded show database holds 3 ATTENDEE rows, the nickname is saved both locally
        // and on the server, and the local database version starts at 1.
        assertEquals(3, App.queryLong(IOUtils.getDbFile(room, token), "SELECT COUNT(*) FROM ATTENDEE"));
        assertEquals("Booth 12 iPad", helper().getDeviceNickname(token));
        assertEquals(1, helper().getEventDBVersion(token));
        assertEquals("Booth 12 iPad", server.queryValue("SELECT nickname FROM activations WHERE device_id = ?",
                room.getUniqueDeviceId()));
    }

    @Test
    public void rejoinWithOwnCodeDownloadsShowAgain() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Booth 12");
        // Item 1 of the drawer opens the join screen from the sessions page.
        shadowOf((ListView) page.findViewById(R.id.sessions_page_left_drawer)).performItemClick(1);
        JoinShowActivity join = App.next(page);
        // Sending a code this device already used skips the profile step: the result screen leads
        // straight to room choice for the same show.
        App.type(join, R.id.join_show_activation_code_edittext, "a1b2c3d4");
        App.click(join, R.id.join_show_activation_code_btn);
        Activity result = App.next(join);
        JoinShowRoomActivity room = App.next(result);
        assertEquals("Spring Tech Expo", App.text(room, R.id.join_show_room_event_name));
    }

    @Test
    public void joinHelpExplainsAndOpensSupportPortal() {
        JoinShowActivity join = App.start(JoinShowActivity.class, new Intent().putExtra("has_joined_shows", false));
        // The help hint is formatted with the app name, and the portal link starts a view intent
        // on the support URL.
        App.click(join, R.id.join_show_help_btn);
        JoinShowHelpActivity help = App.next(join);
        String appName = help.getString(R.string.app_name);
        assertEquals(help.getString(R.string.layout_join_show_help_activation_code_hint1_text, appName),
                App.text(help, R.id.join_show_help_activation_code_hint));
        assertTrue(App.text(help, R.id.join_show_help_activation_barcode_hint).contains(appName));
        App.click(help, R.id.join_show_help_activation_account_web_portal_url);
        Intent browser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(help.getString(R.string.activity_about_expoleads_support_url), browser.getDataString());
    }

    @Test
    public void newEventFlowOpensShowPage() {
        App.inlineTasks();
        JoinShowActivity host = App.start(JoinShowActivity.class, new Intent());
        // The new-event path takes a code, then a profile with nickname and account saved from the
        // menu; it ends on the show page, and the server holds a masters row named Boss for the
        // login.
        ActivityNavigator.gotoNewEventActivity(host, false, null);
        NewEventActivity newEvent = App.next(host);
        App.type(newEvent, R.id.layout_new_event_activation_code, "a1b2c3d4");
        App.click(newEvent, R.id.layout_new_event_enter_code_btn);
        Activity profile = App.next(newEvent);
        App.type(profile, R.id.new_event_profile_device_nickname, "Kiosk");
        App.type(profile, R.id.new_event_profile_account_email, "boss@x.com");
        App.type(profile, R.id.new_event_profile_account_name, "Boss");
        profile.findViewById(R.id.new_event_profile_account_name).requestFocus();
        assertTrue(shadowOf(profile).clickMenuItem(R.id.action_new_event_profile_save));
        EventPageActivity page = App.next(profile);
        assertTrue(page.getSupportActionBar().getTitle().toString().contains("Spring Tech Expo"));
        assertEquals("Kiosk", server.queryValue("SELECT nickname FROM activations WHERE device_id = ?", page.getUniqueDeviceId()));
        assertEquals("Boss", server.queryValue("SELECT name FROM masters WHERE login = ?", "boss@x.com"));
    }

    /**
     * The application's own helper, so the test reads what the app's screens wrote.
     */
    private static AdditionalDataBaseHelper helper() {
        return ((ETApplication) RuntimeEnvironment.getApplication()).getAdditionalDataBaseHelper();
    }
}
