/*
 * Drives the general settings screens under Robolectric against a TestServer rule: profile
 * nickname, offline mode, advanced badge settings, admin unlinking, about, and sending the debug
 * log and debug info. Most tests join a show as "Booth 12" and reach a screen through the page's
 * left drawer and then a row of the settings list, both clicked by position. The settings rows
 * used are 0 profile, 1 share, 2 offline mode, 3 advanced, 4 admin password and 5 send debug info.
 * Outcomes are checked in dialogs, started intents, shared preferences, files and the server's
 * tables, while dropServerActivations and App.setOnline make requests fail on purpose.
 */
package com.dranetra.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranetra.App;
import com.dranetra.R;
import com.dranetra.TestServer;
import com.dranetra.activities.AboutActivity;
import com.dranetra.activities.AdminSettingsActivity;
import com.dranetra.activities.AdvancedSettingsActivity;
import com.dranetra.activities.JoinShowActivity;
import com.dranetra.activities.OfflineModeActivity;
import com.dranetra.activities.SessionsPageActivity;
import com.dranetra.activities.ShareShowActivity;
import com.dranetra.activities.ShowProfileActivity;
import com.dranetra.activities.ShowSettingsActivity;
import com.dranetra.activities.UnlinkShowsActivity;
import com.dranetra.activities.WelcomeActivity;
import com.dranetra.activities.home.HomeActivity;
import com.dranetra.activities.home.LaunchActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Positions in the sessions page's left drawer; the tests open HomeActivity, AboutActivity and
     * ShowSettingsActivity through them.
     */
    private static final int DRAWER_ALL_SHOWS = 2;
    private static final int DRAWER_ABOUT = 3;
    private static final int DRAWER_SETTINGS = 8;

    @Rule
    public TestServer server = new TestServer();

    @Test
    public void settingsMenuListsItsRowsAndOpensThem() {
        ShowSettingsActivity settings = openSettings();
        ListView list = settings.findViewById(R.id.settings_list);
        // Six rows are listed, and row 1 opens ShareShowActivity.
        assertEquals(6, list.getAdapter().getCount());
        assertTrue(row(settings, 1) instanceof ShareShowActivity);
    }

    @Test
    public void nicknameChangeReachesServerAndHomeList() {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Booth 12");
        // The profile opened from the drawer shows the nickname given at join.
        ShowProfileActivity profile = row(drawer(page, DRAWER_SETTINGS), 0);
        assertEquals("Booth 12", ((TextView) profile.findViewById(R.id.show_profile_device_nickname)).getText().toString());
        App.type(profile, R.id.show_profile_device_nickname, "iPad 2");
        // Saving sends the nickname to the server, whose single activation row then reads [iPad
        // 2], the toString of the query's result list.
        shadowOf(profile).clickMenuItem(R.id.action_show_profile_save);
        App.idle();
        assertTrue(profile.isFinishing());
        assertEquals("[iPad 2]", server.query("SELECT nickname FROM activations").toString());

        HomeActivity home = drawer(page, DRAWER_ALL_SHOWS);
        ListView shows = home.findViewById(R.id.layout_home_shows_gallery);
        // Row 0 of the home gallery is the joined show, and its profile text shows the new
        // nickname.
        TextView nickname = shows.getAdapter().getView(0, null, shows).findViewById(R.id.show_gallery_profile);
        assertEquals("iPad 2", nickname.getText().toString());
    }

    @Test
    public void profileAndDebugInfoFailuresAreReported() {
        ShowSettingsActivity settings = openSettings();
        // With the activation gone the server refuses the update and the general connection error
        // shows; offline, the same edit shows the profile update error instead, and debug info
        // fails too.
        dropServerActivations();
        ShowProfileActivity profile = row(settings, 0);
        App.type(profile, R.id.show_profile_device_nickname, "iPad 2");
        // Back, not save, is used here, and it still submits the edited nickname, as the error
        // dialogs show.
        profile.onBackPressed();
        App.idle();
        assertEquals(settings.getString(R.string.alert_msg_connection_error_general), message());

        App.setOnline(false);
        profile = row(settings, 0);
        App.type(profile, R.id.show_profile_device_nickname, "iPad 3");
        profile.onBackPressed();
        assertEquals(settings.getString(R.string.alert_msg_profile_update_error), message());
        tap(settings, 5);
        assertEquals(settings.getString(R.string.alert_msg_send_debug_info_failed), message());
    }

    @Test
    public void offlineModeWarnsPromptsAtLaunchAndHoldsScansUntilOff() {
        SessionsPageActivity joined = App.joinShow("a1b2c3d4", "Booth 12");
        ShowSettingsActivity settings = drawer(joined, DRAWER_SETTINGS);
        OfflineModeActivity offline = row(settings, 2);
        // Turning offline mode on raises a warning that is accepted before the save.
        check(offline, R.id.layout_offline_mode_toggle_btn);
        assertEquals(settings.getString(R.string.alert_msg_offline_mode_warning), message());
        App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(offline).clickMenuItem(R.id.action_offline_mode_save);
        assertTrue(offline.isFinishing());
        App.leave(joined);

        // A fresh LaunchActivity asks about offline mode; the negative answer keeps it on, as the
        // stored preference shows, and the sessions page opens.
        LaunchActivity launch = App.start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(settings.getString(R.string.alert_msg_offline_mode), message());
        App.press(App.dialog(), DialogInterface.BUTTON_NEGATIVE);
        SessionsPageActivity page = App.next(launch);
        // The flag is read from dranetra_preferences under offline_mode with default false, so it
        // reads true only if it was saved.
        assertTrue(settings.getSharedPreferences("dranetra_preferences", Context.MODE_PRIVATE)
                .getBoolean("offline_mode", false));

        // Offline, the scan stays on the device: the status adds "(not synced)", a minute of
        // looper time sends nothing, and the server's scans table stays empty.
        App.scan(page, R.id.sessions_page_scan_in_btn, "100001|Ann|Lee|Northwind");
        App.waitFor(() -> App.text(page, R.id.sessions_page_status_text).equals("IN: Ann Lee (not synced)"));
        // idleFor advances the main looper's clock by one minute and runs anything scheduled in
        // that span, so a timed sync would have run by now.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("Unsynced scans: 1", App.text(page, R.id.sessions_page_unsynced_text));
        assertEquals(0, server.queryLong("SELECT COUNT(*) FROM scans"));

        offline = row(drawer(page, DRAWER_SETTINGS), 2);
        // Checking the toggle again turns offline mode off; after a further minute the held scan
        // reaches the server as one row, badge 100001 with direction IN.
        check(offline, R.id.layout_offline_mode_toggle_btn);
        shadowOf(offline).clickMenuItem(R.id.action_offline_mode_save);
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        App.waitFor(() -> App.text(page, R.id.sessions_page_unsynced_text).equals("Unsynced scans: 0"));
        assertEquals("[100001 IN]", server.query("SELECT badge || ' ' || direction FROM scans").toString());
    }

    @Test
    public void advancedSettingsShowTheBadgeSettings() {
        // Each badge setting is a key view and a value view inside advanced_settings_fields;
        // joining them as key=value lets one contains check cover both.
        AdvancedSettingsActivity advanced = row(openSettings(), 3);
        ViewGroup fields = advanced.findViewById(R.id.advanced_settings_fields);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < fields.getChildCount(); i++) {
            rows.add(((TextView) fields.getChildAt(i).findViewById(R.id.advanced_settings_item_key)).getText() + "="
                    + ((TextView) fields.getChildAt(i).findViewById(R.id.advanced_settings_item_value)).getText());
        }
        // The whole list is the failure message, so a failing check shows every row found.
        assertTrue(rows.toString(), rows.contains("Delimiter=7C"));
        assertTrue(rows.toString(), rows.contains("Symbologies=Code 39,Code 128,Aztec,Pdf417,Datamatrix,Qr"));
        assertTrue(rows.toString(), rows.contains("Timezone=America/Montreal"));
    }

    @Test
    public void adminUnlinksCurrentShowBehindPassword() {
        ShowSettingsActivity settings = openSettings();
        // Row 4 prompts for the password; 1134 opens the shared admin screen.
        enterPassword(settings, "1134");
        AdminSettingsActivity admin = App.next(settings);
        check(admin, R.id.admin_settings_unlink_current_show_yes_radiobutton);
        shadowOf(admin).clickMenuItem(R.id.action_admin_settings_save);
        App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(admin.getString(R.string.alert_msg_unlink_device_success), message());
        App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);

        // The welcome screen comes two started screens after admin, and the server keeps no
        // activation.
        assertTrue(App.next(App.next(admin)) instanceof WelcomeActivity);
        assertEquals(0, server.query("SELECT device_id FROM activations").size());
    }

    @Test
    public void adminRefusesWrongPasswordAndBadChoices() {
        ShowSettingsActivity settings = openSettings();
        enterPassword(settings, "1234");
        assertEquals(settings.getString(R.string.alert_msg_invalid_admin_password), message());
        assertNull(shadowOf(settings).getNextStartedActivity());

        enterPassword(settings, "1134");
        AdminSettingsActivity admin = App.next(settings);
        check(admin, R.id.admin_settings_unlink_current_show_yes_radiobutton);
        // Choosing to unlink both the current show and all shows at once is refused with a
        // selection error.
        check(admin, R.id.admin_settings_unlink_all_shows_yes_radiobutton);
        shadowOf(admin).clickMenuItem(R.id.action_admin_settings_save);
        assertEquals(admin.getString(R.string.alert_msg_unlink_device_selection_error), message());

        check(admin, R.id.admin_settings_unlink_all_shows_no_radiobutton);
        // With the choice fixed and the server's activation gone, the confirmed unlink fails and
        // the admin screen stays open.
        dropServerActivations();
        shadowOf(admin).clickMenuItem(R.id.action_admin_settings_save);
        App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(admin.getString(R.string.alert_msg_unlink_device_failed), message());
        assertFalse(admin.isFinishing());

        check(admin, R.id.admin_settings_unlink_current_show_no_radiobutton);
        // With nothing chosen to unlink, save just finishes the screen, with no dialog.
        shadowOf(admin).clickMenuItem(R.id.action_admin_settings_save);
        assertTrue(admin.isFinishing());
    }

    @Test
    public void unlinkShowsScreenUnlinksEveryShow() {
        App.joinShow("a1b2c3d4", "Booth 12");
        // Unlinking here covers every joined show: the home gallery that follows is empty and the
        // server keeps no activation.
        UnlinkShowsActivity unlink = App.start(UnlinkShowsActivity.class, new Intent());
        App.click(unlink, R.id.layout_unlink_shows_btn_unlink);
        App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(unlink.getString(R.string.alert_msg_unlink_device_success), message());
        App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);

        HomeActivity home = App.next(unlink);
        assertEquals(0, ((ListView) home.findViewById(R.id.layout_home_shows_gallery)).getAdapter().getCount());
        assertEquals(0, server.query("SELECT device_id FROM activations").size());
    }

    @Test
    public void aboutShowsVersionAndOpensPortal() {
        AboutActivity about = drawer(App.joinShow("a1b2c3d4", "Booth 12"), DRAWER_ABOUT);
        String version = ((TextView) about.findViewById(R.id.about_version)).getText().toString();
        assertEquals("Trade Show Leads V1.0.1", version);
        App.click(about, R.id.web_portal);
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The web portal link opens an ACTION_VIEW intent for the support URL string resource.
        assertEquals(Uri.parse(about.getString(R.string.activity_about_expoleads_support_url)), browser.getData());
    }

    @Test
    public void debugLogIsOfferedToMailApp() {
        // has_joined_shows false starts the join screen for a device with no shows; drawer
        // position 3 there offers the log.
        JoinShowActivity join = App.start(JoinShowActivity.class, new Intent().putExtra("has_joined_shows", false));
        ListView drawer = join.findViewById(R.id.join_show_left_drawer);
        drawer.performItemClick(null, 3, 3);
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, so the send intent is
        // read out of it.
        Intent send = shadowOf(join).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared Uri is resolved through the content resolver, and its display name and size
        // must match Log/Log.txt in external files; try-with-resources closes the cursor.
        try (Cursor file = join.getContentResolver().query(log, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("Log.txt", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(join.getExternalFilesDir(null), "Log/Log.txt").length(),
                    file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void debugInfoReachesServerOutbox() {
        ShowSettingsActivity settings = openSettings();
        // The token is read before sending because the data file and the temp folder are both
        // named after it.
        String token = App.token(settings);
        tap(settings, 5);
        assertEquals(settings.getString(R.string.alert_msg_send_debug_info_sent), message());

        File[] sent = new File(server.getDataDir(), "outbox").listFiles();
        assertEquals(1, sent.length);
        assertTrue(new File(sent[0], "Log.txt").length() > 0);
        // The .dat file is a SQLite database; its table list must include LEAD and leave out
        // ATTENDEE.
        List<String> names = App.query(new File(sent[0], token + ".dat"), "SELECT name FROM sqlite_master WHERE type = 'table'");
        assertTrue(names.toString(), names.contains("LEAD") && !names.contains("ATTENDEE"));
        // The Temp folder named after the token is gone once sending ends.
        assertFalse(new File(settings.getExternalFilesDir(null), "Temp/" + token).exists());
    }

    @Test
    public void activityLogRecordsEachScreen() throws Exception {
        ShowSettingsActivity settings = openSettings();
        List<String> lines = Files.readAllLines(new File(settings.getExternalFilesDir(null), "Log/Log.txt").toPath());
        boolean found = false;
        for (String line : lines) {
            // |= keeps any earlier match, so one line anywhere suffices: a bracketed date of two,
            // two and four digits, time to milliseconds, AM or PM, then the screen name and
            // onCreate.
            found |= line.matches("\\[\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3} (AM|PM)\\] ShowSettingsActivity, onCreate");
        }
        assertTrue(found);
    }

    private static ShowSettingsActivity openSettings() {
        return drawer(App.joinShow("a1b2c3d4", "Booth 12"), DRAWER_SETTINGS);
    }

    private static <T extends Activity> T drawer(SessionsPageActivity page, int position) {
        ListView list = page.findViewById(R.id.sessions_page_left_drawer);
        // The clicked view is null and the id equals the position, so the drawer's listener has
        // only the position to go on.
        list.performItemClick(null, position, position);
        return App.next(page);
    }

    private static void tap(ShowSettingsActivity settings, int position) {
        ListView list = settings.findViewById(R.id.settings_list);
        list.performItemClick(null, position, position);
        // Idling lets the click's work and any dialog it raises settle before the caller reads
        // them.
        App.idle();
    }

    private static <T extends Activity> T row(ShowSettingsActivity settings, int position) {
        tap(settings, position);
        // Expects the tap to start a screen; rows that raise a dialog, such as 4 and 5, go through
        // tap instead.
        return App.next(settings);
    }

    private static void enterPassword(ShowSettingsActivity settings, String password) {
        tap(settings, 4);
        AlertDialog dialog = App.dialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        App.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void check(Activity activity, int id) {
        ((CompoundButton) activity.findViewById(id)).performClick();
        App.idle();
    }

    private static String message() {
        // Message of the dialog App.dialog returns, compared by callers with string resources.
        return App.message(App.dialog());
    }

    /** The server forgets this device, as when it was unlinked elsewhere. */
    private void dropServerActivations() {
        // Deletes every activation, not one event's, unlike SessionsTest, which limits its delete
        // to event 1001.
        server.execute("DELETE FROM activations");
    }
}
