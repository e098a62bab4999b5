/*
 * Common base for the app's screens, holding shared constants, preference access and dialogs.
 * onCreate takes the application's AdditionalDataBaseHelper, and every event, sync-time and
 * reload-image method here delegates to it, so those calls need onCreate to have run first.
 * onPause starts and onResume stops the application's activity transition timer, so moving from
 * one screen of the app to another starts the timer and then stops it again. Account, nickname and
 * room name values live in one named preferences file. The email leads dialog builds a leads CSV
 * and hands it to EmailLeadsTask, whose callback reports the outcome in an alert with one OK
 * button.
 */
package com.dranetra.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Account;
import com.dranetra.entities.Event;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Registration;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.EmailLeadsTask;
import com.dranetra.utils.ActivityTimer;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.MiscUtils;
import com.dranetra.utils.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Base class for the app activities
 *
 */
public abstract class BaseActivity extends AppCompatActivity {

    // error codes
    public static final int SERVER_ERROR_CODE_202 = 202;
    public static final int SERVER_ERROR_CODE_403 = 403;
    public static final int SERVER_ERROR_CODE_405 = 405;
    public static final int SERVER_ERROR_CODE_406 = 406;
    public static final int SERVER_ERROR_CODE_409 = 409;
    public static final int SERVER_ERROR_CODE_204 = 204;

    public static final String ADMIN_PASSWORD = "ADMIN_PASSWORD_PLACEHOLDER";

    // field lengths
    public static final int MAX_SCAN_CODE_LENGTH = 250;
    public static final int MAX_SURVEY_LENGTH = 250;
    public static final int MAX_QUALIFIER_LENGTH = 250;
    public static final int MAX_NOTE_LENGTH = 990;

    // registration code of the demo show
    public static final String REG_CODE_DEMO_SHOW = "0";

    // notification ids
    public static final int NOTIFICATION_DB_UPDATE_ID = 99;

    // default settings values
    public static final String DEFAULT_SETTINGS_AUTOPOP = "0";
    public static final String DEFAULT_SETTINGS_ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    public static final String DEFAULT_SETTINGS_BADGE_PRIORITY = String.valueOf(0);
    public static final String DEFAULT_SETTINGS_BADGE_ENCODING = String.valueOf(0);
    public static final String DEFAULT_SETTINGS_TIMEZONE = "America/Montreal";
    public static final String DEFAULT_SETTINGS_TEST_EXHIBITOR = "0";
    public static final String DEFAULT_SETTINGS_CONSIGNMENT_EXHIBITOR = "0";
    public static final String DEFAULT_SETTINGS_CUSTOM_SURVEYS = "1";
    public static final String DEFAULT_SETTINGS_CUSTOM_QUALIFIERS = "1";
    public static final String DEFAULT_SETTINGS_ID_FIELD = "1";
    public static final String DEFAULT_SETTINGS_ID_NUMERIC_ONLY = "1";
    public static final String DEFAULT_SETTINGS_REG_CODE = "";
    public static final String DEFAULT_SETTINGS_IGNORE_CHARS = "000000000000";
    public static final String DEFAULT_SETTINGS_START_CHAR = "00";
    public static final String DEFAULT_SETTINGS_END_CHAR = "00";
    public static final String DEFAULT_SETTINGS_PADDING_CHAR = "1F";
    public static final String DEFAULT_SETTINGS_BADGE_DELIMITER = "00";
    public static final String DEFAULT_SETTINGS_ENCRYPT_CHAR = "00";
    public static final String DEFAULT_SETTINGS_SYMBOLOGY_CODE39 = "1";
    public static final String DEFAULT_SETTINGS_SYMBOLOGY_DATAMATRIX = "1";
    public static final String DEFAULT_SETTINGS_SYMBOLOGY_AZTEC = "1";
    public static final String DEFAULT_SETTINGS_SYMBOLOGY_QR = "1";
    public static final String DEFAULT_SETTINGS_SYMBOLOGY_PDF417 = "1";
    public static final String DEFAULT_SETTINGS_SYMBOLOGY_CODE128 = "1";

    /**
     * Name of the private preferences file that every preference read and write in this class
     * opens.
     */
    public static final String PREFERENCES_NAME = "dranetra_preferences";
    public static final String ACCOUNT_NAME = "account_name";
    public static final String ACCOUNT_LOGIN = "account_login";
    public static final String PROFILE_FIRST_NAME = "profile_first_name";
    public static final String PROFILE_LAST_NAME = "profile_last_name";
    /**
     * Key prefix only: the event token is appended to it, so each event keeps its own room name.
     */
    public static final String ROOM_NAME = "room_name_";
    public static final String CONSECUTIVE_LEAD_ID_COUNT = "consecutive_lead_id_count_"; // preference key prefix for the consecutive lead id count
    public static final String AUTOFOCUS_SKIP_WARNING = "autofocus_skip_warning";
    public static final String OFFLINE_MODE = "offline_mode";
    public static final String PROFILE_BOOTH = "profile_booth";
    public static final String PROFILE_AISLE = "profile_aisle";
    public static final String PROFILE_PHONE = "profile_phone";

    public static final String SST_PREFIX = "SST";

    /**
     * Static and mutable, so one value is shared by every activity instance in the process; it
     * starts as an empty string.
     */
    public static String lastEventToken = "";

    //request codes for request permission
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 12322;
    public static final int CONTACTS_PERMISSION_REQUEST_CODE = 12323;
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 12324;
    public static final int PHONE_PERMISSION_REQUEST_CODE = 12325;
    public static final int SMS_PERMISSION_REQUEST_CODE = 12326;
    public static final int BLUETOOTH_ENABLE_REQUEST_CODE = 12327;
    public static final int LOCATION_ENABLE_REQUEST_CODE = 12328;

    // db check timers
    protected static ActivityTimer dbCheckTimer = null;
    /**
     * Static, so both timers outlive any single activity and are shared by all subclasses; they
     * stay null until some other code assigns them.
     */
    protected static ActivityTimer dbNotificationTimer = null;


    /**
     * Last find codes
     */
    protected static int[] findCodes = {0, 0, 0, 0, 0};
    /**
     * Index of current position in findCodes
     */
    protected static int findCodesIndex = 0;
    /**
     * Indicates we may not have added a code to the last successful find call
     */
    protected static int findCodesLastFailed = 0;
    /**
     * Last index of a code that was added to the findCodes
     */
    protected static int findCodesLastIndex = 0;
    /**
     * Database used to store/restore data about events, accounts ect
     */
    protected AdditionalDataBaseHelper additionalDataBaseHelper;
    /**
     * Simple progress dialog to show when executing some long-term operation
     */
    private ProgressDialog progress;
    /**
     * A callback for email leads task
     */
    private EmailLeadsTask.Callback emailLeadsTaskCallback = new EmailLeadsTask.Callback() {

        // Each of the three callbacks shows a single alert on getCurrentActivity(), so the
        // activity that started the task must still be able to show dialogs when the task reports
        // back.
        @Override
        public void onSuccess() {
            MiscUtils.AlertModule(getCurrentActivity(), getCurrentActivity().getString(R.string.alert_title_email_leads_sent),
                    getCurrentActivity().getString(R.string.alert_msg_email_leads_sent), -1, 1,
                    getCurrentActivity().getString(R.string.button_ok),
                    "", null, null);
        }

        @Override
        public void onError(Exception e) {
            MiscUtils.AlertModule(getCurrentActivity(), getCurrentActivity().getString(R.string.alert_title_email_leads_failed),
                    getCurrentActivity().getString(R.string.alert_msg_email_leads_failed), -1, 1,
                    getCurrentActivity().getString(R.string.button_ok),
                    "", null, null);
        }

        @Override
        public void onTimeout() {
            MiscUtils.AlertModule(getCurrentActivity(), getCurrentActivity().getString(R.string.alert_title_email_leads_timeout),
                    getCurrentActivity().getString(R.string.alert_msg_email_leads_timeout), -1, 1,
                    getCurrentActivity().getString(R.string.button_ok),
                    "", null, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ETApplication app = (ETApplication)getApplication();
        // Until this assignment the helper is null, and every delegating method below would fail
        // with a NullPointerException.
        additionalDataBaseHelper = app.getAdditionalDataBaseHelper();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((ETApplication) getApplication()).stopActivityTransitionTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((ETApplication) getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected abstract String getTag();

    /**
     * Subclasses may override this to redirect the alerts, the leads file creation and the email
     * task to another Activity; by default it is this screen.
     */
    protected Activity getCurrentActivity() {
        return this;
    }

    private static final String DEVICE_ID_PREFIX = "A";

    /**
     * Get unique Android device identifier
     *
     * @return Android device identifier
     */
    public String getUniqueDeviceId() {
        // The result is "A" followed by the platform's ANDROID_ID string, read from
        // Settings.Secure through this activity's content resolver.
        return DEVICE_ID_PREFIX + android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public void saveEvent(Event event) {
        // This and the following methods pass straight through to the shared helper and keep no
        // state in the activity.
        additionalDataBaseHelper.saveEvent(event);
    }

    public void saveEventList(List<Event> eventList) {
        additionalDataBaseHelper.saveEventList(eventList);
    }

    public List<Event> getEventList() {
        return additionalDataBaseHelper.getEventList();
    }

    public void updateSyncedTime(String token, long syncedTime) {
        additionalDataBaseHelper.updateSyncedTime(token, syncedTime);
    }

    public long getSynchedTime(String eventToken) {
        return additionalDataBaseHelper.getSyncedTime(eventToken);
    }

    public Date getEventDownloadTime(String eventToken) {
        return additionalDataBaseHelper.getEventDownloadTime(eventToken);
    }

    public void updateReloadImage(String token, boolean OnlineMode) {
        additionalDataBaseHelper.updateReloadImage(token, OnlineMode);
    }

    /**
     * Convenience method. Looks up string resource with specified ID and shows progress dialog with it
     *
     * @param resId Resource ID of string to show int progress dialog
     */
    protected void showProgress(int resId) {
        // Resolves the string first, then follows the same create-or-reuse path as the String
        // overload.
        showProgress(getResources().getString(resId));
    }

    /**
     * Creates and shows progress dialog with given text
     *
     * @param text Text to show as content of progress dialog
     */
    protected void showProgress(String text) {
        try {
            if (progress == null) {
                // Created on the first call as an indeterminate dialog that the user can cancel;
                // later calls reuse the same dialog and only replace its message.
                progress = ProgressDialog.show(this, null, text, true, true);
            } else {
                progress.setMessage(text);
                progress.show();
            }
        } catch (Exception e) {
            // A failure to show is logged at debug level and swallowed, so callers carry on
            // without a dialog.
            LoggerFactory.obtainLogger(getTag()).d("showProgress# exception thrown while showing progress...");
        }
    }

    /**
     * Dismiss previously shown progress dialog, if it exists
     */
    protected void dismissProgress() {
        if (progress != null) {
            try {
                progress.dismiss();
                // Cleared only when dismiss succeeds, so the next showProgress builds a new
                // dialog; if dismiss throws, the old dialog stays and gets reused.
                progress = null;
            } catch (Exception e) {
                LoggerFactory.obtainLogger(getTag()).d("dismissProgress# exception thrown while dismissing progress...");
            }
        }
    }

    /**
     * Saves passed in account as default account to application preferences
     *
     * @param account account to be saved as default one
     */
    protected void saveDefaultAccount(Account account) {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.putString(ACCOUNT_NAME, account.getAccountName());
        editor.putString(ACCOUNT_LOGIN, account.getLogin());

        // commit writes synchronously and its boolean result is ignored, so a failed write is
        // silent.
        editor.commit();
    }

    /**
     * Gets default account from application preferences
     *
     * @return default account from application preferences
     */
    protected Account getDefaultAccount() {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        String accountName = preferences.getString(ACCOUNT_NAME, null);
        String accountLogin = preferences.getString(ACCOUNT_LOGIN, null);

        // Both keys must be present; if either one is missing, for example after a partial write,
        // the method reports no default account.
        if (accountName != null && accountLogin != null) {
            return new Account(accountName, accountLogin);
        }

        // Null means no default account, so callers must check for it.
        return null;
    }

    /**
     * Removes default account from preferences
     */
    protected void removeDefaultAccount() {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        editor.remove(ACCOUNT_NAME);
        editor.remove(ACCOUNT_LOGIN);

        // Removes both keys in one commit, so getDefaultAccount returns null afterwards.
        editor.commit();
    }

    /**
     * Saves given user nick name to application preferences
     */
    protected void saveDefaultDeviceNickname(String firstName) {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        Editor editor = preferences.edit();
        // Only the first-name key is written; the last-name key that getDefaultDeviceNickname also
        // reads is left unchanged.
        editor.putString(PROFILE_FIRST_NAME, firstName);

        editor.commit();
    }

    /**
     * Returns default user nick name saved in application preferences
     */
    protected String getDefaultDeviceNickname() {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        String firstName = preferences.getString(PROFILE_FIRST_NAME, "");
        String lastName = preferences.getString(PROFILE_LAST_NAME, "");

        String nickname = "";
        // With first "Ann" and last "Lee" the result is "Ann Lee". With first "Ann" and no last
        // name it is "Ann". With no first name the result is "" even if a last name is stored.
        if (!firstName.isEmpty() && !lastName.isEmpty()) {
            nickname = firstName + " " + lastName;
        } else if (!firstName.isEmpty()) {
            nickname = firstName;
        }

        return nickname;
    }

    protected String GetRoomName(String token) {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        String roomname = "";
        // For token "abc" the key is "room_name_abc"; an event with no stored room name yields "".
        return preferences.getString(String.format("%s%s", ROOM_NAME, token), roomname);
    }

    protected void SetRoomName(String val, String token) {
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        // Uses the same prefix-plus-token key as GetRoomName, so the value written here is what
        // GetRoomName returns for this token.
        editor.putString(String.format("%s%s", ROOM_NAME, token), val);
        editor.commit();
    }

    protected void EmailLeads(final Event currentEvent, final DataBaseManager dataBaseManager) {
        //getting event settings from sessions database
        final EventSettings eventSettings = new EventSettings(dataBaseManager);
        // Both objects are built from the event's DataBaseManager before the dialog opens, and the
        // Send listener captures them along with the event.
        final Registration registration = new Registration(dataBaseManager);
        AlertDialog.Builder alertDialogBuilder;

        alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = this.getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.email_leads_alert_dialog, null);

        final EditText emailRecipient = (EditText) layout.findViewById(R.id.email_leads_alert_recipient);
        final EditText emailMessage = (EditText) layout.findViewById(R.id.email_leads_alert_message);
        final RadioGroup outputGroup = (RadioGroup) layout.findViewById(R.id.email_leads_alert_output);

        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setTitle(R.string.layout_email_leads_alert_dialog_title);
        // The Cancel label sits on the positive button slot, and it only closes the dialog.
        alertDialogBuilder.setPositiveButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The Send label sits on the negative button slot; everything from validation to starting
        // the task runs from this click.
        alertDialogBuilder.setNegativeButton(getString(R.string.button_send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String email = emailRecipient.getText().toString();
                String additionalMessage = emailMessage.getText().toString();
                boolean validEmail = false;
                // Returns -1 when no radio button is checked, and -1 matches neither output id, so
                // it takes the no-output-selected branch below.
                int selected = outputGroup.getCheckedRadioButtonId();
                // The email is validated before the output choice, so an invalid address is
                // reported even when no output is selected.
                validEmail = StringUtils.checkEmailFormat(email);

                if (validEmail) {
                    if (selected != R.id.email_leads_alert_attachment && selected != R.id.email_leads_alert_inline) {
                        MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_email_leads_no_output_selected_error),
                                getString(R.string.alert_msg_email_leads_no_output_selected_error), -1, 1,
                                getString(R.string.button_ok), "", null, null);
                    } else {
                        // The leads file is created with the event name, the event database, the
                        // registration data and the timezone from the event settings. If this
                        // returns false, nothing is sent and no alert is shown; the dialog just
                        // closes.
                        boolean fileCreated = MiscUtils.LeadsFileCreate(getCurrentActivity(),
                                currentEvent.getName(), dataBaseManager, registration, eventSettings.getTimezone());

                        if (fileCreated) {
                            //building filepath
                            String fileName = String.format("Leads_%s.csv", currentEvent.getName());
                            fileName = MiscUtils.ValidateFileName(fileName);
                            String filepath = new File(IOUtils.getAppLogDirectory(getCurrentActivity()), fileName).getPath();
                            // The task receives "1" for the inline output and "0" for the
                            // attachment output; any other selection was rejected above.
                            String inlineBody = "0";
                            if (selected == R.id.email_leads_alert_inline) {
                                inlineBody = "1";
                            }

                            EmailLeadsTask emailLeadsTask = new EmailLeadsTask(getCurrentActivity(), emailLeadsTaskCallback);
                            // The task's parameters are positional: device id, event token,
                            // recipient, message, inline flag, file path, file name. Changing this
                            // order needs a matching change in EmailLeadsTask.
                            emailLeadsTask.execute(getUniqueDeviceId(), currentEvent.getToken(), email,
                                    additionalMessage, inlineBody, filepath, fileName);
                        }
                    }
                } else {
                    MiscUtils.AlertModule(getCurrentActivity(), getString(R.string.alert_title_email_leads_invalid_email_error),
                            getString(R.string.alert_msg_email_leads_invalid_email_error), -1, 1,
                            getString(R.string.button_ok), "", null, null);
                }

                // Runs on every Send path, including after the invalid-email and no-output alerts,
                // so the user must reopen the dialog to try again.
                dialog.dismiss();
            }
        });

        // No reference to the dialog is kept, so nothing here can dismiss it programmatically.
        alertDialogBuilder.show();
    }
}
