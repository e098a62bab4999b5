/*
 * Drives the join screens against a fresh test server for each test and checks what each kind of
 * bad input produces. It covers local refusals of an activation code or a profile, refusals from
 * the server shown on the result screen, and recovery of a code the server reports as used. Each
 * test starts a screen through App, types or scans into it, and reads either the alert or the next
 * started screen. The private helpers activate and assertAlert hold the steps that repeat.
 */
package com.dranetra.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dranetra.ActivityNavigator;
import com.dranetra.App;
import com.dranetra.R;
import com.dranetra.TestServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JoinShowRulesTest {
    /**
     * The rule gives every test its own server state, so codes activated in one test are unused in
     * the next.
     */
    @Rule
    public TestServer server = new TestServer();

    @Test
    public void activationInputIsCheckedBeforeAndByTheServer() {
        App.inlineTasks();
        JoinShowActivity join = App.start(JoinShowActivity.class, new Intent().putExtra("has_joined_shows", false));
        EditText code = join.findViewById(R.id.join_show_activation_code_edittext);
        View button = join.findViewById(R.id.join_show_activation_code_btn);

        // Pressing done on the keyboard checks the code without any click, so the empty-code alert
        // appears before anything is typed.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertAlert(join, R.string.alert_msg_reg_code_empty);
        // Seven characters leave the join button disabled, yet the keyboard's done action still
        // checks the code and reports the wrong length.
        code.setText("abc1234");
        assertFalse(button.isEnabled());
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertAlert(join, R.string.alert_msg_reg_code_length_invalid);
        // Eight characters pass the length check, so the click reaches the next check, which
        // refuses this text as not hex.
        App.type(join, R.id.join_show_activation_code_edittext, "zzzzzzzz");
        App.click(join, R.id.join_show_activation_code_btn);
        assertAlert(join, R.string.alert_msg_reg_code_not_hex);
        // The single 0 brings up a warning dialog instead of a check failure; declining it with
        // the negative button starts no result screen, while JoinTest accepts it and joins the
        // demo show.
        App.type(join, R.id.join_show_activation_code_edittext, "0");
        App.click(join, R.id.join_show_activation_code_btn);
        App.press(App.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(join).getNextStartedActivity());

        // Codes that pass the local checks go to the server; a code it does not know and a code
        // whose show has ended both land on the result screen with their message and a retry
        // button.
        Activity unknown = activate(join, "deadbeef");
        assertEquals(unknown.getString(R.string.alert_msg_reg_code_invalid),
                App.text(unknown, R.id.join_show_result_activation_result_text));
        // Retry only finishes the result screen, which leaves the join screen open for the next
        // code.
        App.click(unknown, R.id.join_show_result_retry_btn);
        assertTrue(unknown.isFinishing());
        Activity ended = activate(join, "d4e5f6a7");
        assertTrue(App.text(ended, R.id.join_show_result_activation_result_text).startsWith("Winter Build Show has ended"));
        assertEquals(View.VISIBLE, ended.findViewById(R.id.join_show_result_retry_btn).getVisibility());

        // A scanned barcode takes the same path as a typed code; this text lacks the ELMCMD]
        // segment that the accepted scan in JoinTest starts with, and it is refused with the
        // command barcode message.
        App.scan(join, R.id.join_show_scan_barcode_text, "ACa1b2c3d4]PRFNAnn");
        Activity scanned = App.next(join);
        assertEquals(scanned.getString(R.string.alert_msg_command_barcode_error),
                App.text(scanned, R.id.join_show_result_activation_result_text));
        assertEquals(View.VISIBLE, scanned.findViewById(R.id.join_show_result_retry_btn).getVisibility());
    }

    @Test
    public void profileNeedsNicknameAndAcceptedTerms() {
        // The join screen serves only as a host that starts the profile screen with the token
        // "token", without going through activation.
        JoinShowActivity host = App.start(JoinShowActivity.class, new Intent());
        ActivityNavigator.gotoJoinShowProfileActivity(host, "token");
        JoinShowProfileActivity profile = App.next(host);
        View done = profile.findViewById(R.id.join_show_profile_done_btn);

        App.type(profile, R.id.join_show_profile_device_nickname, "Booth 12");
        // A nickname alone does not enable done while the terms box is unchecked; the click still
        // reaches the screen, which reports the terms.
        assertFalse(done.isEnabled());
        App.click(profile, R.id.join_show_profile_done_btn);
        assertAlert(profile, R.string.alert_msg_join_show_profile_terms_error);
        App.click(profile, R.id.join_show_profile_terms_checkbox);
        assertTrue(done.isEnabled());
        // Three spaces count as no nickname, so the name alert appears even though the terms are
        // now accepted.
        App.type(profile, R.id.join_show_profile_device_nickname, "   ");
        App.click(profile, R.id.join_show_profile_done_btn);
        assertAlert(profile, R.string.alert_msg_registration_name_error);
        // Neither refusal starts the next screen.
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    /**
     * A code the server says is used (409) is recovered through this device's show list on the
     * server: a show this device lacks locally is taken as the one activated; otherwise the code
     * is refused as used.
     */
    @Test
    public void usedCodeRecoversOnlyThisDevicesShow() throws Exception {
        App.inlineTasks();
        JoinShowActivity join = App.start(JoinShowActivity.class, new Intent().putExtra("has_joined_shows", false));
        // Another device uses two codes first, so both count as used when this device sends them;
        // this device then activates b2c3d4e5 and sets a profile directly on the server, so its
        // server show list holds Spring Tech Expo while the app has stored nothing for it.
        server.post("activate", new JSONObject().put("device_id", "Aother-device").put("reg_code", "a1b2c3d4"));
        server.post("activate", new JSONObject().put("device_id", "Aother-device").put("reg_code", "c3d4e5f6"));
        String token = server.post("activate", new JSONObject().put("device_id", join.getUniqueDeviceId())
                .put("reg_code", "b2c3d4e5")).getString("token");
        server.post("profile", new JSONObject().put("device_id", join.getUniqueDeviceId()).put("token", token)
                .put("nickname", "Booth 12"));

        // a1b2c3d4 was used by the other device but belongs to Spring Tech Expo, which is in this
        // device's server list and absent locally, so it is taken as activated and done is
        // offered.
        Activity known = activate(join, "a1b2c3d4");
        assertEquals(known.getString(R.string.activity_join_show_result_activated_message, "Spring Tech Expo"),
                App.text(known, R.id.join_show_result_activation_result_text));
        assertEquals(View.VISIBLE, known.findViewById(R.id.join_show_result_done_btn).getVisibility());

        // c3d4e5f6 belongs to Autumn Medical Forum, which this device's server list lacks, so the
        // code stays refused as used and retry is offered.
        Activity used = activate(join, "c3d4e5f6");
        assertEquals(used.getString(R.string.alert_msg_reg_code_used), App.text(used, R.id.join_show_result_activation_result_text));
        assertEquals(View.VISIBLE, used.findViewById(R.id.join_show_result_retry_btn).getVisibility());
    }

    /**
     * Types the code, clicks join and returns the result screen that the click started; App.idle
     * follows so the result text is read after queued work has run.
     */
    private static Activity activate(JoinShowActivity join, String code) {
        App.type(join, R.id.join_show_activation_code_edittext, code);
        App.click(join, R.id.join_show_activation_code_btn);
        Activity result = App.next(join);
        App.idle();
        return result;
    }

    /**
     * Checks that the latest dialog shows the message, then dismisses it with the positive button
     * and resets Robolectric's record of dialogs, so the next App.dialog() cannot return this
     * answered one.
     */
    private static void assertAlert(Activity activity, int messageId) {
        AlertDialog dialog = App.dialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(messageId), App.message(dialog));
        App.press(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowAlertDialog.reset();
    }
}
