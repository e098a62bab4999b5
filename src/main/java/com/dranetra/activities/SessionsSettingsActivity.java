/*
 * Shows a settings screen for scanning sessions. It loads a RocSettings record from sessionsDb
 * into check boxes and radio buttons, and writes each tap back into that in-memory record. The
 * record is reloaded on every resume and saved only in doBack, which both the home button and the
 * back key call before the screen finishes. A debug-info row starts a worker thread that copies
 * the event database, drops its attendee table and uploads the copy with the log files through
 * NetworkClient. The thread reports its stage as Message codes to a Handler whose callback updates
 * a status row, and a password dialog guards the way to the admin settings screen.
 */
package com.dranetra.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Event;
import com.dranetra.entities.RocSettings;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.MiscUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

//
// This class is used to handle the sessions settings activity.
//

public class SessionsSettingsActivity extends DataBaseActivity
{
    /**
     * Name used for the log entries written in onCreate and after a failed send, and returned by
     * getTag.
     */
    private static final String TAG = "SessionsSettingsActivity";

    // Settings widgets
    private LinearLayout scanModeAttendeePictureLayout;
    /**
     * Each option has a row layout and its own check box, and both are wired to
     * SettingValueOnClickListener, so a tap on either one toggles the option.
     */
    private LinearLayout scanModeAccessControlLayout;
    private LinearLayout scanModeTemperatureCheckLayout;
    private CheckBox scanModeAttendeePictureCheckbox;
    private CheckBox scanModeAccessControlCheckbox;
    private CheckBox scanModeTemperatureCheckbox;
    private RadioGroup scanTypeRadioGroup;
    private RadioButton scanTypeInOutRadioButton;
    private RadioButton scanTypeInOnlyRadioButton;
    private RadioButton scanTypeOutOnlyRadioButton;
    private RadioGroup beeperTypeRadioGroup;
    private RadioButton beeperTypeNormalRadioButton;
    private RadioButton beeperTypeErrorRadioButton;
    private RadioButton beeperTypeOffRadioButton;
    private RadioGroup beeperVolumeRadioGroup;
    private RadioButton beeperVolumeLowRadioButton;
    private RadioButton beeperVolumeMediumRadioButton;
    private RadioButton beeperVolumeHighRadioButton;
    private LinearLayout pollFrequencyLayout;
    private CheckBox pollFrequencyIncreaseCheckbox;
    private LinearLayout showApiResponseTimeLayout;
    private CheckBox showApiResponseTimeCheckbox;
    private LinearLayout demoModeLayout;
    private CheckBox demoModeCheckbox;
    /**
     * A tap on this title opens the admin password prompt rather than changing a setting.
     */
    private TextView adminSettingsText;
    private LinearLayout sendDebugInfoLayout;
    /**
     * Status row under the send button; its text, spinner and result icon are switched by the
     * three Display methods.
     */
    private LinearLayout sendDebugInfoProgressLayout;
    private TextView sendDebugInfoProgressText;
    private ProgressBar sendDebugInfoProgressBar;
    private ImageView sendDebugInfoResultIcon;

    // Settings and send debug info state
    private RocSettings settings;
    /**
     * A new Handler is stored here on each send. It is built on the thread that calls
     * SendDebugInfo, which is the UI thread for a click, so its callback runs there.
     */
    private Handler sendDebugInfoHandler;
    /**
     * Codes the send thread posts as Message.what, and sendDebugInfoHandlerCallback maps each one
     * to a Display method: 0 marks the start, 1 a finished upload and 2 any failure.
     */
    public static final int API_STATE_PRE_EXECUTE = 0;
    public static final int API_STATE_RESPONSE_VALID = 1;
    public static final int API_STATE_RESPONSE_FAILED = 2;

    /**
     * Gives DataBaseActivity this class's TAG.
     */
    @Override
    protected String getTag() { return TAG; }

    //
    // Handles setting up and restoring the activity.
    //

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Records the lifecycle step through the shared logger before the base activity is set up.
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");

        super.onCreate(savedInstanceState);

        // initViews must follow setContentView, because findViewById only finds views that have
        // already been inflated from this layout.
        setContentView(R.layout.sessions_settings_activity);

        // Set initial conditions
        initActionBar();
        // Settings are not loaded here; onResume does that, and it also runs right after onCreate.
        initViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reloads settings from sessionsDb on every resume, including a return from the admin
        // settings screen, so the widgets show the stored values.
        PopulateSettings();
    }

    //
    // Handles the selection of items in the menu.
    //

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // Home/back button
            case android.R.id.home:
                // The up arrow takes the same path as the back key, so the settings are saved
                // either way.
                doBack();
                return true;
        }

        // Any other item is left to the base class.
        return super.onOptionsItemSelected(item);
    }

    //
    // Handles clicking the back button.
    //

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed is not called; doBack saves the settings and finishes the activity
        // itself.
        doBack();
    }

    //
    // Initializes the action bar.
    //

    private void initActionBar()
    {
        // getSupportActionBar is used without a null check, so the activity's theme has to provide
        // an action bar.
        getSupportActionBar().setTitle(R.string.activity_sessions_settings_action_bar_title);
        // Shows the up arrow, whose clicks arrive as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    //
    // Initializes the views based on the sessions settings activity layout.
    //

    private void initViews()
    {
        // Setup layouts
        scanModeAttendeePictureLayout = findViewById(R.id.sessions_settings_scan_mode_attendee_picture_layout);
        // Each lookup must find its view in sessions_settings_activity, since every field is later
        // used without a null check.
        scanModeAttendeePictureCheckbox = findViewById(R.id.sessions_settings_scan_mode_attendee_picture_checkbox);
        scanModeAccessControlLayout = findViewById(R.id.sessions_settings_scan_mode_access_control_layout);
        scanModeAccessControlCheckbox = findViewById(R.id.sessions_settings_scan_mode_access_control_checkbox);
        scanModeTemperatureCheckLayout = findViewById(R.id.sessions_settings_scan_mode_temperature_check_layout);
        scanModeTemperatureCheckbox = findViewById(R.id.sessions_settings_scan_mode_temperature_check_checkbox);

        scanTypeRadioGroup = findViewById(R.id.sessions_settings_scan_type_radiogroup);
        scanTypeInOutRadioButton = findViewById(R.id.sessions_settings_scan_type_in_out_radiobutton);
        scanTypeInOnlyRadioButton = findViewById(R.id.sessions_settings_scan_type_in_only_radiobutton);
        scanTypeOutOnlyRadioButton = findViewById(R.id.sessions_settings_scan_type_out_only_radiobutton);

        beeperTypeRadioGroup = findViewById(R.id.sessions_settings_beeper_type_radiogroup);
        beeperTypeNormalRadioButton = findViewById(R.id.sessions_settings_beeper_type_normal_radiobutton);
        beeperTypeErrorRadioButton = findViewById(R.id.sessions_settings_beeper_type_error_radiobutton);
        beeperTypeOffRadioButton = findViewById(R.id.sessions_settings_beeper_type_off_radiobutton);

        beeperVolumeRadioGroup = findViewById(R.id.sessions_settings_beeper_volume_radiogroup);
        beeperVolumeLowRadioButton = findViewById(R.id.sessions_settings_beeper_volume_low_radiobutton);
        beeperVolumeMediumRadioButton = findViewById(R.id.sessions_settings_beeper_volume_medium_radiobutton);
        beeperVolumeHighRadioButton = findViewById(R.id.sessions_settings_beeper_volume_high_radiobutton);

        pollFrequencyLayout = findViewById(R.id.sessions_settings_poll_frequency_layout);
        pollFrequencyIncreaseCheckbox = findViewById(R.id.sessions_settings_poll_frequency_checkbox);

        demoModeLayout = findViewById(R.id.sessions_settings_demo_mode_layout);
        demoModeCheckbox = findViewById(R.id.sessions_settings_demo_mode_checkbox);

        showApiResponseTimeLayout = findViewById(R.id.sessions_settings_show_api_response_time_layout);
        showApiResponseTimeCheckbox = findViewById(R.id.sessions_settings_show_api_response_time_checkbox);

        adminSettingsText = findViewById(R.id.sessions_settings_admin_settings_title);

        sendDebugInfoLayout = findViewById(R.id.sessions_settings_send_debug_info_layout);

        // Setup progress
        sendDebugInfoProgressLayout = findViewById(R.id.sessions_settings_send_debug_info_progress_layout);
        sendDebugInfoProgressText = findViewById(R.id.sessions_settings_send_debug_info_progress_text);
        sendDebugInfoProgressBar = findViewById(R.id.sessions_settings_send_debug_info_progress_bar);
        sendDebugInfoResultIcon = findViewById(R.id.sessions_settings_send_debug_info_result_icon);
        // INVISIBLE rather than GONE keeps the status row's space, so the screen does not shift
        // when the first send shows it.
        sendDebugInfoProgressLayout.setVisibility(View.INVISIBLE);

        // Setup button click handlers
        scanModeAttendeePictureLayout.setOnClickListener(SettingValueOnClickListener);
        // Row and check box share one listener, which tells them apart by identity and undoes the
        // check box's own toggle.
        scanModeAttendeePictureCheckbox.setOnClickListener(SettingValueOnClickListener);
        scanModeAccessControlLayout.setOnClickListener(SettingValueOnClickListener);
        scanModeAccessControlCheckbox.setOnClickListener(SettingValueOnClickListener);
        scanModeTemperatureCheckLayout.setOnClickListener(SettingValueOnClickListener);
        scanModeTemperatureCheckbox.setOnClickListener(SettingValueOnClickListener);
        // Radio buttons check themselves when tapped, so for them the listener only stores the
        // matching string in settings.
        scanTypeInOutRadioButton.setOnClickListener(SettingValueOnClickListener);
        scanTypeInOnlyRadioButton.setOnClickListener(SettingValueOnClickListener);
        scanTypeOutOnlyRadioButton.setOnClickListener(SettingValueOnClickListener);
        beeperTypeNormalRadioButton.setOnClickListener(SettingValueOnClickListener);
        beeperTypeErrorRadioButton.setOnClickListener(SettingValueOnClickListener);
        beeperTypeOffRadioButton.setOnClickListener(SettingValueOnClickListener);
        beeperVolumeLowRadioButton.setOnClickListener(SettingValueOnClickListener);
        beeperVolumeMediumRadioButton.setOnClickListener(SettingValueOnClickListener);
        beeperVolumeHighRadioButton.setOnClickListener(SettingValueOnClickListener);
        pollFrequencyLayout.setOnClickListener(SettingValueOnClickListener);
        pollFrequencyIncreaseCheckbox.setOnClickListener(SettingValueOnClickListener);
        demoModeLayout.setOnClickListener(SettingValueOnClickListener);
        demoModeCheckbox.setOnClickListener(SettingValueOnClickListener);
        showApiResponseTimeLayout.setOnClickListener(SettingValueOnClickListener);
        showApiResponseTimeCheckbox.setOnClickListener(SettingValueOnClickListener);

        // Set click actions
        adminSettingsText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only a matching password in this dialog leads on to the admin settings.
                AdminSettingsPasswordPrompt();
            }
        });

        sendDebugInfoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Starts the upload on a separate thread and returns at once.
                SendDebugInfo();
            }
        });
    }

    //
    // Populates the settings values.
    //

    private void PopulateSettings()
    {
        // Replaces the settings object with the stored one; the click listener then changes this
        // same object until doBack saves it.
        settings = sessionsDb.GetSettings();

        // Setup scan mode
        byte scanMode = settings.getScanMode();

        // scanMode is a bit mask: 2 is attendee picture, 4 is access control and 8 is temperature
        // check. For example, 6 checks the picture and access control boxes and unchecks
        // temperature, so the boxes match the settings read again in onResume.
        if ((scanMode & RocSettings.SCAN_MODE_PICTURE) == RocSettings.SCAN_MODE_PICTURE)
        {
            scanModeAttendeePictureCheckbox.setChecked(true);
        }
        else
        {
            scanModeAttendeePictureCheckbox.setChecked(false);
        }
        if ((scanMode & RocSettings.SCAN_MODE_ACCESS_CONTROL) == RocSettings.SCAN_MODE_ACCESS_CONTROL)
        {
            scanModeAccessControlCheckbox.setChecked(true);
        }
        else
        {
            scanModeAccessControlCheckbox.setChecked(false);
        }
        if ((scanMode & RocSettings.SCAN_MODE_TEMPERATURE) == RocSettings.SCAN_MODE_TEMPERATURE)
        {
            scanModeTemperatureCheckbox.setChecked(true);
        }
        else
        {
            scanModeTemperatureCheckbox.setChecked(false);
        }

        // Setup scan type
        if (settings.getScanType().equalsIgnoreCase("IN_OUT"))
        {
            // Matching ignores case, so in_out also selects this button; a stored value that
            // matches none of the three names sets no button and leaves the group as it was.
            scanTypeInOutRadioButton.setChecked(true);
        }
        else if (settings.getScanType().equalsIgnoreCase("IN_ONLY"))
        {
            scanTypeInOnlyRadioButton.setChecked(true);
        }
        else if (settings.getScanType().equalsIgnoreCase("OUT_ONLY"))
        {
            scanTypeOutOnlyRadioButton.setChecked(true);
        }

        // Setup beeper type
        if (settings.getBeeperType().equalsIgnoreCase("NORMAL"))
        {
            // Beeper type and volume follow the same case-insensitive matching as scan type.
            beeperTypeNormalRadioButton.setChecked(true);
        }
        else if (settings.getBeeperType().equalsIgnoreCase("ERROR"))
        {
            beeperTypeErrorRadioButton.setChecked(true);
        }
        else if (settings.getBeeperType().equalsIgnoreCase("OFF"))
        {
            beeperTypeOffRadioButton.setChecked(true);
        }

        // Setup beeper volume
        if (settings.getBeeperVolume().equalsIgnoreCase("LOW"))
        {
            beeperVolumeLowRadioButton.setChecked(true);
        }
        else if (settings.getBeeperVolume().equalsIgnoreCase("MEDIUM"))
        {
            beeperVolumeMediumRadioButton.setChecked(true);
        }
        else if (settings.getBeeperVolume().equalsIgnoreCase("HIGH"))
        {
            beeperVolumeHighRadioButton.setChecked(true);
        }

        // Setup poll frequency
        if (settings.getPollStatusFrequencyIncrease() == true)
        {
            pollFrequencyIncreaseCheckbox.setChecked(true);
        }
        else
        {
            pollFrequencyIncreaseCheckbox.setChecked(false);
        }

        // Setup demo mode
        if (settings.getDemoMode() == true)
        {
            demoModeCheckbox.setChecked(true);
        }
        else
        {
            demoModeCheckbox.setChecked(false);
        }

        // Setup show API response time
        if (settings.getShowApiResponseTime() == true)
        {
            showApiResponseTimeCheckbox.setChecked(true);
        }
        else
        {
            showApiResponseTimeCheckbox.setChecked(false);
        }
    }

    /**
     * One listener serves every setting widget. It compares v by identity against the fields, and
     * since each view belongs to a single option, only one block acts on a given tap.
     */
    private View.OnClickListener SettingValueOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Attendee picture mode
            if (v == scanModeAttendeePictureLayout || v == scanModeAttendeePictureCheckbox)
            {
                // A CheckBox has already flipped itself before onClick runs, so this flips it back
                // to its state before the tap, and the block below then flips it once from that
                // state for both the row and the box. For example, a tap on an unchecked box shows
                // it checked, it is reset to unchecked here, and the else branch checks it and
                // adds SCAN_MODE_PICTURE.
                if (v == scanModeAttendeePictureCheckbox)
                {
                    scanModeAttendeePictureCheckbox.setChecked(!scanModeAttendeePictureCheckbox.isChecked());
                }

                // The box's state before the tap decides the change, which keeps the widget and
                // the scanMode flag in step: checked removes the flag and unchecked adds it.
                if (scanModeAttendeePictureCheckbox.isChecked() == true)
                {
                    scanModeAttendeePictureCheckbox.setChecked(false);
                    settings.removeScanMode(RocSettings.SCAN_MODE_PICTURE);
                }
                else
                {
                    scanModeAttendeePictureCheckbox.setChecked(true);
                    settings.addScanMode(RocSettings.SCAN_MODE_PICTURE);
                }
            }

            // Access control mode
            if (v == scanModeAccessControlLayout || v == scanModeAccessControlCheckbox)
            {
                // Same double flip as for the attendee picture option, here for the access control
                // flag.
                if (v == scanModeAccessControlCheckbox)
                {
                    scanModeAccessControlCheckbox.setChecked(!scanModeAccessControlCheckbox.isChecked());
                }

                if (scanModeAccessControlCheckbox.isChecked() == true)
                {
                    scanModeAccessControlCheckbox.setChecked(false);
                    settings.removeScanMode(RocSettings.SCAN_MODE_ACCESS_CONTROL);
                }
                else
                {
                    scanModeAccessControlCheckbox.setChecked(true);
                    settings.addScanMode(RocSettings.SCAN_MODE_ACCESS_CONTROL);
                }
            }

            // Temperature check mode
            if (v == scanModeTemperatureCheckLayout || v == scanModeTemperatureCheckbox)
            {
                if (v == scanModeTemperatureCheckbox)
                {
                    scanModeTemperatureCheckbox.setChecked(!scanModeTemperatureCheckbox.isChecked());
                }

                if (scanModeTemperatureCheckbox.isChecked() == true)
                {
                    scanModeTemperatureCheckbox.setChecked(false);
                    settings.removeScanMode(RocSettings.SCAN_MODE_TEMPERATURE);
                }
                else
                {
                    scanModeTemperatureCheckbox.setChecked(true);
                    settings.addScanMode(RocSettings.SCAN_MODE_TEMPERATURE);
                }
            }

            // Scan type
            if (v == scanTypeInOutRadioButton)
            {
                // These strings are the ones PopulateSettings compares against, so a rename on one
                // side needs the same rename on the other.
                settings.setScanType("IN_OUT");
            }
            else if (v == scanTypeInOnlyRadioButton)
            {
                settings.setScanType("IN_ONLY");
            }
            else if (v == scanTypeOutOnlyRadioButton)
            {
                settings.setScanType("OUT_ONLY");
            }

            // Beeper type
            if (v == beeperTypeNormalRadioButton)
            {
                settings.setBeeperType("NORMAL");
            }
            else if (v == beeperTypeErrorRadioButton)
            {
                settings.setBeeperType("ERROR");
            }
            else if (v == beeperTypeOffRadioButton)
            {
                settings.setBeeperType("OFF");
            }

            // Beeper volume
            if (v == beeperVolumeLowRadioButton)
            {
                settings.setBeeperVolume("LOW");
            }
            else if (v == beeperVolumeMediumRadioButton)
            {
                settings.setBeeperVolume("MEDIUM");
            }
            else if (v == beeperVolumeHighRadioButton)
            {
                settings.setBeeperVolume("HIGH");
            }

            // Poll frequency increase
            if (v == pollFrequencyLayout || v == pollFrequencyIncreaseCheckbox)
            {
                // Same pattern, but the setting is a plain boolean set to the new check state
                // rather than a scan-mode flag.
                if (v == pollFrequencyIncreaseCheckbox)
                {
                    pollFrequencyIncreaseCheckbox.setChecked(!pollFrequencyIncreaseCheckbox.isChecked());
                }

                if (pollFrequencyIncreaseCheckbox.isChecked() == true)
                {
                    pollFrequencyIncreaseCheckbox.setChecked(false);
                    settings.setPollStatusFrequencyIncrease(false);
                }
                else
                {
                    pollFrequencyIncreaseCheckbox.setChecked(true);
                    settings.setPollStatusFrequencyIncrease(true);
                }
            }

            // Demo mode
            if (v == demoModeLayout || v == demoModeCheckbox)
            {
                if (v == demoModeCheckbox)
                {
                    demoModeCheckbox.setChecked(!demoModeCheckbox.isChecked());
                }

                if (demoModeCheckbox.isChecked() == true)
                {
                    demoModeCheckbox.setChecked(false);
                    settings.setDemoMode(false);
                }
                else
                {
                    demoModeCheckbox.setChecked(true);
                    settings.setDemoMode(true);
                }
            }

            // Show API response time
            if (v == showApiResponseTimeLayout || v == showApiResponseTimeCheckbox)
            {
                if (v == showApiResponseTimeCheckbox)
                {
                    showApiResponseTimeCheckbox.setChecked(!showApiResponseTimeCheckbox.isChecked());
                }

                if (showApiResponseTimeCheckbox.isChecked() == true)
                {
                    showApiResponseTimeCheckbox.setChecked(false);
                    settings.setShowApiResponseTime(false);
                }
                else
                {
                    showApiResponseTimeCheckbox.setChecked(true);
                    settings.setShowApiResponseTime(true);
                }
            }
        }
    };

    //
    // Displays progress updates for sending debug info.
    //

    private void DisplaySendDebugInfoProgress(final String progressText)
    {
        // May be called from any thread. runOnUiThread runs the update at once when already on the
        // UI thread, or posts it there from another thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Shows the spinner and the text in brown, and hides any result icon left by an
                // earlier send.
                sendDebugInfoProgressLayout.setVisibility(View.VISIBLE);
                sendDebugInfoProgressText.setVisibility(View.VISIBLE);
                sendDebugInfoProgressBar.setVisibility(View.VISIBLE);
                sendDebugInfoResultIcon.setVisibility(View.GONE);
                sendDebugInfoProgressText.setTextColor(getResources().getColor(R.color.ColorBrown));
                sendDebugInfoProgressText.setText(progressText);
            }
        });
    }

    //
    // Displays failure for sending debug info.
    //

    private void DisplaySendDebugInfoFailed(final String errorText)
    {
        // Hides the spinner and shows a red cross with the text in red.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                sendDebugInfoProgressLayout.setVisibility(View.VISIBLE);
                sendDebugInfoProgressText.setVisibility(View.VISIBLE);
                sendDebugInfoProgressBar.setVisibility(View.GONE);
                sendDebugInfoResultIcon.setVisibility(View.VISIBLE);
                sendDebugInfoResultIcon.setImageDrawable(ContextCompat.getDrawable(getCurrentActivity(), R.drawable.red_x_big));
                sendDebugInfoProgressText.setTextColor(getResources().getColor(R.color.ColorFailedRed));
                sendDebugInfoProgressText.setText(errorText);
            }
        });
    }

    //
    // Displays success for sending debug info.
    //

    private void DisplaySendDebugInfoSuccess(final String successText)
    {
        // Mirror of the failure display with a green check mark. The three Display methods differ
        // only in the spinner, icon and colour they show.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                sendDebugInfoProgressLayout.setVisibility(View.VISIBLE);
                sendDebugInfoProgressText.setVisibility(View.VISIBLE);
                sendDebugInfoProgressBar.setVisibility(View.GONE);
                sendDebugInfoResultIcon.setVisibility(View.VISIBLE);
                sendDebugInfoResultIcon.setImageDrawable(ContextCompat.getDrawable(getCurrentActivity(), R.drawable.green_checkmark_icon));
                sendDebugInfoProgressText.setTextColor(getResources().getColor(R.color.ColorSuccessGreen));
                sendDebugInfoProgressText.setText(successText);
            }
        });
    }

    //
    // Sends the debug info to the server.
    //

    private void SendDebugInfo()
    {
        // Set handler
        sendDebugInfoHandler = new Handler(sendDebugInfoHandlerCallback);

        // Create the task for sending the debug info
        final Runnable sendTask = new Runnable()
        {
            @Override
            public void run()
            {
                // The handler belongs to the UI thread that created it, so this message and the
                // later ones are handled there while this task keeps running on the worker thread.
                sendDebugInfoHandler.obtainMessage(API_STATE_PRE_EXECUTE).sendToTarget();

                // Declare variables
                String attachLogFile = "";
                String attachLeadsLogFile = "";
                String attachDatabaseFile = "";
                String databaseFileName = "";
                String eventName = "";

                try
                {
                    // Get the current event
                    Event event = getEvent();

                    // Log file
                    eventName = event.getName();
                    // The event token names both the live and the temporary database files below.
                    String eventToken = event.getToken();
                    // The log path is the app log directory plus Log.txt, and logFileName is
                    // passed to the server alongside it.
                    String logFileName = "Log.txt";
                    attachLogFile = new File(IOUtils.getAppLogDirectory(getCurrentActivity()), logFileName).getPath();

                    // Leads log file
                    String leadsLogFileName = String.format("Leads_Log_%s.csv", eventName);
                    // For an event named Expo, this gives Leads_Log_Expo.csv inside the log
                    // directory.
                    attachLeadsLogFile = new File(IOUtils.getAppLogDirectory(getCurrentActivity()), leadsLogFileName).getPath();
                    databaseFileName = String.format("Leads_Log_%s.csv", eventName);

                    // Database file
                    try
                    {
                        // A temporary copy is built so the attendee table can be dropped without
                        // touching the live event database.
                        File tempDatabaseFile = IOUtils.getTempDbFile(getCurrentActivity(), eventToken);

                        File sessionsDbFile = IOUtils.getDbFile(getCurrentActivity(), eventToken);
                        // Byte-for-byte copy. The streams are closed also when copyFile throws,
                        // and the catch below runs.
                        try (FileInputStream input = new FileInputStream(sessionsDbFile);
                             FileOutputStream output = new FileOutputStream(tempDatabaseFile))
                        {
                            IOUtils.copyFile(input, output);
                        }

                        // Drop the attendee table from the copy
                        DataBaseManager dataBaseManager = new DataBaseManager();
                        // The copy is opened with the event key. getTempDbFile is called again
                        // with the same token, so it has to return the file just written.
                        dataBaseManager.attach(getCurrentActivity(), IOUtils.getTempDbFile(getCurrentActivity(), eventToken), event.getKey());
                        // A false result becomes an IOException, so it takes the same
                        // alert-and-fail path as a failed copy.
                        if (!dataBaseManager.dropAttendeeTable())
                        {
                            throw new IOException("Attendee table not dropped");
                        }
                    }
                    catch (FileNotFoundException exception)
                    {
                        // A failed copy or drop shows an alert and stops the send: the outer
                        // catch reports the failed status.
                        MiscUtils.AlertModule(getCurrentActivity(), getCurrentActivity().getString(R.string.alert_title_send_debug_info_error), getCurrentActivity().getString(R.string.alert_msg_send_debug_info_error), -1, 1, getCurrentActivity().getString(R.string.button_ok), "", null, null);
                        // FileNotFoundException is a subclass of IOException, so its catch has to
                        // come first; both catches show the same alert and rethrow.
                        throw exception;
                    }
                    catch (IOException exception)
                    {
                        MiscUtils.AlertModule(getCurrentActivity(), getCurrentActivity().getString(R.string.alert_title_send_debug_info_error), getCurrentActivity().getString(R.string.alert_msg_send_debug_info_error), -1, 1, getCurrentActivity().getString(R.string.button_ok), "", null, null);
                        throw exception;
                    }

                    // This is the same temporary file the copy was written to, now passed as a
                    // path string.
                    String tempEventDbFile = IOUtils.getTempDbFile(getCurrentActivity(), eventToken).getPath();
                    // Only a name built from the token, with no directory; for example, token abc
                    // gives abc.dat, unlike the full path above.
                    String tempEventDatFile = (eventToken + ".dat");

                    // Send debug info to the server
                    NetworkClient.saveDebugInfo(SessionsSettingsActivity.this, attachLogFile, logFileName, attachLeadsLogFile, databaseFileName, tempEventDbFile, tempEventDatFile, getUniqueDeviceId(), dataBaseToken);

                    // Posted only if saveDebugInfo returned without throwing; an exception jumps
                    // to the catch and skips this line.
                    sendDebugInfoHandler.obtainMessage(API_STATE_RESPONSE_VALID).sendToTarget();
                }
                catch (Exception e)
                {
                    // Error logging
                    if (e instanceof ServerAccessException)
                    {
                        // Only server errors add a log line with their error code; other
                        // exceptions go straight to the failed status.
                        ServerAccessException sae = (ServerAccessException) e;
                        LoggerFactory.obtainLogger(TAG).appendLog(SessionsSettingsActivity.this, String.format("Send debug info failed; error code: %d", sae.getErrorCode()));
                    }

                    // Any exception from the try block, including the rethrown copy and drop
                    // errors, ends in this message.
                    sendDebugInfoHandler.obtainMessage(API_STATE_RESPONSE_FAILED).sendToTarget();
                }
            }
        };

        // The file copy and the upload run off the UI thread so they do not block it, and each tap
        // starts a new thread.
        final Thread sendThread = new Thread(sendTask);
        sendThread.start();
    }

    //
    // Handle callbacks for sending debug info.
    //

    private Handler.Callback sendDebugInfoHandlerCallback = new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message message)
        {
            // what carries one of the API_STATE codes; any other value matches no case and changes
            // nothing.
            switch (message.what)
            {
                case API_STATE_PRE_EXECUTE:
                {
                    DisplaySendDebugInfoProgress("Sending Debug Info...");
                    break;
                }
                // Successful send of debug info
                case API_STATE_RESPONSE_VALID:
                {
                    DisplaySendDebugInfoSuccess("Debug info sent.");
                    break;
                }
                // Failed sending of debug info
                case API_STATE_RESPONSE_FAILED:
                {
                    DisplaySendDebugInfoFailed("Failed to send debug info.");
                    break;
                }
            }

            // Returning false lets the Handler's own handleMessage run as well, and a Handler
            // built only from a callback does nothing there.
            return false;
        }
    };

    //
    // Display admin settings prompt for a password.
    //

    private void AdminSettingsPasswordPrompt()
    {
        // Set up the input
        View view = LayoutInflater.from(this).inflate(R.layout.password_textbox, null);
        // This field is read when OK is tapped, after the dialog has been built and shown.
        final EditText passwordContents = (EditText) view.findViewById(R.id.password);

        // Set up the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_title_admin_password);
        builder.setMessage(R.string.alert_msg_admin_password);
        builder.setView(view);

        // Set up the buttons
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Close the dialog
                dialog.dismiss();

                // Toggle the soft keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard between shown and hidden rather than setting
                // a single state.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                // Validate the password
                if (passwordContents.getText().toString().equals(getString(R.string.admin_password)))
                {
                    // Reached only when the entered text matches the admin_password setting exactly
                    // and case-sensitively. The database token is passed on to the admin screen.
                    ActivityNavigator.gotoSessionsAdminSettingsActivity(SessionsSettingsActivity.this, dataBaseToken);
                }
                else
                {
                    // A wrong password only shows an alert, and the dialog is already dismissed,
                    // so the user has to tap the title again to retry.
                    MiscUtils.AlertModule(SessionsSettingsActivity.this, getString(R.string.alert_title_invalid_admin_password), getString(R.string.alert_msg_invalid_admin_password), -1, 1, getString(R.string.button_ok), "", null, null);
                }
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancel the dialog
                dialog.dismiss();
            }
        });

        // show() returns at once; the outcome arrives later through the button listeners.
        builder.show();
    }

    //
    // Handles the back process for the activity.
    //

    private void doBack()
    {
        // Writes the in-memory settings, with every change made since the last resume, before the
        // screen closes; this is the only place the screen saves them.
        sessionsDb.UpdateSettings(settings);

        finish();
    }
}
