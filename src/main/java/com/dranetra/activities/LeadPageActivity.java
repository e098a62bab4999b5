/*
 * Shows one captured lead (its extended fields, note, qualifiers, documents and answered surveys)
 * and launches the screens and device apps that act on it. Each onResume loads the lead by
 * scanCode through GetLocalLeadTask. getLocalLeadCallback then either forwards to the qualifier or
 * note screen when the launching intent asks for it, or renders the lead through onLeadUpdate and
 * updateInfo. Leaving the page runs a server sync with exitOnSync set, so syncActivityCallback
 * finishes the activity. A sync started in the background instead reloads the lead and renders it
 * again. scanCode and currentLead are shared state: next/previous navigation replaces scanCode,
 * and the action buttons read currentLead, so they rely on a load having already succeeded.
 */
package com.dranetra.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Field;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Registration;
import com.dranetra.entities.Tag;
import com.dranetra.entities.TagType;
import com.dranetra.entities.TagValue;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.GetLocalLeadTask;
import com.dranetra.utils.DateUtils;
import com.dranetra.utils.MiscUtils;
import com.dranetra.views.ExtendedFieldView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class LeadPageActivity extends LeadActivity {

    /**
     * Boolean extra; when true, a successful load opens the qualifiers screen instead of rendering
     * the page. The extra is then removed, so the load that runs when the user returns renders
     * normally.
     */
    public static final String INTENT_AUTOPOP = "intent_autopop";
    /**
     * Boolean extra with the same effect as INTENT_AUTOPOP. It is checked only when that extra is
     * false, and it is also removed once used.
     */
    public static final String INTENT_GOTO_QUALS = "intent_goto_quals";
    /**
     * Boolean extra that sends a successful load to the note editor. It is checked only after both
     * qualifier extras are false, and it is removed once used.
     */
    public static final String INTENT_GOTO_NOTES = "intent_goto_notes";
    /**
     * Boolean extra that is passed unchanged to ExtendedFieldView.setLead on every render,
     * including renders of leads reached by next/previous navigation in this activity.
     */
    public static final String INTENT_SCANNED_LEAD = "intent_scanned_lead";

    private static final String TAG = "LeadPageActivity";

    /**
     * Pattern that getScanDateText hands to DateUtils.format, together with the event timezone
     * from EventSettings.
     */
    private static final String SCAN_DATE_FORMAT_PATTERN = "dd MMM yyyy h:mm:ss a";

    /**
     * 1,800,000 ms is 30 minutes. onLeadUpdate uses it as the minimum gap since the last sync, or
     * since the last failed attempt, before it starts a background sync.
     */
    public static final int LAST_LEAD_SYNC_TIMEOUT_MILLIS = 1_800_000;

    private FloatingActionButton editFab;

    private ImageView notesIcon;

    private ImageView qualifiersIcon;

    private ImageView surveyIcon;

    private ImageView contactIcon;

    private ImageView documentsIcon;

    /**
     * Holds the note text. Its container stays GONE while the note is null or empty.
     */
    private TextView noteField;

    private TextView qualifierField;

    private TextView documentField;

    private LinearLayout noteFieldContainer;

    private LinearLayout qualifierFieldContainer;

    private LinearLayout documentFieldContainer;

    /**
     * Renders the lead's extended fields. Its getMode value is passed to the edit screen, so
     * editing opens in the mode currently shown.
     */
    private ExtendedFieldView extFields;

    /**
     * Outer block for survey answers. It is shown only when at least one survey has a selected
     * answer; rows go into surveyFieldContainer inside it.
     */
    private LinearLayout surveyFieldFrame;

    private LinearLayout surveyFieldContainer;

    /**
     * Set only by doBack. The success callback clears it again before calling finish.
     */
    private boolean exitOnSync = false; //do we finish the activity once the sync completes?

    /**
     * Scan code of the lead on screen. It is read from the LEAD_ID extra in onCreate and replaced
     * by next/previous navigation. Every reload uses it, so returning from another screen reloads
     * the lead last navigated to, not the one the activity was opened with.
     */
    private String scanCode;

    /**
     * Re-read from Registration in every onResume before the load starts, then passed to extFields
     * on each render.
     */
    private boolean consignmentExhibitor;

    /**
     * True only between onCreate and the first onLeadUpdate. The background-sync check therefore
     * runs once per activity creation, not on every resume or navigation.
     */
    private boolean firstEntry = false;

    /**
     * Value taken by gotoCall from the first phone-like column; it is overwritten on each call
     * attempt.
     */
    private String phone_number = "";

    /**
     * These contact values (first, last, phone, email, company, title) are filled by
     * gotoAddContacts and read by AddToContacts. They are fields because AddToContacts may run
     * later, from onRequestPermissionsResult, after the contacts permission is granted.
     */
    private String first ="";

    private String last ="";

    private String phone ="";

    private String email ="";

    private String company ="";

    private String title ="";

    /**
     * Shared by doBack and by the background syncs in onLeadUpdate; exitOnSync tells the two
     * apart.
     */
    private SyncActivity.Callback syncActivityCallback = new SyncActivity.Callback() {

        @Override
        public void onSuccess() {
            // A sync started by back navigation ends the screen. exitOnSync is reset first, so a
            // later background sync success reloads the lead instead of finishing again.
            if (exitOnSync) {
                exitOnSync = false;
                finish();
            } else {
                // Reloads from the local database with updateLocalLeadSyncTimeCallback, which only
                // renders. A sync therefore never triggers the intent-driven forwarding or another
                // background-sync check, and the page picks up any fields the sync changed.
                new GetLocalLeadTask(dataBaseManager, scanCode, getCurrentActivity(), updateLocalLeadSyncTimeCallback).execute();
            }
        }

    };

    /**
     * Each of these listeners is attached in initViews to an action-button container and to the
     * matching summary block, so tapping either one opens the same screen.
     */
    private View.OnClickListener notesOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            gotoLeadNotes();
        }
    };

    private View.OnClickListener documentsOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            gotoLeadDocuments();
        }
    };

    private View.OnClickListener qualifyOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            gotoLeadQualifiers();
        }
    };

    private View.OnClickListener surveyOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            gotoLeadSurvey();
        }
    };

    /**
     * Opens a dialog with five actions: photos, email, SMS, call and add to contacts. Each option
     * runs its action and then dismisses the dialog.
     */
    private View.OnClickListener contactOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            LayoutInflater contactsInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent because the AlertDialog hosts the view.
            View contactsView = contactsInflater.inflate(R.layout.lead_page_contacts, null);

            AlertDialog.Builder contactsDialogBuilder = new AlertDialog.Builder(LeadPageActivity.this.getCurrentActivity());

            contactsDialogBuilder.setTitle(R.string.activity_lead_page_contacts_title);
            contactsDialogBuilder.setView(contactsView);
            contactsDialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            // The dialog is created and shown before the option listeners are wired, so each
            // listener can capture the final alertDialog and dismiss it after acting.
            final AlertDialog alertDialog = contactsDialogBuilder.create();
            alertDialog.show();

            LinearLayout photosOption = (LinearLayout) contactsView.findViewById(R.id.lead_page_contacts_photo_layout);
            LinearLayout sendEmail = (LinearLayout) contactsView.findViewById(R.id.lead_page_contacts_email_layout);
            LinearLayout sendSMS = (LinearLayout) contactsView.findViewById(R.id.lead_page_contacts_sms_layout);
            LinearLayout makePhoneCall = (LinearLayout) contactsView.findViewById(R.id.lead_page_contacts_phone_layout);
            LinearLayout addToContacts = (LinearLayout) contactsView.findViewById(R.id.lead_page_contacts_add_layout);

            photosOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoLeadPhotos();
                    alertDialog.dismiss();
                }
            });

            sendEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoSendEmail();
                    alertDialog.dismiss();
                }
            });

            sendSMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoSendSMS();
                    alertDialog.dismiss();
                }
            });

            makePhoneCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoCall();
                    alertDialog.dismiss();
                }
            });

            addToContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoAddContacts();
                    alertDialog.dismiss();
                }
            });
        }
    };

    /**
     * Used only after a successful sync. It makes the reloaded lead current and renders it.
     * onError does nothing, so the page keeps showing the data it had.
     */
    private GetLocalLeadTask.Callback updateLocalLeadSyncTimeCallback = new GetLocalLeadTask.Callback(){
        public void onSuccess(Lead l) {
            currentLead = l;
            updateInfo(currentLead);
        }

        public void onError(String errorMessage) {

        }
    };

    /**
     * Used by onResume and by next/previous navigation. On error it shows an alert and leaves
     * currentLead unchanged.
     */
    private GetLocalLeadTask.Callback getLocalLeadCallback = new GetLocalLeadTask.Callback(){

        public void onError(String errorMessage) {
            MiscUtils.AlertModule(getCurrentActivity(),
                            getString(R.string.alert_title_lead_data_not_found),
                            getString(R.string.alert_msg_lead_data_not_found),
                            -1,
                            1,
                            getString(R.string.button_ok),
                            "",
                            null,
                            null
                    );
        }

        public void onSuccess(Lead l) {
            currentLead = l;

            // These extras are read on every load, but each one is removed once used, so it takes
            // effect a single time. When the forwarded screen closes, onResume loads again and
            // finds the extra gone.
            boolean autoPopSetting = getIntent().getBooleanExtra(LeadPageActivity.INTENT_AUTOPOP, false);
            boolean gotoQuals = getIntent().getBooleanExtra(LeadPageActivity.INTENT_GOTO_QUALS, false);
            boolean gotoNotes = getIntent().getBooleanExtra(LeadPageActivity.INTENT_GOTO_NOTES, false);

            // Priority is autopop, then goto-quals, then goto-notes, and only one of them applies
            // per load. A forwarding branch skips onLeadUpdate, so firstEntry stays true and the
            // background-sync check waits for the next load that renders.
            if (autoPopSetting) {
                getIntent().removeExtra(INTENT_AUTOPOP);

                // The number passed is the lead id, or getCount when the id is -1. Every
                // navigation method and the action bar title use the same rule; for example, id -1
                // with count 12 passes 12.
                ActivityNavigator.gotoQualifiersActivity(LeadPageActivity.this,
                                                         dataBaseToken,
                                                         l.getScanCode(),
                                                         (l.getId() == -1 ? l.getCount() : l.getId()));

            } else if (gotoQuals) {
                getIntent().removeExtra(INTENT_GOTO_QUALS);

                ActivityNavigator.gotoQualifiersActivity(LeadPageActivity.this,
                                                         dataBaseToken,
                                                         l.getScanCode(),
                                                         (l.getId() == -1 ? l.getCount() : l.getId()));
            } else if (gotoNotes) {
                getIntent().removeExtra(INTENT_GOTO_NOTES);

                ActivityNavigator.gotoEditNoteActivity(LeadPageActivity.this,
                                                       dataBaseToken,
                                                       l.getScanCode(),
                                                       (l.getId() == -1 ? l.getCount() : l.getId()),
                                                       l.getNote());

            } else {
                // Reached only when no forwarding extra is set; renders the page and may start a
                // background sync.
                onLeadUpdate(l);
            }
        }
    };

    /**
     * Only prepares the screen; the lead itself is loaded in onResume, which always follows
     * onCreate, so every view is bound before any load callback touches it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lead_page_activity);

        // Arms the one-time background-sync check done in onLeadUpdate.
        firstEntry = true;

        scanCode = getIntent().getStringExtra(LEAD_ID);

        initActionBar();
        initViews();
    }

    protected void onResume() {
        super.onResume();

        // Consignment status is re-read on each resume so the next render uses the current
        // registration.
        Registration rg = new Registration(dataBaseManager);
        consignmentExhibitor = rg.isConsignmentExhibitor();

        // The load runs asynchronously and on every resume, so edits made on the note, qualifier,
        // survey, document or edit screens show when the user comes back.
        new GetLocalLeadTask(dataBaseManager, scanCode, this, getLocalLeadCallback).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.lead_page_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The home (up) item and the hardware back key both go through doBack. Unhandled items go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                doBack();
                return true;

            case R.id.action_next_lead:
                gotoNextLead();
                return true;

            case R.id.action_previous_lead:
                gotoPreviousLead();
                return true;

            case R.id.action_scan:
                gotoScanBadge();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initActionBar() {
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     * Binds the views and wires the listeners. Every summary block starts GONE; updateInfo decides
     * which ones to show after the first successful load.
     */
    private void initViews() {
        notesIcon = (ImageView) findViewById(R.id.lead_page_notes_btn);
        qualifiersIcon = (ImageView) findViewById(R.id.lead_page_qualifiers_btn);
        surveyIcon = (ImageView) findViewById(R.id.lead_page_survey_btn);
        contactIcon = (ImageView) findViewById(R.id.lead_page_contact_btn);
        documentsIcon = (ImageView) findViewById(R.id.lead_page_documents_btn);
        editFab = (FloatingActionButton) findViewById(R.id.lead_page_edit_fab);

        LinearLayout notesLayout = (LinearLayout) findViewById(R.id.lead_page_notes_btn_container);
        notesLayout.setOnClickListener(notesOnClickListener);

        LinearLayout qualsLayout = (LinearLayout) findViewById(R.id.lead_page_qualifiers_btn_container);
        qualsLayout.setOnClickListener(qualifyOnClickListener);

        LinearLayout surveyLayout = (LinearLayout) findViewById(R.id.lead_page_survey_btn_container);
        surveyLayout.setOnClickListener(surveyOnClickListener);

        LinearLayout contactLayout = (LinearLayout) findViewById(R.id.lead_page_contact_btn_container);
        contactLayout.setOnClickListener(contactOnClickListener);

        LinearLayout documentsLayout = (LinearLayout) findViewById(R.id.lead_page_documents_btn_container);
        documentsLayout.setOnClickListener(documentsOnClickListener);

        extFields = (ExtendedFieldView) findViewById(R.id.lead_page_extended_fields);

        ScrollView scrollView = (ScrollView) findViewById(R.id.lead_page_scroll_view);

        // qualifier field
        qualifierFieldContainer = (LinearLayout) scrollView.findViewById(R.id.lead_page_qualifier_field_container);
        qualifierFieldContainer.setOnClickListener(qualifyOnClickListener);
        qualifierFieldContainer.setVisibility(View.GONE);
        qualifierField = (TextView) scrollView.findViewById(R.id.lead_page_qualifier_field);


        // Notes field
        noteFieldContainer = (LinearLayout) scrollView.findViewById(R.id.lead_page_note_field_container);
        noteFieldContainer.setOnClickListener(notesOnClickListener);
        noteFieldContainer.setVisibility(View.GONE);
        noteField = (TextView) scrollView.findViewById(R.id.lead_page_note_field);

        // Survey
        surveyFieldFrame = (LinearLayout) scrollView.findViewById(R.id.lead_page_survey_field_frame);
        surveyFieldFrame.setOnClickListener(surveyOnClickListener);
        surveyFieldFrame.setVisibility(View.GONE);
        surveyFieldContainer = (LinearLayout) scrollView.findViewById(R.id.lead_page_survey_field_container);

        // Documents field
        documentFieldContainer = (LinearLayout) scrollView.findViewById(R.id.lead_page_document_field_container);
        documentFieldContainer.setOnClickListener(documentsOnClickListener);
        documentFieldContainer.setVisibility(View.GONE);
        documentField = (TextView) scrollView.findViewById(R.id.lead_page_document_field);

        // The edit button opens the edit screen for currentLead in the current extended-field
        // mode.
        editFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoEditLead();
            }
        });
    }

    /**
     * Does not call the superclass, so back never closes the screen directly. It closes only when
     * the sync started by doBack reports success.
     */
    public void onBackPressed() {
        doBack();
    }

    /**
     * Sets exitOnSync before starting the sync, so the shared callback finishes the activity on
     * success. The lead passed is whatever currentLead holds at that moment.
     */
    private void doBack(){
        exitOnSync = true;
        SyncActivity sync = new SyncActivity();
        sync.SyncWithServer(this,
                dataBaseManager,
                additionalDataBaseHelper,
                dataBaseToken,
                getUniqueDeviceId(),
                getCurrentKey(),
                currentLead,
                syncActivityCallback,
                true);
    }

    /**
     * Renders a lead: the action bar title, the extended fields, then the note, qualifier,
     * document and survey blocks. Each block's icon switches between a selected and a light
     * variant to show whether the lead has that data. Called from onLeadUpdate and after sync
     * reloads.
     */
    private void updateInfo(Lead cL) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "Lead#: " + String.valueOf(cL.getId()));

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(String.format(getResources().getString(R.string.activity_lead_page_action_bar_title),
                                         (cL.getId() == -1 ? cL.getCount() : cL.getId())));

        // Read from the intent each time, so it is the same for every lead shown in this activity
        // instance.
        boolean isScanedLead = getIntent().getBooleanExtra(LeadPageActivity.INTENT_SCANNED_LEAD, false);

        // Event settings are created on every render and handed to the extended-field view
        // together with the event and consignment status.
        EventSettings es = new EventSettings(dataBaseManager);
        extFields.setLead(cL, getCurrentActivity(), getEvent(), es, consignmentExhibitor, isScanedLead);

        // Set note icon based on whether lead has a note.
        if (cL.getNote() != null && !(cL.getNote().equals(""))) {
            noteField.setText(cL.getNote());
            noteFieldContainer.setVisibility(View.VISIBLE);

            notesIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_paste_selected));
        } else {
            noteFieldContainer.setVisibility(View.GONE);

            notesIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_paste_light));
        }

        // Set qualifier icon based on whether lead has qualifiers selected.
        if (cL.getQualifiers() == null || cL.getQualifiers().size() == 0) {
            qualifierFieldContainer.setVisibility(View.GONE);

            qualifiersIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_labels_light));
        } else {
            // Names are joined with ", " and the trailing separator is cut off. For example, "Hot"
            // and "Budget" build "Hot, Budget, " (13 chars), which is cut to "Hot, Budget".
            StringBuilder qualifierNamesStr = new StringBuilder("");

            List<Tag> qualifiers = cL.getQualifiers();
            for (Tag qualifier : qualifiers) {
                qualifierNamesStr.append(qualifier.getName()).append(", ");
            }

            //remove trailing ", " separator
            qualifierField.setText(qualifierNamesStr.length() > 2
                                       ? qualifierNamesStr.substring(0, qualifierNamesStr.length() - 2)
                                       : qualifierNamesStr.toString());

            qualifierFieldContainer.setVisibility(View.VISIBLE);

            qualifiersIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_labels_selected));
        }

        // Set document icon based on whether lead has documents selected.
        if (cL.getDocuments() == null || cL.getDocuments().size() <= 0) {
            documentFieldContainer.setVisibility(View.GONE);

            documentsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_copy_light));
        } else {
            // For example, a single document "Brochure" builds "Brochure, ", which is cut to
            // "Brochure".
            StringBuilder documentNamesStr = new StringBuilder("");

            List<Tag> documents = cL.getDocuments();
            for (Tag document : documents) {
                documentNamesStr.append(document.getName()).append(", ");
            }

            //remove trailing ", " separator
            documentField.setText(documentNamesStr.length() > 1
                                      ? documentNamesStr.substring(0, documentNamesStr.length() - 2)
                                      : documentNamesStr.toString());

            documentFieldContainer.setVisibility(View.VISIBLE);

            documentsIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_copy_selected));
        }

        // Surveys are rendered separately because their rows are inflated views rather than a
        // single text field.
        updateInfoSurveys(cL);
    }

    /**
     * Rebuilds the survey rows from scratch. The container is cleared first because this runs on
     * every render (navigation, resume, sync reload); without clearing, rows from earlier renders
     * would pile up.
     */
    private void updateInfoSurveys(Lead cL) {
        surveyFieldContainer.removeAllViews();

        if (cL.getSurveys() == null || cL.getSurveys().size() == 0) {
            surveyFieldFrame.setVisibility(View.GONE);
            surveyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_help_light));
        } else {
            // The inflater is fetched only when there is at least one survey to examine.
            LayoutInflater surveyInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            int surveyCount = 0;
            List<Tag> surveys = cL.getSurveys();
            // A survey gets a row only if at least one of its values is selected and is a checkbox
            // or open-comment type; values of other types are not listed.
            for (Tag survey : surveys) {
                String name = survey.getName();
                StringBuilder answers = new StringBuilder();

                //Check for answers
                List<TagValue> answer = survey.getValues();
                // A selected checkbox contributes its value text, and a selected open comment
                // contributes its comment text; each is followed by ", ".
                for (TagValue a : answer) {
                    if (a.getValueType().equals(TagType.CHECK_BOX)) {
                        if (a.isSelected()) {
                            answers.append(a.getValue()).append(", ");
                        }
                    }

                    if (a.getValueType().equals(TagType.OPEN_COMMENT)) {
                        if (a.isSelected()) {
                            answers.append(a.getComment()).append(", ");
                        }
                    }
                }

                if (!answers.toString().equals("")) {
                    View surveyView = surveyInflater.inflate(R.layout.survey_simple, null);

                    TextView surveyName = (TextView) surveyView.findViewById(R.id.survey_name);
                    TextView surveyAnswer = (TextView) surveyView.findViewById(R.id.survey_body);

                    // surveyCount numbers only the rows actually shown, so skipped surveys leave
                    // no gaps. For example, survey A with no answers and survey B with answers
                    // gives the single row "1. B".
                    surveyName.setText(++surveyCount + ". " + name);

                    // Cuts the trailing ", " and adds a dash prefix. For example, "Yes, Maybe, "
                    // becomes " - Yes, Maybe".
                    String text = " - " + (answers.length() > 1 ? answers.substring(0, answers.length() - 2) : answers.toString());
                    surveyAnswer.setText(text);

                    surveyFieldContainer.addView(surveyView);
                    // Setting the frame and icon on every shown row is repeated work with the same
                    // result; what matters is that they are set once any row exists.
                    surveyFieldFrame.setVisibility(View.VISIBLE);

                    surveyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_help_selected));
                }
            }

            // A lead whose surveys have no answers shows no survey frame, as with no surveys.
            if (surveyCount == 0) {
                surveyFieldFrame.setVisibility(View.GONE);
                surveyIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_help_light));
            }
        }
    }

    /**
     * Renders the lead. On the first render after creation it also decides whether to push
     * unsynced leads to the server in the background. The decision uses the pending lead count,
     * leadSyncFailCount and lastLeadSyncAttemptTime from the base class, and the last synced time
     * kept by additionalDataBaseHelper.
     */
    protected void onLeadUpdate(Lead cL) {
        LoggerFactory.obtainLogger(TAG).d("onLeadUpdate# currentLead = " + cL);

        updateInfo(cL);

        if (firstEntry) {
            firstEntry = false;

            // Queried only on the first entry, so navigating between leads does not repeat the
            // database query.
            List<Lead> leads = dataBaseManager.selectUnsyncedLeads();
            long curTime = Calendar.getInstance().getTimeInMillis();

            // see if we need to attempt to sync in the background
            if (leads.size() > 0) { //we have stuff to sync
                // After three or more failed attempts, retries are throttled by the last attempt
                // time. For example, with 3 failures a last attempt 20 minutes ago gives no sync,
                // and 31 minutes ago gives a sync.
                if (leadSyncFailCount >= 3){
                    //after repeated failures, only retry once the timeout since the last attempt has passed
                    if (curTime > (lastLeadSyncAttemptTime + LAST_LEAD_SYNC_TIMEOUT_MILLIS)) {
                        //attempt to sync
                        SyncActivity sync = new SyncActivity();
                        // Background syncs leave exitOnSync false, so on success the callback
                        // reloads and renders the lead rather than finishing.
                        sync.SyncWithServer(this, dataBaseManager, additionalDataBaseHelper, dataBaseToken,
                                getUniqueDeviceId(), getCurrentKey(), cL, syncActivityCallback, true);
                    }
                } else {
                    // With fewer than three failures, a sync starts when five or more leads are
                    // pending, or when 30 minutes have passed since the last synced time. For
                    // example, 2 pending leads synced 10 minutes ago give no sync; 5 pending leads
                    // give a sync at any time.
                    if ((leads.size() >= 5) || (curTime > additionalDataBaseHelper.getSyncedTime(dataBaseToken) + LAST_LEAD_SYNC_TIMEOUT_MILLIS)) {
                        //attempt to sync
                        SyncActivity sync = new SyncActivity();
                        sync.SyncWithServer(this, dataBaseManager, additionalDataBaseHelper, dataBaseToken,
                                getUniqueDeviceId(), getCurrentKey(), cL, syncActivityCallback, true);
                    }
                }
            }
        }
    }

    /**
     * Moves to the lead whose id follows the current one and wraps past the end; ids are treated
     * as running from 1 to getLeadsCount. For example, with 10 leads, id 4 goes to 5 and id 10
     * goes to 1.
     */
    private void gotoNextLead() {
        int currentLeadId = currentLead.getId();
        int leadsCount = dataBaseManager.getLeadsCount();

        int nextIntId = currentLeadId + 1 <= leadsCount ? currentLeadId + 1 : 1;
        // scanCode is replaced before the load, so later resumes also reload the lead navigated
        // to.
        scanCode = dataBaseManager.getScanCodeForLeadId(nextIntId);

        new GetLocalLeadTask(dataBaseManager, scanCode, LeadPageActivity.this, getLocalLeadCallback).execute();
    }

    /**
     * Mirror of gotoNextLead, wrapping from the start to the end. For example, with 10 leads, id 1
     * goes to 10 and id 6 goes to 5.
     */
    private void gotoPreviousLead() {
        int currentLeadId = currentLead.getId();
        int leadsCount = dataBaseManager.getLeadsCount();

        int previousIntId = currentLeadId - 1 > 0 ? currentLeadId - 1 : leadsCount;

        scanCode = dataBaseManager.getScanCodeForLeadId(previousIntId);

        new GetLocalLeadTask(dataBaseManager, scanCode, LeadPageActivity.this, getLocalLeadCallback).execute();
    }

    /**
     * With camera permission already held it opens badge scanning at once and finishes this screen
     * without the sync that doBack runs. Otherwise the scan starts from onRequestPermissionsResult
     * once the user grants the permission.
     */
    private void gotoScanBadge() {
        if (CheckCameraPermission()) {
            ActivityNavigator.gotoEnterEventActivityFromScanBadge(getCurrentActivity(),
                                                                  dataBaseToken);
            //go ahead and finish this activity so it doesn't wait.
            finish();
        }
    }

    /**
     * Also passes the current note, so the editor opens with the existing text.
     */
    private void gotoLeadNotes() {
        ActivityNavigator.gotoEditNoteActivity(this,
                                               dataBaseToken,
                                               currentLead.getScanCode(),
                               (currentLead.getId() == -1 ? currentLead.getCount() : currentLead.getId()),
                               currentLead.getNote());
    }

    private void gotoLeadQualifiers() {
        ActivityNavigator.gotoQualifiersActivity(this,
                                                 dataBaseToken,
                                                 currentLead.getScanCode(),
                               (currentLead.getId() == -1 ? currentLead.getCount() : currentLead.getId()));
    }

    private void gotoLeadSurvey() {
        ActivityNavigator.gotoSurveysActivity(this,
                                              dataBaseToken,
                                              currentLead.getScanCode(),
                              (currentLead.getId() == -1 ? currentLead.getCount() : currentLead.getId()));
    }

    private void gotoLeadPhotos() {
        ActivityNavigator.gotoPhotoActivity(this,
                                            dataBaseToken,
                                            currentLead.getScanCode(),
                            (currentLead.getId() == -1 ? currentLead.getCount() : currentLead.getId()),
                            false);
    }

    private void gotoLeadDocuments() {
        ActivityNavigator.gotoDocumentsActivity(this,
                                                dataBaseToken,
                                                currentLead.getScanCode(),
                                (currentLead.getId() == -1 ? currentLead.getCount() : currentLead.getId()));
    }

    /**
     * Passes the extended-field view's current mode, so the editor matches what the user was
     * looking at.
     */
    private void gotoEditLead() {
        ActivityNavigator.gotoEditLeadActivity(this,
                                               dataBaseToken,
                                               currentLead.getScanCode(),
                               (currentLead.getId() == -1 ? currentLead.getCount() : currentLead.getId()),
                               extFields.getMode());
    }

    /**
     * Asks for a message in a dialog. On OK the message is length-checked first, and only then is
     * the lead searched for a phone number.
     */
    private void gotoSendSMS() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.sms_messagebox, null);
        final EditText messageContents = (EditText) promptsView.findViewById(R.id.sms_message);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.alert_title_send_sms)
                .setView(promptsView)
                .setPositiveButton(getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.dismiss();

                                    String results = messageContents.getText().toString();

                                    // At most 160 characters are accepted. A 161-character message
                                    // shows the max-length alert and nothing is sent.
                                    if (results.length() <= 160) {
                                        boolean found = false;
                                        String val = "";
                                        // Stops at the first column whose lowercased name contains
                                        // a phone-like word, so val ends up as that column's
                                        // value. The longer alternatives contain "phone" or "tel",
                                        // so those two substrings decide: "Mobile Phone" or "Work
                                        // Tel" match, while "Cell" does not. When nothing matches,
                                        // found stays false and val is ignored.
                                        for (Field f : currentLead.getExtendedViewFields()) {
                                            String key = f.getColumnName().toLowerCase(Locale.getDefault());
                                            val = currentLead.getField(f.getColumnName());

                                            if (key.contains("phone") ||
                                                    key.contains("phone_number") ||
                                                    key.contains("phone number") ||
                                                    key.contains("tel") ||
                                                    key.contains("telephone")) {
                                                found = true;
                                                break;
                                            }
                                        }

                                        // A matching column with an empty or null value shows the
                                        // same phone-not-found alert as having no matching column.
                                        if (found && val != null && !val.equals("")) {
                                            composeSmsMessage(val, results);
                                        } else {
                                            MiscUtils.AlertModule(
                                                    getCurrentActivity(),
                                                    getString(R.string.alert_title_sms_error),
                                                    getString(R.string.alert_msg_phone_number_not_found),
                                                    -1,
                                                    1,
                                                    getString(R.string.button_ok),
                                                    "",
                                                    null,
                                                    null);
                                        }
                                    } else {
                                        // ERROR MESSAGE TOO LARGE
                                        MiscUtils.AlertModule(
                                                getCurrentActivity(),
                                                getString(R.string.alert_title_sms_error),
                                                getString(R.string.alert_msg_sms_max_length_exceeded),
                                                -1,
                                                1,
                                                getString(R.string.button_ok),
                                                "",
                                                null,
                                                null);
                                    }
                                }
                            })
                .setNegativeButton(getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.dismiss();
                                }
                            }
                        );

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the number, and the
     * "sms_body" extra pre-fills the text. When no app can handle the intent, nothing is started
     * and no alert appears.
     */
    private void composeSmsMessage(String toNumber, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + toNumber));
        intent.putExtra("sms_body", message);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Picks the first field, in getExtendedViewFields order, whose value contains "@", whatever
     * its column is called. Only that first match is used; with none, an alert is shown.
     */
    private void gotoSendEmail() {
        boolean success = false;
        for (Field f : currentLead.getExtendedViewFields()) {
            String val = currentLead.getField(f.getColumnName());
            if (val != null && val != "" && val.length() > 0 && val.contains("@")) {
                sendEmail(val);
                success = true;
                break;
            }
        }

        if (!success) {
            MiscUtils.AlertModule(
                    this,
                    getString(R.string.alert_title_email_error),
                    getString(R.string.alert_msg_email_not_found),
                    -1,
                    1,
                    getString(R.string.button_ok),
                    "",
                    null,
                    null);
        }
    }

    /**
     * Opens a plain-text send intent addressed to the one address. When the event name is
     * available, the subject is set to "Email from Show: " followed by the name.
     */
    private void sendEmail(String emailAddress) {
        String subject = MiscUtils.GetEventName();

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        String []emailArr = new String[1];
        emailArr[0] = emailAddress;

        if(emailArr[0] != "" && emailArr[0].length() > 0)
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailArr);
        if(subject != null && subject != "" && subject.length() > 0)
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Email from Show: " + subject);

        startActivity(emailIntent);
    }

    /**
     * Takes the value of the first phone-like column, matched the same way as in gotoSendSMS. The
     * value is used even if empty, in which case the empty check below shows the phone-not-found
     * alert. A device without GSM or CDMA telephony gets the unable-to-call alert instead.
     */
    private void gotoCall() {
        boolean success = false;
        for (Field f : currentLead.getExtendedViewFields()) {
            String key = f.getColumnName().toLowerCase(Locale.getDefault());
            String value = currentLead.getField(f.getColumnName());
            if (key.contains("phone") ||
                    key.contains("phone_number") ||
                    key.contains("phone number") ||
                    key.contains("tel") ||
                    key.contains("telephone")) {
                success = true;
                phone_number = value;
                break;
            }
        }

        if (success && phone_number != null && !phone_number.equals("")) {
            boolean isPhone = getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM)
                    || getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_TELEPHONY_CDMA);

            if(isPhone){
                Call(phone_number);
            } else {
                MiscUtils.AlertModule(
                        this,
                        getString(R.string.alert_title_call_error),
                        getString(R.string.alert_msg_unable_to_make_call),
                        -1,
                        1,
                        getString(R.string.button_ok),
                        "",
                        null,
                        null
                        );
            }
        } else {
            MiscUtils.AlertModule(
                    this,
                    getString(R.string.alert_title_call_error),
                    getString(R.string.alert_msg_phone_number_not_found),
                    -1,
                    1,
                    getString(R.string.button_ok),
                    "",
                    null,
                    null
                    );
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call, so no
     * call permission is requested here.
     */
    private void Call(String number){
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        Uri uri = Uri.parse("tel:" + number);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * For each kind of data, the first matching field in getExtendedViewFields order wins, and
     * later matches are ignored. Column names are matched by case-insensitive substring. Email is
     * chosen by the value containing "@", whatever the column is called. Values found for an
     * earlier lead are cleared first, and a column the lead has no value for reads as empty.
     */
    private void gotoAddContacts() {
        // Clears values from any earlier lead, so a slot with no match ends up empty rather than
        // stale.
        first = last = email = phone = company = title = "";
        boolean firstSuccess = false;
        boolean lastSuccess = false;
        boolean emailSuccess = false;
        boolean phoneSuccess = false;
        boolean compSuccess = false;
        boolean titleSuccess = false;

        for (Field f : currentLead.getExtendedViewFields()) {
            String key = f.getColumnName().toLowerCase(Locale.getDefault());
            String value = currentLead.getField(f.getColumnName());
            if (value == null) {
                value = "";
            }
            // Each slot takes the first matching column. One column can fill several slots: for
            // example, "Company Phone" fills both company and phone when neither has been found
            // yet. The longer alternatives contain "first", so "first" alone decides the match;
            // the same holds for "last" below.
            if (!firstSuccess && (key.contains("first")
                    || key.contains("firstname")
                    || key.contains("fname")
                    || key.contains("first_name")
                    || key.contains("first name"))) {
                first = value;
                firstSuccess = true;
            }

            if (!lastSuccess && (key.contains("last")
                    || key.contains("lastname")
                    || key.contains("lname")
                    || key.contains("last_name")
                    || key.contains("last name"))) {
                last = value;
                lastSuccess = true;
            }

            if (!compSuccess && (key.contains("company") || key.contains("organization"))) {
                company = value;
                compSuccess = true;
            }

            // Any column containing "title" fills the job title, e.g. "Job Title".
            if (!titleSuccess && (key.contains("title"))) {
                title = value;
                titleSuccess = true;
            }

            // Email is matched by value rather than column name, so it can come from the same
            // column as another slot.
            if (!emailSuccess && (value != null && value != "" && value.length() > 0 && value.contains("@"))) {
                email = value;
                emailSuccess = true;
            }

            if (!phoneSuccess && (key.contains("phone")
                    || key.contains("phone_number")
                    || key.contains("phone number")
                    || key.contains("tel")
                    || key.contains("telephone"))) {
                phone = value;
                phoneSuccess = true;
            }
        }

        // Stops with an alert when no name column was found or both names are empty. One non-empty
        // name is enough: first "Ana" with an empty last name goes ahead, and the contact name
        // becomes "Ana ".
        if ((!firstSuccess && !lastSuccess)
                || (first == null && last == null )
                || (first.equals("") && last.equals(""))) {
            MiscUtils.AlertModule(
                    this,
                    getString(R.string.alert_title_contact_name_blank),
                    getString(R.string.alert_msg_contact_name_blank),
                    -1,
                    1,
                    getString(R.string.button_ok),
                    "",
                    null,
                    null
            );
        } else {
            // When the permission is not yet granted, the insert runs later from
            // onRequestPermissionsResult, using the values stored in the fields above.
            if (CheckContactsPermission()) {
                AddToContacts();
            }
        }
    }

    /**
     * Inserts the lead into the device contacts as one batch: a raw contact with null account type
     * and name, then name, phone, email and organization rows. Each row is added even when its
     * value is empty.
     */
    private void AddToContacts(){
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Index 0, the position of the raw-contact insert. The data rows use it as a back
        // reference, so their RAW_CONTACT_ID is taken from the contact created earlier in the same
        // batch.
        int contactIndex = ops.size();

        //Contact
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        //First_name + LastName
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, contactIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, first + " " + last).build());

        //Number
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, contactIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());

        //Email
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, contactIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());

        //Title + Organization
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, contactIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, company)
                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title)
                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK).build());

        // On success the toast shows the full name. Any exception from the batch shows its message
        // in a failure toast instead.
        try {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            Toast.makeText(
                LeadPageActivity.this,
                    getString(R.string.toast_contact_added,
                              first + " " + last),
                Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(LeadPageActivity.this,
                    getString(R.string.toast_contact_failed, e.getMessage()),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only when the camera permission is already granted. Otherwise it requests the
     * permission, after a rationale dialog when the system says one should be shown, and returns
     * false; the follow-up happens in onRequestPermissionsResult. Cancel on the rationale dialog
     * does nothing.
     */
    private boolean CheckCameraPermission() {
        boolean hasPermission = false;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setMessage(getCurrentActivity().getString(R.string.alert_msg_camera_permission_required));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(getCurrentActivity(),
                                new String[]{Manifest.permission.CAMERA},
                                CAMERA_PERMISSION_REQUEST_CODE
                        );
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                builder.show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                           new String[]{ Manifest.permission.CAMERA },
                                           CAMERA_PERMISSION_REQUEST_CODE);

            }
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

    /**
     * Same flow as CheckCameraPermission, for writing contacts. A later grant leads to
     * AddToContacts through onRequestPermissionsResult.
     */
    private boolean CheckContactsPermission() {
        boolean hasPermission = false;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setMessage(getCurrentActivity().getString(R.string.alert_msg_contacts_permission_required));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ActivityCompat.requestPermissions(getCurrentActivity(),
                                new String[]{Manifest.permission.WRITE_CONTACTS},
                                CONTACTS_PERMISSION_REQUEST_CODE
                        );
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

                builder.show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_CONTACTS },
                        CONTACTS_PERMISSION_REQUEST_CODE
                );
            }
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

    /**
     * Resumes the action that was waiting for a permission. A camera grant opens badge scanning
     * and finishes this screen; a contacts grant inserts the contact using the values
     * gotoAddContacts stored. A denial, or an unknown request code, does nothing. Only the first
     * result is checked because each request asks for a single permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Go ahead and scan for the badge
                    ActivityNavigator.gotoEnterEventActivityFromScanBadge(getCurrentActivity(),
                                                                          dataBaseToken);
                    //go ahead and finish this activity so it doesn't wait.
                    finish();
                }

                return;

            case CONTACTS_PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    AddToContacts();

                }

                return;
        }
    }

    /**
     * Formats the current lead's scan timestamp with SCAN_DATE_FORMAT_PATTERN in the timezone from
     * the event settings. It reads currentLead, so a lead must already be loaded.
     */
    private String getScanDateText() {
        EventSettings settings = new EventSettings(dataBaseManager);
        return DateUtils.format(currentLead.getScanTimeStamp(),
                                SCAN_DATE_FORMAT_PATTERN,
                                settings.getTimezone());
    }


    @Override
    protected String getTag() {
        return TAG;
    }

}
