/*
 * Lets the user edit a lead's field values in a form built from the lead's field list. The mode
 * from the intent picks the base or the extended field set. Each editable field becomes an
 * inflated row tagged with its column name, and updateLeadData later uses that tag to copy the
 * trimmed text back into the lead. The lead is reloaded on each resume. On pause the form is
 * copied back and saved in the background if anything changed, while save, up and back copy and
 * save it, then finish only after the save succeeds.
 */
package com.dranetra.activities;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.entities.Field;
import com.dranetra.entities.Lead;
import com.dranetra.entities.TypeMode;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.GetLocalLeadTask;
import com.dranetra.tasks.SaveLeadSilentlyTask;
import com.dranetra.utils.MiscUtils;
import com.dranetra.utils.SoftKeyboardStateHelper;

import java.util.List;

public class EditLeadActivity extends LeadActivity {

    private static final String TAG = "EditLeadActivity";

    private String scanCode;
    /**
     * Set from the LEAD_TYPE_MODE extra; a value other than SIPMLE or EXTENDED leaves the form
     * empty.
     */
    private TypeMode mode;
    private LinearLayout fieldsContainer;
    /**
     * Tracks whether the soft keyboard is showing, so doBack hides it only when it is open.
     */
    private SoftKeyboardStateHelper softKeyboardStateHelper;
    private int leadID;

    private SaveLeadSilentlyTask.Callback saveLeadSilentlyTaskCallback = new SaveLeadSilentlyTask.Callback() {
        @Override
        public void onSuccess() {
            doBack();
        }
    };

    /**
     * Attached only to the last field's editor. The keyboard action hides the keyboard and
     * finishes without calling saveAndExit, so onPause does the copy and the save.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(textView.getWindowToken(), 0);
            doBack();
            return true;

        }
    };

    private GetLocalLeadTask.Callback getLocalLeadCallback = new GetLocalLeadTask.Callback() {
        @Override
        public void onSuccess(Lead currentLead) {
            EditLeadActivity.this.currentLead = currentLead;
            onLeadUpdate(currentLead);
        }

        // Shows an alert but keeps the activity open with whatever form is already built.
        @Override
        public void onError(String error) {
            MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_lead_data_not_found),
                    getString(R.string.alert_msg_lead_data_not_found), -1, 1, getString(R.string.button_ok), "", null, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_lead_activity);

        softKeyboardStateHelper = new SoftKeyboardStateHelper(findViewById(R.id.edit_lead_layout));

        scanCode = getIntent().getStringExtra(LEAD_ID);
        leadID = getIntent().getIntExtra(COUNT, -1);
        // Needs the launching intent to carry an extras bundle holding the mode.
        mode = (TypeMode) getIntent().getExtras().get(LEAD_TYPE_MODE);

        initActionBar();
        initViews();
    }

    @Override
    protected void onResume() {
        // Reloaded on every resume; the callback replaces currentLead and rebuilds the form from
        // it.
        super.onResume();
        //update current lead using database
        new GetLocalLeadTask(dataBaseManager, scanCode, this, getLocalLeadCallback).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The form is copied into the lead first, because that comparison is what sets isModified.
        updateLeadData();
        if (currentLead.isModified()) {
            new SaveLeadSilentlyTask(this, dataBaseManager, additionalDataBaseHelper, currentLead, null).execute();
        }
    }

    private void initActionBar() {
        getSupportActionBar().setTitle(String.format(getResources().getString(R.string.activity_edit_lead_action_bar_title), leadID));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        fieldsContainer = (LinearLayout) findViewById(R.id.edit_lead_fields_container);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_lead_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Save menu item and the up arrow both take the same save-then-finish path.
            case R.id.action_edit_lead_save:
                saveAndExit();
                return true;
            case android.R.id.home:
                saveAndExit();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onLeadUpdate(Lead currentLead) {
        updateFields(currentLead);
    }

    private void updateFields(Lead currentLead) {
        // Old rows are removed so that repeated loads do not stack duplicate rows.
        fieldsContainer.removeAllViews();

        if (mode == TypeMode.SIPMLE)
            addView(currentLead.getBaseViewFields(), currentLead);
        else if (mode == TypeMode.EXTENDED)
            addView(currentLead.getExtendedViewFields(), currentLead);
    }

    private void addView(List<Field> fields, Lead currentLead) {
        // counter counts every field, skipped ones included, so the editor action goes to a field
        // only when it is the last field in the list and is itself shown. With three fields and
        // the third not editable, no row gets the action.
        int counter = 0;
        for (Field field : fields) {
            counter++;
            // Reserved columns and non-editable fields get no row, so updateLeadData never writes
            // them back.
            if ("_scan_code".equals(field.getColumnName()) || "_scan_timestamp".equals(field.getColumnName())
                    || "_note".equals(field.getColumnName()) || "_tote_bag".equals(field.getColumnName())
                    || !(field.isEditable()))
                continue;
            String fieldValue = currentLead.getField(field.getColumnName());

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.edit_text_item, null);
            TextView fieldHeaderTextView = (TextView) convertView.findViewById(R.id.edit_text_item_header);
            fieldHeaderTextView.setText(field.getColumnName());

            EditText fieldEditText = (EditText) convertView.findViewById(R.id.edit_text_item_field);
            fieldEditText.setText(fieldValue);
            fieldEditText.setTextColor(getResources().getColor(R.color.ColorShowTitle));
            fieldEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            if (counter == fields.size())
                fieldEditText.setOnEditorActionListener(onEditorActionListener);
            // The column name stored as the row's tag is the key updateLeadData uses to read and
            // write the field.
            convertView.setTag(field.getColumnName());

            fieldsContainer.addView(convertView);
        }
    }

    private void saveAndExit() {
        updateLeadData();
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

    /**
     * Hides the keyboard only when the helper reports it open, then finishes.
     */
    private void doBack() {
        if (softKeyboardStateHelper.isSoftKeyboardOpened()) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(fieldsContainer.getWindowToken(), 0);
        }
        finish();
    }

    /**
     * Compares each row's trimmed text with the lead's stored value. A null stored value counts as
     * unchanged when the text is empty, so an untouched blank field does not mark the lead. Each
     * row's text is written back either way.
     */
    private void updateLeadData() {
        boolean isModified = false;
        for (int i = 0; i < fieldsContainer.getChildCount(); i++) {
            View fieldView = fieldsContainer.getChildAt(i);
            String oldFieldValue = currentLead.getField((String) fieldView.getTag());
            String newFieldValue = ((EditText) fieldView.findViewById(R.id.edit_text_item_field)).getText().toString().trim();
            if (oldFieldValue != null) {
                if (!oldFieldValue.equals(newFieldValue)) {
                    isModified = true;
                }
            } else {
                if (newFieldValue != null && !newFieldValue.equals("")) {
                    isModified = true;
                }
            }
            currentLead.setField((String) fieldView.getTag(), newFieldValue);
        }
        // The flag is overwritten with the result of this pass, so it is false whenever the form
        // matches the lead, even if it was set earlier.
        currentLead.setModified(isModified);
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
