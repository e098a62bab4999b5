/*
 * Robolectric tests follow leads, tags and pictures between the device and the TestServer. They
 * cover the quick sync on the show page, the background sync when a lead page is reopened, the
 * full database sync screen with its 202 waits and errors, the update notification, the repair of
 * a damaged database, and emailing leads. showPage builds the show page from the intent that
 * ActivityNavigator produces. capture and captureAndLeave enter a badge id and handle the lead
 * page that opens, and takePhoto stands in for the camera. Results are read on both sides: server
 * tables through server queries and the log through served, and the device through its database
 * file from IOUtils.getDbFile. The tests treat a server_id of -1 as a row not yet on the server.
 */
package com.dranetra.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.App;
import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.TestServer;
import com.dranetra.activities.EventPageActivity;
import com.dranetra.activities.SessionsPageActivity;
import com.dranetra.activities.home.LaunchActivity;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.MediaUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * A new TestServer for each test, because JUnit creates a new instance for every test.
     */
    @Rule
    public TestServer server = new TestServer();

    @Test
    public void syncNowFromShowPageSendsOfflineLeads() {
        ActivityController<EventPageActivity> show = showPage(App.joinShow("a1b2c3d4", "Booth 12"));
        EventPageActivity page = show.get();
        // Both leads are captured offline, so they stay only in the local database.
        App.setOnline(false);
        captureAndLeave(page, "100001");
        captureAndLeave(page, "100002");
        // Position 8 of the show page drawer opens the qualifiers editor, where a "Call back" tag
        // is added offline before going back.
        shadowOf((ListView) page.findViewById(R.id.event_page_left_drawer)).performItemClick(8);
        Activity qualifiers = App.next(page);
        App.type(qualifiers, R.id.edit_qualifiers_new_qualifier, "Call back");
        App.click(qualifiers, R.id.edit_qualifiers_new_qualifier_btn);
        qualifiers.onBackPressed();
        App.idle();
        // The show page goes through pause and resume, and the idle that follows lets it reload
        // its data.
        show.pause().resume();
        App.idle();
        TextView status = page.findViewById(R.id.event_page_recent_leads_status_text);
        // A sync pressed while offline leaves both leads counted as unsynced.
        App.click(page, R.id.event_page_sync_btn);
        assertEquals("2 unsynced leads", status.getText().toString());
        App.setOnline(true);

        // The online sync sends both leads and the new tag; afterwards every local lead has a sync
        // date and no local tag still has server_id -1.
        App.click(page, R.id.event_page_sync_btn);

        assertEquals("All leads synced", status.getText().toString());
        assertEquals(2, server.queryLong("SELECT COUNT(*) FROM leads WHERE device_id = ? AND sync_date > 0", page.getUniqueDeviceId()));
        assertEquals(1, server.queryLong("SELECT COUNT(*) FROM tags WHERE name = ?", "Call back"));
        File db = IOUtils.getDbFile(page, App.token(page));
        assertEquals(2, App.queryLong(db, "SELECT COUNT(*) FROM LEAD WHERE _sync_date > ?", "0"));
        assertEquals(0, App.queryLong(db, "SELECT COUNT(*) FROM TAG WHERE server_id = ?", "-1"));
    }

    @Test
    public void leadPageSyncsLeadsAndPicturesInTheBackground() throws Exception {
        // A missing picture file then decodes to no bitmap, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ActivityController<EventPageActivity> show = showPage(App.joinShow("a1b2c3d4", "Booth 12"));
        EventPageActivity page = show.get();
        // A lead with one photo is captured offline, so the picture row keeps server_id -1.
        App.setOnline(false);
        Activity lead = capture(page, "100001");
        takePhoto(lead);
        lead.onBackPressed();
        App.idle();
        assertTrue(lead.isFinishing());
        File db = IOUtils.getDbFile(page, App.token(page));
        assertEquals(1, App.queryLong(db, "SELECT COUNT(*) FROM PICTURE WHERE server_id = ?", "-1"));
        App.setOnline(true);
        // Back online, the show page is resumed; the test expects the lead and picture to be sent
        // only when the lead page is reopened.
        show.pause().resume();
        App.idle();

        App.click(page, R.id.lead_cardview_btn_view_lead);
        Activity reopened = App.next(page);

        // The lead now has a sync date, the picture has a server id, and the server has exactly
        // one picture for the badge.
        assertEquals(1, App.queryLong(db, "SELECT COUNT(*) FROM LEAD WHERE _sync_date > ?", "0"));
        assertEquals(1, App.queryLong(db, "SELECT COUNT(*) FROM PICTURE WHERE server_id > ?", "0"));
        assertEquals(1, server.queryLong("SELECT COUNT(*) FROM pictures WHERE scan_code = ?", "100001"));

        // The photo's file is gone from the device: the gallery downloads it again.
        assertTrue(new File(App.query(db, "SELECT pic FROM PICTURE").get(0)).delete());
        // The contact dialog's photo row opens the gallery, and asking its adapter for the first
        // view makes it fetch the missing file; after idling, the file is non-empty.
        App.click(reopened, R.id.lead_page_contact_btn_container);
        App.dialog().findViewById(R.id.lead_page_contacts_photo_layout).performClick();
        AdapterView<?> gallery = App.next(reopened).findViewById(R.id.photos_photo_gallery);
        gallery.getAdapter().getView(0, null, gallery);
        App.idle();
        assertTrue(new File(App.query(db, "SELECT pic FROM PICTURE").get(0)).length() > 0);
        // Leaving the lead page must still finish it after the background work has run.
        reopened.onBackPressed();
        App.idle();
        assertTrue(reopened.isFinishing());
    }

    /** A picture whose upload failed in a full sync is sent by the lead page's next sync. */
    @Test
    public void pictureLeftByFailedFullSyncIsSentLater() throws Exception {
        ActivityController<EventPageActivity> show = showPage(App.joinShow("a1b2c3d4", "Booth 12"));
        EventPageActivity page = show.get();
        // The lead and photo are made offline, then a quick sync runs online.
        App.setOnline(false);
        Activity lead = capture(page, "100001");
        takePhoto(lead);
        lead.onBackPressed();
        App.idle();
        App.setOnline(true);
        App.click(page, R.id.event_page_sync_btn);
        // With the server stopped, the full sync from position 10 of the drawer fails with the
        // general connection error.
        server.stop();
        shadowOf((ListView) page.findViewById(R.id.event_page_left_drawer)).performItemClick(10);
        Activity sync = App.next(page);
        App.click(sync, R.id.sync_database_sync_btn);
        assertEquals(sync.getString(R.string.alert_msg_connection_error_general), App.message(App.dialog()));

        // With the server back, reopening and leaving the lead page leaves exactly one picture for
        // the badge on the server, so the retry creates no duplicate.
        server.start();
        show.pause().resume();
        App.idle();
        App.click(page, R.id.lead_cardview_btn_view_lead);
        App.next(page).onBackPressed();
        App.idle();
        assertEquals(1, server.queryLong("SELECT COUNT(*) FROM pictures WHERE scan_code = ?", "100001"));
    }

    @Test
    public void fullSyncUploadsLeadsAndDownloadsThemBackAfterA202() {
        EventPageActivity page = showPage(App.joinShow("a1b2c3d4", "Booth 12")).get();
        App.setOnline(false);
        captureAndLeave(page, "100001");
        App.setOnline(true);
        shadowOf((ListView) page.findViewById(R.id.event_page_left_drawer)).performItemClick(10);
        Activity sync = App.next(page);
        TextView version = sync.findViewById(R.id.sync_database_version);
        // The sync screen starts by showing the local database version of 1.
        assertEquals("1", version.getText().toString());
        // Raising the server version and setting db_ready_ms 4000 ms ahead makes the test expect
        // the database POST to be answered with 202 until that time.
        server.execute("UPDATE shows SET version = version + 1, db_ready_ms = ? WHERE token = ?",
                System.currentTimeMillis() + 4000, App.token(page));

        App.click(sync, R.id.sync_database_sync_btn);

        TextView hint = sync.findViewById(R.id.sync_database_hint);
        // The test waits for the "Sync done" hint; by then the version reads 2, the log has at
        // least one 202, and the lead exists once on the server and is marked synced locally.
        App.waitFor(() -> hint.getText().toString().startsWith("Sync done"));
        assertEquals("2", version.getText().toString());
        assertTrue(served("\"POST /database HTTP/1.1\" 202") >= 1);
        assertEquals(1, server.queryLong("SELECT COUNT(*) FROM leads WHERE scan_code = ?", "100001"));
        assertEquals(1, App.queryLong(IOUtils.getDbFile(page, App.token(page)),
                "SELECT COUNT(*) FROM LEAD WHERE _scan_code = ? AND _sync_date > 0", "100001"));
    }

    @Test
    public void fullSyncReportsServerErrorsAndKeepsLocalDb() {
        EventPageActivity page = showPage(App.joinShow("a1b2c3d4", "Booth 12")).get();
        captureAndLeave(page, "100001");
        shadowOf((ListView) page.findViewById(R.id.event_page_left_drawer)).performItemClick(10);
        Activity sync = App.next(page);
        File db = IOUtils.getDbFile(page, App.token(page));

        // Once the server's leads are deleted, a full sync fails with the database sync error and
        // the local lead is kept.
        server.execute("DELETE FROM leads");
        App.click(sync, R.id.sync_database_sync_btn);
        assertEquals(sync.getString(R.string.alert_msg_db_sync_error), App.message(App.dialog()));
        assertEquals(1, App.queryLong(db, "SELECT COUNT(*) FROM LEAD WHERE _scan_code = ?", "100001"));

        // A db_ready_ms of Long.MAX_VALUE means the database is never ready, so every POST gets a
        // 202.
        server.execute("UPDATE shows SET db_ready_ms = ?", Long.MAX_VALUE);
        App.click(sync, R.id.sync_database_sync_btn);
        // The test waits for the log to reach 2, 3 and then 4 answers of 202; wanted copies the
        // loop variable because a lambda can only capture an effectively final local.
        for (int answers = 2; answers <= 4; answers++) {
            int wanted = answers;
            App.waitFor(() -> served("\"POST /database HTTP/1.1\" 202") >= wanted);
        }
        App.waitFor(() -> sync.getString(R.string.alert_msg_db_not_prepared).equals(App.message(App.dialog())));
        // Once the "not prepared" message is showing, the log holds exactly 4 answers of 202, so
        // no further POST followed.
        assertEquals(4, served("\"POST /database HTTP/1.1\" 202"));

        // With no activations on the server, the sync fails with the invalid app version message
        // and the local lead is still there.
        server.execute("DELETE FROM activations");
        App.click(sync, R.id.sync_database_sync_btn);
        assertEquals(sync.getString(R.string.alert_msg_app_version_invalid), App.message(App.dialog()));
        assertEquals(1, App.queryLong(db, "SELECT COUNT(*) FROM LEAD WHERE _scan_code = ?", "100001"));
    }

    @Test
    public void showPageNotifiesDbUpdateAndRepairsCorruptDb() {
        SessionsPageActivity sessions = App.joinShow("a1b2c3d4", "Booth 12");
        // The server version is raised before the show page opens, so the page is expected to post
        // the update notification with id 99.
        server.execute("UPDATE shows SET version = version + 1 WHERE token = ?", App.token(sessions));
        showPage(sessions);

        NotificationManager notifications = (NotificationManager) sessions.getSystemService(Context.NOTIFICATION_SERVICE);
        App.waitFor(() -> shadowOf(notifications).getNotification(99) != null);
        Notification update = shadowOf(notifications).getNotification(99);
        assertEquals("New data is available for Spring Tech Expo.", shadowOf(update).getContentText().toString());
        // Tapping the notification opens LaunchActivity.
        Intent tap = shadowOf(update.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), tap.getComponent().getClassName());

        File db = IOUtils.getDbFile(sessions, App.token(sessions));
        // Dropping TAG_VALUE damages the local database, so reopening the page raises "Show Data
        // Damaged".
        App.execute(db, "DROP TABLE TAG_VALUE");
        showPage(sessions);
        AlertDialog corrupt = App.dialog();
        assertEquals("Show Data Damaged", shadowOf(corrupt).getTitle().toString());
        // Accepting the dialog rebuilds the database: TAG_VALUE has rows again, and the stored
        // version is 2, matching the server version raised earlier.
        App.press(corrupt, DialogInterface.BUTTON_POSITIVE);

        assertTrue(App.queryLong(db, "SELECT COUNT(*) FROM TAG_VALUE WHERE tag_id > ?", "0") > 0);
        assertEquals(2, ((ETApplication) sessions.getApplication()).getAdditionalDataBaseHelper()
                .getEventDBVersion(App.token(sessions)));
    }

    @Test
    public void emailLeadsRefusesBadAddressThenSendsFileThroughServer() throws Exception {
        EventPageActivity page = showPage(App.joinShow("a1b2c3d4", "Booth 12")).get();
        captureAndLeave(page, "100001");
        // The server writes each sent email as a folder in this outbox.
        File outbox = new File(server.getDataDir(), "outbox");

        // "me@x" is rejected as an invalid email, and a valid address with no attachment format
        // raises "No Format Selected"; the outbox stays empty in both cases.
        emailLeads(page, "me@x", true);
        assertEquals("Invalid E-mail", shadowOf(App.dialog()).getTitle().toString());
        emailLeads(page, "ann+leads@example.org", false);
        assertEquals("No Format Selected", shadowOf(App.dialog()).getTitle().toString());
        assertEquals(0, outbox.list().length);

        // A valid address with the attachment chosen creates one outbox folder holding
        // message.json and a CSV named after the show, which contains the badge and the lead's
        // name.
        emailLeads(page, "sales.team@acme-corp.org", true);
        assertEquals("E-mail Sent", shadowOf(App.dialog()).getTitle().toString());
        File[] sent = outbox.listFiles();
        assertEquals(1, sent.length);
        String message = new String(Files.readAllBytes(new File(sent[0], "message.json").toPath()));
        assertTrue(message.contains("\"to\": \"sales.team@acme-corp.org\""));
        String csv = new String(Files.readAllBytes(new File(sent[0], "Leads_Spring Tech Expo.csv").toPath()));
        assertTrue(csv.contains("\"100001\"") && csv.contains("\"Ann\""));
    }

    private static void emailLeads(EventPageActivity page, String recipient, boolean attachment) {
        // Position 7 of the drawer opens the email dialog; the negative button is the one that
        // sends in this dialog.
        shadowOf((ListView) page.findViewById(R.id.event_page_left_drawer)).performItemClick(7);
        AlertDialog email = App.dialog();
        ((TextView) email.findViewById(R.id.email_leads_alert_recipient)).setText(recipient);
        ((RadioButton) email.findViewById(R.id.email_leads_alert_attachment)).setChecked(attachment);
        App.press(email, DialogInterface.BUTTON_NEGATIVE);
    }

    private int served(String request) {
        try {
            // The test counts how often the exact request text appears in server.log, with
            // Pattern.quote so the quotes and slashes match literally. A limit of -1 keeps
            // trailing empty pieces, so for "aXbX" split on "X" the pieces are ["a","b",""] and
            // the count is 3 - 1 = 2.
            String log = new String(Files.readAllBytes(new File(server.getDataDir(), "server.log").toPath()));
            return log.split(Pattern.quote(request), -1).length - 1;
        } catch (IOException e) {
            // The IOException becomes an AssertionError, so callers, including the waitFor
            // lambdas, need not handle a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Opens the show page with the intent the app's navigator builds, keeping its controller. */
    private static ActivityController<EventPageActivity> showPage(Activity from) {
        // Robolectric records the intent that the navigator starts, and the test builds it into a
        // controller that it keeps for later pause and resume.
        ActivityNavigator.gotoEnterEventActivity(from, App.token(from));
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<EventPageActivity> controller = Robolectric.buildActivity(EventPageActivity.class, intent).setup();
        App.idle();
        return controller;
    }

    /** Types a badge id into the show page's look-up; returns the lead page that opens. */
    private static Activity capture(EventPageActivity page, String badge) {
        App.click(page, R.id.event_page_lookup_id_btn);
        AlertDialog lookup = App.dialog();
        ((TextView) lookup.findViewById(R.id.badge_id)).setText(badge);
        // Accepting the look-up dialog starts the lead page, which App.next returns.
        App.press(lookup, DialogInterface.BUTTON_POSITIVE);
        return App.next(page);
    }

    /** Takes a photo from the lead page's contact dialog, as the camera app would, and leaves the photos. */
    private static void takePhoto(Activity lead) throws IOException {
        App.click(lead, R.id.lead_page_contact_btn_container);
        App.dialog().findViewById(R.id.lead_page_contacts_photo_layout).performClick();
        Activity photos = App.next(lead);
        // CAMERA is granted before the new-photo action, and that action's activity-for-result
        // intent is captured in place of a real camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(photos).clickMenuItem(R.id.action_photos_new);
        Intent camera = shadowOf(photos).getNextStartedActivityForResult().intent;
        // A small 64×48 JPEG is written to the temp file that the app expects the camera to fill;
        // the result is then delivered with RESULT_OK and no data.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", MediaUtils.getTempPhotoFile(photos));
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
        App.idle();
        photos.onBackPressed();
    }

    private static void captureAndLeave(EventPageActivity page, String badge) {
        Activity lead = capture(page, badge);
        lead.onBackPressed();
        App.idle();
        // The lead page must be finishing after back and idle, or the lead was not saved and
        // closed as expected.
        assertTrue(lead.isFinishing());
    }
}
