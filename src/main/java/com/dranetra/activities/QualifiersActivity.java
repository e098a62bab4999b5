/*
 * Shows the qualifiers from the database as checkboxes and records on the current lead which ones
 * are checked. Each resume loads the lead by scan code through GetLocalLeadTask. Its callback
 * stores currentLead and calls onLeadUpdate, which rebuilds the checkbox list and may show an
 * auto-pop notice. Checking or unchecking edits currentLead and flags it modified. Leaving through
 * back, up or the save action saves a modified lead with SaveLeadSilentlyTask before doBack, and
 * onPause also saves a modified lead. doBack opens the surveys screen when the event's auto-pop
 * setting is on, then finishes.
 */
package com.dranetra.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Registration;
import com.dranetra.entities.Tag;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.GetLocalLeadTask;
import com.dranetra.tasks.SaveLeadSilentlyTask;
import com.dranetra.utils.MiscUtils;

import java.util.List;

/**
 * Activity that allows for the handling of all aspects related to Qualifiers.
 */
public class QualifiersActivity extends LeadActivity {

    private static final String TAG = "QualifiersActivity";

    /**
     * Taken from the LEAD_ID extra; the key for loading the lead.
     */
    private String scanCode;
    /**
     * Taken from the COUNT extra, -1 when absent, and used only to fill the action bar title.
     */
    private int leadID;

    private TextView noQualifiersLabel;

    private TextView addQualifierText;

    private LinearLayout tagContainer;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qualifiers_activity);

        scanCode = getIntent().getStringExtra(LEAD_ID);
        leadID = getIntent().getIntExtra(COUNT, -1);

        initActionBar();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        new GetLocalLeadTask(dataBaseManager, this.scanCode, this, getLocalLeadCallback).execute();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A modified lead is saved on pause with no callback, so the edits are written without any
        // navigation following.
        if (currentLead.isModified())
            new SaveLeadSilentlyTask(this, this.dataBaseManager, additionalDataBaseHelper, currentLead, null).execute();
    }

    private void initActionBar() {
        getSupportActionBar().setTitle(String.format(getResources().getString(R.string.activity_qualifiers_action_bar_title), this.leadID));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        noQualifiersLabel = (TextView) findViewById(R.id.qualifiers_empty_label);

        tagContainer = (LinearLayout) findViewById(R.id.qualifiers_tag_container);

        addQualifierText = (TextView) findViewById(R.id.qualifiers_add_qualifier_text);
        // The registration's custom-qualifier flag decides whether the add-qualifier link is
        // shown. The link opens EditQualifiersActivity, and the onResume that follows on return
        // rebuilds the list.
        Registration registration = new Registration(dataBaseManager);

        if(registration.getCustomQualifiers()){
            addQualifierText.setVisibility(View.VISIBLE);
        }else{
            addQualifierText.setVisibility(View.GONE);
        }

        addQualifierText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.gotoEditQualifiersActivity(getCurrentActivity(), dataBaseToken);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.qualifiers_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_qualifiers_save:
                saveAndExit();
                return true;
            case android.R.id.home:
                saveAndExit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * With unsaved edits, doBack waits for the save's onSuccess; without them it runs at once.
     */
    public void saveAndExit() {
        if (currentLead.isModified())
            new SaveLeadSilentlyTask(this, this.dataBaseManager, additionalDataBaseHelper, this.currentLead, saveLeadSilentlyTaskCallback).execute();
        else
            doBack();
    }

    @Override
    public void onBackPressed() {
        saveAndExit();
    }

    private SaveLeadSilentlyTask.Callback saveLeadSilentlyTaskCallback = new SaveLeadSilentlyTask.Callback() {
        @Override
        public void onSuccess() {
            QualifiersActivity.this.doBack();
        }
    };


    /**
     * When auto-pop is on, opens the surveys screen for this lead before finishing. It passes the
     * lead's id, or its count when the id is -1, so a lead with id -1 and count 7 passes 7.
     */
    private void doBack()
    {
        EventSettings settings = new EventSettings(dataBaseManager);
        if(settings.getAutoPop())
        {
           ActivityNavigator.gotoSurveysActivity(this, dataBaseToken, currentLead.getScanCode(), currentLead.getId() != -1 ? currentLead.getId() : currentLead.getCount());
        }
        finish();
    }

    @Override
    protected void onLeadUpdate(Lead leadUpdate) {
        // Rebuilds the checkboxes first. Then, when auto-pop is on, it shows a long toast placed
        // near the top, 200 px down, using a custom header-and-message layout.
        updateContainer();

        EventSettings settings = new EventSettings(dataBaseManager);
        if(settings.getAutoPop())
        {
            //Display Toast
            Toast popupToast = new Toast(this);
            popupToast.setDuration(Toast.LENGTH_LONG);
            popupToast.setGravity(Gravity.TOP, 0, 200);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View toastView = inflater.inflate(R.layout.toast_custom_layout, null);
            TextView headerTextView = (TextView) toastView.findViewById(R.id.toastHeader);
            TextView messageTextView = (TextView) toastView.findViewById(R.id.toastMessage);

            headerTextView.setText(R.string.alert_title_autopop_qualifiers_page);
            messageTextView.setText(R.string.alert_msg_autopop_qualifiers_page);

            popupToast.setView(toastView);
            popupToast.show();
        }
    }

    private void updateContainer() {
        List<Tag> qualifiers = dataBaseManager.getQualifiers(false);

        // Clears the container before adding, so reloading on each resume does not duplicate the
        // boxes.
        tagContainer.removeAllViews();
        if (qualifiers.isEmpty()) {
            noQualifiersLabel.setVisibility(View.VISIBLE);
        } else {
            noQualifiersLabel.setVisibility(View.GONE);
            for (Tag qualifier : qualifiers) {
                CheckBox cb = new CheckBox(getCurrentActivity());
                cb.setText(qualifier.getName());
                cb.setTextColor(getResources().getColor(android.R.color.black));
                cb.setTextSize(20);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                layoutParams.setMargins(0, 0, 0, 30);

                // Padding and the 30 px bottom margin are applied only on API 17 and above; older
                // versions keep the default layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    cb.setPadding(30, 0, 0, 0);
                    cb.setLayoutParams(layoutParams);
                }

                // The initial state is set before the listener is attached, so restoring it does
                // not mark the lead modified.
                cb.setChecked(currentLead.isQualifierChecked(qualifier.getId()));

                // The qualifier is stored as the view tag, so the listener can tell which box
                // changed.
                cb.setTag(qualifier);

                cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Tag qualifier = (Tag) buttonView.getTag();
                        if (isChecked) {
                            // The guard keeps a qualifier from being added twice. Unchecking
                            // removes it by id, and either change flags the lead modified.
                            if (!currentLead.isQualifierChecked(qualifier.getId())) {
                                LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "Qualifier selected; qualifier: " + qualifier.toString());
                                currentLead.addQualifier(qualifier);
                            }
                        } else {
                            LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(), "Qualifier de-selected; qualifier: " + qualifier.toString());
                            currentLead.removeQualifier(qualifier.getId());
                        }
                        currentLead.setModified(true);
                    }
                });

                tagContainer.addView(cb);
            }
        }
    }

    /**
     * Stores the lead before onLeadUpdate because the checkbox states are read from currentLead; a
     * failed load shows a lead-not-found alert.
     */
    private GetLocalLeadTask.Callback getLocalLeadCallback = new GetLocalLeadTask.Callback() {
        @Override
        public void onSuccess(Lead localLead) {
            QualifiersActivity.this.currentLead = localLead;
            onLeadUpdate(localLead);
        }

        @Override
        public void onError(String errorMessage) {
            MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_lead_data_not_found),
                    getString(R.string.alert_msg_lead_data_not_found), -1, 1, getString(R.string.button_ok), "", null, null);
        }
    };
}
