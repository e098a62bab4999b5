/*
 * Checks where a launch from the home screen leads, going by what the app and the server hold for
 * a joined show, and that the list of all shows says when there are none. A show is joined once
 * through App.joinShow. Between launches the test changes the show's stored settings, the nickname
 * on the server or the local database file, and each launch is judged by the next screen it
 * starts.
 */
package com.dranetra.activities.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.dranetra.ActivityNavigator;
import com.dranetra.App;
import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.TestServer;
import com.dranetra.activities.JoinShowActivity;
import com.dranetra.activities.JoinShowProfileActivity;
import com.dranetra.activities.JoinShowRoomActivity;
import com.dranetra.activities.RecordTemperatureActivity;
import com.dranetra.activities.SessionsPageActivity;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.db.SessionsDatabase;
import com.dranetra.entities.RocSettings;
import com.dranetra.utils.IOUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchRoutesTest {
    @Rule
    public TestServer server = new TestServer();

    /**
     * The launch opens the show's temperature page, room choice or profile by what is stored; a
     * refused download of a missing show database ends on the list of all shows.
     */
    @Test
    public void launchRoutesShowByStoredState() throws Exception {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Booth 12");
        App.leave(page);
        String token = App.token(page);
        // The show joined with a1b2c3d4 has event id 1001; its sessions database holds the
        // settings that decide the first two routes.
        SessionsDatabase sessions = new SessionsDatabase(page, IOUtils.getSessionsDbFile(page, 1001));
        RocSettings settings = sessions.GetSettings();
        AdditionalDataBaseHelper helper = ((ETApplication) page.getApplication()).getAdditionalDataBaseHelper();

        // Temperature recording mode comes first: with it on, the launch opens the temperature
        // page; with it off and room id 0, it opens room choice.
        settings.setTemperatureRecordingMode(true);
        sessions.UpdateSettings(settings);
        assertEquals(RecordTemperatureActivity.class.getName(), launchedScreen(launch()));
        settings.setTemperatureRecordingMode(false);
        settings.setRoomId(0);
        sessions.UpdateSettings(settings);
        assertEquals(JoinShowRoomActivity.class.getName(), launchedScreen(launch()));
        // With the room still 0, a server nickname of Unknown Mobile User sends the launch to the
        // profile instead.
        server.post("profile", new JSONObject().put("device_id", page.getUniqueDeviceId()).put("token", token)
                .put("nickname", "Unknown Mobile User"));
        assertEquals(JoinShowProfileActivity.class.getName(), launchedScreen(launch()));

        // The local nickname is restored and the room set to 1, so only the deleted show database
        // and the unlink on the server shape the next launch.
        helper.saveDeviceNickname("Booth 12", token);
        settings.setRoomId(1);
        sessions.UpdateSettings(settings);
        assertTrue(IOUtils.getDbFile(page, token).delete());
        server.post("unlink", new JSONObject().put("device_id", page.getUniqueDeviceId()).put("token", ""));
        LaunchActivity launch = launch();
        // The first dialog is accepted; the refusal follows as a second dialog, and once it is
        // dismissed the launch has started the list of all shows.
        App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog refused = App.dialog();
        assertEquals(page.getString(R.string.alert_msg_app_version_invalid), App.message(refused));
        App.press(refused, DialogInterface.BUTTON_POSITIVE);
        assertEquals(HomeActivity.class.getName(), launchedScreen(launch));
    }

    @Test
    public void allShowsWithoutShowsSaysSo() {
        App.inlineTasks();
        JoinShowActivity host = App.start(JoinShowActivity.class, new Intent());
        // With no show joined and a null argument, the list of all shows displays its no-shows
        // layout.
        ActivityNavigator.gotoHomeActivity(host, null);
        HomeActivity home = App.next(host);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_home_no_shows).getVisibility());
    }

    /**
     * A MAIN intent with the LAUNCHER category, as a tap on the app icon sends.
     */
    private static LaunchActivity launch() {
        return App.start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Lets queued work run, then takes the next started intent; Robolectric removes it from its
     * queue, so a later call does not see it again.
     */
    private static String launchedScreen(Activity launch) {
        App.idle();
        return shadowOf(launch).getNextStartedActivity().getComponent().getClassName();
    }
}
