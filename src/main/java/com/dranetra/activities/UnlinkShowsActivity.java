/*
 * Lets the user unlink this device from its shows. The unlink button opens a yes/no confirmation,
 * and choosing yes runs UnlinkDeviceTask with the device id. The task's callback then shows a
 * success or a failure alert. Only the OK button of the success alert goes to the home activity
 * and closes this screen; a failed status or an error leaves the user on this screen. Up
 * navigation returns to the parent activity through NavUtils.
 */
package com.dranetra.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.UnlinkDeviceTask;
import com.dranetra.utils.MiscUtils;

public class UnlinkShowsActivity extends BaseActivity {
    private static final String TAG = "UnlinkShowsActivity";

    private Button mUnlinkButton;

    protected String getTag() {
        return TAG;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unlink_shows_activity);
        initActionBar();
        initViews();
        
        
    }

    private void initActionBar() {
        getSupportActionBar().setTitle(R.string.activity_unlink_shows_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        mUnlinkButton = (Button) findViewById(R.id.layout_unlink_shows_btn_unlink);
        mUnlinkButton.setOnClickListener(unlinkButtonOnClickListener);
    }
    
    /**
     * Confirmation is a two-button alert with a warning icon. Only "yes" has a listener, so "no"
     * starts nothing.
     */
    private View.OnClickListener unlinkButtonOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View view) {
            MiscUtils.AlertModule(getCurrentActivity(), 
                    getString(R.string.alert_title_unlink_shows), 
                    getString(R.string.alert_msg_unlink_shows), 
                    android.R.drawable.ic_dialog_alert, 
                    2, 
                    getString(R.string.button_yes), 
                    getString(R.string.button_no),
                    unlinkDeviceOnClickListener, 
                    null);
        }
    };
    
    
    private DialogInterface.OnClickListener unlinkDeviceOnClickListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The task is started before the dialog is dismissed. Its result arrives through
            // unlinkDeviceCallback, and the device id is its first argument.
            new UnlinkDeviceTask(getCurrentActivity(), 
                    additionalDataBaseHelper, 
                    true, 
                    unlinkDeviceCallback)
            .execute(new String[] { getUniqueDeviceId(), "" });
            dialog.dismiss();
        }
    };
    
    /**
     * Attached only to the alert that reports a successful unlink. It opens the home activity,
     * then dismisses the alert and finishes this activity so that it is not left behind in the
     * back stack.
     */
    private DialogInterface.OnClickListener deviceUnlinkedOnClickListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActivityNavigator.gotoHomeActivity(getCurrentActivity(), null);
            dialog.dismiss();
            finish();
        }
    };
    
    private UnlinkDeviceTask.Callback unlinkDeviceCallback = new UnlinkDeviceTask.Callback() {
        public void onSuccess(boolean status) {
            // A false status gets the same failure message as onError. Neither failure path
            // attaches a listener, so the user stays on this screen.
            if (status) {
                MiscUtils.AlertModule(getCurrentActivity(), 
                        getString(R.string.alert_title_unlink_device), 
                        getString(R.string.alert_msg_unlink_device_success), 
                        -1, 
                        1, 
                        getString(R.string.button_ok), 
                        "", 
                        deviceUnlinkedOnClickListener, 
                        null);
            } else {
                MiscUtils.AlertModule(getCurrentActivity(), 
                        getString(R.string.alert_title_unlink_device), 
                        getString(R.string.alert_msg_unlink_device_failed), 
                        -1, 
                        1, 
                        getString(R.string.button_ok), 
                        "", 
                        null, 
                        null);
            }
        }

        public void onError(Exception error) {
            MiscUtils.AlertModule(getCurrentActivity(), 
                    getString(R.string.alert_title_unlink_device), 
                    getString(R.string.alert_msg_unlink_device_failed), 
                    -1, 
                    1, 
                    getString(R.string.button_ok), 
                    "", 
                    null, 
                    null);
        }
    };
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes to the parent activity declared for this one, rather than just finishing it
                // as the sync screen does.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
