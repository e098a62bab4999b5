/*
 * Drives the sessions screens end to end under Robolectric against a TestServer rule. Each test
 * joins show "a1b2c3d4" as "Door 1" and then acts through menus, dialogs and the scanner the way a
 * user would. Private helpers hide the repeated steps: scanIn scans a badge and waits for the
 * status line, open and openAdmin walk the menu and password prompt, and rows, search and
 * roomPosition read or filter list adapters. Results are checked three ways: on the screens, in
 * the device's stored settings read back through storedSettings, and in the server's own tables
 * through SQL.
 */
package com.dranetra.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dranetra.App;
import com.dranetra.R;
import com.dranetra.TestServer;
import com.dranetra.activities.AdminSettingsActivity;
import com.dranetra.activities.RecordTemperatureActivity;
import com.dranetra.activities.SessionsAdminSettings;
import com.dranetra.activities.SessionsAttendeeInfoActivity;
import com.dranetra.activities.SessionsPageActivity;
import com.dranetra.activities.SessionsRoomInfoActivity;
import com.dranetra.activities.SessionsScanListActivity;
import com.dranetra.activities.SessionsSettingsActivity;
import com.dranetra.activities.home.LaunchActivity;
import com.dranetra.db.SessionsDatabase;
import com.dranetra.entities.RocSettings;
import com.dranetra.entities.Room;
import com.dranetra.utils.IOUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sessions jobs H4 to H12: room info, attendee info, scan log, settings and admin settings. */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    /**
     * Event id of the joined show; it must match the literal 1001 in the SQL below, and it selects
     * the per-event database file and the attendee picture checks.
     */
    private static final int EVENT_ID = 1001;

    /**
     * JUnit builds a new test instance, and so a new TestServer, for each test method; tests also
     * read its data directory and run SQL on it directly.
     */
    @Rule
    public TestServer server = new TestServer();

    @Test
    public void roomInfoShowsOccupancyAndSearchesAttendees() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        scanIn(page, "100001|Ann|Lee");
        scanIn(page, "100002|Bob|Stone");

        // Occupancy counts the two scans just made: 2 against a capacity of 50 shows as 4%, since
        // 2 / 50 = 0.04.
        SessionsRoomInfoActivity info = open(page, R.id.action_sessions_page_room_info);
        ListView list = info.findViewById(R.id.sessions_room_list_scan_list);
        // Every read below waits for the adapter first; rows would throw on a null adapter.
        App.waitFor(() -> list.getAdapter() != null);
        assertEquals("Hall A", App.text(info, R.id.sessions_room_list_room_name));
        assertEquals("Opening keynote", App.text(info, R.id.sessions_room_list_session_title));
        assertEquals("Room Capacity: 50", App.text(info, R.id.sessions_room_list_maximum_capacity));
        assertEquals("Current Occupancy: 2", App.text(info, R.id.sessions_room_list_current_capacity));
        assertEquals("4%", App.text(info, R.id.sessions_room_list_capacity_progress_text));
        // The expected order is the order of the two scans, each row built from the first and last
        // name fields of its barcode.
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone"), rows(list, R.id.sessions_room_list_item_text_scan_data));

        // Each search replaces the previous query rather than adding to it, so "Zed" after "Bob"
        // matches nobody and leaves an empty adapter plus the no-results text.
        search(info, R.id.sessions_room_list_activity_menu_search, "Bob");
        assertEquals(Arrays.asList("Bob Stone"), rows(list, R.id.sessions_room_list_item_text_scan_data));
        search(info, R.id.sessions_room_list_activity_menu_search, "Zed");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("No matching attendees", App.text(info, R.id.sessions_room_list_no_results_text));
    }

    @Test
    public void attendeeInfoShowsStatusAndKeepsPhoto() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        scanIn(page, "100001|Ann|Lee");
        SessionsRoomInfoActivity info = open(page, R.id.action_sessions_page_room_info);
        ListView list = info.findViewById(R.id.sessions_room_list_scan_list);
        // Waiting for exactly one row makes sure the click below lands on Ann's entry and not on a
        // list still loading.
        App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // performItemClick(0) on the shadow fires the list's item-click listener for the first
        // row, and App.next then takes the attendee screen it opens.
        shadowOf(list).performItemClick(0);
        SessionsAttendeeInfoActivity attendee = App.next(info);
        View card = attendee.findViewById(R.id.sessions_attendee_info_attendee_layout);
        // The text checks wait for the attendee card to become visible, the point at which the
        // test expects the details to be filled in.
        App.waitFor(() -> card.getVisibility() == View.VISIBLE);
        assertEquals("Ann Lee", App.text(attendee, R.id.sessions_attendee_info_attendee_name));
        assertEquals("IN: Hall A", App.text(attendee, R.id.sessions_attendee_info_last_location_room));
        // The first three values are the barcode fields scanned; the rest are the further fields
        // the server holds for badge 100001.
        assertEquals(Arrays.asList("100001", "Ann", "Lee", "Northwind", "CTO", "ann.lee@example.com", "+15145550101",
                "Montreal"), rows(attendee.findViewById(R.id.sessions_attendee_info_badge_data_list),
                R.id.sessions_attendee_info_badge_fields_list_item_field_value));
        // The picture check uses event 1001 and badge 100001, so viewing an attendee must also
        // store that attendee's picture locally.
        App.waitFor(() -> IOUtils.isExistsAttendeePicture(attendee, EVENT_ID, "100001"));
    }

    @Test
    public void scanLogListsThisDevicesScansAndSearches() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        scanIn(page, "100001|Ann|Lee");
        scanIn(page, "100002|Bob|Stone");

        SessionsScanListActivity log = open(page, R.id.action_sessions_page_scan_list);
        ListView list = log.findViewById(R.id.sessions_scan_list_scan_list);
        App.waitFor(() -> list.getAdapter() != null);
        // Titles number this device's scans from 1 in the order made, and both show IN: because
        // both went through the Scan In button.
        assertEquals(Arrays.asList("Scan #1", "Scan #2"), rows(list, R.id.sessions_scan_list_item_text_scan_title));
        assertEquals(Arrays.asList("IN:", "IN:"), rows(list, R.id.sessions_scan_list_item_text_scan_status));
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone"), rows(list, R.id.sessions_scan_list_item_text_scan_data));

        // "Ann" keeps only Ann's row of the two; "Zed" keeps none and makes the no-results text
        // visible.
        search(log, R.id.sessions_scan_list_activity_menu_search, "Ann");
        assertEquals(Arrays.asList("Ann Lee"), rows(list, R.id.sessions_scan_list_item_text_scan_data));
        search(log, R.id.sessions_scan_list_activity_menu_search, "Zed");
        assertEquals(View.VISIBLE, log.findViewById(R.id.sessions_scan_list_no_results_text).getVisibility());
    }

    @Test
    public void settingsStoreScanTypeAndModeOnBack() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        SessionsSettingsActivity settings = open(page, R.id.action_sessions_page_settings);
        // Choosing IN only and ticking access control are only read back after onBackPressed, when
        // the screen stores them.
        App.click(settings, R.id.sessions_settings_scan_type_in_only_radiobutton);
        App.click(settings, R.id.sessions_settings_scan_mode_access_control_layout);
        settings.onBackPressed();

        assertTrue(settings.isFinishing());
        RocSettings stored = storedSettings();
        // assertEquals against one flag means access control must be the only scan mode set; the
        // next test masks the same value instead.
        assertEquals(RocSettings.SCAN_TYPE_IN_ONLY, stored.getScanType());
        assertEquals(RocSettings.SCAN_MODE_ACCESS_CONTROL, stored.getScanMode());
        // A new page started from the original intent shows the stored scan type: with IN only,
        // Scan In is visible and Scan Out is GONE.
        SessionsPageActivity relaunched = App.start(SessionsPageActivity.class, page.getIntent());
        assertEquals(View.VISIBLE, relaunched.findViewById(R.id.sessions_page_scan_in_btn).getVisibility());
        assertEquals(View.GONE, relaunched.findViewById(R.id.sessions_page_scan_out_btn).getVisibility());
    }

    /** Back from admin settings, the settings screen shows the scan modes as stored, not an unsaved tick. */
    @Test
    public void settingsShowStoredScanModesAfterAdminSettings() {
        SessionsSettingsActivity settings = open(App.joinShow("a1b2c3d4", "Door 1"), R.id.action_sessions_page_settings);
        // This click only ticks the box on screen; nothing is stored until the settings screen is
        // left by back.
        App.click(settings, R.id.sessions_settings_scan_mode_access_control_layout);
        enterPassword(settings, "1134");
        // The pause and resume around the admin screen are driven by hand, giving the settings
        // screen its onResume while the unsaved tick is still on screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
        App.<SessionsAdminSettings>next(settings).onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);

        // Masking with SCAN_MODE_ACCESS_CONTROL tests just that bit: 0 means the tick was never
        // saved, and the checkbox must agree after resume.
        assertEquals(0, storedSettings().getScanMode() & RocSettings.SCAN_MODE_ACCESS_CONTROL);
        assertFalse(((CheckBox) settings.findViewById(R.id.sessions_settings_scan_mode_access_control_checkbox)).isChecked());
    }

    /** Attendee picture mode: off, a scan fetches no picture; on, the scan shows the picture and caches it. */
    @Test
    public void pictureModeShowsAndCachesScannedAttendeesPicture() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        // Bob is scanned while picture mode is still off, so the picture view stays GONE and, as
        // the last assert checks, nothing is cached for 100002.
        scanIn(page, "100002|Bob|Stone");
        assertEquals(View.GONE, page.findViewById(R.id.sessions_page_attendee_picture).getVisibility());
        SessionsSettingsActivity settings = open(page, R.id.action_sessions_page_settings);
        App.click(settings, R.id.sessions_settings_scan_mode_attendee_picture_layout);
        // Back stores the mode; the page is then relaunched from its own intent so the next scan
        // runs with the new setting.
        settings.onBackPressed();

        SessionsPageActivity relaunched = App.start(SessionsPageActivity.class, page.getIntent());
        scanIn(relaunched, "100001|Ann|Lee");
        ImageView picture = relaunched.findViewById(R.id.sessions_page_attendee_picture);
        // The wait ends only once a bitmap exactly 96 pixels wide is on the view, rather than any
        // other drawable the view may hold.
        App.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 96);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // Only the badge scanned with the mode on, 100001, has a cached picture; 100002, scanned
        // with it off, has none.
        assertTrue(IOUtils.isExistsAttendeePicture(page, EVENT_ID, "100001"));
        assertFalse(IOUtils.isExistsAttendeePicture(page, EVENT_ID, "100002"));
    }

    @Test
    public void sendDebugInfoLandsInServerOutbox() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        SessionsSettingsActivity settings = open(page, R.id.action_sessions_page_settings);
        App.click(settings, R.id.sessions_settings_send_debug_info_layout);
        // The progress text reaching "Debug info sent." marks the upload as finished before the
        // outbox is read.
        App.waitFor(() -> "Debug info sent.".equals(App.text(settings, R.id.sessions_settings_send_debug_info_progress_text)));

        // Only outbox entries whose name contains "_debug_" are counted; exactly one must exist,
        // holding the log and a data file named after the device token.
        File[] sent = new File(server.getDataDir(), "outbox").listFiles((dir, name) -> name.contains("_debug_"));
        assertEquals(1, sent.length);
        assertTrue(new File(sent[0], "Log.txt").isFile());
        assertTrue(new File(sent[0], App.token(page) + ".dat").isFile());
    }

    @Test
    public void adminChangesRoom() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        SessionsAdminSettings admin = openAdmin(page);
        App.click(admin, R.id.sessions_admin_settings_change_room_layout);
        // App.dialog gives the room chooser just opened; its list fills from the server, so the
        // click waits for at least one row.
        AlertDialog rooms = App.dialog();
        ListView list = rooms.findViewById(R.id.sessions_select_room_list);
        App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The room is found by name, not by position, so the server's room order does not matter
        // here.
        shadowOf(list).performItemClick(roomPosition(list, "Workshop Room"));
        App.press(rooms, BUTTON_POSITIVE);
        assertEquals("Workshop Room", App.text(admin, R.id.sessions_admin_settings_change_room_current_room));
        admin.onBackPressed();

        RocSettings stored = storedSettings();
        // Workshop Room has room id 2 in the server data, while Hall A, the joined room, is room 1
        // in the SQL of the later tests.
        assertEquals(2, stored.getRoomId());
        assertEquals("Workshop Room", stored.getRoomName());
        SessionsPageActivity relaunched = App.start(SessionsPageActivity.class, page.getIntent());
        assertEquals("Workshop Room", App.text(relaunched, R.id.sessions_page_room_name));
    }

    @Test
    public void adminClearsRoom() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        // Ann is scanned in first so the clear has an occupant to remove: afterwards occupancy
        // reads 0 of 50 and the room list is empty.
        scanIn(page, "100001|Ann|Lee");
        SessionsAdminSettings admin = openAdmin(page);
        App.click(admin, R.id.sessions_admin_settings_clear_room_layout);
        App.press(App.dialog(), BUTTON_POSITIVE);
        App.waitFor(() -> "Room cleared.".equals(App.text(admin, R.id.sessions_admin_settings_clear_room_progress_text)));

        // The server records the clear as a last_reset_ms above 0 for event 1001, room 1; with no
        // clear the value is 0, as adminRefusesWrongPasswordAndBadInput checks.
        assertTrue(server.queryLong("SELECT last_reset_ms FROM rooms WHERE event_id = 1001 AND room_id = 1") > 0);

        SessionsPageActivity relaunched = App.start(SessionsPageActivity.class, page.getIntent());
        App.waitFor(() -> App.text(relaunched, R.id.sessions_page_occupancy_text).equals("Current Occupancy: 0 / 50 (0%)"));
        SessionsRoomInfoActivity info = open(relaunched, R.id.action_sessions_page_room_info);
        ListView list = info.findViewById(R.id.sessions_room_list_scan_list);
        App.waitFor(() -> list.getAdapter() != null);
        assertEquals("Current Occupancy: 0", App.text(info, R.id.sessions_room_list_current_capacity));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void adminSwitchesToTemperatureRecording() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        SessionsAdminSettings admin = openAdmin(page);
        App.click(admin, R.id.sessions_admin_settings_temperature_recording_mode_layout);
        // Units position 1 is stored as "Celsius" and pass/fail position 0 as "Automatic", as the
        // asserts below show; the threshold 38.0 is accepted on back.
        select(admin, R.id.sessions_admin_settings_temperature_recording_units_spinner, 1);
        select(admin, R.id.sessions_admin_settings_temperature_recording_pass_fail_mode_spinner, 0);
        App.type(admin, R.id.sessions_admin_settings_temperature_recording_pass_fail_threshold_edit_text, "38.0");
        admin.onBackPressed();

        assertTrue(admin.isFinishing());
        RocSettings stored = storedSettings();
        assertTrue(stored.getTemperatureRecordingMode());
        assertEquals("Celsius", stored.getTemperatureRecordingUnits());
        assertEquals("Automatic", stored.getTemperatureRecordingPassFailMode());
        assertEquals(38.0f, stored.getTemperatureRecordingPassFailThreshold(), 0.001f);

        SessionsPageActivity relaunched = App.start(SessionsPageActivity.class, page.getIntent());
        // With temperature recording on, the relaunched page at once starts
        // RecordTemperatureActivity, which the shadow reports as its next started activity.
        Intent opened = shadowOf(relaunched).getNextStartedActivity();
        assertEquals(RecordTemperatureActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void adminUnlinksShow() {
        SessionsAdminSettings admin = openAdmin(App.joinShow("a1b2c3d4", "Door 1"));
        App.click(admin, R.id.sessions_admin_settings_unlink_show_layout);
        // The unlink choice is made on the shared AdminSettingsActivity, not on the sessions admin
        // screen.
        AdminSettingsActivity unlink = App.next(admin);
        unlink.findViewById(R.id.admin_settings_unlink_current_show_yes_radiobutton).performClick();
        shadowOf(unlink).clickMenuItem(R.id.action_admin_settings_save);
        // Two dialogs follow the save: the first confirms the unlink and the second reports
        // success; both are accepted.
        App.press(App.dialog(), BUTTON_POSITIVE);
        AlertDialog done = App.dialog();
        assertEquals(unlink.getString(R.string.alert_msg_unlink_device_success), App.message(done));
        App.press(done, BUTTON_POSITIVE);

        Intent launch = shadowOf(unlink).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        // After unlinking, the app goes to LaunchActivity and the server holds no activation for
        // event 1001.
        assertEquals(0, server.queryLong("SELECT COUNT(*) FROM activations WHERE event_id = 1001"));
    }

    @Test
    public void adminRefusesWrongPasswordAndBadInput() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        SessionsSettingsActivity settings = open(page, R.id.action_sessions_page_settings);
        // 1234 is refused with an error dialog and no screen is started, while openAdmin uses
        // 1134, the password these tests accept.
        enterPassword(settings, "1234");
        AlertDialog refused = App.dialog();
        assertEquals(settings.getString(R.string.alert_msg_invalid_admin_password), App.message(refused));
        assertNull(shadowOf(settings).getNextStartedActivity());
        App.press(refused, BUTTON_POSITIVE);

        SessionsAdminSettings admin = openAdmin(page);
        App.click(admin, R.id.sessions_admin_settings_change_room_layout);
        AlertDialog rooms = App.dialog();
        ListView list = rooms.findViewById(R.id.sessions_select_room_list);
        App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Accepting the room chooser without picking a row keeps the current room, Hall A.
        App.press(rooms, BUTTON_POSITIVE);
        assertEquals("Hall A", App.text(admin, R.id.sessions_admin_settings_change_room_current_room));

        App.click(admin, R.id.sessions_admin_settings_clear_room_layout);
        // Cancelling the clear leaves its progress layout INVISIBLE and, as checked below,
        // last_reset_ms at 0.
        App.press(App.dialog(), BUTTON_NEGATIVE);
        assertEquals(View.INVISIBLE, admin.findViewById(R.id.sessions_admin_settings_clear_room_progress_layout).getVisibility());

        App.click(admin, R.id.sessions_admin_settings_temperature_recording_mode_layout);
        // A threshold of 50 is refused: back sets "Invalid Range" on the input layout, keeps the
        // screen open and stores nothing, so recording mode stays off and the threshold stays at
        // 100.4.
        App.type(admin, R.id.sessions_admin_settings_temperature_recording_pass_fail_threshold_edit_text, "50");
        admin.onBackPressed();
        TextInputLayout threshold = admin.findViewById(R.id.sessions_admin_settings_temperature_recording_pass_fail_threshold_input_layout);
        assertEquals("Invalid Range", String.valueOf(threshold.getError()));
        assertFalse(admin.isFinishing());
        RocSettings stored = storedSettings();
        assertFalse(stored.getTemperatureRecordingMode());
        assertEquals(100.4f, stored.getTemperatureRecordingPassFailThreshold(), 0.001f);
        assertEquals(0, server.queryLong("SELECT last_reset_ms FROM rooms WHERE event_id = 1001 AND room_id = 1"));

        // Turning recording mode off again hides the threshold, and the invalid 50 left in it no
        // longer blocks back, so the screen finishes.
        App.click(admin, R.id.sessions_admin_settings_temperature_recording_mode_layout);
        admin.onBackPressed();
        assertTrue("the hidden threshold no longer holds the screen", admin.isFinishing());
    }

    @Test
    public void serverRefusalsAreReported() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        scanIn(page, "100001|Ann|Lee");
        SessionsRoomInfoActivity info = open(page, R.id.action_sessions_page_room_info);
        ListView list = info.findViewById(R.id.sessions_room_list_scan_list);
        App.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Every screen used below is opened while the device is still known; once the activation
        // is deleted each server request fails and its screen shows its own failure text.
        SessionsAdminSettings admin = openAdmin(page);
        server.execute("DELETE FROM activations WHERE event_id = 1001");

        // The room list was loaded before the delete, so its row is still there to click even
        // though the attendee fetch then fails.
        shadowOf(list).performItemClick(0);
        SessionsAttendeeInfoActivity attendee = App.next(info);
        App.waitFor(() -> App.text(attendee, R.id.sessions_attendee_info_progress_text).equals("Failed to retrieve attendee info."));
        SessionsRoomInfoActivity again = open(page, R.id.action_sessions_page_room_info);
        App.waitFor(() -> App.text(again, R.id.sessions_room_list_no_results_text).equals("Failed to retrieve list of attendees."));

        App.click(admin, R.id.sessions_admin_settings_clear_room_layout);
        App.press(App.dialog(), BUTTON_POSITIVE);
        App.waitFor(() -> "Failed to clear room.".equals(App.text(admin, R.id.sessions_admin_settings_clear_room_progress_text)));
        App.click(admin, R.id.sessions_admin_settings_change_room_layout);
        // The room chooser reports the failure in its progress text, not in its list.
        TextView roomsStatus = App.dialog().findViewById(R.id.sessions_select_room_progress_text);
        App.waitFor(() -> roomsStatus.getText().toString().equals("Failed to retrieve room list."));
    }

    /** Scans a badge IN through the scanner, as the Scan In button does, and waits for the result. */
    private static void scanIn(SessionsPageActivity page, String barcode) {
        App.scan(page, R.id.sessions_page_scan_in_btn, barcode);
        // split takes a regex, so the pipe is escaped; unescaped it would split between every
        // character. The status check reads parts[1] and parts[2], so each barcode needs at least
        // three fields.
        String[] parts = barcode.split("\\|");
        App.waitFor(() -> App.text(page, R.id.sessions_page_status_text).equals("IN: " + parts[1] + " " + parts[2]));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(SessionsPageActivity page, int menuItemId) {
        // clickMenuItem returns false when no item with that id is handled, so a missing menu
        // entry fails here instead of at the cast.
        assertTrue(shadowOf(page).clickMenuItem(menuItemId));
        // The cast is unchecked: T comes from the caller's variable, and a different screen
        // surfaces as a ClassCastException at that assignment.
        return (T) App.next(page);
    }

    private static void enterPassword(SessionsSettingsActivity settings, String password) {
        // The admin entry opens a password dialog whose input has the id R.id.password.
        App.click(settings, R.id.sessions_settings_admin_settings_title);
        AlertDialog prompt = App.dialog();
        ((EditText) prompt.findViewById(R.id.password)).setText(password);
        App.press(prompt, BUTTON_POSITIVE);
    }

    /**
     * Three steps: open settings from the page menu, pass the prompt with 1134, and take the admin
     * screen it starts.
     */
    private static SessionsAdminSettings openAdmin(SessionsPageActivity page) {
        SessionsSettingsActivity settings = open(page, R.id.action_sessions_page_settings);
        enterPassword(settings, "1134");
        return App.next(settings);
    }

    /** Expands the screen's search action and types the query, as a user does. */
    private static void search(Activity activity, int menuItemId, String query) {
        // Idling first lets the action bar lay out its menu, since the search action is only a
        // view once shown; assertNotNull fails when no such view is on screen.
        App.idle();
        ActionMenuItemView action = activity.findViewById(menuItemId);
        assertNotNull("search action not shown", action);
        MenuItem item = action.getItemData();
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, false);
        App.idle();
    }

    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position, false);
        App.idle();
    }

    private static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Each row is built fresh with getView(i, null, list), so it reads the adapter's data
        // rather than views on screen; an empty adapter yields an empty list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(App.text(list.getAdapter().getView(i, null, list), textId));
        }
        return texts;
    }

    private static int roomPosition(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items must be Room objects; the first whose name matches wins.
            if (((Room) list.getAdapter().getItem(i)).getRoomName().equals(name)) {
                return i;
            }
        }
        // Throwing instead of returning -1 makes a missing room fail the test with its name rather
        // than a wrong click.
        throw new AssertionError("room not listed: " + name);
    }

    private static RocSettings storedSettings() {
        // Opens the event's local sessions database from its file and reads its settings, so
        // asserts check what was saved rather than what a screen shows.
        return new SessionsDatabase(RuntimeEnvironment.getApplication(),
                IOUtils.getSessionsDbFile(RuntimeEnvironment.getApplication(), EVENT_ID)).GetSettings();
    }
}
