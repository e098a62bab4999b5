/*
 * Lets the user type a new lead by hand and save it. onCreate builds an empty lead with a
 * generated SST id, then initViews inflates one text row per editable field and tags each row with
 * its column name. The Save item, the home button, Back and the keyboard action on the last row
 * all go through doSave. doSave copies the rows back into the lead and, if any value is non-blank,
 * saves it with SaveLeadSilentlyTask. On success a dialog offers a business card photo, and either
 * answer navigates away and finishes; Cancel finishes without saving.
 */
package com.dranetra.activities;

import android.content.Context;
import android.content.DialogInterface;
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

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Field;
import com.dranetra.entities.Lead;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.SaveLeadSilentlyTask;
import com.dranetra.utils.MiscUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManualLeadActivity extends LeadActivity {
    private Lead manualLead;
    private LinearLayout fieldsContainer;

    private static String TAG = "ManualLeadActivity";
    /**
     * Lead count passed in the intent under COUNT, or -1 when absent; it is shown in the title,
     * stored on the lead and handed to the photo screen.
     */
    private int count = -1;
    /**
     * Stays true until some row holds non-blank text; doSave only saves once it has become false.
     */
    private boolean blankLead = true;

    /**
     * No answer of the photo dialog; it relies on currentLead having been set by doSave before the
     * save task ran.
     */
    private DialogInterface.OnClickListener cancelPhotoOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            EventSettings eventSettings = new EventSettings(dataBaseManager);
            ActivityNavigator.gotoLeadPageActivity(getCurrentActivity(), dataBaseToken, currentLead.getScanCode(), eventSettings.getAutoPop());
            dialog.dismiss();
            finish();
        }
    };

    /**
     * Yes answer: opens the photo screen for the saved lead's scan code and passes count along.
     */
    private DialogInterface.OnClickListener takePhotoOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            ActivityNavigator.gotoPhotoActivity(getCurrentActivity(), dataBaseToken, currentLead.getScanCode(), count, true);
            dialog.dismiss();
            finish();
        }
    };

    public static final String INTENT_MANUAL_LEAD = "intent_manual_lead";

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.manual_lead_activity);

        count = getIntent().getIntExtra(LeadActivity.COUNT, -1);
        blankLead = true;
        createEmptyLead();

        initActionBar();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    private void initActionBar() {
        // The title format takes the count, so without a COUNT extra it shows -1.
        getSupportActionBar().setTitle(String.format(getResources().getString(R.string.activity_manual_lead_action_bar_title), count));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        fieldsContainer = (LinearLayout) findViewById(R.id.manual_lead_fields_container);
        addView(dataBaseManager.getAllFields());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manual_lead_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_manual_lead_save:
                doSave();
                return true;
            case R.id.action_manual_lead_cancel:
                doCancel();
                return true;
            // Up navigation saves rather than discarding, the same as Back.
            case android.R.id.home:
                doSave();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createEmptyLead() {
        Map<String, String> fields = new HashMap<>();

        List<Field> allFields = dataBaseManager.getAllFields();

        // Tries ids SST10000, SST10001 and so on until the database has no lead with that id; for
        // example, if SST10000 and SST10001 exist, the new id is SST10002.
        int i = 10000;

        Lead lead;
        do {
            lead = dataBaseManager.getLeadById("SST" + String.valueOf(i));
            if (lead != null) {
                i++;
            }
        } while (lead != null);

        // the first non-editable field holds the generated id
        for (int j = 0; j < allFields.size(); j++) {
            Field field = allFields.get(j);
            if (!field.isEditable()) {
                fields.put(field.getColumnName(), "SST" + String.valueOf(i));
                break;
            }
        }

        // The same id becomes the lead's own id; if no field is non-editable, the map stays empty
        // and only the constructor carries it.
        manualLead = new Lead("SST" + String.valueOf(i),
            fields, dataBaseManager.getBaseViewFields(), dataBaseManager.getExtendedViewFields());
    }

    private void addView(List<Field> fields) {
        int fieldCount = 0;
        for (Field field : fields) {
            ++fieldCount;
            // These reserved columns get no row; fieldCount has already been incremented, so it
            // still counts them.
            if ("_scan_code".equals(field.getColumnName()) ||
                "_scan_timestamp".equals(field.getColumnName()) ||
                "_note".equals(field.getColumnName()) ||
                "_tote_bag".equals(field.getColumnName())) {
                continue;
            }

            // Non-editable fields, including the one holding the generated id, get no row, so the
            // user cannot change the id.
            if (field.isEditable()) {
                String fieldContent = manualLead.getField(field.getColumnName());
                View row = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.edit_text_item, null);

                TextView label = (TextView) row.findViewById(R.id.edit_text_item_header);
                label.setText(field.getColumnName());

                EditText editText = (EditText) row.findViewById(R.id.edit_text_item_field);
                editText.setTextColor(getResources().getColor(R.color.ColorShowTitle));
                editText.setText(fieldContent);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                // The keyboard action listener goes only on the row for the list's last field; if
                // that field is reserved or non-editable, no row gets it.
                if (fieldCount == fields.size()) {
                    editText.setOnEditorActionListener(onEditorActionListener);
                }

                // updateLeadData reads this tag as the column to write the row's value back to.
                row.setTag(field.getColumnName());
                fieldsContainer.addView(row);
            }
        }
    }

    private TextView.OnEditorActionListener onEditorActionListener =
        new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                LoggerFactory.obtainLogger(TAG).d("TextView.OnEditorActionListener.onEditorAction# starting to save profile fields changes and redirect to the lead page...");
                InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(textView.getWindowToken(), 0);

                doSave();
                return true;
            }
        };

    private void updateLeadData() {
        // Every child of the container is a row built by addView, so each has the edit field and a
        // String tag.
        for (int i = 0; i < fieldsContainer.getChildCount(); i++) {
            View row = fieldsContainer.getChildAt(i);
            EditText editText = (EditText) row.findViewById(R.id.edit_text_item_field);
            // Trimmed, so a row of only spaces is stored as empty and does not clear blankLead.
            String value = editText.getText().toString().trim();
            String columnName = (String) row.getTag();
            manualLead.setField(columnName, value);

            if (blankLead && value != null && !value.equals("")) {
                blankLead = false;
            }
        }

        // Each save marks the lead modified and stamps it with the current time, replacing any
        // earlier stamp.
        manualLead.setModified(true);

        manualLead.setScanTimeStamp(Calendar.getInstance().getTimeInMillis());

        manualLead.setCount(count);

    }

    @Override
    public void onBackPressed() {
        // Back never just closes the screen: a blank form finishes, and anything else is saved
        // first.
        doSave();
    }

    private void doSave() {
        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        m.hideSoftInputFromWindow(fieldsContainer.getWindowToken(), 0);

        updateLeadData();

        // All-blank form: nothing is written and the screen closes.
        if (!blankLead) {
            LoggerFactory.obtainLogger(TAG).appendLog(this, "Saving Manual Lead; lead: " + manualLead.toString());

            // Must be set before the task runs, since both dialog listeners read its scan code.
            currentLead = manualLead;

            SaveLeadSilentlyTask saveLeadSilentlyTask = new SaveLeadSilentlyTask(
                ManualLeadActivity.this,
                dataBaseManager,
                additionalDataBaseHelper,
                currentLead,
                saveLeadSilentlyTaskCallback
            );

            saveLeadSilentlyTask.execute();
        } else {
            finish();
        }
    }

    /**
     * Discards the typed values; the lead is never written.
     */
    private void doCancel() {
        InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        m.hideSoftInputFromWindow(fieldsContainer.getWindowToken(), 0);

        finish();
    }

    /**
     * Only success is handled here: it shows a two-button dialog whose Yes and No listeners each
     * navigate and then finish this activity.
     */
    private SaveLeadSilentlyTask.Callback saveLeadSilentlyTaskCallback = new SaveLeadSilentlyTask.Callback() {
        @Override
        public void onSuccess() {
            MiscUtils.AlertModule(
                ManualLeadActivity.this.getCurrentActivity(),
                ManualLeadActivity.this.getString(R.string.alert_title_business_card_photo),
                ManualLeadActivity.this.getString(R.string.alert_msg_business_card_photo),
                -1,
                2,
                ManualLeadActivity.this.getString(R.string.button_yes),
                ManualLeadActivity.this.getString(R.string.button_no),
                takePhotoOnClickListener,
                cancelPhotoOnClickListener
            );
        }
    };

    @Override
    protected void onLeadUpdate(Lead lead) {
    }
}
