/*
 * Robolectric tests that run the temperature-recording flow end to end against the TestServer
 * rule. temperatureScreen joins the show, turns temperature recording on with a pass/fail mode in
 * the show's sessions database and opens the recording screen. scan then starts the validation
 * prompt for a badge, and a reading or a button decides it. App.returnResult hands the prompt's
 * result back to the screen and must run before the next scan. Each test compares rows in the
 * local sessions database and in the server's temps table, both flattened to short strings.
 */
package com.dranetra.jobs;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.App;
import com.dranetra.R;
import com.dranetra.TestServer;
import com.dranetra.activities.RecordTemperatureActivity;
import com.dranetra.activities.SessionsPageActivity;
import com.dranetra.activities.home.LaunchActivity;
import com.dranetra.db.SessionsDatabase;
import com.dranetra.entities.RocSettings;
import com.dranetra.utils.IOUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TemperatureRecordingTest {
    /**
     * Pipe-separated badge text; the first field is the badge id that the recordings rows show,
     * and the next two form the name shown on the prompt.
     */
    private static final String ANN = "100001|Ann|Lee|Northwind";
    private static final String BOB = "100002|Bob|Stone|Contoso";

    @Rule
    public TestServer server = new TestServer();

    /** Lets the stand-in media player play the failure tone. */
    @Before
    public void playSounds() {
        // Answers every data source with a default MediaInfo, so no sound the prompt loads is left
        // without media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** I1: in automatic mode a reading below the threshold passes, one above fails after Continue. */
    @Test
    public void automaticModePassesOrFailsByThreshold() {
        RecordTemperatureActivity screen = temperatureScreen("Automatic");
        Activity prompt = scan(screen, ANN);
        assertEquals("Ann Lee", App.text(prompt, R.id.record_temperature_validate_prompt_attendee_text));
        enterReading(prompt, "98.6");
        App.returnResult(screen, prompt);

        prompt = scan(screen, BOB);
        enterReading(prompt, "120");
        // 120 is rejected as out of range before any threshold check: the field shows an error, no
        // row is written and the prompt stays open for another reading.
        assertEquals("Invalid Range", ((TextInputLayout) prompt.findViewById(
                R.id.record_temperature_validate_prompt_input_layout_temperature_reading)).getError().toString());
        assertFalse(prompt.isFinishing());
        enterReading(prompt, "101.0");
        // prompt is reassigned in this method, so the lambda captures this effectively final copy
        // instead.
        Activity failed = prompt;
        // The failure view appears asynchronously, so the test polls for the Continue button
        // rather than checking at once.
        App.waitFor(() -> failed.findViewById(R.id.record_temperature_validate_prompt_continue_btn).getVisibility() == View.VISIBLE);
        assertTrue(App.text(prompt, R.id.record_temperature_validate_prompt_progress_text)
                .startsWith("Temperature Screening Failed."));
        App.click(prompt, R.id.record_temperature_validate_prompt_continue_btn);
        App.returnResult(screen, prompt);

        // Each string is badge id, result (1 passed, 0 failed), reading to one decimal and sync
        // state; 98.6 passed, 101.0 failed, and the rejected 120 left no row.
        assertEquals(Arrays.asList("100001 1 98.6 synced", "100002 0 101.0 synced"), recordings(screen));
        assertEquals(Arrays.asList("100001 1 98.6", "100002 0 101.0"), serverRecordings());
    }

    /** I2: a recording that could not be uploaded is sent by the background sync once online. */
    @Test
    public void recordingMadeOfflineIsSentWhenOnline() throws Exception {
        RecordTemperatureActivity screen = temperatureScreen("Automatic");
        ConnectivityManager connectivity = screen.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network and the server stopped, the upload cannot succeed, so the
        // recording has to stay local.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        server.stop();

        Activity prompt = scan(screen, ANN);
        enterReading(prompt, "98.6");
        App.returnResult(screen, prompt);
        // SyncDate stays 0 for a row not yet uploaded, which recordings reports as unsynced.
        assertEquals(Arrays.asList("100001 1 98.6 unsynced"), recordings(screen));
        assertEquals("Recordings not yet synced: 1", App.text(screen, R.id.record_temperature_unsynced_text));

        server.start();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Advances the main looper's clock by a minute so that work posted to it with a delay up
        // to then runs; the upload itself is then awaited, not assumed done.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1));
        App.waitFor(() -> recordings(screen).equals(Arrays.asList("100001 1 98.6 synced")));
        assertEquals(Arrays.asList("100001 1 98.6"), serverRecordings());
        App.waitFor(() -> screen.findViewById(R.id.record_temperature_unsynced_text).getVisibility() == View.GONE);
    }

    /** I1 manual mode and I3: Pass and Fail buttons decide; the screen lists the day's recordings and totals. */
    @Test
    public void manualRecordingsAreListedWithTodaysTotals() {
        RecordTemperatureActivity screen = temperatureScreen("Manual");
        Activity prompt = scan(screen, ANN);
        // Pass without a typed reading stores the reading as 0.0, as the rows checked below show.
        App.click(prompt, R.id.record_temperature_validate_prompt_pass_btn);
        App.returnResult(screen, prompt);
        prompt = scan(screen, BOB);
        App.type(prompt, R.id.record_temperature_validate_prompt_edit_text_temperature_reading, "99.1");
        App.click(prompt, R.id.record_temperature_validate_prompt_fail_btn);
        Activity failed = prompt;
        App.waitFor(() -> failed.findViewById(R.id.record_temperature_validate_prompt_continue_btn).getVisibility() == View.VISIBLE);
        App.click(prompt, R.id.record_temperature_validate_prompt_continue_btn);
        App.returnResult(screen, prompt);

        String last = App.text(screen, R.id.record_temperature_last_recording_text);
        assertTrue(last, last.endsWith("Bob Stone 99.1 FAILED"));
        assertEquals("Today: 2 screened, 1 passed, 1 failed", App.text(screen, R.id.record_temperature_totals_text));
        ListView recent = screen.findViewById(R.id.record_temperature_recent_list);
        assertEquals(2, recent.getAdapter().getCount());
        // Index 1 holds the first badge's recording, so the list shows the newest recording first.
        String first = recent.getAdapter().getItem(1).toString();
        assertTrue(first, first.endsWith("Ann Lee 0.0 PASSED"));
        assertEquals(Arrays.asList("100001 1 0.0", "100002 0 99.1"), serverRecordings());
    }

    /** The server moves the show's end into the past: the relaunched screen refuses a scan as ended. */
    @Test
    public void endedShowRefusesScans() {
        temperatureScreen("Automatic");
        // Moves the show's end three days back; 1000L makes the product a long before it is
        // subtracted from the current time.
        server.execute("UPDATE shows SET end_ms = ? WHERE event_id = 1001", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        // Relaunching from the launcher is expected to open the recording screen directly, now
        // with the changed end time.
        LaunchActivity launch = App.start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        RecordTemperatureActivity screen = App.next(launch);

        App.scan(screen, R.id.record_temperature_scan_btn, ANN);
        assertEquals(screen.getString(R.string.alert_msg_event_expired), App.message(App.dialog()));
        // The expired dialog takes the prompt's place: no activity is started and no row is
        // written.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(Collections.emptyList(), recordings(screen));
    }

    /** Joins the show and turns temperature recording on in its sessions DB, as the admin settings do. */
    private static RecordTemperatureActivity temperatureScreen(String passFailMode) {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        // 1001 is the event id whose sessions database file holds these settings; recordings and
        // the end-time update use the same id.
        SessionsDatabase db = new SessionsDatabase(page, IOUtils.getSessionsDbFile(page, 1001));
        RocSettings settings = db.GetSettings();
        settings.setTemperatureRecordingMode(true);
        settings.setTemperatureRecordingPassFailMode(passFailMode);
        db.UpdateSettings(settings);
        ActivityNavigator.gotoRecordTemperatureActivity(page, App.token(page));
        return App.next(page);
    }

    private static Activity scan(Activity screen, String badge) {
        App.scan(screen, R.id.record_temperature_scan_btn, badge);
        // The prompt is started asynchronously after the scan, so the test waits until a started
        // activity is queued before taking it.
        App.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return App.next(screen);
    }

    private static void enterReading(Activity prompt, String reading) {
        TextView input = prompt.findViewById(R.id.record_temperature_validate_prompt_edit_text_temperature_reading);
        input.setText(reading);
        // Setting the text alone does not submit; the Done editor action does, and App.idle then
        // runs the work it queues.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        App.idle();
    }

    private static List<String> recordings(Activity screen) {
        // printf('%.1f') renders 98.6 as 98.6 and a stored 0 as 0.0, and ORDER BY _id keeps the
        // order in which the scans were saved.
        return App.query(IOUtils.getSessionsDbFile(screen, 1001), "SELECT BadgeId || ' ' || Result || ' ' || "
                + "printf('%.1f', Reading) || CASE SyncDate WHEN 0 THEN ' unsynced' ELSE ' synced' END "
                + "FROM TemperatureRecordings ORDER BY _id");
    }

    private List<String> serverRecordings() {
        // Same layout as recordings but without the sync state, read from the server's temps table
        // in insertion order.
        return server.query("SELECT badge || ' ' || result || ' ' || printf('%.1f', reading) FROM temps ORDER BY id");
    }
}
