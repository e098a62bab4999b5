/*
 * Edits the note of a lead in a single text box. The starting text comes from the intent's note
 * extra and is put back into the box on each resume, while onPause keeps the typed text so it
 * survives a pause. Save, up and back hide the keyboard and reject notes over 990 characters with
 * an alert. Otherwise they copy the text into the lead and save it in the background before
 * finishing. After each reload of the lead, a hint toast appears when the event's auto-pop setting
 * is on.
 */
package com.dranetra.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranetra.R;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Lead;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.GetLocalLeadTask;
import com.dranetra.tasks.SaveLeadSilentlyTask;
import com.dranetra.utils.MiscUtils;

public class EditNoteActivity extends LeadActivity {

    private static final String TAG = "EditNoteActivity";
    public static final String INTENT_EXTRA_NOTE = "note";
    private RelativeLayout relativeLayout;
    private EditText noteText;
    private String scanCode;
    /**
     * Holds the note text between pause and resume; it starts as the intent extra.
     */
    private String note;
    private int leadID;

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
        setContentView(R.layout.edit_note_activity);

        note = getIntent().getStringExtra(INTENT_EXTRA_NOTE);
        scanCode = getIntent().getStringExtra(LEAD_ID);
        leadID = getIntent().getIntExtra(COUNT, -1);

        initActionBar();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts back the last kept text; the lead loaded next does not change what the box shows.
        noteText.setText(note);
        //update current lead using database
        new GetLocalLeadTask(dataBaseManager, scanCode, this, getLocalLeadCallback).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the text only in this field; this pause writes nothing to the lead or the
        // database.
        if (noteText.getText() != null)
            note = noteText.getText().toString().trim();
    }

    private void initActionBar() {
        getSupportActionBar().setTitle(String.format(getResources().getString(R.string.activity_edit_note_action_bar_title), leadID));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        relativeLayout = (RelativeLayout) findViewById(R.id.edit_note_layout);
        noteText = (EditText) findViewById(R.id.edit_note_text);
        // Focuses the box and forces the keyboard open so typing can start at once.
        noteText.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_note_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit_note_save:
                saveAndExit();
                return true;
            case android.R.id.home:
                saveAndExit();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        saveAndExit();
    }

    private void saveAndExit() {
        ((InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(relativeLayout.getWindowToken(), 0);
        // The trimmed length is checked, so surrounding spaces do not count toward the
        // 990-character limit; a 991-character note shows the alert and the screen stays open.
        String note = ((noteText.getText() != null) ? noteText.getText().toString().trim() : "");
        if (note.length() > 990) {
            MiscUtils.AlertModule(EditNoteActivity.this, getString(R.string.alert_title_note_too_long), getString(R.string.alert_msg_note_too_long), -1, 1, getString(R.string.button_ok), "", null, null);
        } else {
            updateLeadData();
            if (currentLead.isModified()) {
                new SaveLeadSilentlyTask(this, dataBaseManager, additionalDataBaseHelper, currentLead, saveLeadSilentlyTaskCallback).execute();
            } else {
                doBack();
            }
        }
    }

    private void doBack() {
        finish();
    }

    private void updateLeadData() {
        String newNote = ((noteText.getText() != null) ? noteText.getText().toString().trim() : "");

        // The lead is marked modified only when the trimmed text differs from its stored note; an
        // unchanged note finishes without saving.
        if (!newNote.equals(currentLead.getNote())) {
            LoggerFactory.obtainLogger(TAG).appendLog(this, "Setting note; note: " + newNote);
            note = newNote;
            currentLead.setNote(note);
            currentLead.setModified(true);
        }
    }

    private GetLocalLeadTask.Callback getLocalLeadCallback = new GetLocalLeadTask.Callback() {
        @Override
        public void onSuccess(Lead currentLead) {
            // Stores the reloaded lead, which saveAndExit and updateLeadData read.
            EditNoteActivity.this.currentLead = currentLead;
            onLeadUpdate(currentLead);
        }

        // Load errors are ignored.
        @Override
        public void onError(String error) {

        }
    };

    @Override
    protected void onLeadUpdate(Lead currentLead) {
        //Auto Pop
        EventSettings eventSettings = new EventSettings(dataBaseManager);
        // Shows a custom long toast near the top, 200 pixels down, whenever the setting is on;
        // because this runs after every reload, it appears on each resume.
        if (eventSettings.getAutoPop()) {
            Toast toast = new Toast(this);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 200);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View toastView = inflater.inflate(R.layout.toast_custom_layout, null);
            TextView toastHeader = (TextView) toastView.findViewById(R.id.toastHeader);
            TextView toastMessage = (TextView) toastView.findViewById(R.id.toastMessage);
            toastHeader.setText(R.string.alert_title_autopop_notes_page);
            toastMessage.setText(R.string.alert_msg_autopop_notes_page);
            toast.setView(toastView);
            toast.show();
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
