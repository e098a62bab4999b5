/*
 * Static helpers that open each screen of the app. Each one builds an explicit Intent, attaches
 * the extras the target screen reads, sets the flags that decide whether an existing instance or
 * the whole task is reused, and starts it from the calling Activity. Most targets get the event
 * database token under the key "DataBaseToken"; the join-show profile screen gets it under
 * "database_token". Screens that hand data back are started with startActivityForResult and one of
 * the REQUEST_ codes, so the caller's onActivityResult must match on those same constants. No
 * state is kept between calls; only the event-page launcher also reads
 * BaseActivity.lastEventToken.
 */
package com.dranetra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.dranetra.activities.AboutActivity;
import com.dranetra.activities.AdminSettingsActivity;
import com.dranetra.activities.AdvancedSettingsActivity;
import com.dranetra.activities.BaseActivity;
import com.dranetra.activities.DocumentsActivity;
import com.dranetra.activities.EditLeadActivity;
import com.dranetra.activities.EditNoteActivity;
import com.dranetra.activities.EditQualifiersActivity;
import com.dranetra.activities.EditSurveyActivity;
import com.dranetra.activities.EventPageActivity;
import com.dranetra.activities.JoinShowActivity;
import com.dranetra.activities.JoinShowHelpActivity;
import com.dranetra.activities.JoinShowProfileActivity;
import com.dranetra.activities.JoinShowResultActivity;
import com.dranetra.activities.JoinShowRoomActivity;
import com.dranetra.activities.LeadPageActivity;
import com.dranetra.activities.ManualLeadActivity;
import com.dranetra.activities.NewEventActivity;
import com.dranetra.activities.NewEventProfileActivity;
import com.dranetra.activities.NewSurveyActivity;
import com.dranetra.activities.OfflineModeActivity;
import com.dranetra.activities.PhotosActivity;
import com.dranetra.activities.QualifiersActivity;
import com.dranetra.activities.RecordTemperatureActivity;
import com.dranetra.activities.RecordTemperatureValidatePromptActivity;
import com.dranetra.activities.SearchLeadsActivity;
import com.dranetra.activities.SessionsAdminSettings;
import com.dranetra.activities.SessionsAttendeeInfoActivity;
import com.dranetra.activities.SessionsPageActivity;
import com.dranetra.activities.SessionsRoomInfoActivity;
import com.dranetra.activities.SessionsScanListActivity;
import com.dranetra.activities.SessionsSettingsActivity;
import com.dranetra.activities.SessionsValidatePromptActivity;
import com.dranetra.activities.ShareShowActivity;
import com.dranetra.activities.ShareShowWithActivity;
import com.dranetra.activities.ShowProfileActivity;
import com.dranetra.activities.ShowSettingsActivity;
import com.dranetra.activities.SurveysActivity;
import com.dranetra.activities.SyncDataBaseActivity;
import com.dranetra.activities.WelcomeActivity;
import com.dranetra.activities.home.HomeActivity;
import com.dranetra.activities.home.LaunchActivity;
import com.dranetra.entities.ScanInOutResponse;
import com.dranetra.entities.TypeMode;
import com.dranetra.utils.MediaUtils;
import com.manateeworks.cameraDemo.ActivityCapture;

/**
 * Holds no instance state; every member is static. Extra keys are string literals repeated in each
 * method, so renaming a key here breaks the target screen unless it reads the same literal.
 */
public class ActivityNavigator {

    /**
     * Request codes handed to startActivityForResult and returned to the caller's
     * onActivityResult. The values 1 to 14 are all distinct, although they are not declared in
     * numeric order, so a caller can branch on the code alone to tell which launch a result
     * belongs to.
     */
    public final static int REQUEST_CODE_SCAN = 1;
    public final static int REQUEST_QUALIFIERS = 3;
    public final static int REQUEST_CODE_EDIT_NOTE = 2;
    public final static int REQUEST_TAKE_PHOTO = 4;
    public final static int REQUEST_CODE_SCAN_TOTE_BAG = 5;
    public final static int REQUEST_EDIT_QUALIFIERS = 6;
    public final static int REQUEST_EDIT_LEAD = 7;
    public final static int REQUEST_NEW_ACCOUNT = 8;
    public final static int REQUEST_SURVEYS = 9;
    public final static int REQUEST_EDIT_SURVEYS = 10;
    public final static int REQUEST_DELETE_SURVEYS = 11;
    public final static int REQUEST_EDIT_PROFILE = 12;
    public final static int REQUEST_SESSIONS_VALIDATION = 13;
    public final static int REQUEST_RECORD_TEMPERATRE_VALIDATION = 14;

    /**
     * No extras and no flags, so each call stacks a new WelcomeActivity on top of the caller.
     */
    public static void gotoWelcomeActivity(Activity activity) {
        activity.startActivity(new Intent(activity, WelcomeActivity.class));
    }

    public static void gotoNewEventProfileActivity(Activity activity, String dbToken) {
        Intent intent = new Intent(activity, NewEventProfileActivity.class);
        // REORDER_TO_FRONT moves an existing NewEventProfileActivity in the task to the top
        // instead of creating a second one; in that case the new extras reach it through
        // onNewIntent rather than onCreate.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DataBaseToken", dbToken);
        activity.startActivity(intent);
    }

    public static void gotoJoinShowProfileActivity(Activity activity, String dbToken) {
        Intent intent = new Intent(activity, JoinShowProfileActivity.class);
        // This key differs from the "DataBaseToken" key used by the other launchers, so
        // JoinShowProfileActivity must read "database_token".
        intent.putExtra("database_token", dbToken);
        activity.startActivity(intent);
    }

    public static void gotoAboutActivity(Activity activity, boolean hasJoinedShows, String dbToken) {
        Intent intent = new Intent(activity, AboutActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("has_joined_shows", hasJoinedShows);
        intent.putExtra("DataBaseToken", dbToken);

        activity.startActivity(intent);
    }

    public static void gotoNewEventActivity(Activity activity, boolean hasJoinedShows, String dbToken) {
        Intent intent = new Intent(activity, NewEventActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // setFlags replaces every flag set so far, so when hasJoinedShows is false the
        // REORDER_TO_FRONT from the line above is dropped and only CLEAR_TOP remains. An existing
        // NewEventActivity then has every activity above it finished. When hasJoinedShows is true,
        // only REORDER_TO_FRONT applies.
        if (!hasJoinedShows) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        intent.putExtra("has_joined_shows", hasJoinedShows);
        intent.putExtra("DataBaseToken", dbToken);
        activity.startActivity(intent);
    }

    public static void gotoJoinShowActivity(Activity activity, boolean hasJoinedShows, String dbToken) {
        Intent intent = new Intent(activity, JoinShowActivity.class);
        // The instance is reused only for a user who has joined shows; otherwise each call adds a
        // new JoinShowActivity.
        if (hasJoinedShows) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        intent.putExtra("has_joined_shows", hasJoinedShows);
        intent.putExtra("DataBaseToken", dbToken);
        activity.startActivity(intent);
    }

    public static void gotoJoinHelpActivity(Activity activity, String dbToken) {
        Intent intent = new Intent(activity, JoinShowHelpActivity.class);
        intent.putExtra("DataBaseToken", dbToken);
        activity.startActivity(intent);
    }

    /**
     * Passes the activation code, the raw barcode data and the device nickname straight through as
     * extras, along with the database token, so the result screen can show or act on what the join
     * step produced.
     */
    public static void gotoJoinShowResultActivity(Activity activity, String activationCode,
                                                  String barcodeData, String deviceNickname, String dbToken) {
        Intent intent = new Intent(activity, JoinShowResultActivity.class);
        intent.putExtra("intent_activation_code", activationCode);
        intent.putExtra("intent_barcode_data", barcodeData);
        intent.putExtra("intent_profile_device_nickname", deviceNickname);
        intent.putExtra("DataBaseToken", dbToken);
        activity.startActivity(intent);
    }

    public static void gotoJoinRoomActivity(Activity activity, String dbToken) {
        Intent intent = new Intent(activity, JoinShowRoomActivity.class);
        intent.putExtra("DataBaseToken", dbToken);
        activity.startActivity(intent);
    }

    public static void gotoSessionsPageActivity(Activity activity, String dbToken, boolean fromNewEvent) {
        Intent intent = new Intent(activity, SessionsPageActivity.class);

        // CLEAR_TOP always finishes any activities above an existing SessionsPageActivity. Coming
        // from a new event, CLEAR_TASK together with NEW_TASK empties the whole task, so this page
        // becomes its root and Back leaves the app instead of returning into the new-event flow;
        // CLEAR_TASK has effect only alongside NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (fromNewEvent) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // "is_new_event" is written only in this branch, so on the other path the target finds
            // no such key and gets whatever default it passes when reading it.
            intent.putExtra("is_new_event", true);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        intent.putExtra("DataBaseToken", dbToken);
        activity.startActivity(intent);
    }

    public static void gotoRecordTemperatureActivity(Activity activity, String databaseToken) {
        Intent intent = new Intent(activity, RecordTemperatureActivity.class);

        // Unlike the sessions page, this launcher always clears the task, so
        // RecordTemperatureActivity is always left as the only activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("DataBaseToken", databaseToken);
        activity.startActivity(intent);
    }

    public static void gotoHomeActivity(Activity activity, String databaseToken) {
        // REORDER_TO_FRONT brings an existing HomeActivity forward with the new token rather than
        // opening a second copy.
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DataBaseToken", databaseToken);
        activity.startActivity(intent);
    }

    public static void gotoSearchLeadsActivity(Activity activity, String databaseToken) {
        Intent intent = new Intent(activity, SearchLeadsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DataBaseToken", databaseToken);
        activity.startActivity(intent);
    }

    public static void gotoSessionsScansListActivity(Activity activity, String databaseToken) {
        Intent intent = new Intent(activity, SessionsScanListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DataBaseToken", databaseToken);
        activity.startActivity(intent);
    }

    /**
     * The scan response goes into a Bundle as a Serializable under "intent_scan_inout_response",
     * so ScanInOutResponse must stay Serializable for this to compile, and the target must read it
     * back with the same key.
     */
    public static void gotoSessionsRoomInfoActivity(Activity activity, String databaseToken, ScanInOutResponse response) {
        Intent intent = new Intent(activity, SessionsRoomInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DataBaseToken", databaseToken);

        Bundle bundle = new Bundle();
        bundle.putSerializable("intent_scan_inout_response", response);
        intent.putExtras(bundle);

        activity.startActivity(intent);
    }

    /**
     * Besides the token, only the attendee's scan code is passed; the target screen works from
     * that code.
     */
    public static void gotoSessionsAttendeeInfoActivity(Activity activity, String databaseToken, String attendeeScanCode) {
        Intent intent = new Intent(activity, SessionsAttendeeInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DataBaseToken", databaseToken);
        intent.putExtra("intent_attendee_scan_code", attendeeScanCode);
        activity.startActivity(intent);
    }

    public static void gotoSessionsSettingsActivity(Activity activity, String databaseToken) {
        Intent intent = new Intent(activity, SessionsSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DataBaseToken", databaseToken);
        activity.startActivity(intent);
    }

    public static void gotoSessionsAdminSettingsActivity(Activity activity, String databaseToken) {
        // The target class is SessionsAdminSettings, which is named without the Activity suffix
        // used by the other screens.
        Intent intent = new Intent(activity, SessionsAdminSettings.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DataBaseToken", databaseToken);
        activity.startActivity(intent);
    }

    /**
     * Started for result with REQUEST_EDIT_QUALIFIERS; whatever EditQualifiersActivity sets as its
     * result arrives in the caller's onActivityResult under that code.
     */
    public static void gotoEditQualifiersActivity(Activity activity, String databaseToken) {
        Intent intent = new Intent(activity, EditQualifiersActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DataBaseToken", databaseToken);
        activity.startActivityForResult(intent, REQUEST_EDIT_QUALIFIERS);
    }

    /**
     * The result from EditSurveyActivity comes back under REQUEST_DELETE_SURVEYS, so a caller
     * handling it must check that code, not REQUEST_EDIT_SURVEYS.
     */
    public static void gotoEditSurveyActivity(Activity activity, String databaseToken) {
        Intent intent = new Intent(activity, EditSurveyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DataBaseToken", databaseToken);
        activity.startActivityForResult(intent, REQUEST_DELETE_SURVEYS);
    }

    public static void gotoSyncDatabaseActivity(Activity activity, String dbToken) {
        Intent intent = new Intent(activity, SyncDataBaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DataBaseToken", dbToken);
        activity.startActivity(intent);
    }

    public static void gotoShowSettingsActivity(Activity activity, String dbToken) {
        Intent intent = new Intent(activity, ShowSettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DataBaseToken", dbToken);
        activity.startActivity(intent);
    }

    /**
     * This launcher and the ones that follow, up to the lead screens, set no flags, so every call
     * stacks a new instance on top of the caller.
     */
    public static void gotoShowProfileActivity(Activity activity, String dbToken) {
        Intent intent = new Intent(activity, ShowProfileActivity.class);
        intent.putExtra("DataBaseToken", dbToken);
        activity.startActivity(intent);
    }

    public static void gotoShareShowActivity(Activity activity, String dbToken) {
        Intent intent = new Intent(activity, ShareShowActivity.class);
        intent.putExtra("DataBaseToken", dbToken);
        activity.startActivity(intent);
    }

    public static void gotoShareShowWithActivity(Activity activity, String dbToken) {
        Intent intent = new Intent(activity, ShareShowWithActivity.class);
        intent.putExtra("DataBaseToken", dbToken);
        activity.startActivity(intent);
    }

    /**
     * Takes no token; the offline screen is opened with no extras at all.
     */
    public static void gotoOfflineModeActivity(Activity activity) {
        activity.startActivity(new Intent(activity, OfflineModeActivity.class));
    }

    public static void gotoAdvancedSettingsActivity(Activity activity, String dbToken) {
        Intent intent = new Intent(activity, AdvancedSettingsActivity.class);
        intent.putExtra("DataBaseToken", dbToken);
        activity.startActivity(intent);
    }

    public static void gotoAdminSettingsActivity(Activity activity, String dbToken) {
        Intent intent = new Intent(activity, AdminSettingsActivity.class);
        intent.putExtra("DataBaseToken", dbToken);
        activity.startActivity(intent);
    }

    /**
     * The lead detail launchers below share the extras "DataBaseToken", "lead_id" and "count";
     * this one also passes the current note text under "note" so the editor opens prefilled.
     */
    public static void gotoEditNoteActivity(Activity activity, String dbToken, String leadId, int count, String notes) {
        Intent intent = new Intent(activity, EditNoteActivity.class);
        intent.putExtra("note", notes);
        intent.putExtra("DataBaseToken", dbToken);
        intent.putExtra("lead_id", leadId);
        intent.putExtra("count", count);
        activity.startActivity(intent);
    }

    public static void gotoQualifiersActivity(Activity activity, String dbToken, String leadId, int count) {
        Intent intent = new Intent(activity, QualifiersActivity.class);
        intent.putExtra("DataBaseToken", dbToken);
        intent.putExtra("lead_id", leadId);
        intent.putExtra("count", count);
        activity.startActivity(intent);
    }

    public static void gotoSurveysActivity(Activity activity, String dbToken, String leadId, int count) {
        Intent intent = new Intent(activity, SurveysActivity.class);
        intent.putExtra("DataBaseToken", dbToken);
        intent.putExtra("lead_id", leadId);
        intent.putExtra("count", count);
        activity.startActivity(intent);
    }

    public static void gotoDocumentsActivity(Activity activity, String dbToken, String leadId, int count) {
        Intent intent = new Intent(activity, DocumentsActivity.class);
        intent.putExtra("DataBaseToken", dbToken);
        intent.putExtra("lead_id", leadId);
        intent.putExtra("count", count);
        activity.startActivity(intent);
    }

    /**
     * The lead's TypeMode travels under "lead_type_mode" so the edit screen knows which kind of
     * lead it is editing.
     */
    public static void gotoEditLeadActivity(Activity activity, String dbToken, String leadId, int count, TypeMode leadTypeMode) {
        Intent intent = new Intent(activity, EditLeadActivity.class);
        intent.putExtra("DataBaseToken", dbToken);
        intent.putExtra("lead_id", leadId);
        intent.putExtra("count", count);
        intent.putExtra("lead_type_mode", leadTypeMode);
        activity.startActivity(intent);
    }

    /**
     * The manual-lead flag goes under "intent_manual_lead" alongside the usual lead extras.
     */
    public static void gotoPhotoActivity(Activity activity, String dbToken, String leadId, int count, boolean isManualLead) {
        Intent intent = new Intent(activity, PhotosActivity.class);
        intent.putExtra("DataBaseToken", dbToken);
        intent.putExtra("lead_id", leadId);
        intent.putExtra("count", count);
        intent.putExtra("intent_manual_lead", isManualLead);
        activity.startActivity(intent);
    }

    /**
     * No "lead_id" is passed here, unlike the other lead screens, only the token and count.
     */
    public static void gotoManualLeadActivity(Activity activity, String dbToken, int count) {
        Intent intent = new Intent(activity, ManualLeadActivity.class);
        intent.putExtra("DataBaseToken", dbToken);
        intent.putExtra("count", count);
        activity.startActivity(intent);
    }

    /**
     * NewSurveyActivity returns its result under REQUEST_EDIT_SURVEYS.
     */
    public static void gotoNewSurveyActivity(Activity activity, String dbToken) {
        Intent intent = new Intent(activity, NewSurveyActivity.class);
        intent.putExtra("DataBaseToken", dbToken);
        activity.startActivityForResult(intent, REQUEST_EDIT_SURVEYS);
    }

    /**
     * Hands image capture to whatever camera app answers ACTION_IMAGE_CAPTURE. EXTRA_OUTPUT tells
     * that app to write the full image to a content URI for the temp photo file, so the caller
     * must read the picture from that file after REQUEST_TAKE_PHOTO returns.
     */
    public static void gotoTakePhotoActivity(Activity activity) {
        Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // FileProvider.getUriForFile throws IllegalArgumentException unless this authority matches
        // a provider declared in the manifest whose configured paths cover the temp photo file.
        Uri imageUri = FileProvider.getUriForFile(
                activity,
                "com.dranetra.ExpoRoc.provider",
                MediaUtils.getTempPhotoFile(activity));

        camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        activity.startActivityForResult(camera_intent, REQUEST_TAKE_PHOTO);
    }

    /**
     * Same extras as the room-info launcher, but started for result with
     * REQUEST_SESSIONS_VALIDATION so the caller learns how the prompt was answered.
     */
    public static void gotoSessionsValidatePromptActivity(Activity activity, String databaseToken, ScanInOutResponse response) {
        Intent intent = new Intent(activity, SessionsValidatePromptActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DataBaseToken", databaseToken);

        Bundle bundle = new Bundle();
        bundle.putSerializable("intent_scan_inout_response", response);
        intent.putExtras(bundle);

        activity.startActivityForResult(intent, REQUEST_SESSIONS_VALIDATION);
    }

    /**
     * Sends the scanned badge id, the scan timestamp as a long, the attendee's first and last name
     * and a picture URL under separate keys; the result returns under
     * REQUEST_RECORD_TEMPERATRE_VALIDATION.
     */
    public static void gotoRecordTemperatureValidatePromptActivity(Activity activity, String databaseToken, String badgeId, long timestamp, String attendeeFirstName, String attendeeLastName, String attendeeImage) {
        Intent intent = new Intent(activity, RecordTemperatureValidatePromptActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DataBaseToken", databaseToken);
        intent.putExtra("intent_scan_badge_id", badgeId);
        intent.putExtra("intent_scan_timestamp", timestamp);
        intent.putExtra("intent_attendee_firstname", attendeeFirstName);
        intent.putExtra("intent_attendee_lastname", attendeeLastName);
        intent.putExtra("intent_attendee_picture_url", attendeeImage);
        activity.startActivityForResult(intent, REQUEST_RECORD_TEMPERATRE_VALIDATION);
    }

    /**
     * This short overload writes only "intent_autopop"; the open-qualifiers, open-notes and
     * scanned-lead keys are absent, so LeadPageActivity falls back to the defaults it passes when
     * reading them.
     */
    public static void gotoLeadPageActivity(Activity activity, String dbToken, String leadId, boolean autoRescan) {
        Intent intent = new Intent(activity, LeadPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DataBaseToken", dbToken);
        intent.putExtra("lead_id", leadId);
        intent.putExtra("intent_autopop", autoRescan);
        activity.startActivity(intent);
    }

    /**
     * The full overload; forceCompleteAfterSave is stored under "intent_scanned_lead", and
     * openQuals and openNotes go under "intent_goto_quals" and "intent_goto_notes".
     */
    public static void gotoLeadPageActivity(Activity activity, String dbToken, String leadId, boolean autoRescan, boolean openQuals, boolean openNotes, boolean forceCompleteAfterSave) {
        Intent intent = new Intent(activity, LeadPageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("DataBaseToken", dbToken);
        intent.putExtra("lead_id", leadId);
        intent.putExtra("intent_autopop", autoRescan);
        intent.putExtra("intent_goto_quals", openQuals);
        intent.putExtra("intent_goto_notes", openNotes);
        intent.putExtra("intent_scanned_lead", forceCompleteAfterSave);
        activity.startActivity(intent);
    }

    /**
     * The four overloads below all delegate to the six-argument version and only pick which flags
     * are true; this one sets scan_badge alone.
     */
    public static void gotoEnterEventActivityFromScanBadge(Activity activity, String dbToken) {
        gotoEnterEventActivity(activity, dbToken, false, false, false, true);
    }

    /**
     * Here db_update and remoteListError pass through, while fromNewEvent and scan_badge stay
     * false.
     */
    public static void gotoEnterEventActivity(Activity activity, String dbToken, boolean db_update, boolean remoteListError) {
        gotoEnterEventActivity(activity, dbToken, false, db_update, remoteListError, false);
    }

    /**
     * Plain entry: gotoEnterEventActivity(a, t) becomes gotoEnterEventActivity(a, t, false, false,
     * false, false).
     */
    public static void gotoEnterEventActivity(Activity activity, String dbToken) {
        gotoEnterEventActivity(activity, dbToken, false, false, false, false);
    }

    public static void gotoEnterEventActivity(Activity activity, String dbToken, boolean fromNewEvent) {
        gotoEnterEventActivity(activity, dbToken, fromNewEvent, false, false, false);
    }

    /**
     * Opens the event page and decides task handling from fromNewEvent and from which event was
     * last shown. All four flags are always written as extras, so EventPageActivity sees an
     * explicit false rather than a missing key.
     */
    public static void gotoEnterEventActivity(Activity activity, String dbToken, boolean fromNewEvent, boolean db_update, boolean remoteListError, boolean scan_badge) {
        Intent intent = new Intent(activity, EventPageActivity.class);

        // Coming from a new event the task is cleared so the event page becomes its root, as in
        // gotoSessionsPageActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (fromNewEvent) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("is_new_event", true);
        } else if (BaseActivity.lastEventToken != null && BaseActivity.lastEventToken.equals(dbToken)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        intent.putExtra("db_update", db_update);
        intent.putExtra("remoteEventListError", remoteListError);
        intent.putExtra("scan_badge", scan_badge);
        intent.putExtra("DataBaseToken", dbToken);
        activity.startActivity(intent);  // All fine, start Event Activity for selected event
    }

    /**
     * Each boolean enables one barcode symbology in the scanner screen under its own key; the
     * scanned result comes back to the caller under REQUEST_CODE_SCAN.
     */
    public static void gotoScanActivity(Activity activity, boolean code39,
                                        boolean code128, boolean datamatrix, boolean aztec, boolean pdf417, boolean qr) {
        Intent intent = new Intent(activity, ActivityCapture.class);
        intent.putExtra("code39", code39);
        intent.putExtra("code128", code128);
        intent.putExtra("datamatrix", datamatrix);
        intent.putExtra("aztec", aztec);
        intent.putExtra("pdf417", pdf417);
        intent.putExtra("qr", qr);
        activity.startActivityForResult(intent, REQUEST_CODE_SCAN);
    }

    /**
     * Clears the entire task, so LaunchActivity ends up as the only activity and Back from it
     * leaves the app.
     */
    public static void gotoLaunchActivity(Activity activity){
        Intent intent = new Intent(activity, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

}
