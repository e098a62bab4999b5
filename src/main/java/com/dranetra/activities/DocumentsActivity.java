/*
 * Shows a checklist of documents that can go with a lead and records which ones the user ticks. On
 * each resume the lead is reloaded from the local database by GetLocalLeadTask, whose callback
 * stores it in currentLead and rebuilds the check boxes. Each box starts from the lead's stored
 * state, and each toggle adds or removes that document on the lead and marks the lead modified. A
 * modified lead is saved in the background on pause, and on back or up it is saved before the
 * screen finishes.
 */
package com.dranetra.activities;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Tag;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.GetLocalLeadTask;
import com.dranetra.tasks.SaveLeadSilentlyTask;

import java.util.List;

public class DocumentsActivity extends LeadActivity {

    private static final String TAG = "DocumentsActivity";

    /**
     * Key used to load the lead from the local database, read from the LEAD_ID extra.
     */
    private String scanCode;
    private TextView noDocumentsLabel;
    private LinearLayout tagContainer;
    /**
     * Read from the COUNT extra and used only in the action bar title; it is -1 when the extra is
     * absent.
     */
    private int leadID;

    /**
     * Report type codes compared with Tag.getReportType() in updateContainer to pick an icon; a
     * tag whose type matches none of them gets no icon.
     */
    private final int DOCUMENT_TYPE_PACKAGE = 0;
    private final int DOCUMENT_TYPE_DOC = 1;
    private final int DOCUMENT_TYPE_ZIP = 2;
    private final int DOCUMENT_TYPE_IMAGE = 3;
    private final int DOCUMENT_TYPE_PDF = 4;
    private final int DOCUMENT_TYPE_SPREADSHEET = 5;
    private final int DOCUMENT_TYPE_VIDEO = 6;
    private final int DOCUMENT_TYPE_YOUTUBE = 7;
    private final int DOCUMENT_TYPE_FACEBOOK = 8;
    private final int DOCUMENT_TYPE_TWITTER = 9;
    private final int DOCUMENT_TYPE_POWERPOINT = 10;

    /**
     * Used only by saveAndExit, so leaving through back or up waits for the write to succeed
     * before the activity finishes.
     */
    private SaveLeadSilentlyTask.Callback saveLeadSilentlyTaskCallback = new SaveLeadSilentlyTask.Callback() {
        @Override
        public void onSuccess() {
            doBack();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.documents_activity);

        scanCode = getIntent().getStringExtra(LEAD_ID);
        leadID = getIntent().getIntExtra(COUNT, -1);

        initActionBar();
        initViews();
    }

    @Override
    protected void onResume() {
        // The lead is fetched on every resume, not only in onCreate, so the check boxes are
        // rebuilt from what is stored at that moment.
        super.onResume();
        //update current lead using database
        new GetLocalLeadTask(dataBaseManager, scanCode, this, getLocalLeadCallback).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Background save with no callback, so the activity is not finished here; ticked documents
        // are written when the screen is left by any route.
        if (currentLead.isModified()) {
            new SaveLeadSilentlyTask(this, dataBaseManager, additionalDataBaseHelper, currentLead, null).execute();
        }
    }

    private void initActionBar() {
        // The title resource is a format string filled with leadID, for example -1 when the COUNT
        // extra was missing.
        getSupportActionBar().setTitle(String.format(getResources().getString(R.string.activity_documents_action_bar_title), leadID));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        noDocumentsLabel = (TextView) findViewById(R.id.documents_empty_label);
        tagContainer = (LinearLayout) findViewById(R.id.documents_tag_container);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow takes the same path as back, through saveAndExit.
            case android.R.id.home:
                saveAndExit();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the lead is modified, the activity finishes only after the save succeeds; otherwise it
     * finishes at once.
     */
    public void saveAndExit() {
        if (currentLead.isModified()) {
            new SaveLeadSilentlyTask(this, dataBaseManager, additionalDataBaseHelper, currentLead, saveLeadSilentlyTaskCallback).execute();
        } else {
            doBack();
        }
    }

    @Override
    public void onBackPressed() {
        saveAndExit();
    }

    private void doBack() {
        finish();
    }

    private GetLocalLeadTask.Callback getLocalLeadCallback = new GetLocalLeadTask.Callback() {
        @Override
        public void onSuccess(Lead currentLead) {
            // The loaded lead replaces the field before the view is rebuilt, because
            // updateContainer and every check box listener read currentLead.
            DocumentsActivity.this.currentLead = currentLead;
            onLeadUpdate(DocumentsActivity.this.currentLead);
        }

        // Load failures are ignored, and the list on screen is left as it is.
        @Override
        public void onError(String error) {

        }
    };

    @Override
    protected void onLeadUpdate(Lead currentLead) {
        updateContainer();
    }

    /**
     * Lists every document known to the database, not just the lead's, and ticks the ones the lead
     * already holds.
     */
    private void updateContainer() {
        List<Tag> documents = dataBaseManager.getDocuments();

        if (documents.isEmpty()) {
            noDocumentsLabel.setVisibility(View.VISIBLE);
        } else {
            noDocumentsLabel.setVisibility(View.GONE);
            // Cleared first because this runs after every resume; without it, a second resume
            // would append a second set of boxes.
            tagContainer.removeAllViews();
            for (Tag tag : documents) {
                CheckBox checkBox = new CheckBox(getCurrentActivity());
                checkBox.setButtonDrawable(R.drawable.check_box_selector);

                Drawable drawable = null;
                if (tag.getReportType() == DOCUMENT_TYPE_PDF) {
                    drawable = getResources().getDrawable(R.drawable.pdf_icon_48);
                } else if (tag.getReportType() == DOCUMENT_TYPE_IMAGE) {
                    drawable = getResources().getDrawable(R.drawable.image_icon_48);
                } else if (tag.getReportType() == DOCUMENT_TYPE_DOC) {
                    drawable = getResources().getDrawable(R.drawable.doc_icon_48);
                } else if (tag.getReportType() == DOCUMENT_TYPE_SPREADSHEET) {
                    drawable = getResources().getDrawable(R.drawable.spreadsheet_icon_48);
                } else if (tag.getReportType() == DOCUMENT_TYPE_POWERPOINT) {
                    drawable = getResources().getDrawable(R.drawable.powerpoint_icon_48);
                } else if (tag.getReportType() == DOCUMENT_TYPE_VIDEO) {
                    drawable = getResources().getDrawable(R.drawable.video_icon_48);
                } else if (tag.getReportType() == DOCUMENT_TYPE_PACKAGE) {
                    drawable = getResources().getDrawable(R.drawable.package_icon_48);
                } else if (tag.getReportType() == DOCUMENT_TYPE_ZIP) {
                    drawable = getResources().getDrawable(R.drawable.zip_icon_48);
                } else if (tag.getReportType() == DOCUMENT_TYPE_FACEBOOK) {
                    drawable = getResources().getDrawable(R.drawable.facebook_icon_48);
                } else if (tag.getReportType() == DOCUMENT_TYPE_TWITTER) {
                    drawable = getResources().getDrawable(R.drawable.twitter_icon_48);
                } else if (tag.getReportType() == DOCUMENT_TYPE_YOUTUBE) {
                    drawable = getResources().getDrawable(R.drawable.youtube_icon_48);
                }

                // The bounds span 75 by 75 pixels, starting 25 left of the box's origin;
                // setCompoundDrawables uses these explicit bounds rather than the drawable's own
                // size.
                if (drawable != null) {
                    //noinspection SuspiciousNameCombination
                    drawable.setBounds(-25, 0, 50, 75);
                    checkBox.setCompoundDrawables(drawable, null, null, null);
                }

                checkBox.setText(tag.getName());
                checkBox.setTextColor(getResources().getColor(android.R.color.black));
                checkBox.setTextSize(20);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 30);
                // The 50-pixel left padding and the 30-pixel bottom margin are applied only on API
                // 17 and later; older versions keep the box's default padding and layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {//api 4.2(17)
                    checkBox.setPadding(50, 0, 0, 0);
                    checkBox.setLayoutParams(layoutParams);
                }

                // The state is set before the listener is attached, so restoring it does not fire
                // onCheckedChanged or mark the lead modified.
                boolean isChecked = currentLead.isDocumentChecked(tag.getId());
                checkBox.setChecked(isChecked);

                checkBox.setTag(tag);
                checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // The Tag is read back from the view through getTag, which was stored on
                        // the box with setTag above.
                        Tag tag = (Tag) compoundButton.getTag();
                        if (isChecked) {
                            // Stops the same document from being added twice when a box is ticked
                            // while the lead already holds it.
                            if (!currentLead.isDocumentChecked(tag.getId())) {
                                LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "Document selected; document: " + tag.toString());
                                currentLead.addDocument(tag);
                            }
                        } else {
                            LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "Document de-selected; document: " + tag.toString());
                            currentLead.removeDocument(tag.getId());
                        }
                        // Any toggle marks the lead modified, even one that adds nothing, so pause
                        // or exit will save the lead.
                        currentLead.setModified(true);
                    }
                });
                tagContainer.addView(checkBox);
            }
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
