package com.dranetra.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.dranetra.db.SessionsDatabase;
import com.dranetra.entities.RocSettings;
import com.dranetra.utils.IOUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TemperatureRecordingTest {
    private static final String ANN = "100001|Ann|Lee|Northwind";
    private static final String BOB = "100002|Bob|Stone|Contoso";

    @Rule
    public TestServer server = new TestServer();

    private Process restartedServer;

    /** Lets the stand-in media player play the failure tone. */
    @Before
    public void playSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void stopRestartedServer() {
        if (restartedServer != null) {
            restartedServer.destroy();
        }
    }

    /** I1: in automatic mode a reading below the threshold passes, one above fails after Continue. */
    @Test
    public void automaticModePassesOrFailsByThreshold() {
        RecordTemperatureActivity screen = temperatureScreen("Automatic");
        Activity prompt = scan(screen, ANN);
        assertEquals("Ann Lee", text(prompt, R.id.record_temperature_validate_prompt_attendee_text));
        enterReading(prompt, "98.6");
        returnResult(screen, prompt);

        prompt = scan(screen, BOB);
        enterReading(prompt, "120");
        assertEquals("Invalid Range", ((TextInputLayout) prompt.findViewById(
                R.id.record_temperature_validate_prompt_input_layout_temperature_reading)).getError().toString());
        assertFalse(prompt.isFinishing());
        enterReading(prompt, "101.0");
        Activity failed = prompt;
        App.waitFor(() -> failed.findViewById(R.id.record_temperature_validate_prompt_continue_btn).getVisibility() == View.VISIBLE);
        assertTrue(text(prompt, R.id.record_temperature_validate_prompt_progress_text).startsWith("Temperature Screening Failed."));
        App.click(prompt, R.id.record_temperature_validate_prompt_continue_btn);
        returnResult(screen, prompt);

        assertEquals(Arrays.asList("100001 1 98.6 synced", "100002 0 101.0 synced"), recordings(screen));
        assertEquals(Arrays.asList("100001 1 98.6", "100002 0 101.0"), serverRecordings());
    }

    /** I2: a recording that could not be uploaded is sent by the background sync once online. */
    @Test
    public void recordingMadeOfflineIsSentWhenOnline() throws Exception {
        RecordTemperatureActivity screen = temperatureScreen("Automatic");
        ConnectivityManager connectivity = screen.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        stopServer();

        Activity prompt = scan(screen, ANN);
        enterReading(prompt, "98.6");
        returnResult(screen, prompt);
        assertEquals(Arrays.asList("100001 1 98.6 unsynced"), recordings(screen));
        assertEquals("Recordings not yet synced: 1", text(screen, R.id.record_temperature_unsynced_text));

        restartServer();
        shadowOf(connectivity).setActiveNetworkInfo(network);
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
        App.click(prompt, R.id.record_temperature_validate_prompt_pass_btn);
        returnResult(screen, prompt);
        prompt = scan(screen, BOB);
        App.type(prompt, R.id.record_temperature_validate_prompt_edit_text_temperature_reading, "99.1");
        App.click(prompt, R.id.record_temperature_validate_prompt_fail_btn);
        Activity failed = prompt;
        App.waitFor(() -> failed.findViewById(R.id.record_temperature_validate_prompt_continue_btn).getVisibility() == View.VISIBLE);
        App.click(prompt, R.id.record_temperature_validate_prompt_continue_btn);
        returnResult(screen, prompt);

        String last = text(screen, R.id.record_temperature_last_recording_text);
        assertTrue(last, last.endsWith("Bob Stone 99.1 FAILED"));
        assertEquals("Today: 2 screened, 1 passed, 1 failed", text(screen, R.id.record_temperature_totals_text));
        ListView recent = screen.findViewById(R.id.record_temperature_recent_list);
        assertEquals(2, recent.getAdapter().getCount());
        String first = recent.getAdapter().getItem(1).toString();
        assertTrue(first, first.endsWith("Ann Lee 0.0 PASSED"));
        assertEquals(Arrays.asList("100001 1 0.0", "100002 0 99.1"), serverRecordings());
    }

    /** Joins the show and turns temperature recording on in its sessions DB, as the admin settings do. */
    private static RecordTemperatureActivity temperatureScreen(String passFailMode) {
        SessionsPageActivity page = App.joinShow("a1b2c3d4", "Door 1");
        SessionsDatabase db = new SessionsDatabase(page, IOUtils.getSessionsDbFile(page, 1001));
        RocSettings settings = db.GetSettings();
        settings.setTemperatureRecordingMode(true);
        settings.setTemperatureRecordingPassFailMode(passFailMode);
        db.UpdateSettings(settings);
        ActivityNavigator.gotoRecordTemperatureActivity(page, page.getIntent().getStringExtra("DataBaseToken"));
        return App.next(page);
    }

    private static Activity scan(Activity screen, String badge) {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        App.click(screen, R.id.record_temperature_scan_btn);
        Intent capture = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("result", badge.getBytes(StandardCharsets.UTF_8)));
        App.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return App.next(screen);
    }

    private static void enterReading(Activity prompt, String reading) {
        TextView input = prompt.findViewById(R.id.record_temperature_validate_prompt_edit_text_temperature_reading);
        input.setText(reading);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        App.idle();
    }

    private static void returnResult(Activity screen, Activity prompt) {
        App.waitFor(prompt::isFinishing);
        shadowOf(screen).receiveResult(prompt.getIntent(), shadowOf(prompt).getResultCode(),
                shadowOf(prompt).getResultIntent());
        App.idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> recordings(Activity screen) {
        return query(IOUtils.getSessionsDbFile(screen, 1001), "SELECT BadgeId || ' ' || Result || ' ' || "
                + "printf('%.1f', Reading) || CASE SyncDate WHEN 0 THEN ' unsynced' ELSE ' synced' END "
                + "FROM TemperatureRecordings ORDER BY _id");
    }

    private List<String> serverRecordings() {
        return query(new File(server.getDataDir(), "state.sqlite"),
                "SELECT badge || ' ' || result || ' ' || printf('%.1f', reading) FROM temps ORDER BY id");
    }

    private static List<String> query(File file, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        } finally {
            db.close();
        }
        return rows;
    }

    /** Ends this test's server stand-in (a child of the test JVM that serves its data directory). */
    private void stopServer() {
        String data = server.getDataDir().getPath();
        ProcessHandle.current().children()
                .filter(p -> p.info().arguments().map(a -> Arrays.asList(a).contains(data)).orElse(false))
                .forEach(p -> {
                    p.destroy();
                    p.onExit().join();
                });
    }

    /** Starts the server stand-in again on the same port and state. */
    private void restartServer() throws Exception {
        int port = android.net.Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_base_url)).getPort();
        restartedServer = new ProcessBuilder("python3", "stubs/server/server.py", "--port", String.valueOf(port),
                "--data", server.getDataDir().getPath()).redirectErrorStream(true)
                .redirectOutput(new File(server.getDataDir(), "server2.log")).start();
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server stand-in did not restart");
    }
}
