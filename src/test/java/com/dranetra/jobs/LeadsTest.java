/*
 * Drives the exhibitor's lead screens under Robolectric, with the TestServer rule as the backend.
 * Each test joins a show through showPage, then scans, looks up or types leads. It checks the text
 * on screen, the LEAD table of that show's database and, for syncing, the server's own tables. The
 * token field is shared state: column, setShowSetting, updateEvent, addLeads and reopen all read
 * it, so showPage, or another step that sets token, must run first. Settings and show data are
 * changed by writing straight into the databases, and reopen then relaunches the page.
 */
package com.dranetra.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.App;
import com.dranetra.R;
import com.dranetra.TestServer;
import com.dranetra.activities.DataBaseActivity;
import com.dranetra.activities.EditLeadActivity;
import com.dranetra.activities.EditNoteActivity;
import com.dranetra.activities.EventPageActivity;
import com.dranetra.activities.LeadPageActivity;
import com.dranetra.activities.ManualLeadActivity;
import com.dranetra.activities.SearchLeadsActivity;
import com.dranetra.activities.SessionsPageActivity;
import com.dranetra.utils.IOUtils;
import com.manateeworks.cameraDemo.ActivityCapture;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lead capture on the show page (jobs C1-C5) and the lead screens (D1-D3). */
@RunWith(RobolectricTestRunner.class)
public class LeadsTest {
    /**
     * A new server comes with each test instance; the shows joined below talk to it, and the sync
     * test queries its tables.
     */
    @Rule
    public TestServer server = new TestServer();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Token of the show last joined, set by showPage and by the restart test; it locates that
     * show's database file and its row in additional.db.
     */
    private String token;

    @Before
    public void enterShowAfresh() {
        // Camera permission is granted before every test, so the scan paths run with the
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void scanBadgeSavesLeadFromAttendeeList() throws Exception {
        EventPageActivity page = showPage("a1b2c3d4");
        // The badge text carries only an id and a name, so the company and title checked below can
        // only come from the show's attendee data.
        scan(page, "100001|Ann|Lee");
        Activity lead = App.next(page);
        App.idle();

        String shown = shown(lead);
        assertTrue(shown, shown.contains("Lead #1") && shown.contains("Northwind") && shown.contains("CTO"));
        // Exactly one row is expected, so the scan is saved once.
        assertEquals(Arrays.asList("100001"), column("_scan_code"));
        // The log file is named after the show, and the check looks for the badge id written as a
        // quoted CSV field.
        File log = new File(IOUtils.getAppLogDirectory(context), "Leads_Log_Spring Tech Expo.csv");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("\"100001\""));
    }

    @Test
    public void badgePriorityPicksBarcodeServerOrLocalSource() {
        EventPageActivity page = showPage("a1b2c3d4");
        // reopen relaunches the page after each change, so each scan is made with the
        // badge_priority value just written.
        setShowSetting("badge_priority", "1");
        page = scan(reopen(page), "100001|Zoe|Quinn");
        setShowSetting("badge_priority", "0");
        page = scan(reopen(page), "100002|Xavier|Yu");
        setShowSetting("badge_priority", "3");
        page = scan(reopen(page), "100077|Yan|Ray");
        // Worked trace: with 1 the barcode's first name Zoe is kept; with 0 badge 100002 is stored
        // as Bob, not the barcode's Xavier; with 3 badge 100077 is stored as Yan.
        assertEquals(Arrays.asList("Zoe", "Bob", "Yan"), column("FirstName"));

        setShowSetting("badge_priority", "4");
        scan(reopen(page), "100088|Kim|Lu");
        // With 4, badge 100088 gets the not-found alert and nothing is added to the three rows
        // saved above.
        assertDialog(R.string.alert_title_id_not_found);
        assertEquals(3, column("_scan_code").size());
    }

    @Test
    public void scanningStopsWhenShowEndedOrLeadCapReached() {
        EventPageActivity page = showPage("a1b2c3d4");
        // Ten leads are written straight into the LEAD table rather than scanned.
        addLeads(10, "");
        // With ten leads stored, renaming the show to "Spring Tech Demo" is expected to stop Scan
        // with the scanning-expired alert.
        updateEvent("name", "Spring Tech Demo");
        assertFalse(scannerOpens(reopen(page)));
        assertDialog(R.string.alert_title_scanning_expired);
        // 2 × 86,400,000 ms moves the end date 172,800,000 ms, two days, before now, so the show
        // counts as ended.
        updateEvent("end_date", System.currentTimeMillis() - 2 * 86400000L);
        assertFalse(scannerOpens(reopen(page)));
        assertDialog(R.string.alert_title_event_expired);

        // On the second show, nine stored leads still open the scanner, and a tenth makes the next
        // tap show the test-exhibitor alert instead.
        page = showPage("c3d4e5f6");
        addLeads(9, "");
        assertTrue(scannerOpens(page));
        addLeads(1, "");
        assertFalse(scannerOpens(page));
        assertDialog(R.string.alert_title_test_exhibitor_scanning_expired);
    }

    @Test
    public void showPageClosesWhenItsDatabaseIsMissingAfterARestart() throws Exception {
        SessionsPageActivity sessions = App.joinShow("a1b2c3d4", "Booth 12");
        App.leave(sessions);
        token = App.token(sessions);
        // The assertion also proves the file existed before the restart.
        assertTrue(IOUtils.getDbFile(context, token).delete());
        App.freshProcess();
        // The field is static, as setting it with a null target shows; clearing it means the
        // reopened page starts with no manager left from before the simulated restart.
        Field manager = DataBaseActivity.class.getDeclaredField("dataBaseManager");
        manager.setAccessible(true);
        manager.set(null, null);
        // With its database gone, the show page is expected to finish itself at once.
        assertTrue(reopen(sessions).isFinishing());
    }

    @Test
    public void lookupTypedBadgeIdOpensLead() {
        EventPageActivity page = showPage("a1b2c3d4");
        // A typed badge id is expected to give the same result as a scan: a saved lead whose page
        // shows the attendee's stored name and company.
        lookup(page, "100002");
        Activity lead = App.next(page);
        App.idle();

        String shown = shown(lead);
        assertTrue(shown, shown.contains("Lead #1") && shown.contains("Bob") && shown.contains("Contoso"));
        assertEquals(Arrays.asList("100002"), column("_scan_code"));
    }

    @Test
    public void lookupRefusesEmptyIdAndLocksAfterConsecutiveIds() {
        EventPageActivity page = showPage("a1b2c3d4");
        // A blank id is refused, and confirming that alert leads to the manual lead screen.
        lookup(page, " ");
        AlertDialog noId = assertDialog(R.string.alert_title_badge_id_not_entered);
        App.press(noId, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ManualLeadActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // Five ids in a row, 100001 to 100005, are all accepted and stored.
        for (int id = 100001; id <= 100005; id++) {
            lookup(page, String.valueOf(id));
        }
        // Worked trace: each further try with 100006 warns and counts the tries left down 3, 2, 1,
        // 0; the fifth is refused outright, so only the five earlier leads are in the table.
        for (int left = 3; left >= 0; left--) {
            lookup(page, "100006");
            AlertDialog warning = assertDialog(R.string.alert_title_consecutive_lead_search);
            assertEquals(context.getString(R.string.alert_msg_consecutive_lead_search, left), App.message(warning));
            App.press(warning, DialogInterface.BUTTON_POSITIVE);
        }
        lookup(page, "100006");
        assertDialog(R.string.alert_title_invalid_lead_search);
        assertEquals(5, column("_scan_code").size());
    }

    @Test
    public void consecutiveIdsAreRefusedAfterAnEarlierLookup() {
        EventPageActivity page = showPage("a1b2c3d4");
        // 100006 is looked up first, and then 100001 to 100005 form a run of five consecutive ids.
        for (String id : new String[]{"100006", "100001", "100002", "100003", "100004", "100005"}) {
            lookup(page, id);
        }
        // Looking up 100006 again continues that run and gets the warning, even though the same id
        // was accepted before the run.
        lookup(page, "100006");
        assertDialog(R.string.alert_title_consecutive_lead_search);
    }

    @Test
    public void manualLeadIsSavedWithGeneratedId() {
        EventPageActivity page = showPage("a1b2c3d4");
        menu(page, R.id.action_manual_lead);
        ManualLeadActivity manual = App.next(page);
        typeField(manual, "FirstName", "Dana");
        typeField(manual, "Company", "Acme");
        menu(manual, R.id.action_manual_lead_save);
        // Declining the business card photo prompt goes straight on to the saved lead's page.
        App.press(assertDialog(R.string.alert_title_business_card_photo), DialogInterface.BUTTON_NEGATIVE);
        Activity lead = App.next(manual);
        App.idle();

        String shown = shown(lead);
        // With no badge, the lead gets the generated code SST10000, which both the page and the
        // _scan_code column show.
        assertTrue(shown, shown.contains("Lead #1") && shown.contains("Acme") && shown.contains("SST10000"));
        assertEquals(Arrays.asList("SST10000"), column("_scan_code"));
        assertEquals(Arrays.asList("Acme"), column("Company"));
    }

    @Test
    public void showPageListsRecentLeadsAndSyncsThem() {
        EventPageActivity page = showPage("a1b2c3d4");
        // The recent-leads hint is visible while the show has no leads.
        assertEquals(View.VISIBLE, page.findViewById(R.id.event_page_recent_leads_hint_text).getVisibility());
        lookup(page, "100001");
        lookup(page, "100003");
        // Reopening rebuilds the page, so its cards list the two leads just saved.
        EventPageActivity shows = reopen(page);

        String shown = shown(shows);
        assertTrue(shown, shown.contains("Lead #1") && shown.contains("Lead #2") && shown.contains("Chloe"));
        // Both leads count as unsynced until the sync button is tapped; the wait ends when the
        // status reads "All leads synced", and the server then holds both rows.
        assertTrue(shown, shown.contains("2 unsynced leads"));
        App.click(shows, R.id.event_page_sync_btn);
        App.waitFor(() -> App.text(shows, R.id.event_page_recent_leads_status_text).equals("All leads synced"));

        assertEquals(2, server.query("SELECT scan_code FROM leads ORDER BY scan_code").size());
    }

    @Test
    public void searchListsMatchingLeadsAndAlertsOnBlank() {
        EventPageActivity page = showPage("a1b2c3d4");
        lookup(page, "100001");
        lookup(page, "100002");
        App.click(page, R.id.event_page_search_fab);
        SearchLeadsActivity search = App.next(page);
        ListView list = search.findViewById(R.id.search_leads_lead_list);
        // Before any search, the list holds every lead of the show.
        assertEquals(2, list.getAdapter().getCount());

        // Lowercase "contoso" still matches Bob's company Contoso, so the filter ignores case and
        // leaves one lead.
        App.type(search, R.id.search_leads_search_text, "contoso");
        App.click(search, R.id.search_leads_search);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        String shown = shown(App.next(search));
        assertTrue(shown, shown.contains("Bob"));

        // "zzz" matches nothing and shows the no-results view, while a query of only spaces is
        // refused with an alert instead of being run.
        App.type(search, R.id.search_leads_search_text, "zzz");
        App.click(search, R.id.search_leads_search);
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_leads_no_results).getVisibility());
        App.type(search, R.id.search_leads_search_text, "  ");
        App.click(search, R.id.search_leads_search);
        assertDialog(R.string.alert_title_search_leads_empty_search);
    }

    @Test
    public void searchListsEveryOneOfManyLeadsWithLongNotes() {
        EventPageActivity page = showPage("a1b2c3d4");
        // new String(new char[990]) is 990 NUL characters, each replaced by 'n', so all 2,500
        // leads carry a 990-character note, one under the 991 that the note screen refuses; the
        // list must still count every lead.
        addLeads(2500, new String(new char[990]).replace('\0', 'n'));
        App.click(page, R.id.event_page_search_fab);
        SearchLeadsActivity search = App.next(page);
        assertEquals(2500, ((ListView) search.findViewById(R.id.search_leads_lead_list)).getAdapter().getCount());
    }

    @Test
    public void leadPageStepsToNextAndPreviousLead() {
        EventPageActivity page = showPage("a1b2c3d4");
        lookup(page, "100001");
        lookup(page, "100003");
        // The page orders them #1 Ann (100001), #2 Chloe (100003) and #3 for 100005.
        lookup(page, "100005");
        LeadPageActivity lead = openCard(reopen(page), "Lead #2").get();
        assertTitle(lead, "Lead #2");
        assertTrue(shown(lead).contains("Chloe"));

        // Next from #2 gives #3, next again wraps round to #1, and previous from #1 wraps back to
        // #3.
        menu(lead, R.id.action_next_lead);
        assertTitle(lead, "Lead #3");
        menu(lead, R.id.action_next_lead);
        assertTitle(lead, "Lead #1");
        assertTrue(shown(lead).contains("Ann"));
        menu(lead, R.id.action_previous_lead);
        assertTitle(lead, "Lead #3");
    }

    @Test
    public void editedFieldIsSavedAndPendingSync() {
        EventPageActivity page = showPage("a1b2c3d4");
        lookup(page, "100001");
        // The controller is kept so the lead page can be paused and resumed after the edit screen
        // closes.
        ActivityController<LeadPageActivity> lead = openCard(reopen(page), "Lead #1");
        App.click(lead.get(), R.id.lead_page_edit_fab);
        EditLeadActivity edit = App.next(lead.get());
        typeField(edit, "Title", "VP Sales");
        menu(edit, R.id.action_edit_lead_save);
        assertTrue(edit.isFinishing());
        // Pausing and resuming plays the return from the edit screen, after which the page must
        // show the new title and the pending label.
        lead.pause().resume();
        App.idle();

        String shown = shown(lead.get());
        assertTrue(shown, shown.contains("VP Sales") && shown.contains(context.getString(R.string.activity_lead_page_pending)));
        assertEquals(Arrays.asList("VP Sales"), column("Title"));
        // A _sync_date of 0 marks the edited lead as waiting to be synced.
        assertEquals(Arrays.asList("0"), column("_sync_date"));
    }

    @Test
    public void noteIsSavedAndOverlongNoteRefused() {
        EventPageActivity page = showPage("a1b2c3d4");
        lookup(page, "100001");
        ActivityController<LeadPageActivity> lead = openCard(reopen(page), "Lead #1");
        App.click(lead.get(), R.id.lead_page_notes_btn_container);
        EditNoteActivity note = App.next(lead.get());

        // 991 characters is one more than the 990 the note screen accepts.
        App.type(note, R.id.edit_note_text, new String(new char[991]).replace('\0', 'x'));
        menu(note, R.id.action_edit_note_save);
        App.press(assertDialog(R.string.alert_title_note_too_long), DialogInterface.BUTTON_POSITIVE);
        assertFalse(note.isFinishing());
        // The refused note leaves the column empty and the note screen open.
        assertEquals(Arrays.asList(""), column("_note"));

        App.type(note, R.id.edit_note_text, "Call back Tuesday");
        menu(note, R.id.action_edit_note_save);
        assertTrue(note.isFinishing());
        lead.pause().resume();
        App.idle();
        assertTrue(shown(lead.get()).contains("Call back Tuesday"));
        assertEquals(Arrays.asList("Call back Tuesday"), column("_note"));
    }

    /** Joins the show with the code and opens its lead-retrieval page as ActivityNavigator does. */
    private EventPageActivity showPage(String code) {
        // Clearing started activities first lets App.next pick up the activity launched by this
        // call rather than one left from earlier.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity sessions = App.joinShow(code, "Booth 12");
        // The token is stored before reopen, which reads it from the field.
        token = App.token(sessions);
        return reopen(sessions);
    }

    private EventPageActivity reopen(Activity from) {
        shadowOf(from).clearNextStartedActivities();
        // The field's token is passed, not one taken from the given activity, so this opens the
        // show last joined.
        ActivityNavigator.gotoEnterEventActivity(from, token);
        return App.next(from);
    }

    /** Scan button, then the scanner stand-in with the badge text, whose result returns to the page. */
    private EventPageActivity scan(EventPageActivity page, String badge) {
        // The same page is returned so calls chain with reopen, as the badge priority test does;
        // App.idle lets pending work finish before the caller checks results.
        App.scan(page, R.id.event_page_scan_btn, badge);
        App.idle();
        return page;
    }

    /** Taps Scan and tells whether the scanner was started. */
    private boolean scannerOpens(EventPageActivity page) {
        // Cleared first so that only activities started by this tap are seen.
        shadowOf(page).clearNextStartedActivities();
        App.click(page, R.id.event_page_scan_btn);
        boolean opened = false;
        // The loop drains every intent started for a result, so another activity started alongside
        // cannot hide the scanner, and nothing is left for the next call.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(page).getNextStartedActivityForResult()) != null; ) {
            opened |= ActivityCapture.class.getName().equals(started.intent.getComponent().getClassName());
        }
        return opened;
    }

    private void menu(Activity activity, int itemId) {
        // A false result from clickMenuItem fails the test at the menu step rather than at a
        // later, less clear check.
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        App.idle();
    }

    private void lookup(EventPageActivity page, String badgeId) {
        // The Lookup button opens an alert with a badge_id field; the id is typed there and sent
        // with the positive button.
        App.click(page, R.id.event_page_lookup_id_btn);
        AlertDialog dialog = App.dialog();
        ((TextView) dialog.findViewById(R.id.badge_id)).setText(badgeId);
        App.press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private ActivityController<LeadPageActivity> openCard(EventPageActivity page, String title) {
        // Each child of the scroll layout may be a lead card; only children that have a title view
        // are compared.
        ViewGroup cards = page.findViewById(R.id.event_page_scrollview_layout);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            TextView cardTitle = card.findViewById(R.id.lead_cardview_text_lead_title);
            if (cardTitle != null && title.equals(cardTitle.getText().toString())) {
                // performClick returns true only when a click listener ran, so a card whose view
                // button does nothing fails here.
                assertTrue(card.findViewById(R.id.lead_cardview_btn_view_lead).performClick());
            }
        }
        App.idle();
        // The click only records an intent; building LeadPageActivity from it gives the test a
        // controller, and if several cards share the title only the first started intent is used.
        Intent intent = shadowOf(page).getNextStartedActivity();
        ActivityController<LeadPageActivity> lead = Robolectric.buildActivity(LeadPageActivity.class, intent).setup();
        App.idle();
        return lead;
    }

    private void typeField(Activity activity, String column, String value) {
        // Each field row is tagged with its LEAD column name, and its text box has the id
        // edit_text_item_field.
        TextView field = activity.getWindow().getDecorView().findViewWithTag(column).findViewById(R.id.edit_text_item_field);
        // The soft keyboard offers text keys only to a field that asks it for text.
        EditorInfo keyboard = new EditorInfo();
        field.onCreateInputConnection(keyboard);
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);
        field.setText(value);
    }

    private AlertDialog assertDialog(int titleId) {
        AlertDialog dialog = App.dialog();
        assertTrue(dialog.isShowing());
        // The dialog must still be showing, and its title must match the given string resource.
        assertEquals(context.getString(titleId), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private void assertTitle(LeadPageActivity lead, String title) {
        // Idling first lets the title change made by next or previous take effect before it is
        // read.
        App.idle();
        assertEquals(title, lead.getSupportActionBar().getTitle().toString());
    }

    /** The text of every visible view of the screen. */
    private static String shown(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // isShown also requires every ancestor to be visible, so text in hidden containers is left
        // out; each piece ends with a newline.
        if (view instanceof TextView && view.isShown()) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth first in their layout order, so the text follows the
            // order of the screen's views.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** One LEAD column, in the order the leads were stored. */
    private List<String> column(String name) {
        // The column name is spliced into the SQL, so it must be a real LEAD column; ordering by
        // _id gives the order of insertion.
        return App.query(IOUtils.getDbFile(context, token), "SELECT " + name + " FROM LEAD ORDER BY _id");
    }

    private void setShowSetting(String name, String value) {
        // A name with no row in SHOW_SETTINGS updates nothing and raises no error.
        App.execute(IOUtils.getDbFile(context, token), "UPDATE SHOW_SETTINGS SET value = ? WHERE name = ?", value, name);
    }

    /** Changes the joined show as the app stores it. */
    private void updateEvent(String column, Object value) {
        // The show is matched by its token in additional.db; as in column, the column name is
        // spliced into the SQL.
        App.execute(context.getDatabasePath("additional.db"), "UPDATE events SET " + column + " = ? WHERE token = ?",
                value, token);
    }

    private void addLeads(int count, String note) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(IOUtils.getDbFile(context, token).getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // New scan codes continue from the current row count: with nine leads stored, one more
        // gets "T9", so repeated calls never reuse a code this helper has written.
        int stored = (int) android.database.DatabaseUtils.queryNumEntries(db, "LEAD");
        // Every insert runs in one transaction that is committed by setTransactionSuccessful and
        // endTransaction, so even 2,500 rows are written in a single commit.
        db.beginTransaction();
        for (int i = 0; i < count; i++) {
            ContentValues lead = new ContentValues();
            lead.put("_scan_code", "T" + (stored + i));
            lead.put("_scan_timestamp", System.currentTimeMillis());
            // 0 marks each added lead as unsynced, the same value an edited lead gets.
            lead.put("_sync_date", 0);
            lead.put("_note", note);
            lead.put("_tote_bag", "");
            lead.put("_last_modified", System.currentTimeMillis());
            db.insert("LEAD", null, lead);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // The handle is closed before the app opens the same file again.
        db.close();
    }
}
