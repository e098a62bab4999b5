/*
 * Lets an administrator edit session settings held in a RocSettings object: the current room,
 * temperature recording on or off, units, pass/fail mode and pass/fail threshold. It can also
 * clear the current room on the server. onCreate sets the layout and action bar, then initViews
 * binds the views, attaches listeners and calls PopulateSettings, which loads the settings from
 * sessionsDb and mirrors them into the widgets. The listeners change only the in-memory settings
 * field; doBack, reached by Back or Up, checks the threshold, saves with UpdateSettings and
 * finishes. A room clear runs on a worker thread that reports each stage through a Handler to the
 * progress views.
 */
package com.dranetra.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.entities.FeError;
import com.dranetra.entities.RocSettings;
import com.dranetra.entities.Room;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.MiscUtils;
import com.dranetra.views.SessionsSelectRoomDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Back and Up both route to doBack, the only path in this class that saves the settings and closes
 * the screen.
 */
public class SessionsAdminSettings extends DataBaseActivity {

    /**
     * Used as the logger name for every log entry here and returned by getTag.
     */
    private static final String TAG = "SessionsAdminSettingsActivity";

    /**
     * Message codes posted by ClearRoom's worker thread and switched on in
     * clearRoomHandlerCallback: PRE_EXECUTE first, then VALID or FAILED once the attempts end.
     */
    public static final int API_STATE_PRE_EXECUTE = 0;
    public static final int API_STATE_RESPONSE_VALID = 1;
    public static final int API_STATE_RESPONSE_FAILED = 2;

    private LinearLayout changeRoomLayout;
    private TextView changeRoomCurrentRoom;
    private LinearLayout clearRoomLayout;
    private LinearLayout clearRoomProgressLayout;
    private TextView clearRoomProgressText;
    private ProgressBar clearRoomProgressBar;
    private ImageView clearRoomProgressResultIcon;
    private LinearLayout temperatureRecordingModeLayout;
    private CheckBox temperatureRecordingModeCheckbox;
    private LinearLayout temperatureRecordingUnitsLayout;
    private Spinner temperatureRecordingUnitsSpinner;
    private LinearLayout temperatureRecordingPassFailModeLayout;
    private Spinner temperatureRecordingPassFailModeSpinner;
    private LinearLayout temperatureRecordingPassFailThresholdLayout;
    private TextInputLayout temperatureRecordingPassFailThresholdInputLayout;
    private EditText temperatureRecordingPassFailThresholdEditText;
    private LinearLayout unlinkShowLayout;

    /**
     * List order fixes the spinner positions, so Fahrenheit is 0 and Celsius 1; PopulateSettings
     * and ValidateTemperature map labels to positions with indexOf, and the labels are the same
     * strings stored in settings.
     */
    private List<String> temperatureUnitsSpinnerArray =  new ArrayList<String>(Arrays.asList("Fahrenheit", "Celsius"));
    /**
     * Automatic is position 0 and Manual 1; these labels are also the exact values written to
     * settings.
     */
    private List<String> temperaturePassFailModeSpinnerArray =  new ArrayList<String>(Arrays.asList("Automatic", "Manual"));

    /**
     * Maximum number of clearRoom calls per confirmed clear; each attempt that throws is followed
     * by a one second pause.
     */
    private static final int RETRY_COUNT = 3;

    /**
     * Replaced on every ClearRoom call and bound to the looper of the thread that made that call.
     */
    private Handler clearRoomHandler;
    /**
     * Runs on the handler's thread and turns each clear stage into a progress view update;
     * returning false lets Handler.handleMessage run as well, which does nothing for a plain
     * Handler.
     */
    private Handler.Callback clearRoomHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what) {

                case API_STATE_PRE_EXECUTE: {

                    DisplayClearRoomProgress("Clearing Room...");
                    break;
                }

                case API_STATE_RESPONSE_VALID: {

                    // Set only on a confirmed clear; a failure leaves the flag as it was.
                    clearRoomFlag = true;
                    DisplayClearRoomSuccess("Room cleared.");
                    break;
                }

                case API_STATE_RESPONSE_FAILED: {

                    DisplayClearRoomFailed("Failed to clear room.");
                    break;
                }
            }

            return false;
        }
    };

    /**
     * Working copy loaded by PopulateSettings; every listener edits this object and nothing
     * reaches sessionsDb until doBack. The listeners dereference it, so it must be loaded before
     * any of them fires.
     */
    private RocSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.sessions_admin_settings_activity);

        initActionBar();
        // Must follow setContentView, because every findViewById in initViews resolves against
        // this layout and would return null before it.
        initViews();
    }

    // options menu handler to handle to toolbar item clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // Only the Up button is handled here; other items go to the superclass.
        switch( itemId ) {
            case android.R.id.home: {
                doBack();
                return true;
            }

            default: {
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back alone never closes the screen; doBack
        // decides, and an invalid threshold keeps the user here.
        doBack();
    }

// initialization
    private void initActionBar() {
        getSupportActionBar().setTitle(R.string.activity_sessions_admin_settings_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Views are bound and listeners attached before PopulateSettings, so the spinner selections it
     * makes are seen by listeners that are already in place.
     */
    private void initViews()
    {
        changeRoomLayout = (LinearLayout)findViewById(R.id.sessions_admin_settings_change_room_layout);
        changeRoomCurrentRoom = (TextView)findViewById(R.id.sessions_admin_settings_change_room_current_room);
        clearRoomLayout = (LinearLayout)findViewById(R.id.sessions_admin_settings_clear_room_layout);
        clearRoomProgressLayout = (LinearLayout) findViewById(R.id.sessions_admin_settings_clear_room_progress_layout);
        clearRoomProgressText = (TextView) findViewById(R.id.sessions_admin_settings_clear_room_progress_text);
        clearRoomProgressBar = (ProgressBar) findViewById(R.id.sessions_admin_settings_clear_room_progress_bar);
        clearRoomProgressResultIcon = (ImageView) findViewById(R.id.sessions_admin_settings_clear_room_result_icon);
        temperatureRecordingModeLayout = (LinearLayout)findViewById(R.id.sessions_admin_settings_temperature_recording_mode_layout);
        temperatureRecordingModeCheckbox = (CheckBox)findViewById(R.id.sessions_admin_settings_temperature_recording_mode_checkbox);
        temperatureRecordingUnitsLayout = (LinearLayout)findViewById(R.id.sessions_admin_settings_temperature_recording_units_layout);
        temperatureRecordingUnitsSpinner = (Spinner)findViewById(R.id.sessions_admin_settings_temperature_recording_units_spinner);
        temperatureRecordingPassFailModeLayout = (LinearLayout)findViewById(R.id.sessions_admin_settings_temperature_recording_pass_fail_mode_layout);
        temperatureRecordingPassFailModeSpinner = (Spinner)findViewById(R.id.sessions_admin_settings_temperature_recording_pass_fail_mode_spinner);
        temperatureRecordingPassFailThresholdLayout = (LinearLayout)findViewById(R.id.sessions_admin_settings_temperature_recording_pass_fail_threshold_layout);
        temperatureRecordingPassFailThresholdInputLayout = (TextInputLayout)findViewById(R.id.sessions_admin_settings_temperature_recording_pass_fail_threshold_input_layout);
        temperatureRecordingPassFailThresholdEditText = (EditText)findViewById(R.id.sessions_admin_settings_temperature_recording_pass_fail_threshold_edit_text);
        unlinkShowLayout = (LinearLayout)findViewById(R.id.sessions_admin_settings_unlink_show_layout);

        // INVISIBLE rather than GONE keeps the row's space reserved until the first clear shows
        // it.
        clearRoomProgressLayout.setVisibility(View.INVISIBLE);

        changeRoomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SessionsSelectRoomDialogFragment sessionsSelectRoomDialogFragment = new SessionsSelectRoomDialogFragment();
                Bundle args = new Bundle();
                // The dialog reads its title and the current event's id from these argument keys.
                args.putString("alert_dialog_fragment_title_key", "Select Room");
                args.putInt("alert_dialog_fragment_event_id_key", currentEvent.getEventId());
                sessionsSelectRoomDialogFragment.setArguments(args);
                sessionsSelectRoomDialogFragment.setCancelable(true);
                sessionsSelectRoomDialogFragment.SetPositiveButtonCallback(new SessionsSelectRoomDialogFragment.PositiveButtonCallback() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        Room room = sessionsSelectRoomDialogFragment.GetSelectedRoom();
                        // Only a non-null pick whose name differs, ignoring case, from the current
                        // room changes anything; with the current room "Hall A", picking "hall a"
                        // leaves the id, the flag and the label as they were.
                        if( room != null && !room.getRoomName().equalsIgnoreCase(settings.getRoomName()) ) {
                            settings.setRoomId(room.getRoomId());
                            settings.setRoomName(room.getRoomName());
                            // Marks that the room was changed; the change itself is stored only
                            // when doBack saves the settings.
                            changedRoomFlag = true;
                            changeRoomCurrentRoom.setText(settings.getRoomName());
                        }
                    }
                });
                // Cancel leaves the settings untouched.
                sessionsSelectRoomDialogFragment.SetNegativeButtonCallback(new SessionsSelectRoomDialogFragment.NegativeButtonCallback() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                    }
                });
                sessionsSelectRoomDialogFragment.show(getSupportFragmentManager(), "SelectRoomAlertDialog");
            }
        });

        clearRoomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisplayClearRoomPrompt();
            }
        });

        // Both the row and the checkbox share one listener, which corrects for the checkbox's own
        // toggle so either tap flips the mode once.
        temperatureRecordingModeLayout.setOnClickListener(temperatureRecordingModeOnClickListener);
        temperatureRecordingModeCheckbox.setOnClickListener(temperatureRecordingModeOnClickListener);

        unlinkShowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the other screen without going through doBack, so this tap does not save
                // the current edits.
                ActivityNavigator.gotoAdminSettingsActivity(SessionsAdminSettings.this, dataBaseToken);
            }
        });

        temperatureRecordingUnitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Get selected item's text.
                String item = (String)parent.getItemAtPosition(position);
                // Only the two known labels change the units; the match ignores case but the
                // stored value always uses the fixed spelling.
                if (item.equalsIgnoreCase("Fahrenheit")) {
                    settings.setTemperatureRecordingUnits("Fahrenheit");
                }
                else if (item.equalsIgnoreCase("Celsius")) {
                    settings.setTemperatureRecordingUnits("Celsius");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Do nothing
            }
        });

        temperatureRecordingPassFailModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String item = (String)parent.getItemAtPosition(position);
                // Automatic shows the threshold row and Manual hides it, the same rule
                // PopulateSettings and the recording-mode listener apply.
                if (item.equalsIgnoreCase("Automatic")) {
                    temperatureRecordingPassFailThresholdLayout.setVisibility(View.VISIBLE);
                    settings.setTemperatureRecordingPassFailMode("Automatic");
                }
                else if (item.equalsIgnoreCase("Manual")) {
                    temperatureRecordingPassFailThresholdLayout.setVisibility(View.GONE);
                    settings.setTemperatureRecordingPassFailMode("Manual");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Do Nothing
            }
        });

        temperatureRecordingPassFailThresholdEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Runs for any editor action; the threshold is stored only if valid, otherwise
                // ValidateTemperature has already shown the error and settings keep the old value.
                String threshold = temperatureRecordingPassFailThresholdEditText.getText().toString();

                if (ValidateTemperature(threshold)) {
                    // This parse cannot throw: ValidateTemperature returns true only after a
                    // successful parse, since a failed parse counts as 0, below both the
                    // Fahrenheit and Celsius minimums.
                    settings.setTemperatureRecordingPassFailThreshold(Float.parseFloat(threshold));
                }

                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is hidden whether or not the value was accepted, and returning true
                // consumes the action.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                return true;
            }
        });

        PopulateSettings();
    }

    private View.OnClickListener temperatureRecordingModeOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // A CheckBox flips its own state before calling its click listener, so this undoes
            // that flip; afterwards a box tap and a row tap both see the state from before the
            // click. Example: unchecked box tapped, becomes checked, is reset to unchecked, then
            // the else branch checks it and turns recording on.
            if (v == temperatureRecordingModeCheckbox) {
                temperatureRecordingModeCheckbox.setChecked(!temperatureRecordingModeCheckbox.isChecked());
            }

            // Turning recording off hides all three rows that depend on it.
            if (temperatureRecordingModeCheckbox.isChecked()) {
                temperatureRecordingModeCheckbox.setChecked(false);
                temperatureRecordingUnitsLayout.setVisibility(View.GONE);
                temperatureRecordingPassFailModeLayout.setVisibility(View.GONE);
                temperatureRecordingPassFailThresholdLayout.setVisibility(View.GONE);
                settings.setTemperatureRecordingMode(false);
            }
            else {
                temperatureRecordingModeCheckbox.setChecked(true);
                temperatureRecordingUnitsLayout.setVisibility(View.VISIBLE);
                temperatureRecordingPassFailModeLayout.setVisibility(View.VISIBLE);
                // When recording is turned on, the threshold row follows the stored pass/fail
                // mode, as in PopulateSettings.
                if (settings.getTemperatureRecordingPassFailMode().equalsIgnoreCase("Automatic")) {
                    temperatureRecordingPassFailThresholdLayout.setVisibility(View.VISIBLE);
                }
                else {
                    temperatureRecordingPassFailThresholdLayout.setVisibility(View.GONE);
                }
                settings.setTemperatureRecordingMode(true);
            }
        }
    };

    /**
     * Returns true when the text lies in the range for the unit now selected, and shows or clears
     * "Invalid Range" on the input layout; unparseable text counts as 0 and therefore always
     * fails.
     */
    private boolean ValidateTemperature(String temperature) {

        float temperatureValue = 0;

        try {
            temperatureValue = Float.parseFloat(temperature);
        }
        catch (NumberFormatException e)
        {
            temperatureValue = 0;
        }

        // The unit comes from the spinner's current position, not from settings; any position
        // other than Fahrenheit's uses the Celsius bounds.
        if (temperatureRecordingUnitsSpinner.getSelectedItemPosition() == temperatureUnitsSpinnerArray.indexOf("Fahrenheit")) {

            // Bounds are inclusive: 98.6 and 110 pass, while 89.9 or 37 fail.
            if (temperatureValue < 90 || temperatureValue > 110) {
                temperatureRecordingPassFailThresholdInputLayout.setErrorEnabled(true);
                temperatureRecordingPassFailThresholdInputLayout.setError("Invalid Range");
                return false;
            }
        }
        else {
            // Celsius range is 30 to 45 inclusive: 37 passes, while 98.6 or 29 fail.
            if (temperatureValue < 30 || temperatureValue > 45) {
                temperatureRecordingPassFailThresholdInputLayout.setErrorEnabled(true);
                temperatureRecordingPassFailThresholdInputLayout.setError("Invalid Range");
                return false;
            }
        }

            // Clears an error left by an earlier failed check.
            temperatureRecordingPassFailThresholdInputLayout.setErrorEnabled(false);

        return true;
    }

    private void PopulateSettings() {

        // Replaces the working copy, so any unsaved edits in the previous object are dropped.
        settings = sessionsDb.GetSettings();

        // The room label shows the stored room name; the change-room dialog updates it later.
        changeRoomCurrentRoom.setText(settings.getRoomName());

        if (settings.getTemperatureRecordingMode()){
            temperatureRecordingModeCheckbox.setChecked(true);
            temperatureRecordingUnitsLayout.setVisibility(View.VISIBLE);
            temperatureRecordingPassFailModeLayout.setVisibility(View.VISIBLE);
            if (settings.getTemperatureRecordingPassFailMode().equalsIgnoreCase("Automatic")) {
                temperatureRecordingPassFailThresholdLayout.setVisibility(View.VISIBLE);
            }
            else {
                temperatureRecordingPassFailThresholdLayout.setVisibility(View.GONE);
            }
        }
        else {
            temperatureRecordingModeCheckbox.setChecked(false);
            temperatureRecordingUnitsLayout.setVisibility(View.GONE);
            temperatureRecordingPassFailModeLayout.setVisibility(View.GONE);
            temperatureRecordingPassFailThresholdLayout.setVisibility(View.GONE);
        }

        // Each adapter is set before its setSelection, since the selection indexes into the
        // adapter's items.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, temperatureUnitsSpinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        temperatureRecordingUnitsSpinner.setAdapter(adapter);

        // A stored unit matching neither label in any case makes no selection, leaving the spinner
        // on the item it already shows.
        if (settings.getTemperatureRecordingUnits().equalsIgnoreCase("Fahrenheit")) {
            temperatureRecordingUnitsSpinner.setSelection(temperatureUnitsSpinnerArray.indexOf("Fahrenheit"));
        }
        else if (settings.getTemperatureRecordingUnits().equalsIgnoreCase("Celsius")) {
            temperatureRecordingUnitsSpinner.setSelection(temperatureUnitsSpinnerArray.indexOf("Celsius"));
        }

        adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, temperaturePassFailModeSpinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        temperatureRecordingPassFailModeSpinner.setAdapter(adapter);

        if (settings.getTemperatureRecordingPassFailMode().equalsIgnoreCase("Automatic")) {
            temperatureRecordingPassFailModeSpinner.setSelection(temperaturePassFailModeSpinnerArray.indexOf("Automatic"));
        }
        else if (settings.getTemperatureRecordingPassFailMode().equalsIgnoreCase("Manual")) {
            temperatureRecordingPassFailModeSpinner.setSelection(temperaturePassFailModeSpinnerArray.indexOf("Manual"));
        }

        // The threshold is shown with String.valueOf, so a stored 100 appears as "100.0".
        temperatureRecordingPassFailThresholdEditText.setText(String.valueOf(settings.getTemperatureRecordingPassFailThreshold()));
    }


// clear room

    private void DisplayClearRoomProgress(final String progressText)
    {
        // Each Display method wraps its view changes in runOnUiThread, so it can be called from
        // any thread; on the UI thread the work runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // In-progress state: the bar is visible, the result icon hidden and the text
                // brown.
                clearRoomProgressLayout.setVisibility(View.VISIBLE);
                clearRoomProgressText.setVisibility(View.VISIBLE);
                clearRoomProgressBar.setVisibility(View.VISIBLE);
                clearRoomProgressResultIcon.setVisibility(View.GONE);
                clearRoomProgressText.setTextColor(getResources().getColor(R.color.ColorBrown));
                clearRoomProgressText.setText(progressText);
            }
        });
    }

    private void DisplayClearRoomFailed(final String failedText)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                clearRoomProgressLayout.setVisibility(View.VISIBLE);
                clearRoomProgressText.setVisibility(View.VISIBLE);
                // Failure swaps the bar for a red X icon and red text.
                clearRoomProgressBar.setVisibility(View.GONE);
                clearRoomProgressResultIcon.setVisibility(View.VISIBLE);
                clearRoomProgressResultIcon.setImageDrawable(ContextCompat.getDrawable(getCurrentActivity(), R.drawable.red_x_big));
                clearRoomProgressText.setTextColor(getResources().getColor(R.color.ColorFailedRed));
                clearRoomProgressText.setText(failedText);
            }
        });
    }

    private void DisplayClearRoomSuccess(final String passText)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearRoomProgressLayout.setVisibility(View.VISIBLE);
                clearRoomProgressText.setVisibility(View.VISIBLE);
                // Success swaps the bar for a green checkmark and green text.
                clearRoomProgressBar.setVisibility(View.GONE);
                clearRoomProgressResultIcon.setVisibility(View.VISIBLE);
                clearRoomProgressResultIcon.setImageDrawable(ContextCompat.getDrawable(getCurrentActivity(), R.drawable.green_checkmark_icon));
                clearRoomProgressText.setTextColor(getResources().getColor(R.color.ColorSuccessGreen));
                clearRoomProgressText.setText(passText);
            }
        });
    }

    private void DisplayClearRoomPrompt()
    {
        // A listener is given only for OK; confirming starts the clear.
        MiscUtils.AlertModule(this,
                            getString(R.string.alert_title_clear_room_warning),
                            getString(R.string.alert_msg_clear_room_warning),
                            -1,
                            2,
                            getString(R.string.button_ok),
                            getString(R.string.button_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The room id is read when OK is pressed, so a room picked in
                                    // the change-room dialog but not yet saved is the one cleared.
                                    ClearRoom(settings.getRoomId());
                                }
                            }, null);
    }

    private void ClearRoom(final int roomId)
    {
        // Created on the calling thread, the main thread here since ClearRoom runs from the
        // dialog's OK click, so the callback's view updates run there.
        clearRoomHandler = new Handler(clearRoomHandlerCallback);
        Runnable updateTask = new Runnable() {
            @Override
            public void run() {

                FeError feError = null;
                boolean succeeded = false;

                // Shows the progress row before the first network attempt.
                clearRoomHandler.obtainMessage(API_STATE_PRE_EXECUTE).sendToTarget();

                // Up to three attempts. Example: if attempts one and two throw and the third
                // returns, there are two one-second pauses, succeeded becomes true and the loop
                // breaks.
                for (int i = 0; i < RETRY_COUNT; i++) {
                    try {
                        LoggerFactory.obtainLogger(TAG).appendLog(SessionsAdminSettings.this, String.format("Clear room: %s", settings.getRoomName()));
                        feError = NetworkClient.clearRoom(SessionsAdminSettings.this, getUniqueDeviceId(), currentEvent.getEventId(), roomId);
                        succeeded = true;
                    } catch( Exception e ) {
                        // Only a ServerAccessException logs an error code; any other exception is
                        // retried without a log entry.
                        if ( e instanceof ServerAccessException ) {
                            LoggerFactory.obtainLogger(TAG).appendLog(SessionsAdminSettings.this, String.format("Clear room failed; error code: %d", ((ServerAccessException) e).getErrorCode()));
                        }
                        // wait before the next attempt
                        try {
                            // The pause also follows the last failed attempt, so three failures
                            // take about three seconds before FAILED is posted.
                            Thread.sleep(1000L);
                        } catch (InterruptedException ie) {
                        }
                        continue;
                    }
                    // Reached only when clearRoom returned without throwing, which ends the
                    // retries.
                    break;
                }

                if( succeeded ) {
                    // A returned call still carries the server's verdict: error code 0 counts as
                    // cleared, and any other code is logged with its text and reported as a
                    // failure.
                    if( feError.getErrorCode() == 0 ) {
                        clearRoomHandler.obtainMessage(API_STATE_RESPONSE_VALID).sendToTarget();
                    } else {
                        LoggerFactory.obtainLogger(TAG).appendLog(SessionsAdminSettings.this, String.format("Clear room failed; error: %s", feError.getErrorText()));
                        clearRoomHandler.obtainMessage(API_STATE_RESPONSE_FAILED).sendToTarget();
                    }
                } else {
                    // Every attempt threw, so the clear is reported as failed.
                    clearRoomHandler.obtainMessage(API_STATE_RESPONSE_FAILED).sendToTarget();
                }
            }
        };

        // Each confirmed clear starts its own thread, and that thread posts through whatever
        // clearRoomHandler holds when it sends.
        Thread updateThread = new Thread(updateTask);
        updateThread.start();
    }

// Events
    private void doBack() {

        // Stays false only when the threshold check below runs and fails.
        boolean checkesPassed = false;

        // The threshold is checked only while its field shows: recording mode on and pass/fail
        // mode Automatic.
        if (settings.getTemperatureRecordingMode() && settings.getTemperatureRecordingPassFailMode().equalsIgnoreCase("Automatic")) {
            // The field's current text is checked, not the value in settings, so a threshold typed
            // but never submitted with an editor action is still validated and saved.
            String threshold = temperatureRecordingPassFailThresholdEditText.getText().toString();

            if (ValidateTemperature(threshold)) {
                checkesPassed = true;
                settings.setTemperatureRecordingPassFailThreshold(Float.parseFloat(threshold));
            }
        }
        else {
            checkesPassed = true;
        }

        // On a failed check nothing is saved and the screen stays open with the error shown; for
        // example, Celsius with "50" exceeds 45.
        if (checkesPassed) {
            // Settings are saved before finish, so the edits are written before the screen closes.
            sessionsDb.UpdateSettings(settings);
            finish();
        }
    }

    @Override
    protected String getTag()
    {
        // Returns the same TAG that names this class's log entries.
        return TAG;
    }
}
