/*
 * Lets an admin unlink this device through one of two Yes radio buttons. doSave checks both
 * buttons and shows a confirmation dialog. Its positive button starts an UnlinkDeviceTask with the
 * third constructor argument set to true or false, and the task reports back through
 * unlinkDeviceCallback. A successful unlink shows an alert whose OK button goes to the launch
 * screen and finishes this activity. A failed unlink or an error shows a failure alert and leaves
 * the screen open. Back and up both finish without saving.
 */
package com.dranetra.activities;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.UnlinkDeviceTask;
import com.dranetra.utils.MiscUtils;

public class AdminSettingsActivity extends DataBaseActivity {

    private static final String TAG = "AdminSettingsActivity";

    /**
     * Used only for the success alert: it starts the launch activity, then dismisses the dialog,
     * then finishes this activity so this screen does not stay on the back stack behind the launch
     * screen.
     */
    private DialogInterface.OnClickListener unlinkSuccessOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            ActivityNavigator.gotoLaunchActivity(getCurrentActivity());
            dialog.dismiss();
            finish();
        }
    };

    /**
     * onSuccess with false means the task finished without unlinking. That case and onError show
     * the same failure message with no listener, so dismissing it keeps the user on this screen.
     */
    private UnlinkDeviceTask.Callback unlinkDeviceCallback = new UnlinkDeviceTask.Callback() {
        @Override
        public void onSuccess(boolean unlinked) {
            if (unlinked) {
                MiscUtils.AlertModule(getCurrentActivity(),
                        getString(R.string.alert_title_unlink_device),
                        getString(R.string.alert_msg_unlink_device_success),
                        -1, 1, getString(R.string.button_ok), "",
                        unlinkSuccessOnClickListener, null);
            } else {
                MiscUtils.AlertModule(getCurrentActivity(),
                        getString(R.string.alert_title_unlink_device),
                        getString(R.string.alert_msg_unlink_device_failed),
                        -1, 1, getString(R.string.button_ok), "", null, null);
            }
        }

        @Override
        public void onError(Exception ex) {
            MiscUtils.AlertModule(getCurrentActivity(),
                    getString(R.string.alert_title_unlink_device),
                    getString(R.string.alert_msg_unlink_device_failed),
                    -1, 1, getString(R.string.button_ok), "", null, null);
        }
    };

    /**
     * Confirm path for the current-show Yes button: it passes false as the task's third argument,
     * and the current event's token together with the device id.
     */
    private DialogInterface.OnClickListener unlinkDeviceCurrentShowOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            UnlinkDeviceTask task = new UnlinkDeviceTask(getCurrentActivity(),
                    additionalDataBaseHelper,
                    false,
                    unlinkDeviceCallback);
            // The task takes the device id first and the event token second; getEvent() must be
            // non-null here, or the call throws before the task starts.
            task.execute(getUniqueDeviceId(), getEvent().getToken());
            dialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener unlinkDeviceAllShowsOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            UnlinkDeviceTask task = new UnlinkDeviceTask(getCurrentActivity(),
                    additionalDataBaseHelper,
                    true,
                    unlinkDeviceCallback);
            // Passes an empty string where the current-show path passes the event token, paired
            // with true instead of false in the constructor.
            task.execute(getUniqueDeviceId(), "");
            dialog.dismiss();
         }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_settings);

        initActionBar();
        initViews();

    }

    private void initActionBar() {
        getSupportActionBar().setTitle(R.string.activity_admin_settings_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        RadioButton _unlinkCurrentYesRadioButton = (RadioButton) findViewById(R.id.admin_settings_unlink_current_show_yes_radiobutton);
        RadioButton _unlinkCurrentNoRadioButton = (RadioButton) findViewById(R.id.admin_settings_unlink_current_show_no_radiobutton);
        RadioButton _unlinkAllYesRadioButton = (RadioButton) findViewById(R.id.admin_settings_unlink_all_shows_yes_radiobutton);
        RadioButton _unlinkAllNoRadioButton = (RadioButton) findViewById(R.id.admin_settings_unlink_all_shows_no_radiobutton);

        // Below API 17 each button gets 40 px of left padding and right and bottom margins of 25
        // and 15 px. One LayoutParams instance is shared by all four buttons, so a later change to
        // it affects each of them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 25, 15);
            _unlinkCurrentYesRadioButton.setPadding(40, 0, 0, 0);
            _unlinkCurrentYesRadioButton.setLayoutParams(params);

            _unlinkAllYesRadioButton.setPadding(40, 0, 0, 0);
            _unlinkAllYesRadioButton.setLayoutParams(params);

            _unlinkCurrentNoRadioButton.setPadding(40, 0, 0, 0);
            _unlinkCurrentNoRadioButton.setLayoutParams(params);

            _unlinkAllNoRadioButton.setPadding(40, 0, 0, 0);
            _unlinkAllNoRadioButton.setLayoutParams(params);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.admin_settings_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        // Handled items return true so the menu dispatch stops there; the save item comes from the
        // menu inflated in onCreateOptionsMenu.
        switch (item.getItemId()) {
            case android.R.id.home:
                doBack();
                ret = true;
                break;
            case R.id.action_admin_settings_save:
                doSave();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Overridden so that the hardware back key takes the same path as the up button.
     */
    @Override
    public void onBackPressed() {
        doBack();
    }

    private void doBack() {
        finish();
    }

    private void doSave() {
        // The buttons are looked up again instead of being kept in fields. Only the two Yes
        // buttons are read, so a No choice counts the same as no choice.
        RadioButton _unlinkCurrentYesRadioButton = (RadioButton) findViewById(R.id.admin_settings_unlink_current_show_yes_radiobutton);
        RadioButton _unlinkAllYesRadioButton = (RadioButton) findViewById(R.id.admin_settings_unlink_all_shows_yes_radiobutton);

        // Choosing Yes for both is rejected with an error alert that has no listener. Nothing is
        // unlinked and the screen stays open for a new choice.
        if (_unlinkCurrentYesRadioButton.isChecked() && _unlinkAllYesRadioButton.isChecked()) {
            MiscUtils.AlertModule(this,
                    getString(R.string.alert_title_unlink_device_selection_error),
                    getString(R.string.alert_msg_unlink_device_selection_error),
                    android.R.drawable.ic_dialog_alert,
                    1,
                    getString(R.string.button_ok),
                    null,
                    null,
                    null);
        } else if (_unlinkCurrentYesRadioButton.isChecked()) {
            MiscUtils.AlertModule(this,
                    getString(R.string.alert_title_unlink_shows),
                    getString(R.string.alert_msg_unlink_shows),
                    android.R.drawable.ic_dialog_alert,
                    2,
                    getString(R.string.button_yes),
                    getString(R.string.button_no),
                    unlinkDeviceCurrentShowOnClickListener,
                    null);
        } else if(_unlinkAllYesRadioButton.isChecked()) {
            MiscUtils.AlertModule(this,
                    getString(R.string.alert_title_unlink_shows),
                    getString(R.string.alert_msg_unlink_shows),
                    android.R.drawable.ic_dialog_alert,
                    2,
                    getString(R.string.button_yes),
                    getString(R.string.button_no),
                    unlinkDeviceAllShowsOnClickListener,
                    null);
        } else {
            // Neither Yes is checked, so there is nothing to unlink and saving just closes the
            // screen.
            finish();
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
