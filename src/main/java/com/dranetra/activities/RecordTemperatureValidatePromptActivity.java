/*
 * Shows a blocking prompt for one scanned attendee's temperature check, collects a reading,
 * decides pass or fail, uploads the result and returns it to the calling activity. Badge,
 * timestamp, names and picture URL arrive as intent extras. The prompt shows the attendee's name,
 * photo and the event logo. In Automatic mode the entered reading and the configured threshold
 * decide the outcome; in any other mode the Pass/Fail buttons decide and the reading is optional.
 * ProcessTemperatureRecording checks the input and builds a TemperatureRecording, then
 * LinkTemperatureRecording uploads it on a worker thread and posts state messages to a Handler
 * whose callback shows progress and then either finishes at once or shows a failure screen whose
 * Continue button returns the result. The `selection` field is shared by the button listeners, the
 * link callback and the Continue listener, and the photo download uses the same
 * thread-plus-Handler pattern with its own callback.
 */
package com.dranetra.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.entities.LinkTemperatureRecordingResponse;
import com.dranetra.entities.RocSettings;
import com.dranetra.entities.TemperatureRecording;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.IOUtils;

import java.io.IOException;

/**
 * sessionsDb, dataBaseToken, currentEvent and getUniqueDeviceId are not declared here, so they are
 * inherited from DataBaseActivity.
 */
public class RecordTemperatureValidatePromptActivity extends DataBaseActivity {

    private static final String TAG = "RecordTemperatureValidatePromptActivity";

    /**
     * Holds the outcome sent back to the caller. In manual mode the Pass/Fail buttons set it, and
     * in Automatic mode the link callback sets it from the threshold. Its Java default of 0 equals
     * VALIDATION_PROMPT_PASSED.
     */
    private int selection;
    private LinearLayout rootLayout, temperatureReadingLayout, cancelLayout;
    private LinearLayout progressLayout, temperatureWarningLayout, buttonsLayout;
    private ProgressBar progressBar, attendeeProgressBar;
    private TextView progressText, title, attendeeName;
    private ImageView eventLogo, attendeePhoto;
    private TextInputLayout temperatureReadingInputLayout;
    private EditText temperatureReadingEditText;
    private Button passedButton, failedButton, cancelButton, continueButton;
    private RocSettings settings;
    /**
     * Keeps the record returned by the upload thread so that the Continue button can send it back
     * after a failure screen.
     */
    private TemperatureRecording tagTemperatureRecordingResponse;
    long scanTimestamp;
    String scanBadgeId, attendeeFirstName, attendeeLastName, attendeePictureUrl;
    private Handler linkTemperatureRecordingHandler, downloadAttendeePictureHandler;
    /**
     * Values returned under RESULT_KEY_SELECTION. Cancel uses -1 so it cannot be mistaken for
     * either outcome.
     */
    public static final int VALIDATION_PROMPT_PASSED = 0;
    public static final int VALIDATION_PROMPT_FAILED = 1;
    public static final int VALIDATION_PROMPT_CANCEL = -1;
    public static final String RESULT_KEY_SELECTION = "result_key_selection";
    /**
     * Intent extra keys read in onCreate and written into the result intent.
     */
    public static final String INTENT_SCAN_BADGE_ID = "intent_scan_badge_id";
    public static final String INTENT_SCAN_TIMESTAMP = "intent_scan_timestamp";
    public static final String INTENT_ATTENDEE_FIRSTNAME = "intent_attendee_firstname";
    public static final String INTENT_ATTENDEE_LASTNAME = "intent_attendee_lastname";
    public static final String INTENT_ATTENDEE_PICTURE_URL = "intent_attendee_picture_url";
    public static final String INTENT_TEMPERATURE_RECORDING_RESPONSE = "intent_temperature_recording_response";
    /**
     * Values of Message.what used by both handler callbacks. PRE_EXECUTE switches the UI to a busy
     * state, and VALID or FAILED carry the payload in msg.obj.
     */
    public static final int API_STATE_PRE_EXECUTE = 0;
    public static final int API_STATE_RESPONSE_VALID = 1;
    public static final int API_STATE_RESPONSE_FAILED = 2;
    public static final int API_STATE_RESPONSE_NONE = 3;
    /**
     * Maximum upload attempts. Each failed attempt is followed by a one-second sleep, so three
     * failures add about three seconds of waiting.
     */
    private static final int SCAN_IN_OUT_RETRY_COUNT = 3;
    /**
     * Holds the player for the most recent bad-beep tone. Each tone builds a new player.
     */
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        setContentView(R.layout.record_temperature_validate_prompt);

        scanBadgeId = getIntent().getStringExtra(INTENT_SCAN_BADGE_ID);
        // Falls back to 0 when the caller passed no timestamp.
        scanTimestamp = getIntent().getLongExtra(INTENT_SCAN_TIMESTAMP, 0);
        attendeeFirstName = getIntent().getStringExtra(INTENT_ATTENDEE_FIRSTNAME);
        attendeeLastName = getIntent().getStringExtra(INTENT_ATTENDEE_LASTNAME);
        attendeePictureUrl = getIntent().getStringExtra(INTENT_ATTENDEE_PICTURE_URL);
        // Must come after the extras are read, because initViews ends by calling
        // PopulateAttendeeInfo, which uses them.
        initViews();

    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Prevent dismiss - user needs to click one of the buttons
                return false;
        }
        // Keys other than Back get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    private void initViews() {

        // Every view is looked up once here. The handlers and runnables later use these fields, so
        // this must finish before any upload or download is started.
        rootLayout = (LinearLayout) findViewById(R.id.record_temperature_validate_prompt_layout);
        eventLogo = (ImageView) findViewById(R.id.record_temperature_validate_prompt_logo);
        title = (TextView) findViewById(R.id.record_temperature_validate_prompt_title);
        attendeeName = (TextView) findViewById(R.id.record_temperature_validate_prompt_attendee_text);
        attendeeProgressBar = (ProgressBar) findViewById(R.id.record_temperature_validate_prompt_cardview_attendee_progress_bar);
        attendeePhoto = (ImageView) findViewById(R.id.record_temperature_validate_prompt_cardview_img_attendee_photo);
        temperatureReadingLayout = (LinearLayout) findViewById(R.id.record_temperature_validate_prompt_temperature_reading_layout);
        temperatureReadingInputLayout = (TextInputLayout) findViewById(R.id.record_temperature_validate_prompt_input_layout_temperature_reading);
        temperatureReadingEditText = (EditText) findViewById(R.id.record_temperature_validate_prompt_edit_text_temperature_reading);
        progressLayout = (LinearLayout) findViewById(R.id.record_temperature_validate_prompt_progress_layout);
        progressBar = (ProgressBar) findViewById(R.id.record_temperature_validate_prompt_progress_bar);
        progressText = (TextView) findViewById(R.id.record_temperature_validate_prompt_progress_text);
        temperatureWarningLayout = (LinearLayout) findViewById(R.id.record_temperature_validate_prompt_temp_warning_layout);
        buttonsLayout = (LinearLayout) findViewById(R.id.record_temperature_validate_prompt_buttons_layout);
        cancelLayout = (LinearLayout) findViewById(R.id.record_temperature_validate_prompt_cancel_layout);
        passedButton = (Button) findViewById(R.id.record_temperature_validate_prompt_pass_btn);
        failedButton = (Button) findViewById(R.id.record_temperature_validate_prompt_fail_btn);
        cancelButton = (Button) findViewById(R.id.record_temperature_validate_prompt_cancel_btn);
        continueButton = (Button) findViewById(R.id.record_temperature_validate_prompt_continue_btn);

        // Starts with the reading form shown and the progress and error area hidden.
        progressLayout.setVisibility(View.GONE);
        temperatureReadingLayout.setVisibility(View.VISIBLE);

        // Configure based on pass fail mode
        settings = sessionsDb.GetSettings();
        // The mode string is compared without regard to case, and any value other than Automatic
        // is treated as manual mode. The same test is repeated in the listener, in
        // ProcessTemperatureRecording and in the link callback.
        if(settings.getTemperatureRecordingPassFailMode().equalsIgnoreCase("Automatic")) {

            // Hide the buttons
            buttonsLayout.setVisibility(View.GONE);

            // Focus on temperature reading text field
            temperatureReadingInputLayout.requestFocus();

        } else {

            // Show the buttons
            buttonsLayout.setVisibility(View.VISIBLE);

            // Hide keyboard
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // In manual mode the buttons drive the flow, so the keyboard is kept closed at first.
            imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
        }

        // Configure units
        if(settings.getTemperatureRecordingUnits().equalsIgnoreCase("Fahrenheit")) {
            // Any units value other than Fahrenheit falls through to the Celsius hint, matching
            // the Celsius range check in ValidateTemperatureReading.
            temperatureReadingInputLayout.setHint("Reading (in \u00B0F)");
        } else {
            temperatureReadingInputLayout.setHint("Reading (in \u00B0C)");
        }

        // The keyboard's action key submits the reading only in Automatic mode. In manual mode it
        // just closes the keyboard, so a Pass or Fail button is still needed to submit.
        temperatureReadingEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // If automatic mode
                if(settings.getTemperatureRecordingPassFailMode().equalsIgnoreCase("Automatic")) {

                    // Process temperature reading
                    ProcessTemperatureRecording(v);
                } else {

                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                // Returning true consumes the editor action, so the IME's default behaviour does
                // not also run.
                return true;
            }
        });

        passedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is stored before processing because both ProcessTemperatureRecording
                // and the link callback read selection to decide the outcome.
                selection = VALIDATION_PROMPT_PASSED;
                ProcessTemperatureRecording(v);
            }
        });

        failedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection = VALIDATION_PROMPT_FAILED;
                ProcessTemperatureRecording(v);
            }
        });

        // Cancel skips the upload entirely. It still returns RESULT_OK, so callers tell a cancel
        // apart by the -1 stored under RESULT_KEY_SELECTION.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hide keyboard
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                Intent resultIntent = new Intent();
                resultIntent.putExtra(RESULT_KEY_SELECTION, VALIDATION_PROMPT_CANCEL);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        // Continue becomes visible only through DisplayError. It returns the failed selection
        // together with the stored upload record, just as the pass path does directly in the
        // callback.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent resultIntent = new Intent();
                resultIntent.putExtra(RESULT_KEY_SELECTION, selection);
                Bundle bundle = new Bundle();
                bundle.putSerializable(INTENT_TEMPERATURE_RECORDING_RESPONSE, tagTemperatureRecordingResponse);
                resultIntent.putExtras(bundle);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        // The logo and attendee details load after all listeners are in place. The photo may then
        // arrive later from its download thread.
        PopulateLogo();
        PopulateAttendeeInfo();
    }

    private void PopulateLogo() {

        // The logo file is looked up under dataBaseToken with the digit 1 appended.
        Bitmap eventLogoBitmap = IOUtils
                .findEventImageOnFileSystem(
                        this,
                        dataBaseToken + String.valueOf(1));

        // Without a stored logo the image view is removed from the layout rather than left blank.
        if (eventLogoBitmap != null) {
            eventLogo.setVisibility(View.VISIBLE);
            eventLogo.setImageDrawable(new BitmapDrawable(getCurrentActivity()
                    .getResources(), eventLogoBitmap));
        } else {
            eventLogo.setVisibility(View.GONE);
        }
    }

    private void PopulateAttendeeInfo() {

        String firstName = attendeeFirstName;
        String lastName = attendeeLastName;
        // First and last name are joined with a single space.
        attendeeName.setText(firstName + " " + lastName);

        // A picture already cached for this event and badge is shown straight from disk, with no
        // network call.
        if (IOUtils.isExistsAttendeePicture(this, currentEvent.getEventId(), scanBadgeId)) {

            // Means it was downloaded already
            attendeePhoto.setImageBitmap(IOUtils.getAttendeePicture(this, currentEvent.getEventId(), scanBadgeId));
        } else {

            // Was not downloaded yet
            if (!attendeePictureUrl.isEmpty()) {

                // The download saves the picture to the same cache, so a later prompt for this
                // badge takes the branch above.
                DownloadAttendeePicture(scanBadgeId, attendeePictureUrl, attendeePhoto, attendeeProgressBar);
            }
        }
    }

    /**
     * Validates the entered reading for the current mode and, if it is acceptable, builds a
     * TemperatureRecording and starts the upload. On invalid input it only leaves the error shown
     * on the input layout and the prompt stays open.
     */
    private void ProcessTemperatureRecording(View v) {

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Stays false unless the input is accepted, and the upload starts only when it is true.
        boolean nextStep = false;
        // Stays 0 when a manual-mode user leaves the field empty, so that record carries a reading
        // of 0.
        float temperatureReading = 0;
        String readingString = temperatureReadingEditText.getText().toString();

        // If automatic mode
        if(settings.getTemperatureRecordingPassFailMode().equalsIgnoreCase("Automatic")) {

            // Validate reading
            nextStep = ValidateTemperatureReading(readingString);

            // Parsing here cannot throw, because ValidateTemperatureReading maps an unparseable
            // string to 0, which lies outside both accepted ranges and so returns false.
            if(nextStep)
                temperatureReading = Float.parseFloat(readingString);

        } else {

            // If manual mode
            // Temperature reading is optional when manually passing or failing
            if(readingString.isEmpty()) {

                // An empty field in manual mode is accepted as is; for example, pressing Fail with
                // no reading uploads a failed record with reading 0.
                nextStep = true;
            } else {

                // If they put something in the reading field then we should validate it
                // Validate reading
                nextStep = ValidateTemperatureReading(readingString);

                if(nextStep)
                    temperatureReading = Float.parseFloat(readingString);
            }
        }

        // In Automatic mode the threshold decides the passed flag, while in manual mode it is true
        // only when selection is PASSED.
        if(nextStep) {

            // Link temperature recording data to server, with the result the threshold or the button gives
            boolean passed = settings.getTemperatureRecordingPassFailMode().equalsIgnoreCase("Automatic")
                    ? ValidatePassFailThreshold(temperatureReading) : selection == VALIDATION_PROMPT_PASSED;
            // Builds the record from the scanned badge and time, the pass flag and the reading,
            // then adds the attendee's names.
            TemperatureRecording tagTemperatureRecording = new TemperatureRecording(scanBadgeId, scanTimestamp, passed, temperatureReading, 0);
            tagTemperatureRecording.setFirstName(attendeeFirstName);
            tagTemperatureRecording.setLastName(attendeeLastName);
            // The upload runs on its own thread, and its PRE_EXECUTE message hides the form and
            // buttons while it is in flight.
            LinkTemperatureRecording(tagTemperatureRecording);
        }
    }

    /**
     * A reading passes only when it is strictly below the threshold. For example, with a threshold
     * of 38.0, a reading of 37.9 passes and 38.0 fails.
     */
    private boolean ValidatePassFailThreshold(float temperatureReading) {

        // Passes when the reading is below the threshold
        return !(temperatureReading >= settings.getTemperatureRecordingPassFailThreshold());
    }

    /**
     * Parses the text and checks it against an inclusive range that depends on the units setting:
     * 90 to 110 for Fahrenheit, and 30 to 45 for any other units value. It sets or clears the
     * "Invalid Range" error on the input layout to match.
     */
    private boolean ValidateTemperatureReading(String temperature) {

        boolean validReading = true;
        float temperatureFloat = 0;
        try {
            // On a NumberFormatException temperatureFloat stays 0, which fails either range check
            // below, so text such as "abc" is reported as Invalid Range.
            temperatureFloat = Float.parseFloat(temperature);
        } catch(NumberFormatException nfe) {
        }

        // Fahrenheit check
        if(settings.getTemperatureRecordingUnits().equalsIgnoreCase("Fahrenheit")) {

            // Both ends are inclusive, so 90 and 110 are accepted while 89.9 and 110.1 are
            // rejected.
            if (temperatureFloat < 90 || temperatureFloat > 110) {

                temperatureReadingInputLayout.setErrorEnabled(true);
                temperatureReadingInputLayout.setError("Invalid Range");
                validReading = false;

            } else {

                // Disabling the error clears any message left by an earlier bad entry.
                temperatureReadingInputLayout.setErrorEnabled(false);
            }

        } else {

            // Celsius check
            if (temperatureFloat < 30 || temperatureFloat > 45) {

                temperatureReadingInputLayout.setErrorEnabled(true);
                temperatureReadingInputLayout.setError("Invalid Range");
                validReading = false;

            } else {

                temperatureReadingInputLayout.setErrorEnabled(false);
            }
        }

        return validReading;
    }

    /**
     * Runs on the thread that created the Handler in LinkTemperatureRecording, which is the UI
     * thread because that method is called from view listeners. VALID and FAILED are handled the
     * same way, so a record that could not be uploaded still gets its pass or fail outcome, and
     * only its sync date differs.
     */
    private Handler.Callback linkTemperatureRecordingHandlerCallback = new Handler.Callback() {

        public boolean handleMessage(Message msg) {

            switch (msg.what) {

                case API_STATE_PRE_EXECUTE:
                {
                    // Switches the prompt into its busy state while the upload thread works.
                    DisplayProgress("Linking Temperature Recording...");
                }
                break;

                case API_STATE_RESPONSE_VALID:
                case API_STATE_RESPONSE_FAILED:
                {
                    boolean finish = false;

                    // msg.obj is the same record object the link thread received, with its sync
                    // date set by that thread.
                    tagTemperatureRecordingResponse = (TemperatureRecording) msg.obj;

                    // If automatic mode
                    if(settings.getTemperatureRecordingPassFailMode().equalsIgnoreCase("Automatic")) {

                        // Set selection to passed or failed based on threshold value
                        if(ValidatePassFailThreshold(tagTemperatureRecordingResponse.getTemperatureCheckReading())) {

                            // A pass finishes the prompt at once, with no extra screen.
                            selection = VALIDATION_PROMPT_PASSED;
                            finish = true;
                        } else {

                            // Validation Failed
                            selection = VALIDATION_PROMPT_FAILED;

                            // Play bad tone sound
                            try {
                                // A failure plays the bad tone and then shows the failure screen.
                                // The activity stays open until Continue is pressed.
                                mediaPlayer = buildMediaPlayer(RecordTemperatureValidatePromptActivity.this, R.raw.badbeep);
                                mediaPlayer.start();
                            } catch (IllegalStateException e) {
                                mediaPlayer.release();
                            }

                            // Display error message
                            DisplayError("Temperature Screening Failed.\nAttendee should be directed to the temperature screening triage area for a more precise temperature reading.");
                        }

                    } else {

                        // VALIDATION_PROMPT_FAILED is set by the Fail button.
                        if(selection == VALIDATION_PROMPT_FAILED) {

                            // Play bad tone sound
                            try {
                                // Same tone and failure screen as the Automatic path, here
                                // triggered by the Fail button.
                                mediaPlayer = buildMediaPlayer(RecordTemperatureValidatePromptActivity.this, R.raw.badbeep);
                                mediaPlayer.start();
                            } catch (IllegalStateException e) {
                                mediaPlayer.release();
                            }

                            // Display error message
                            DisplayError("Temperature Screening Failed.\nAttendee should be directed to the temperature screening triage area for a more precise temperature reading.");
                        } else {

                            // A manual Pass finishes the prompt immediately.
                            finish = true;
                        }
                    }

                    // The record's check result is made to follow the final selection, which is
                    // the value the caller receives.
                    if(selection == VALIDATION_PROMPT_PASSED) {

                        tagTemperatureRecordingResponse.setTemperatureCheckResult(true);
                    } else {

                        tagTemperatureRecordingResponse.setTemperatureCheckResult(false);
                    }

                    // Only the pass paths finish here. A failure waits for Continue, which returns
                    // the same selection and the record kept in tagTemperatureRecordingResponse.
                    if(finish) {

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra(RESULT_KEY_SELECTION, selection);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(INTENT_TEMPERATURE_RECORDING_RESPONSE, tagTemperatureRecordingResponse);
                        resultIntent.putExtras(bundle);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                }
                break;

                default:
                    break;
            }

            // Returning false lets Handler.handleMessage run as well, and the plain Handler
            // created here does nothing in it.
            return false;
        }
    };

    /**
     * Creates a Handler bound to the calling thread's Looper, so this must be called from the UI
     * thread. It then runs the upload on a new thread, which reports back through that Handler.
     */
    private void LinkTemperatureRecording(final TemperatureRecording tagTemperatureRecording) {

        linkTemperatureRecordingHandler = new Handler(linkTemperatureRecordingHandlerCallback);

        Runnable linkRunnable = new Runnable() {
            public void run() {

                // Signal on UI thread that call to Server API will be issued.
                linkTemperatureRecordingHandler.obtainMessage(API_STATE_PRE_EXECUTE).sendToTarget();

                boolean wasAPICallSuccessful = false;
                LinkTemperatureRecordingResponse serverResponse = null;

                // Tries the upload up to SCAN_IN_OUT_RETRY_COUNT times. A call that does not throw
                // ends the loop at once, and each exception is logged and followed by a one-second
                // pause before the next try, including after the last attempt.
                for (int linkTempRecAttempt = 0; linkTempRecAttempt < SCAN_IN_OUT_RETRY_COUNT; linkTempRecAttempt++) {

                    // call Server API
                    try {
                        LoggerFactory
                                .obtainLogger(TAG)
                                .appendLog(
                                        RecordTemperatureValidatePromptActivity.this,
                                        String.format("Linking Temperature Recording; badgeId: %s",
                                                scanBadgeId));

                        serverResponse = NetworkClient
                                .tagTemperatureRecording(
                                        RecordTemperatureValidatePromptActivity.this,
                                        getUniqueDeviceId(),
                                        currentEvent.getEventId(),
                                        tagTemperatureRecording);

                        // Reached only when the network call returned without throwing, and it is
                        // what selects the VALID message below.
                        wasAPICallSuccessful = true;

                    } catch (Exception e) {

                        // Only ServerAccessException carries an error code to log. Other
                        // exceptions are retried without a log line.
                        if (e instanceof ServerAccessException) {
                            LoggerFactory
                                    .obtainLogger(TAG)
                                    .appendLog(
                                            RecordTemperatureValidatePromptActivity.this,
                                            String.format(
                                                    "Linking Temperature Recording failed; error code: %d",
                                                    ((ServerAccessException) e)
                                                            .getErrorCode()));
                        }

                        // wait before next retry:
                        try { // wait a sec
                            // The pause runs on the worker thread, so the UI stays responsive
                            // during retries.
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) { // ignore exception
                        }

                        // continue to the next attempt
                        continue;
                    }

                    // if the call to Server API did not throw an exception,
                    // exit the loop
                    break;
                }

                // On success the record takes the server's sync time. After all attempts fail it
                // gets a sync date of 0, and either way the record is posted to the callback for
                // the outcome handling.
                if (wasAPICallSuccessful) {

                    tagTemperatureRecording.setSyncDate(serverResponse.getSyncTime());
                    linkTemperatureRecordingHandler.obtainMessage(API_STATE_RESPONSE_VALID, tagTemperatureRecording).sendToTarget();
                } else {

                    // Temperature recording was unable to be uploaded - set sync date to zero
                    tagTemperatureRecording.setSyncDate(0);

                    // Signal on UI thread that no response from the server.
                    linkTemperatureRecordingHandler.obtainMessage(API_STATE_RESPONSE_FAILED, tagTemperatureRecording).sendToTarget();
                }
            }
        };

        Thread linkThread = new Thread(linkRunnable);
        linkThread.start();
    }


    /**
     * Shows the spinner and message and hides the form, warning, Pass/Fail, Cancel and Continue,
     * so nothing can be pressed while the upload runs. runOnUiThread makes it callable from any
     * thread.
     */
    private void DisplayProgress(final String inMessage) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                progressLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                temperatureWarningLayout.setVisibility(View.GONE);
                temperatureReadingLayout.setVisibility(View.GONE);
                continueButton.setVisibility(View.GONE);
                buttonsLayout.setVisibility(View.GONE);
                cancelLayout.setVisibility(View.GONE);
                // Brown text marks an in-progress message, as opposed to the red used by
                // DisplayError.
                progressText.setTextColor(getResources().getColor(R.color.ColorBrown));
                progressText.setText(inMessage);
            }
        });
    }

    /**
     * Shows the failure text in red with the warning area and the Continue button, and hides
     * Cancel and Pass/Fail. Because Back is also blocked, Continue becomes the only way out.
     */
    private void DisplayError(final String errorText) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                progressLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                temperatureReadingLayout.setVisibility(View.GONE);
                temperatureWarningLayout.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.GONE);
                cancelLayout.setVisibility(View.GONE);
                progressText.setTextColor(getResources().getColor(R.color.ColorFailedRed));
                progressText.setText(errorText);
            }
        });
    }

    /**
     * Fetches the attendee picture on a new thread and reports back through a Handler created on
     * the calling thread. The target views travel inside each message as an Object[] with the
     * progress bar at index 0, the image view at index 1 and, on success, the bytes at index 2.
     */
    private void DownloadAttendeePicture(final String badgeId, final String attendeePictUrl, final ImageView attendeePicture, final ProgressBar attendeeProgressBar) {

        downloadAttendeePictureHandler = new Handler(downloadAttendeePictureHandlerCallback);

        Runnable attendeesImagesRunnable = new Runnable() {

            Object[] messageObjects;
            public void run() {

                // prepare message's data
                messageObjects = new Object[] {attendeeProgressBar, attendeePicture};

                // Signal on UI thread that call to Server API
                // will be issued to download the attendee picture.
                downloadAttendeePictureHandler.obtainMessage(API_STATE_PRE_EXECUTE, messageObjects).sendToTarget();

                boolean wasAPICallSuccessful = false;
                // Placeholder only: it is replaced by the download result, and the bytes are
                // passed on only when the download counted as successful.
                byte[] attendeePictureBytes = new byte[1];
                try {
                    // call Server API
                    attendeePictureBytes = NetworkClient.getAttendeePicture(RecordTemperatureValidatePromptActivity.this, attendeePictUrl);
                    // A null or empty body counts as a failure. A good body is saved to the
                    // per-event cache before it is shown.
                    if(attendeePictureBytes != null && attendeePictureBytes.length > 0) {

                        IOUtils.saveAttendeePicture(RecordTemperatureValidatePromptActivity.this, currentEvent.getEventId(), badgeId, attendeePictureBytes);
                        wasAPICallSuccessful = true;
                    }

                } catch (IOException e) {

                }

                // prepare message's data
                if (wasAPICallSuccessful) {

                    messageObjects = new Object[] {attendeeProgressBar, attendeePicture, attendeePictureBytes};
                    downloadAttendeePictureHandler.obtainMessage(API_STATE_RESPONSE_VALID, messageObjects).sendToTarget();
                } else {

                    // Signal on UI thread that the picture could not be downloaded.
                    messageObjects = new Object[] {attendeeProgressBar, attendeePicture};
                    downloadAttendeePictureHandler.obtainMessage(API_STATE_RESPONSE_FAILED, messageObjects).sendToTarget();
                }
            }
        };

        Thread pictureThread = new Thread(attendeesImagesRunnable);
        pictureThread.start();
    }

    /**
     * Unpacks the view array from each message and toggles the spinner and photo. INVISIBLE keeps
     * the photo's space in the layout while the download runs.
     */
    private Handler.Callback downloadAttendeePictureHandlerCallback = new Handler.Callback() {

        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case API_STATE_PRE_EXECUTE:
                    // Signal on UI thread that call to Server API
                    // will be issued to download the attendee picture.
                    Object[] messageObjectsPreExecute = (Object[]) msg.obj;
                    ProgressBar attendeeImageProgressBarPreExecute = (ProgressBar) messageObjectsPreExecute[0];
                    ImageView attendeePhotoPreExecute = (ImageView) messageObjectsPreExecute[1];
                    attendeeImageProgressBarPreExecute.setVisibility(View.VISIBLE);
                    attendeePhotoPreExecute.setVisibility(View.INVISIBLE);
                    break;

                case API_STATE_RESPONSE_VALID:
                    // Display attendee image.
                    Object[] messageObjectsResponseValid = (Object[]) msg.obj;
                    ProgressBar attendeeImageProgressBarResponseValid = (ProgressBar) messageObjectsResponseValid[0];
                    ImageView attendeePhotoResponseValid = (ImageView) messageObjectsResponseValid[1];
                    byte[] attendeePictureBytesResponse = (byte[]) messageObjectsResponseValid[2];
                    // display attendee picture
                    attendeePhotoResponseValid.setImageBitmap(BitmapFactory.decodeByteArray(attendeePictureBytesResponse, 0, attendeePictureBytesResponse.length));
                    attendeeImageProgressBarResponseValid.setVisibility(View.INVISIBLE);
                    attendeePhotoResponseValid.setVisibility(View.VISIBLE);
                    break;

                case API_STATE_RESPONSE_FAILED:
                    // attendee image failed to be downloaded. Replace the image
                    // with default picture.
                    Object[] messageObjectsResponseFailed = (Object[]) msg.obj;
                    ProgressBar attendeeImageProgressBarResponseFailed = (ProgressBar) messageObjectsResponseFailed[0];
                    ImageView attendeePhotoResponseFailed = (ImageView) messageObjectsResponseFailed[1];
                    // display default image
                    attendeePhotoResponseFailed.setImageDrawable(ContextCompat.getDrawable(RecordTemperatureValidatePromptActivity.this, R.drawable.unknown_attendee_icon));
                    // show default attendee picture and hide the
                    // progress bar
                    attendeeImageProgressBarResponseFailed.setVisibility(View.INVISIBLE);
                    attendeePhotoResponseFailed.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Builds a new player for one raw resource on the music stream and has it release itself once
     * playback completes. The resource is read through its file descriptor, which is closed after
     * setDataSource. Volume follows the beeper setting: LOW gives 0.1, MEDIUM gives 0.5, HIGH
     * gives 1.0, and any other value gives 0.1.
     */
    private MediaPlayer buildMediaPlayer(Context c, int id) {

        final MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer m) {
                // Each tone gets a new player, so this one is released once it has played.
                m.release();
            }
        });

        AssetFileDescriptor assetFileDescriptor = c.getResources().openRawResourceFd(id);
        try {
            mp.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            assetFileDescriptor.close();
            if(settings.getBeeperVolume().equalsIgnoreCase("LOW")) {
                mp.setVolume(0.1f, 0.1f);
            } else if(settings.getBeeperVolume().equalsIgnoreCase("MEDIUM")) {
                mp.setVolume(0.5f, 0.5f);
            } else if(settings.getBeeperVolume().equalsIgnoreCase("HIGH")) {
                mp.setVolume(1.0f, 1.0f);
            } else {
                mp.setVolume(0.1f, 0.1f);
            }

            // Prepares synchronously, so start can be called as soon as this method returns.
            mp.prepare();

        } catch (IOException e) {
            // An IOException while loading or preparing is logged, and the player is released.
            Log.w(JoinShowRoomActivity.class.getSimpleName(), e);
            mp.release();
        }

        return mp;

    }
}
