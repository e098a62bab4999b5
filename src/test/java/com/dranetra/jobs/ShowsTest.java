/*
 * Robolectric tests cover how the app routes a cold launch and how the gallery of joined shows
 * looks and behaves. Two tests start LaunchActivity with a launcher intent, answer the dialog it
 * raises with the positive button and check which sessions page opens. The third opens the home
 * screen from the sessions drawer and checks each gallery row's name, status, nickname and logo.
 * The offline flag lives in the "dranetra_preferences" file, and each show's local database file
 * is found through IOUtils.getDbFile and the show token.
 */
package com.dranetra.jobs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranetra.App;
import com.dranetra.R;
import com.dranetra.TestServer;
import com.dranetra.activities.SessionsPageActivity;
import com.dranetra.activities.home.HomeActivity;
import com.dranetra.activities.home.LaunchActivity;
import com.dranetra.utils.IOUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowsTest {
    @Rule
    public TestServer server = new TestServer();

    @Test
    public void launchOffersOnlineThenOpensCurrentShow() {
        // Two shows are joined, and the later one is held as "future", so the test can show that
        // launch opens the first show rather than the last one joined.
        App.joinShow("a1b2c3d4", "Booth 12");
        SessionsPageActivity future = App.joinShow("c3d4e5f6", "Booth 12");
        // commit() writes the offline flag synchronously, so it is already stored when launch
        // reads it.
        future.getSharedPreferences("dranetra_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("offline_mode", true).commit();

        LaunchActivity launch = App.start(LaunchActivity.class, launcherIntent());
        AlertDialog prompt = App.dialog();
        assertEquals(launch.getString(R.string.alert_msg_offline_mode), App.message(prompt));
        // Accepting the offline prompt opens the current show's page and turns the flag off; the
        // default of true in getBoolean makes a missing key fail the check as well.
        App.press(prompt, DialogInterface.BUTTON_POSITIVE);
        SessionsPageActivity page = App.next(launch);
        assertEquals("Spring Tech Expo", page.getSupportActionBar().getTitle());
        assertFalse(page.getSharedPreferences("dranetra_preferences", Context.MODE_PRIVATE)
                .getBoolean("offline_mode", true));
    }

    @Test
    public void missingShowDatabaseIsDownloadedAgainOnLaunch() {
        SessionsPageActivity joined = App.joinShow("a1b2c3d4", "Booth 12");
        // The show is left first and its database file is deleted; asserting on delete() proves
        // the file existed.
        App.leave(joined);
        File db = IOUtils.getDbFile(joined, App.token(joined));
        assertTrue(db.delete());

        LaunchActivity launch = App.start(LaunchActivity.class, launcherIntent());
        AlertDialog missing = App.dialog();
        assertEquals(launch.getString(R.string.alert_msg_db_not_found), App.message(missing));
        // Accepting the "database not found" prompt downloads the show again, and the new file has
        // 6 attendee rows.
        App.press(missing, DialogInterface.BUTTON_POSITIVE);
        SessionsPageActivity page = App.next(launch);
        assertEquals("Spring Tech Expo", page.getSupportActionBar().getTitle());
        assertEquals(6, App.queryLong(db, "SELECT COUNT(*) FROM ATTENDEE"));
    }

    @Test
    public void allShowsListsStatusAndLogosAndOpensTappedShow() {
        App.joinShow("a1b2c3d4", "Booth 12");
        SessionsPageActivity page = App.joinShow("c3d4e5f6", "Kiosk 2");
        // Position 2 of the sessions drawer opens the home screen, whose gallery is populated so
        // its rows can be read.
        shadowOf((ListView) page.findViewById(R.id.sessions_page_left_drawer)).performItemClick(2);
        HomeActivity home = App.next(page);
        ListView gallery = home.findViewById(R.id.layout_home_shows_gallery);
        shadowOf(gallery).populateItems();

        assertEquals(2, gallery.getAdapter().getCount());
        // The rows come in join order, each with its own status string and the nickname given when
        // it was joined.
        assertRow(gallery.getChildAt(0), "Spring Tech Expo", home.getString(R.string.adapter_show_gallery_event_current), "Booth 12");
        assertRow(gallery.getChildAt(1), "Autumn Medical Forum", home.getString(R.string.adapter_show_gallery_event_future), "Kiosk 2");
        // Logos load later than the rows, so the test waits until both image views hold bitmap
        // drawables.
        App.waitFor(() -> logo(gallery.getChildAt(0)) instanceof BitmapDrawable
                && logo(gallery.getChildAt(1)) instanceof BitmapDrawable);

        // Clicking the contractor logo starts an activity whose data is the contractor's web
        // address.
        App.click(home, R.id.layout_home_contractor_logo);
        Intent contractor = shadowOf(home).getNextStartedActivity();
        assertEquals("https://www.example.com/forum-services", contractor.getDataString());

        // Tapping the first row opens that show's sessions page.
        shadowOf(gallery).performItemClick(0);
        SessionsPageActivity opened = App.next(home);
        assertEquals("Spring Tech Expo", opened.getSupportActionBar().getTitle());
    }

    private static Intent launcherIntent() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent a home-screen icon sends.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static void assertRow(View row, String name, String status, String nickname) {
        assertEquals(name, ((TextView) row.findViewById(R.id.show_gallery_show_name)).getText().toString());
        assertEquals(status, ((TextView) row.findViewById(R.id.show_gallery_show_status)).getText().toString());
        assertEquals(nickname, ((TextView) row.findViewById(R.id.show_gallery_profile)).getText().toString());
    }

    private static Object logo(View row) {
        return ((ImageView) row.findViewById(R.id.show_gallery_logo)).getDrawable();
    }
}
