/*
 * Shows event settings. initViews builds an EventSettings from the inherited dataBaseManager and
 * hands it to the AdvancedFieldView in the layout. Both the up button and back close the screen.
 * This class has no save step of its own.
 */
package com.dranetra.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.dranetra.R;
import com.dranetra.entities.EventSettings;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.views.AdvancedFieldView;

public class AdvancedSettingsActivity extends DataBaseActivity{

    private static final String TAG = "AdvancedSettingsActivity";

    private AdvancedFieldView advFields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_settings_activity);

        initActionBar();
        initViews();

    }

    private void initActionBar() {
        getSupportActionBar().setTitle(R.string.activity_advanced_settings_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        // A new EventSettings is built each time the activity is created, after super.onCreate and
        // setContentView have run, so the field view exists before setSettings is called.
        EventSettings settings = new EventSettings(dataBaseManager);

        advFields = ((AdvancedFieldView) findViewById(R.id.advanced_settings_fields));
        advFields.setSettings(settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // Only the up button is handled here; any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                doBack();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void doBack() {
        finish();
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
