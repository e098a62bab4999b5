package com.dranetra.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.dranetra.R;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.MiscUtils;

/**
 * Lets the user switch offline mode, stored as "offline_mode" in the "dranetra_preferences" file.
 * Every exit path saves the toggle state, so leaving never discards a change.
 */
public class OfflineModeActivity extends BaseActivity {

    private static final String TAG = "OfflineModeActivity";

    private ToggleButton offlineModeToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG)
                .appendLog(this, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_mode_activity);
        initActionBar();
        initViews();
    }

    /**
     * Initialize the action bar
     */
    private void initActionBar() {
        getSupportActionBar().setTitle(R.string.activity_offline_mode_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Initialize views
     */
    private void initViews() {
        offlineModeToggle = (ToggleButton) findViewById(R.id.layout_offline_mode_toggle_btn);
        // This listener is attached before the stored state is restored below, so opening the
        // screen with offline mode already on shows the warning as well.
        offlineModeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Warn the user when offline mode is switched on
                if (isChecked) {
                    MiscUtils.AlertModule(
                            getCurrentActivity(),
                            getString(R.string.alert_title_offline_mode_warning),
                            getString(R.string.alert_msg_offline_mode_warning),
                            -1, 1,
                            getString(R.string.button_ok),
                            "",
                            null, null
                    );
                }
            }
        });

        SharedPreferences prefs = getSharedPreferences("dranetra_preferences", MODE_PRIVATE);
        // Defaults to off when nothing has been stored yet.
        boolean currentOfflineMode = prefs.getBoolean("offline_mode", false);

        offlineModeToggle.setChecked(currentOfflineMode);
    }

    /**
     * On create options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.offline_mode_activity, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * On options item selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                saveAndExit();
                return true;
            case R.id.action_offline_mode_save:
                saveAndExit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * On back pressed
     */
    @Override
    public void onBackPressed() {
        // Does not call super, because saveAndExit finishes the activity itself after saving.
        saveAndExit();
    }

    /**
     * Save the toggle state and exit
     */
    private void saveAndExit() {
        boolean isChecked = offlineModeToggle.isChecked();
        LoggerFactory.obtainLogger(TAG)
            .appendLog(this, "Setting Offline Mode: " + String.valueOf(isChecked));
        // The file name and key must match the ones read in initViews.
        SharedPreferences prefs = getSharedPreferences("dranetra_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("offline_mode", isChecked);
        // commit writes synchronously, so the value is stored before finish runs.
        editor.commit();

        finish();
    }

    /**
     * Get activity's tag
     */
    @Override
    protected String getTag() {
        return TAG;
    }
}
