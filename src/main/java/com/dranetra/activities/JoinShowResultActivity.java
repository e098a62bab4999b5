/*
 * Runs the screen shown after a user tries to join a show. onCreate picks one of three inputs from
 * the intent: an activation code, a command barcode or a profile nickname. It starts an async task
 * for that input, and each task reports back through its own callback object. The callbacks update
 * a shared progress/result panel and can chain further tasks: activation, a remote event-list
 * fetch and a profile save can each lead to DownloadDatabase. A finished download opens the room
 * screen. The fields regCode, dataBaseToken, activatedEventToken, eventActivated, localEventList
 * and retryCount carry state from one step to the next.
 */
package com.dranetra.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.CommandProc;
import com.dranetra.entities.Event;
import com.dranetra.entities.Registration;
import com.dranetra.exceptions.DataBaseException;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.EventActivationTask;
import com.dranetra.tasks.GetDataBaseTask;
import com.dranetra.tasks.GetRemoteEventListTask;
import com.dranetra.tasks.SaveNewEventProfileTask;
import com.dranetra.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class JoinShowResultActivity extends DataBaseActivity
{

    /**
     * Intent extra keys. onCreate checks them in the order code, barcode, nickname, and only the
     * first non-empty one is processed.
     */
    public static final String INTENT_ACTIVATION_CODE = "intent_activation_code";
    public static final String INTENT_BARCODE_DATA = "intent_barcode_data";
    public static final String INTENT_PROFILE_DEVICE_NICKNAME = "intent_profile_device_nickname";
    private static final String TAG = "JoinShowResultActivity";
    private String regCode;
    private String barcodeData;
    private String profileDeviceNickname;
    /**
     * Set to true only on the two activation-success paths. onKeyDown reads it to decide whether
     * Back is swallowed.
     */
    private boolean eventActivated;
    /**
     * Token handed to the profile screen by the Done button. It is set from the activation result,
     * from the unknown-mobile-user match or from the registration-code match.
     */
    private String activatedEventToken;
    private LinearLayout progressLayout;
    private TextView progressText;
    private ProgressBar progressBarIndeterminate;
    private ProgressBar progressBarDeterminate;
    private LinearLayout activationResultLayout;
    private ImageView activationResultIcon;
    private TextView activationResultTextView;
    private Button doneButton;
    private Button retryButton;
    /**
     * Snapshot of the locally known events, taken just before the remote list is fetched. The
     * remote-list callback compares the refreshed list against it by token.
     */
    private List<Event> localEventList;
    /**
     * Handles the result of activating regCode. On success the event is stored and the Done button
     * is offered. On failure the HTTP-style error code chooses the message, and 409 switches to
     * the remote event-list search instead of failing.
     */
    private EventActivationTask.Callback eventActivationTaskCallback = new EventActivationTask.Callback()
    {
        @Override
        public void onSuccess(Event event)
        {
            saveEvent(event);

            activatedEventToken = event.getToken();
            eventActivated = true;
            DisplaySuccess(String.format(getString(R.string.activity_join_show_result_activated_message),
                    event.getName()));
            doneButton.setVisibility(View.VISIBLE);

        }

        @Override
        public void onError(Exception ex)
        {
            if (ex instanceof ServerAccessException)
            {
                ServerAccessException saEx = (ServerAccessException) ex;

                // 403 and 406 end with an error and Retry; 406 shows the server's own message
                // text. Any other code gets the general connection error.
                switch (saEx.getErrorCode())
                {
                    case SERVER_ERROR_CODE_403:
                        DisplayError(getString(R.string.alert_msg_reg_code_invalid));
                        retryButton.setVisibility(View.VISIBLE);
                        break;
                    case SERVER_ERROR_CODE_406:
                        String errorMsg = saEx.getErrorMessage();
                        DisplayError(errorMsg);
                        retryButton.setVisibility(View.VISIBLE);
                        break;
                    case SERVER_ERROR_CODE_409:
                        // Use "Unknown Mobile User" Flow
                        localEventList = getEventList();
                        DisplayProgress(getString(R.string.task_get_event_list_message));
                        new GetRemoteEventListTask(JoinShowResultActivity.this, false, getRemoteEventListTaskCallback).execute(getUniqueDeviceId());
                        break;
                    default:
                        DisplayError(getString(R.string.alert_msg_connection_error_general));
                        retryButton.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                DisplayError(getString(R.string.alert_msg_connection_error_general));
                retryButton.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Finds which event the 409 activation refers to. It first looks for an unknown-mobile-user
     * event. If none is found, it looks for an event whose stored registration code equals regCode
     * and downloads that event's database.
     */
    private GetRemoteEventListTask.Callback getRemoteEventListTaskCallback = new GetRemoteEventListTask.Callback()
    {
        @Override
        public void onSuccess()
        {
            List<Event> remoteEventList = getEventList();
            // The sorted order is current, then future, then past, so a current event is preferred
            // whenever several would match.
            List<Event> sortedRemoteEventList = sortEvents(remoteEventList);
            boolean unknownMobileUserActivation = false;
            Event activatedEvent = null;

            // The first event in sorted order that is absent from the snapshot, or present with
            // the nickname "unknown mobile user", wins. Example: local {A}, sorted remote [A
            // (nickname "Jane"), B]; A is found but its nickname does not match, so the loop moves
            // on; B is absent, so B is chosen.
            for (Event remoteEvent : sortedRemoteEventList)
            {
                boolean found = false;

                for (Event localEvent : localEventList)
                {
                    if (remoteEvent.getToken().equals(localEvent.getToken()))
                    {
                        found = true;
                        break;
                    }
                }

                if (found)
                {
                    // Verify Unknown Mobile User
                    String deviceNickname = additionalDataBaseHelper.getDeviceNickname(remoteEvent.getToken());

                    // The stored nickname is lowercased, so any capitalisation of "Unknown Mobile
                    // User" matches.
                    if (deviceNickname.toLowerCase().equals("unknown mobile user"))
                    {
                        unknownMobileUserActivation = true;
                        activatedEvent = remoteEvent;
                        break;
                    }
                }
                else
                {
                    unknownMobileUserActivation = true;
                    activatedEvent = remoteEvent;
                    break;
                }
            }

            // Reached when every remote event was already local under a real nickname. In that
            // case the code looks for the event whose own registration record holds this code.
            if (!unknownMobileUserActivation)
            {
                // Verify Activation Code not used
                boolean regCodeNotUsed = false;

                for (Event event : sortedRemoteEventList)
                {
                    try
                    {
                        // Each event's database is opened with that event's own token and key to
                        // read its Registration. A DataBaseException for one event skips only that
                        // event.
                        DataBaseManager dataBaseManager = ((ETApplication) getApplication()).getDBManager(event.getToken(), event.getKey());
                        Registration reg = new Registration(dataBaseManager);
                        String eventRegCode = reg.getRegCode();

                        // Both the typed code (JoinShowActivity) and the barcode path are
                        // lowercased before this comparison. The first matching event sets
                        // activatedEventToken and then goes on to the download.
                        if (eventRegCode.toLowerCase().equals(regCode))
                        {
                            regCodeNotUsed = true;
                            activatedEventToken = event.getToken();
                            // dataBaseToken is the inherited field that DownloadDatabase and the
                            // download callback read, so it must be set before DownloadDatabase is
                            // called.
                            dataBaseToken = activatedEventToken;

                            break;
                        }
                    }
                    catch (DataBaseException ex)
                    {
                        // Skip events whose database cannot be opened
                    }
                }

                if (regCodeNotUsed)
                {
                    // Reg. Code Not Used
                    // Synch Event/DataBase
                    DownloadDatabase();
                }
                else
                {
                    // No event carried this code, so the error shown is "code already used" rather
                    // than a connection error.
                    DisplayError(getString(R.string.alert_msg_reg_code_used));
                    retryButton.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // Unknown Mobile User Search succeeded

                activatedEventToken = activatedEvent.getToken();
                // Unlike the direct activation path, this path does not call saveEvent; the event
                // is only marked activated and shown.
                eventActivated = true;
                DisplaySuccess(String.format(getString(R.string.activity_join_show_result_activated_message),
                        activatedEvent.getName()));
                doneButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(Exception ex)
        {
            // Any failure of the list fetch, whatever its type, shows the general connection
            // error.
            DisplayError(getString(R.string.alert_msg_connection_error_general));
            retryButton.setVisibility(View.VISIBLE);}
    };
    /**
     * Handles saving a new profile nickname. Both success and a 409 response go on to the database
     * download, but only success also stores the nickname as the default.
     */
    private SaveNewEventProfileTask.Callback saveNewEventProfileDataTaskCallback = new SaveNewEventProfileTask.Callback()
    {
        @Override
        public void onSuccess()
        {
            // New Profile/DeviceNickname Saved
            LoggerFactory.obtainLogger(TAG).appendLog(getCurrentActivity(),"Setting Default Profile; deviceNickname: "+profileDeviceNickname);
            // The nickname is stored as the default before the download starts.
            saveDefaultDeviceNickname(profileDeviceNickname);
            DownloadDatabase();
        }

        @Override
        public void onError(Exception ex)
        {
            if (ex instanceof ServerAccessException)
            {
                ServerAccessException saEx = (ServerAccessException) ex;

                switch (saEx.getErrorCode())
                {
                    // A 409 here skips saving the default nickname but still downloads.
                    case SERVER_ERROR_CODE_409:
                        // Profile already exists
                        // Synch Event/DataBase
                        DownloadDatabase();
                        break;
                    default:
                        DisplayError(getString(R.string.alert_msg_connection_error_general));
                        retryButton.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                DisplayError(getString(R.string.alert_msg_connection_error_general));
                retryButton.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Receives progress and results from GetDataBaseTask. The progress hooks only forward values
     * to the helpers below, which post to the UI thread.
     */
    private GetDataBaseTask.Callback getDataBaseTaskCallback = new GetDataBaseTask.Callback()
    {
        @Override
        public void onProgressMaxSize(int maxSize)
        {
            SetMaxProgress(maxSize);
        }

        @Override
        public void onUpdateProgress(int progress)
        {
            UpdateProgress(progress);
        }

        @Override
        public void onSuccess(int entityCount)
        {
            try
            {
                // The database is reopened for dataBaseToken with the current key. Then the
                // badge-id index is built and the event info is updated with the downloaded entity
                // count. If any of these steps throws DataBaseException, the code shows a loading
                // error with Retry and does not navigate.
                dataBaseManager = ((ETApplication) getApplication()).getDBManager(dataBaseToken, getCurrentKey());
                dataBaseManager.createBadgeIdIndex();
                updateEventInfo(entityCount);

                // The room screen opens only after indexing and updating succeed. finish() then
                // removes this screen from the back stack.
                ActivityNavigator.gotoJoinRoomActivity(getCurrentActivity(), dataBaseToken);
                finish();
            }
            catch (DataBaseException e)
            {
                LoggerFactory.obtainLogger(getTag()).e(e.getMessage(), e);
                DisplayError(getString(R.string.alert_msg_error_loading_database));
                retryButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onCancel()
        {
            DisplayError(getString(R.string.alert_msg_connection_error_general));
            retryButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(Exception ex)
        {
            if (ex instanceof ServerAccessException)
            {
                ServerAccessException saEx = (ServerAccessException) ex;

                switch (saEx.getErrorCode())
                {
                    // 202 triggers a delayed retry. retryCount starts at 0 from DownloadDatabase.
                    // The first three 202 responses set it to 1, 2 and 3 and each schedules a
                    // retry; the fourth makes it 4, which is greater than 3, so the error is
                    // shown. That allows three retries after the first attempt.
                    case SERVER_ERROR_CODE_202:
                        retryCount++;
                        if (retryCount > 3)
                        {
                            DisplayError(getString(R.string.alert_msg_db_not_prepared));
                            retryButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            DisplayProgress("Connecting to Server: attempt #" + String.valueOf(retryCount));
                            // The determinate bar is reset to 0 for the new attempt;
                            // UpdateProgress also makes that bar visible.
                            UpdateProgress(0);

                            // A new daemon Timer (the true argument) is made for each retry, so it
                            // never keeps the process alive. TimerTimeout cancels it after its
                            // single run.
                            retryTimer = new Timer(true);
                            retryTimer.schedule(new TimerTimeout(), RETRY_WAIT_TIME);
                        }
                        break;
                    case SERVER_ERROR_CODE_204:
                        DisplayError(getString(R.string.alert_msg_db_none));
                        retryButton.setVisibility(View.VISIBLE);
                        break;
                    case SERVER_ERROR_CODE_403:
                        DisplayError(getString(R.string.alert_msg_app_version_invalid));
                        retryButton.setVisibility(View.VISIBLE);
                        break;
                    case SERVER_ERROR_CODE_405:
                        DisplayError(getString(R.string.alert_msg_db_re_sync_error));
                        retryButton.setVisibility(View.VISIBLE);
                        break;
                    case SERVER_ERROR_CODE_406:
                        DisplayError(getString(R.string.alert_msg_db_sync_error));
                        retryButton.setVisibility(View.VISIBLE);
                        break;
                    default:
                        DisplayError(getString(R.string.alert_msg_connection_error_general));
                        retryButton.setVisibility(View.VISIBLE);
                        break;
                }
            }
            else
            {
                DisplayError(getString(R.string.alert_msg_connection_error_general));
                retryButton.setVisibility(View.VISIBLE);
            }
        }

        // Status text from the task replaces the progress label and switches back to the
        // indeterminate bar.
        @Override
        public void onMessageUpdate(String messageUpdate)
        {
            DisplayProgress(messageUpdate);
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.join_show_result_activity);

        regCode = getIntent().getStringExtra(INTENT_ACTIVATION_CODE);
        barcodeData = getIntent().getStringExtra(INTENT_BARCODE_DATA);
        profileDeviceNickname = getIntent().getStringExtra(INTENT_PROFILE_DEVICE_NICKNAME);

        initActionBar();
        initViews();

        // If none of the three extras is present, nothing starts and the panels stay hidden as
        // initViews left them.
        if (regCode != null && !regCode.isEmpty())
        {
            processActivationCode(regCode);
        }
        else if (barcodeData != null && !barcodeData.isEmpty())
        {
            processBarcodeData(barcodeData);
        }
        else if (profileDeviceNickname != null && !profileDeviceNickname.isEmpty())
        {
            processShowProfile(profileDeviceNickname);
        }
    }

    private void initActionBar()
    {
        getSupportActionBar().setTitle(R.string.activity_join_show_result_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Looks up the panel views and sets the starting state: the progress panel and both buttons
     * are GONE, while the result panel is INVISIBLE so it keeps its space in the layout.
     */
    private void initViews()
    {
        progressLayout = (LinearLayout) findViewById(R.id.join_show_result_progress_layout);
        progressBarIndeterminate = (ProgressBar) findViewById(R.id.join_show_result_progress_bar);
        progressBarDeterminate = (ProgressBar) findViewById(R.id.join_show_result_progress_bar_horizontal);
        progressText = (TextView) findViewById(R.id.join_show_result_progress_text);

        activationResultLayout = (LinearLayout) findViewById(R.id.join_show_result_activation_result_layout);
        activationResultIcon = (ImageView) findViewById(R.id.join_show_result_activation_result_icon);
        activationResultTextView = (TextView) findViewById(R.id.join_show_result_activation_result_text);

        doneButton = (Button) findViewById(R.id.join_show_result_done_btn);
        retryButton = (Button) findViewById(R.id.join_show_result_retry_btn);

        progressLayout.setVisibility(View.GONE);
        activationResultLayout.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Done is shown only after activation, so activatedEventToken is set by the time
                // this runs.
                ActivityNavigator.gotoJoinShowProfileActivity(getCurrentActivity(), activatedEventToken);
                finish();
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Retry only closes this screen, which returns the user to the previous screen to
                // try again.
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed while nothing has been activated. After activation super
                // handles it, so Back leaves the screen.
                return !eventActivated || super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * This helper and the three below post their work with runOnUiThread, so they can be called
     * from task callbacks or from the timer thread.
     */
    private void SetMaxProgress(final int max)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progressBarDeterminate.setMax(max);
            }
        });
    }

    /**
     * Switches the panel to the determinate bar. The label text is left as the last
     * DisplayProgress set it.
     */
    private void UpdateProgress(final int progress)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progressLayout.setVisibility(View.VISIBLE);
                progressBarIndeterminate.setVisibility(View.INVISIBLE);
                progressBarDeterminate.setVisibility(View.VISIBLE);
                progressBarDeterminate.setProgress(progress);
            }
        });
    }

    /**
     * Shows the indeterminate spinner with a label; the retry path also uses it to show the
     * attempt number.
     */
    private void DisplayProgress(final String text)
    {
        runOnUiThread(new Runnable()
                      {
                          @Override
                          public void run()
                          {
                              progressLayout.setVisibility(View.VISIBLE);
                              progressBarIndeterminate.setVisibility(View.VISIBLE);
                              progressBarDeterminate.setVisibility(View.INVISIBLE);
                              progressText.setTextColor(getResources().getColor(R.color.ColorWhite));
                              progressText.setText(text);
                          }
                      }
        );
    }

    /**
     * Hides the progress panel and shows a green check with green text. Showing the Done button is
     * left to the caller.
     */
    private void DisplaySuccess(final String text)
    {
        runOnUiThread(new Runnable()
                      {
                          @Override
                          public void run()
                          {
                              progressLayout.setVisibility(View.GONE);

                              activationResultLayout.setVisibility(View.VISIBLE);
                              activationResultIcon.setImageDrawable(ContextCompat.getDrawable(getCurrentActivity(), R.drawable.green_check_big));
                              activationResultTextView.setTextColor(getResources().getColor(R.color.ColorSuccessGreen));
                              activationResultTextView.setText(text);
                          }
                      }
        );
    }

    /**
     * Same layout as DisplaySuccess but with a red cross and white text; callers show Retry
     * themselves.
     */
    private void DisplayError(final String text)
    {
        runOnUiThread(new Runnable()
                      {
                          @Override
                          public void run()
                          {
                              progressLayout.setVisibility(View.GONE);

                              activationResultLayout.setVisibility(View.VISIBLE);
                              activationResultIcon.setImageDrawable(ContextCompat.getDrawable(getCurrentActivity(), R.drawable.red_x_big));
                              activationResultTextView.setTextColor(getResources().getColor(R.color.ColorWhite));
                              activationResultTextView.setText(text);
                          }
                      }
        );
    }

    /**
     * Passes the device id, dataBaseToken and the nickname to the task, with two empty strings as
     * the last two arguments.
     */
    private void processShowProfile(String deviceNickname)
    {
        DisplayProgress(getString(R.string.task_save_profile_message));

        new SaveNewEventProfileTask(this, additionalDataBaseHelper, false, saveNewEventProfileDataTaskCallback, false)
                .execute(getUniqueDeviceId(), dataBaseToken, deviceNickname, "", "");
    }

    /**
     * The code goes to the task unchanged. The barcode path lowercases it first; the comment above
     * the reg-code comparison says the typed-code screen does too.
     */
    private void processActivationCode(String activationCode)
    {
        DisplayProgress(getString(R.string.task_event_activation_message));

        new EventActivationTask(this, eventActivationTaskCallback, false).execute(getUniqueDeviceId(), activationCode);
    }

    /**
     * Only barcodes starting with "ELMCMD]" are accepted, and they are parsed with ']' as the
     * separator. Any other barcode shows the command-barcode error with Retry.
     */
    private void processBarcodeData(String barcodeData)
    {
        if (barcodeData.startsWith("ELMCMD]"))
        {
            CommandProc cmdProc = new CommandProc();
            cmdProc.processCmdBarcode(barcodeData, ']');
            // regCode is stored lowercased because the remote-list fallback compares it against a
            // lowercased registration code.
            regCode = cmdProc.getRegCode().toLowerCase();

            // Save Default Profile if Exists
            String defaultProfileFirstName = cmdProc.getDefaultProfileFirstName();
            String defaultProfileLastName = cmdProc.getDefaultProfileLastName();

            // A default nickname "First Last" is saved only when both names are non-empty.
            // Example: "Ann" and "" saves nothing.
            if (!defaultProfileFirstName.equals("") && !defaultProfileLastName.equals(""))
            {
                saveDefaultDeviceNickname(defaultProfileFirstName + " " + defaultProfileLastName);
            }

            processActivationCode(regCode);
        }
        else
        {
            // Print Error Message
            DisplayError(getString(R.string.alert_msg_command_barcode_error));
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resetting retryCount here gives each fresh download a full set of 202 retries. Retries made
     * by TimerTimeout do not come through here, so their count keeps growing.
     */
    private void DownloadDatabase()
    {
        retryCount = 0;

        DisplayProgress(getString(R.string.task_synching_db_message));

        new GetDataBaseTask(this, null, getCurrentKey(), getDataBaseTaskCallback, 0, true, false)
                .execute(getUniqueDeviceId(), dataBaseToken, getEvent().getName());
    }

    /**
     * Sorts events into past, current and future relative to today and returns them in the order
     * current, future, past, each group sorted by its own comparator. Each event's type field is
     * also set as a side effect.
     */
    private List<Event> sortEvents(List<Event> eventList)
    {
        List<Event> pastEventList = new ArrayList<>();
        List<Event> currEventList = new ArrayList<>();
        List<Event> futureEventList = new ArrayList<>();

        Date now = new Date(System.currentTimeMillis());
        long startOfDay = DateUtils.startOfDay(now).getTime();
        long endOfDay = DateUtils.endOfDay(now).getTime();

        for (Event event : eventList)
        {
            // An event is past only if both its start and its end fall before today's start. An
            // event ending today, or running from yesterday to tomorrow, falls through to current.
            if (event.getStartDate().getTime() < startOfDay && event.getEndDate().getTime() < startOfDay)
            {
                // Event in Past
                event.setType(Event.Type.PAST);
                pastEventList.add(event);
            }
            else if (event.getStartDate().getTime() > endOfDay && event.getEndDate().getTime() > endOfDay)
            {
                // Event in Future
                event.setType(Event.Type.FUTURE);
                futureEventList.add(event);
            }
            else
            {
                // Event is Current
                event.setType(Event.Type.CURRENT);
                currEventList.add(event);
            }
        }

        Collections.sort(pastEventList, new Event.PastComparator());
        Collections.sort(currEventList, new Event.CurrentComparator());
        Collections.sort(futureEventList, new Event.FutureComparator());

        List<Event> resultList = new ArrayList<>();
        resultList.addAll(currEventList);
        resultList.addAll(futureEventList);
        resultList.addAll(pastEventList);

        return resultList;
    }


    /**
     * The tag is used for logging in the download callback's error handler.
     */
    @Override
    protected String getTag()
    {
        return TAG;
    }

    /**
     * Runs once on the timer thread after RETRY_WAIT_TIME. It repeats the same download that
     * DownloadDatabase started, but without resetting retryCount.
     */
    private class TimerTimeout extends TimerTask
    {
        @Override
        public void run()
        {
            // This timer has done its one run, so its thread ends.
            retryTimer.cancel();
            // The task is created and executed from the UI thread via runOnUiThread, not directly
            // on the timer thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    new GetDataBaseTask(JoinShowResultActivity.this, null, getCurrentKey(), getDataBaseTaskCallback, 0, true, false)
                            .execute(getUniqueDeviceId(), dataBaseToken, getEvent().getName());
                }
            });
        }
    }

}
