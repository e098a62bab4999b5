/*
 * Drives the lead page and the screens reached from it through Robolectric, against the TestServer
 * rule. Each test joins a show, opens the event page, looks up, scans or hand-enters a badge, and
 * then works the qualifier, survey, document, photo and contact screens. Open screens are kept on
 * a stack of activity controllers. push builds the activity that the front screen asked to start
 * and pauses the one below it. back and closed pop the front screen, require it to be finishing
 * and resume the next one. Checks read the UI, the app's event database or the server's tags
 * table.
 */
package com.dranetra.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.App;
import com.dranetra.R;
import com.dranetra.TestServer;
import com.dranetra.activities.DocumentsActivity;
import com.dranetra.activities.EditQualifiersActivity;
import com.dranetra.activities.EventPageActivity;
import com.dranetra.activities.LeadPageActivity;
import com.dranetra.activities.ManualLeadActivity;
import com.dranetra.activities.NewSurveyActivity;
import com.dranetra.activities.EditSurveyActivity;
import com.dranetra.activities.PhotosActivity;
import com.dranetra.activities.QualifiersActivity;
import com.dranetra.activities.SessionsPageActivity;
import com.dranetra.activities.SurveysActivity;
import com.manateeworks.cameraDemo.ActivityCapture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeadDetailsTest {
    @Rule
    public TestServer server = new TestServer();

    /** The screens opened so far, the one in front on top. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Null until eventPage() first joins the show; later calls in the same test reuse it.
     */
    private EventPageActivity eventPage;
    /**
     * Session token read after joining; eventDb uses it as the database file name, so it is set
     * only once eventPage() has run.
     */
    private String token;

    @Test
    public void tickedQualifierShowsOnLeadPage() {
        // back() resumes the lead page, and its qualifier field must then show the ticked tag.
        LeadPageActivity lead = lookupLead("100001");
        QualifiersActivity quals = open(R.id.lead_page_qualifiers_btn_container);
        find(quals, CheckBox.class, "Hot lead").performClick();
        back();
        assertEquals("Hot lead", App.text(lead, R.id.lead_page_qualifier_field));
    }

    @Test
    public void surveyAnswerShowsOnLeadPage() {
        // This test treats Budget as single choice: ticking the second answer must untick the
        // first. The lead page then lists the numbered question, with the answer on a line
        // starting " - ".
        LeadPageActivity lead = lookupLead("100001");
        SurveysActivity surveys = open(R.id.lead_page_survey_btn_container);
        find(surveys, CheckBox.class, "Under 10k").performClick();
        find(surveys, CheckBox.class, "Over 50k").performClick();
        assertFalse(find(surveys, CheckBox.class, "Under 10k").isChecked());
        back();
        find(lead, TextView.class, "1. Budget");
        find(lead, TextView.class, " - Over 50k");
    }

    @Test
    public void tooLongOpenCommentKeepsSurveyOpen() {
        lookupLead("100001");
        SurveysActivity surveys = open(R.id.lead_page_survey_btn_container);
        ((EditText) surveys.findViewById(R.id.edit_text_item_field)).setText(repeat('x', 991));
        surveys.onBackPressed();
        assertEquals(surveys.getString(R.string.alert_msg_note_too_long), App.message(App.dialog()));
        assertFalse(surveys.isFinishing());
    }

    @Test
    public void markedDocumentShowsOnLeadPage() {
        LeadPageActivity lead = lookupLead("100001");
        DocumentsActivity docs = open(R.id.lead_page_documents_btn_container);
        find(docs, CheckBox.class, "Product brochure").performClick();
        back();
        assertEquals("Product brochure", App.text(lead, R.id.lead_page_document_field));
    }

    @Test
    public void takeAndDeleteBusinessCardPhoto() throws Exception {
        lookupLead("100001");
        // Camera permission is granted before the photos screen is reached through the contacts
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PhotosActivity photos = contact(R.id.lead_page_contacts_photo_layout);
        AdapterView<?> gallery = photos.findViewById(R.id.photos_photo_gallery);
        // A camera app that reports OK but leaves its file empty: the save ends and nothing is kept.
        // (Robolectric decodes any file unless told that, as on a device, invalid data decodes to null.)
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(photos).clickMenuItem(R.id.action_photos_new);
        Intent camera = shadowOf(photos).getNextStartedActivityForResult().intent;
        // The output URI is opened for writing and nothing is written to it.
        photos.getContentResolver().openFileDescriptor((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w");
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, new Intent());
        App.idle();
        // After the failed save, no dialog is left showing and the gallery still has no entries.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, gallery.getAdapter().getCount());

        shadowOf(photos).clickMenuItem(R.id.action_photos_new);
        camera = shadowOf(photos).getNextStartedActivityForResult().intent;
        // The new-photo action hands the camera an ACTION_IMAGE_CAPTURE intent, and the picture is
        // expected at its EXTRA_OUTPUT URI.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes its picture to the file behind EXTRA_OUTPUT. Closing the descriptor
        // itself fails under Robolectric on Java 17 (java.io is not opened to it), so only the
        // stream over it is closed.
        ParcelFileDescriptor target = photos.getContentResolver().openFileDescriptor(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w");
        try (OutputStream out = new FileOutputStream(target.getFileDescriptor())) {
            // An 80 x 50 PNG is valid image data, so this time the save must keep exactly one
            // photo.
            Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, new Intent());
        App.idle();
        assertEquals(1, gallery.getAdapter().getCount());
        String path;
        // The kept photo is stored locally under the badge code. Its server_id must be -1, and its
        // pic column holds the path of a file that exists.
        try (Cursor row = eventDb().rawQuery("SELECT server_id, pic FROM PICTURE WHERE lead_scan_code = ?",
                new String[]{"100001"})) {
            assertTrue(row.moveToFirst());
            assertEquals(-1, row.getInt(0));
            path = row.getString(1);
        }
        assertTrue(new File(path).exists());

        // The current network info is kept in online so that it can be restored after the offline
        // attempt.
        ConnectivityManager network = photos.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, delete must show the delete-photo error and leave the file on
        // disk.
        shadowOf(network).setActiveNetworkInfo(null);
        shadowOf(photos).clickMenuItem(R.id.action_photos_delete);
        assertEquals(photos.getString(R.string.alert_msg_delete_photo_error), App.message(App.dialog()));
        assertTrue(new File(path).exists());

        // Back online, delete removes the gallery entry, the file and every PICTURE row.
        shadowOf(network).setActiveNetworkInfo(online);
        shadowOf(photos).clickMenuItem(R.id.action_photos_delete);
        App.idle();
        assertEquals(0, gallery.getAdapter().getCount());
        assertFalse(new File(path).exists());
        try (Cursor row = eventDb().rawQuery("SELECT id FROM PICTURE", null)) {
            assertEquals(0, row.getCount());
        }
    }

    @Test
    public void photoTapsBeforeTheLeadLoadsChangeNothing() {
        lookupLead("100001");
        // AsyncTask runnables are collected here instead of being run, so the photos screen opens
        // before its lead data has loaded.
        List<Runnable> loading = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        PhotosActivity photos = contact(R.id.lead_page_contacts_photo_layout);
        // Both taps must be handled without error while nothing is loaded: clickMenuItem and
        // performClick return true.
        assertTrue(shadowOf(photos).clickMenuItem(R.id.action_photos_delete));
        assertTrue(photos.findViewById(R.id.photos_right_arrow).performClick());
        App.inlineTasks();
        // The held loading tasks run only after the early taps, and the gallery must still be
        // empty afterwards.
        loading.forEach(Runnable::run);
        App.idle();
        assertEquals(0, ((AdapterView<?>) photos.findViewById(R.id.photos_photo_gallery)).getAdapter().getCount());
    }

    @Test
    public void contactLeadByEmailSmsCallAndContacts() throws Exception {
        LeadPageActivity lead = lookupLead("100001");
        contactAction(R.id.lead_page_contacts_email_layout);
        Intent email = shadowOf(lead).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"ann.lee@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Email from Show: Spring Tech Expo", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // An outside app handling ACTION_SENDTO for the smsto scheme is registered before the SMS
        // action is tried.
        installApp(Intent.ACTION_SENDTO, "smsto");
        contactAction(R.id.lead_page_contacts_sms_layout);
        AlertDialog sms = App.dialog();
        ((EditText) sms.findViewById(R.id.sms_message)).setText("Thanks for visiting");
        App.press(sms, DialogInterface.BUTTON_POSITIVE);
        Intent text = shadowOf(lead).getNextStartedActivity();
        // The send intent carries the lead's number, trimmed, as the scheme-specific part and the
        // typed text in sms_body.
        assertEquals("smsto", text.getScheme());
        assertEquals("+15145550101", text.getData().getSchemeSpecificPart().trim());
        assertEquals("Thanks for visiting", text.getStringExtra("sms_body"));

        // GSM telephony is reported so the phone action starts ACTION_DIAL; the next test turns
        // GSM and CDMA off to get the unable-to-call alert instead.
        shadowOf(lead.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, true);
        contactAction(R.id.lead_page_contacts_phone_layout);
        Intent dial = shadowOf(lead).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getScheme());
        assertEquals("+15145550101", dial.getData().getSchemeSpecificPart().trim());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // The Contacts provider is registered under the contacts authority, so the rows that the
        // add action inserts can be inspected afterwards.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contactAction(R.id.lead_page_contacts_add_layout);
        assertEquals(lead.getString(R.string.toast_contact_added, "Ann Lee"), ShadowToast.getTextOfLatestToast());
        assertTrue(contacts.rows.toString(), contacts.rows.stream().anyMatch(
                r -> "Ann Lee".equals(r.getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))));
    }

    @Test
    public void contactChecksRefuseMissingDataAndLimits() {
        // A hand-entered lead with only a company has no email, phone or name, so each contact
        // action must show its own alert and start nothing.
        LeadPageActivity acme = manualLead("Company", "Acme");
        contactAction(R.id.lead_page_contacts_email_layout);
        assertEquals(acme.getString(R.string.alert_msg_email_not_found), App.message(App.dialog()));
        contactAction(R.id.lead_page_contacts_sms_layout);
        // The SMS dialog is confirmed first; the missing-number alert appears only after that.
        App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(acme.getString(R.string.alert_msg_phone_number_not_found), App.message(App.dialog()));
        contactAction(R.id.lead_page_contacts_phone_layout);
        assertEquals(acme.getString(R.string.alert_msg_phone_number_not_found), App.message(App.dialog()));
        contactAction(R.id.lead_page_contacts_add_layout);
        assertEquals(acme.getString(R.string.alert_msg_contact_name_blank), App.message(App.dialog()));
        assertNull(shadowOf(acme).getNextStartedActivity());

        // Leaves the hand-entered lead so that badge 100001 can be looked up from the event page.
        back();
        LeadPageActivity ann = lookupLead("100001");
        contactAction(R.id.lead_page_contacts_sms_layout);
        AlertDialog sms = App.dialog();
        ((EditText) sms.findViewById(R.id.sms_message)).setText(repeat('x', 161));
        App.press(sms, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ann.getString(R.string.alert_msg_sms_max_length_exceeded), App.message(App.dialog()));
        shadowOf(ann.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, false);
        shadowOf(ann.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA, false);
        contactAction(R.id.lead_page_contacts_phone_layout);
        assertEquals(ann.getString(R.string.alert_msg_unable_to_make_call), App.message(App.dialog()));
        assertNull(shadowOf(ann).getNextStartedActivity());
    }

    @Test
    public void eachContactGetsOnlyItsOwnLeadsDetails() {
        // The show's badges carry no first name, and scanned badges are stored from their fields.
        server.execute("UPDATE meta SET badge_field = 0 WHERE column_name = 'FirstName'");
        // The show's settings text is rewritten in place so that its badge_priority value reads
        // "1".
        server.execute("UPDATE shows SET settings = replace(settings, '\"badge_priority\": \"3\"', '\"badge_priority\": \"1\"')");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        // Two badges are scanned in turn, each opening a lead page; the first page is closed again
        // so that the second lead's page is in front.
        App.scan(eventPage(), R.id.event_page_scan_btn, "100077|Yan|Ray");
        push(eventPage);
        back();
        App.scan(eventPage, R.id.event_page_scan_btn, "100001|Ann|Lee|Northwind|CTO|ann.lee@example.com");
        LeadPageActivity lead = push(eventPage);
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        contactAction(R.id.lead_page_contacts_add_layout);
        // After the in-front lead is added, the previous-lead menu item switches this page to the
        // first badge, which is then added too.
        shadowOf(lead).clickMenuItem(R.id.action_previous_lead);
        contactAction(R.id.lead_page_contacts_add_layout);
        // The first badge has no first name, so its toast shows only a leading space before the
        // last name.
        assertEquals(lead.getString(R.string.toast_contact_added, " Ray"), ShadowToast.getTextOfLatestToast());
        for (String ann : new String[]{"ann.lee@example.com", "Northwind"}) {
            // Each value of the second badge must be in the data1 column of exactly one inserted
            // row, so the earlier contact took none of them.
            assertEquals(ann, 1, contacts.rows.stream().filter(r -> ann.equals(r.getAsString("data1"))).count());
        }
    }

    @Test
    public void scanNextBadgeFromLeadPage() {
        LeadPageActivity ann = lookupLead("100001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(ann).clickMenuItem(R.id.action_scan);
        // The scan menu item finishes the lead page and starts the event page, which in turn
        // starts the scanner activity for a result.
        assertTrue(ann.isFinishing());
        EventPageActivity scanning = push(ann);
        Intent scanner = shadowOf(scanning).getNextStartedActivityForResult().intent;
        assertEquals(ActivityCapture.class.getName(), scanner.getComponent().getClassName());
        // The scanner returns the badge code as bytes under "result", and the event page then
        // opens that lead's page.
        shadowOf(scanning).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", "100002".getBytes()));
        LeadPageActivity bob = push(scanning);
        assertEquals("100002", bob.getIntent().getStringExtra("lead_id"));
        assertTrue(shows(bob, "Bob"));
    }

    @Test
    public void addHideAndUnhideQualifier() {
        lookupLead("100001");
        QualifiersActivity quals = open(R.id.lead_page_qualifiers_btn_container);
        EditQualifiersActivity edit = open(R.id.qualifiers_add_qualifier_text);
        App.type(edit, R.id.edit_qualifiers_new_qualifier, "Decision maker");
        App.click(edit, R.id.edit_qualifiers_new_qualifier_btn);
        back();
        assertTrue(shows(quals, "Decision maker"));
        // A newly added qualifier appears in the list, and the server has it with hidden flag 0.
        assertEquals(Integer.valueOf(0), serverTagHidden("Decision maker"));

        edit = open(R.id.qualifiers_add_qualifier_text);
        // Hiding sets the server flag to 1 and removes the qualifier from the list; the later
        // toggle of the same row unhides it.
        toggleRow(edit, R.id.edit_qualifiers_list, R.id.edit_qualifiers_item_hide, "Decision maker");
        back();
        assertFalse(shows(quals, "Decision maker"));
        assertEquals(Integer.valueOf(1), serverTagHidden("Decision maker"));

        edit = open(R.id.qualifiers_add_qualifier_text);
        toggleRow(edit, R.id.edit_qualifiers_list, R.id.edit_qualifiers_item_hide, "Decision maker");
        back();
        assertTrue(shows(quals, "Decision maker"));
    }

    @Test
    public void hidingEveryQualifierLeavesNoneToTick() {
        lookupLead("100001");
        QualifiersActivity quals = open(R.id.lead_page_qualifiers_btn_container);
        EditQualifiersActivity edit = open(R.id.qualifiers_add_qualifier_text);
        // Once both qualifiers are hidden, the empty label is shown and the tag container has no
        // child views.
        toggleRow(edit, R.id.edit_qualifiers_list, R.id.edit_qualifiers_item_hide, "Hot lead");
        toggleRow(edit, R.id.edit_qualifiers_list, R.id.edit_qualifiers_item_hide, "Follow up by phone");
        back();
        assertEquals(View.VISIBLE, quals.findViewById(R.id.qualifiers_empty_label).getVisibility());
        assertEquals(0, ((ViewGroup) quals.findViewById(R.id.qualifiers_tag_container)).getChildCount());
    }

    @Test
    public void qualifierTooLongOrEmptyIsNotAdded() {
        lookupLead("100001");
        open(R.id.lead_page_qualifiers_btn_container);
        EditQualifiersActivity edit = open(R.id.qualifiers_add_qualifier_text);
        ListView list = edit.findViewById(R.id.edit_qualifiers_list);
        int count = list.getAdapter().getCount();
        // Three spaces add nothing and show no alert. 251 characters show the too-long alert. Both
        // cases leave the row count at its earlier value.
        App.type(edit, R.id.edit_qualifiers_new_qualifier, "   ");
        App.click(edit, R.id.edit_qualifiers_new_qualifier_btn);
        assertEquals(count, list.getAdapter().getCount());
        App.type(edit, R.id.edit_qualifiers_new_qualifier, repeat('q', 251));
        App.click(edit, R.id.edit_qualifiers_new_qualifier_btn);
        assertEquals(edit.getString(R.string.alert_msg_qualifier_too_long), App.message(App.dialog()));
        assertEquals(count, list.getAdapter().getCount());
    }

    @Test
    public void addCustomSurveyQuestion() {
        lookupLead("100001");
        SurveysActivity surveys = open(R.id.lead_page_survey_btn_container);
        NewSurveyActivity add = open(R.id.surveys_add_survey_text);
        // Saving with no question shows an alert and keeps the screen open.
        App.click(add, R.id.new_survey_save_btn);
        assertEquals(add.getString(R.string.alert_msg_survey_question_empty), App.message(App.dialog()));
        assertFalse(add.isFinishing());

        App.type(add, R.id.new_survey_question, "Timeline?");
        add.findViewById(R.id.new_survey_single_selection_radiobutton).performClick();
        App.click(add, R.id.new_survey_add_answer_btn);
        App.click(add, R.id.new_survey_add_answer_btn);
        ViewGroup answers = add.findViewById(R.id.new_survey_answers);
        ((EditText) answers.getChildAt(0).findViewById(R.id.new_survey_item_answer)).setText("This quarter");
        ((EditText) answers.getChildAt(1).findViewById(R.id.new_survey_item_answer)).setText("Next year");
        // Saving a single-selection question with two answers shows a dialog; picking its first
        // item must close the screen, which closed() checks.
        App.click(add, R.id.new_survey_save_btn);
        shadowOf(App.dialog()).clickOnItem(0);
        closed();
        assertTrue(shows(surveys, "Timeline?"));
        assertTrue(shows(surveys, "Next year"));
    }

    @Test
    public void hideAndUnhideSurveyQuestion() {
        // Item 9 of the left drawer must start the survey editor, since push's result is taken as
        // EditSurveyActivity.
        shadowOf((ListView) eventPage().findViewById(R.id.event_page_left_drawer)).performItemClick(9);
        EditSurveyActivity edit = push(eventPage);
        toggleRow(edit, R.id.edit_survey_list, R.id.edit_survey_item_hide_btn, "Budget");
        back();
        assertEquals(Integer.valueOf(1), serverTagHidden("Budget"));
        lookupLead("100001");
        SurveysActivity surveys = open(R.id.lead_page_survey_btn_container);
        assertFalse(shows(surveys, "Budget"));
        // The two back() calls pop the surveys screen and then the lead page, so the event page is
        // in front again before the drawer is used.
        back();
        back();

        shadowOf((ListView) eventPage.findViewById(R.id.event_page_left_drawer)).performItemClick(9);
        edit = push(eventPage);
        toggleRow(edit, R.id.edit_survey_list, R.id.edit_survey_item_hide_btn, "Budget");
        back();
        lookupLead("100001");
        surveys = open(R.id.lead_page_survey_btn_container);
        assertTrue(shows(surveys, "Budget"));
    }

    @Test
    public void surveyQuestionHiddenOfflineIsReportedNotSent() {
        shadowOf((ListView) eventPage().findViewById(R.id.event_page_left_drawer)).performItemClick(9);
        EditSurveyActivity edit = push(eventPage);
        // Offline, hiding a question is reported on Back with the general connection error.
        App.setOnline(false);
        toggleRow(edit, R.id.edit_survey_list, R.id.edit_survey_item_hide_btn, "Budget");
        edit.onBackPressed();
        AlertDialog notSent = App.dialog();
        assertEquals(edit.getString(R.string.alert_msg_connection_error_general), App.message(notSent));
        // Confirming the error lets the editor close, and the server's hidden flag stays 0.
        App.press(notSent, DialogInterface.BUTTON_POSITIVE);
        closed();
        assertEquals(Integer.valueOf(0), serverTagHidden("Budget"));
    }

    /** Installs an app outside this one that handles the given action on the given scheme. */
    private static void installApp(String action, String scheme) throws Exception {
        // The component's package and class are built from the scheme, e.g. "smsto" gives
        // com.example.smsto.Main.
        ComponentName app = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // DEFAULT is added because implicit intents sent through startActivity are matched only
        // against filters in that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity is added first because the filter is attached to an existing activity.
        packages.addActivityIfNotPresent(app);
        packages.addIntentFilterForActivity(app, filter);
    }

    /** Stand-in for the phone's contacts store: keeps every row inserted into it. */
    public static class Contacts extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries return no cursor, and delete and update change nothing, so only insert
            // records what the app does.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Joins the show and opens its event page, once per test. */
    private EventPageActivity eventPage() {
        if (eventPage == null) {
            SessionsPageActivity sessions = App.joinShow("a1b2c3d4", "Booth 12");
            // The token is kept for eventDb. The sessions screen is not on the stack, so the event
            // page becomes its first entry.
            token = App.token(sessions);
            ActivityNavigator.gotoEnterEventActivity(sessions, token);
            eventPage = push(sessions);
        }
        return eventPage;
    }

    /** Looks the badge up on the event page by its typed ID and opens its lead page. */
    private LeadPageActivity lookupLead(String badgeId) {
        App.click(eventPage(), R.id.event_page_lookup_id_btn);
        AlertDialog lookup = App.dialog();
        ((EditText) lookup.findViewById(R.id.badge_id)).setText(badgeId);
        // The dialog's positive button must start the lead page, and push then builds it.
        App.press(lookup, DialogInterface.BUTTON_POSITIVE);
        return push(eventPage);
    }

    /** Enters a lead by hand with the given field values and opens its lead page. */
    private LeadPageActivity manualLead(String... columnsAndValues) {
        shadowOf(eventPage()).clickMenuItem(R.id.action_manual_lead);
        ManualLeadActivity manual = push(eventPage);
        ViewGroup rows = manual.findViewById(R.id.manual_lead_fields_container);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            ((EditText) rows.findViewWithTag(columnsAndValues[i]).findViewById(R.id.edit_text_item_field))
                    .setText(columnsAndValues[i + 1]);
        }
        manual.onBackPressed();
        // Back on the form raises a dialog whose negative button is pressed.
        App.press(App.dialog(), DialogInterface.BUTTON_NEGATIVE);
        // The form's controller is popped directly rather than through closed(), so its finishing
        // state is not checked and the event page is not resumed before the lead page it started
        // is pushed.
        screens.pop();
        return push(manual);
    }

    /** Taps a control of the screen in front and opens the screen it starts. */
    private <T extends Activity> T open(int id) {
        App.click(screens.peek().get(), id);
        // The front screen is read again after the click because push needs the activity that
        // recorded the start.
        return push(screens.peek().get());
    }

    /** Picks an action of the lead page's contacts dialog. */
    private <T extends Activity> T contact(int row) {
        // Unlike contactAction, the picked action here must start a new screen, which is pushed.
        App.click(screens.peek().get(), R.id.lead_page_contact_btn_container);
        App.dialog().findViewById(row).performClick();
        return push(screens.peek().get());
    }

    /** Starts the screen that the given one opened; the one in front pauses. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T push(Activity from) {
        // Pending work is idled before the started intent is read, so a start posted by that work
        // is found.
        App.idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was opened from " + from.getClass().getSimpleName(), intent);
        try {
            if (!screens.isEmpty()) {
                // The front screen is paused before the new one is set up, as when one activity
                // covers another.
                screens.peek().pause();
            }
            ActivityController<T> screen = Robolectric.buildActivity(
                    (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            screens.push(screen);
            App.idle();
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses Back on the screen in front and returns to the one below. */
    private void back() {
        // Back must make the front screen finish, and closed then checks that.
        screens.peek().get().onBackPressed();
        closed();
    }

    /** The screen in front has closed itself: the one below comes back. */
    private void closed() {
        // Used directly when a screen finishes through its own action, such as a save or a dialog,
        // rather than Back.
        App.idle();
        // The popped controller is not destroyed. At least two screens must be on the stack, or
        // the peek below has nothing to resume.
        Activity top = screens.pop().get();
        assertTrue(top.getClass().getSimpleName() + " stayed open", top.isFinishing());
        screens.peek().resume();
        App.idle();
    }

    /** Picks an action of the lead page's contacts dialog that stays on the lead page. */
    private void contactAction(int row) {
        App.click(screens.peek().get(), R.id.lead_page_contact_btn_container);
        App.dialog().findViewById(row).performClick();
        App.idle();
    }

    /** Taps the hide / unhide button of the named row of an edit list, and confirms. */
    private static void toggleRow(Activity activity, int listId, int buttonId, String name) {
        // Each row is built through the adapter's getView and searched with collect for a TextView
        // whose text equals name.
        ListView list = activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            List<View> views = new ArrayList<>();
            collect(row, views);
            for (View v : views) {
                if (v instanceof TextView && name.equals(((TextView) v).getText().toString())) {
                    // Only the first matching row in adapter order is toggled; no match fails the
                    // test.
                    row.findViewById(buttonId).performClick();
                    App.press(App.dialog(), DialogInterface.BUTTON_POSITIVE);
                    return;
                }
            }
        }
        throw new AssertionError("no row \"" + name + "\"");
    }

    /**
     * Turns find's AssertionError into false, so a missing text can be asserted.
     */
    private static boolean shows(Activity activity, String text) {
        try {
            find(activity, TextView.class, text);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** The server's hidden flag of the named tag of show 1001, or null when it has no such tag. */
    private Integer serverTagHidden(String name) {
        List<String> hidden = server.query("SELECT hidden FROM tags WHERE event_id = 1001 AND name = ?", name);
        // Only the first row is read, and its string form is parsed, e.g. "1" gives 1.
        return hidden.isEmpty() ? null : Integer.valueOf(hidden.get(0));
    }

    private SQLiteDatabase eventDb() {
        // The database file sits in the app's external files directory under the session token, so
        // eventDb needs eventPage() to have run first.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), token);
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Appends c until the length reaches n, e.g. ('x', 3) gives "xxx"; zero or a negative n gives
     * an empty string.
     */
    private static String repeat(char c, int n) {
        StringBuilder s = new StringBuilder();
        while (s.length() < n) {
            s.append(c);
        }
        return s.toString();
    }

    /** The first view of the given kind on the screen whose text is the given one. */
    private static <V extends TextView> V find(Activity activity, Class<V> kind, String text) {
        List<View> views = new ArrayList<>();
        // The whole window is searched from its decor view. The order comes from collect, so a
        // view is tested before its children.
        collect(activity.getWindow().getDecorView(), views);
        for (View v : views) {
            // The text must match exactly, leading spaces included, as in " - Over 50k".
            if (kind.isInstance(v) && text.equals(((TextView) v).getText().toString())) {
                return kind.cast(v);
            }
        }
        throw new AssertionError("no " + kind.getSimpleName() + " \"" + text + "\" on " + activity.getClass().getSimpleName());
    }

    /**
     * Adds the view first and then walks each child recursively, giving a depth-first list in
     * pre-order.
     */
    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}
