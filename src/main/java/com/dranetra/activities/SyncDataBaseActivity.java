/*
 * Lets the user download the event database from the server again, and shows when the last sync
 * happened, when the registration database was downloaded and which database version is in use.
 * Every sync start resets the retry counter, stamps the attempt time and runs a GetDataBaseTask
 * with the device id, the database token and the event name. Whether pictures are included depends
 * on whether the PICTURE table is valid. When more than LOTS_OF_PICS pictures are unsynced, it
 * also depends on the user's answer in a dialog. One shared callback handles the result: on
 * success it reopens the database manager and refreshes the labels, and on a "still preparing"
 * reply it schedules a retry through a timer task that starts the same task again.
 */
package com.dranetra.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.exceptions.DataBaseException;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.GetDataBaseTask;
import com.dranetra.utils.DateUtils;
import com.dranetra.utils.MiscUtils;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class SyncDataBaseActivity extends DataBaseActivity {
    private static final String TAG = "SyncDataBaseActivity";

    /**
     * Formats a 12-hour time with an AM/PM marker and no seconds. The same pattern is used for the
     * sync time, the download time and the status line.
     */
    private static final String REGISTRATION_DATABASE_DATE_FORMAT_PATTERN = "dd MMM yyyy h:mm a";
    /**
     * The dialog appears only when the unsynced count is strictly above this. Exactly 5 pending
     * pictures syncs at once; 6 asks the user first.
     */
    private static final int LOTS_OF_PICS = 5;
    private TextView lastSyncTime;
    private TextView lastRegDbTime;
    private TextView dbVersion;
    /**
     * Holds the picture choice of the latest user-started sync. TimerTimeout reads it, so a retry
     * after a 202 reply repeats the same picture setting as the attempt that got it.
     */
    private boolean sync_pictures = true;

    protected String getTag() {
        return TAG;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_database_activity);
        initActionBar();
        initViews();
    }

    private void initActionBar() {
        getSupportActionBar().setTitle(R.string.activity_sync_database_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        lastSyncTime = (TextView) findViewById(R.id.sync_database_last_sync_time);
        lastRegDbTime = (TextView) findViewById(R.id.sync_database_last_reg_db_time);
        dbVersion = (TextView) findViewById(R.id.sync_database_version);

        // A stored sync time of zero or below means no sync has happened yet. That case shows
        // "Never" instead of a formatted time.
        long _synctime = getSyncedTime();
        if(_synctime > 0) {
            lastSyncTime.setText(DateUtils.format(_synctime, REGISTRATION_DATABASE_DATE_FORMAT_PATTERN));
        } else {
            lastSyncTime.setText("Never");
        }

        lastRegDbTime.setText(DateUtils.format(getEventDownloadTime(), REGISTRATION_DATABASE_DATE_FORMAT_PATTERN));

        // The label is filled from getEventDBVersion here. After a sync, updateEventInfo fills it
        // from the version the server returned instead.
        dbVersion.setText(String.valueOf(getEventDBVersion()));

        Button syncButton = (Button) findViewById(R.id.sync_database_sync_btn);
        syncButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pictures can only be part of a sync when the PICTURE table is valid. Otherwise
                // the else branch always runs the task with pictures excluded and shows no dialog.
                if (dataBaseManager.isTableValid("PICTURE")) {
                    // When the dialog is shown, nothing starts here. The yes and no listeners each
                    // start the task themselves once the user answers.
                    if (dataBaseManager.getNonSynchronizedPicturesCount() > LOTS_OF_PICS) {
                        // Many pictures pending: let the user decide whether to sync them
                        MiscUtils.AlertModule(getCurrentActivity(),
                                getString(R.string.alert_title_synchronize_pictures), 
                                getString(R.string.alert_msg_synchronize_pictures),
                                -1,
                                2,
                                getString(R.string.button_yes), 
                                getString(R.string.button_no),
                                syncPicturesOnClickListener, 
                                dontsyncPicturesOnClickListener);
                    } else {
                        // This start sequence appears four times: here, in the else branch and in
                        // both dialog listeners. A change to the task arguments or to the reset
                        // steps must be made in each one. Setting retryCount to 0 gives every
                        // user-started sync its full set of retries on a 202 reply.
                        sync_pictures = true;
                        retryCount = 0;
                        lastLeadSyncAttemptTime = Calendar.getInstance().getTimeInMillis();
                        (new GetDataBaseTask(SyncDataBaseActivity.this, 
                                dataBaseManager,
                                getCurrentKey(), 
                                getDataBaseTaskCallback, 
                                additionalDataBaseHelper.getEventDBVersion(dataBaseToken), 
                                sync_pictures, 
                                true))
                            .execute(new String[] { getUniqueDeviceId(), dataBaseToken, getEvent().getName() });
                    }
                } else {
                    // Without a valid PICTURE table, pictures are excluded with no prompt. The
                    // flag is still stored so a timed retry also excludes them.
                    sync_pictures = false;
                    retryCount = 0;
                    lastLeadSyncAttemptTime = Calendar.getInstance().getTimeInMillis();
                    (new GetDataBaseTask(SyncDataBaseActivity.this, 
                            dataBaseManager, 
                            getCurrentKey(), 
                            getDataBaseTaskCallback, 
                            additionalDataBaseHelper.getEventDBVersion(dataBaseToken), 
                            sync_pictures, 
                            true))
                        .execute(new String[] { getUniqueDeviceId(), dataBaseToken, getEvent().getName() });
                }
            }
        });
    }
    
    /**
     * Handles the "yes" answer of the picture dialog. It starts the sync with pictures included,
     * then dismisses the dialog.
     */
    private DialogInterface.OnClickListener syncPicturesOnClickListener = new DialogInterface.OnClickListener() {
        
        @Override
        public void onClick(DialogInterface dialog, int which) {
            sync_pictures = true;
            retryCount = 0;
            lastLeadSyncAttemptTime = Calendar.getInstance().getTimeInMillis();
            (new GetDataBaseTask(SyncDataBaseActivity.this, 
                    dataBaseManager, 
                    getCurrentKey(), 
                    getDataBaseTaskCallback, 
                    additionalDataBaseHelper.getEventDBVersion(dataBaseToken), 
                    sync_pictures, 
                    true))
                .execute(new String[] { getUniqueDeviceId(), dataBaseToken, getEvent().getName() });
            dialog.dismiss();
        }
    };
    
    /**
     * Handles the "no" answer. It performs the same start as the yes listener but with pictures
     * excluded.
     */
    private DialogInterface.OnClickListener dontsyncPicturesOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            sync_pictures = false;
            retryCount = 0;
            lastLeadSyncAttemptTime = Calendar.getInstance().getTimeInMillis();
            (new GetDataBaseTask(SyncDataBaseActivity.this, 
                    dataBaseManager, 
                    getCurrentKey(), 
                    getDataBaseTaskCallback, 
                    additionalDataBaseHelper.getEventDBVersion(dataBaseToken), 
                    sync_pictures, 
                    true))
                .execute(new String[] { getUniqueDeviceId(), dataBaseToken, getEvent().getName() });
            dialog.dismiss();
        }
    };

    /**
     * Shared by every task start, including the timed retries. Only onSuccess and onError do any
     * work; progress, message and cancel events are ignored.
     */
    private GetDataBaseTask.Callback getDataBaseTaskCallback = new GetDataBaseTask.Callback() {

        public void onProgressMaxSize(int size) {
        }

        public void onMessageUpdate(String message) {
        }

        public void onSuccess(int dbVersion) {
            try {

                // Replaces the static manager shared through DataBaseActivity with one obtained
                // from the application for the same token and key. The badge id index is then
                // created on that new manager.
                DataBaseActivity.dataBaseManager = ((ETApplication) getApplication()).getDBManager(
                        dataBaseToken,
                        getCurrentKey());
                DataBaseActivity.dataBaseManager.createBadgeIdIndex();

                // A success clears the failure count and stops the notification timer if one
                // exists. Only then are the labels and status line refreshed with the version the
                // server reported.
                leadSyncFailCount = 0;
                if (dbNotificationTimer != null) dbNotificationTimer.stop();
                updateEventInfo(dbVersion);
                updateStatusText();
            } catch (DataBaseException ex) {
                LoggerFactory.obtainLogger(TAG).e(ex.getMessage(), ex);
            }
        }

        public void onError(Exception e) {
            // The count goes up for every failure, whatever the error, including each 202 reply
            // that leads to a retry.
            ++leadSyncFailCount;
            if (e instanceof ServerAccessException) {
                switch (((ServerAccessException) e).getErrorCode()) {
                case SERVER_ERROR_CODE_204:
                    MiscUtils.AlertModule(getCurrentActivity(), 
                                          getString(R.string.alert_title_db_none),
                                          getString(R.string.alert_msg_db_none),
                                          -1,
                                          1,
                                          getString(R.string.button_ok),
                                          "",
                                          null,
                                          null);
                    break;
                case SERVER_ERROR_CODE_403:
                    MiscUtils.AlertModule(getCurrentActivity(), 
                                          "", 
                                          getString(R.string.alert_msg_app_version_invalid),
                                          -1,
                                          1,
                                          getString(R.string.button_ok),
                                          "", 
                                          null,
                                          null);
                    break;
                case SERVER_ERROR_CODE_202:
                    // Server is still preparing the database: retry a few times
                    retryCount++;
                    // Worked example: the first three 202 replies raise retryCount to 1, 2 and 3,
                    // and each one schedules a retry. The fourth raises it to 4, shows the "not
                    // prepared" alert and stops retrying. The count is only reset when the user
                    // starts a new sync.
                    if (retryCount > 3) {
                        MiscUtils.AlertModule(getCurrentActivity(), 
                                              getString(R.string.alert_title_server_unavailable),
                                              getString(R.string.alert_msg_db_not_prepared),
                                              -1,
                                              1,
                                              getString(R.string.button_ok), 
                                              "",
                                              null,
                                              null);
                        break;
                    }
                    // The timer is a daemon timer that runs TimerTimeout once after
                    // RETRY_WAIT_TIME. The retry progress shown here is dismissed when that task
                    // fires.
                    retryTimer = new Timer(true);
                    retryTimer.schedule(new TimerTimeout(), RETRY_WAIT_TIME);
                    showRetryingProgress();
                    break;
                case SERVER_ERROR_CODE_405:
                    MiscUtils.AlertModule(getCurrentActivity(), 
                                          getString(R.string.alert_title_db_re_sync_error),
                                          getString(R.string.alert_msg_db_re_sync_error),
                                          -1, 
                                          1,
                                          getString(R.string.button_ok),
                                          "",
                                          null,
                                          null);
                    break;
                case SERVER_ERROR_CODE_406:
                    MiscUtils.AlertModule(getCurrentActivity(), 
                                          getString(R.string.alert_title_db_sync_error),
                                          getString(R.string.alert_msg_db_sync_error),
                                          -1, 
                                          1, 
                                          getString(R.string.button_ok),
                                          "",
                                          null,
                                          null);
                    break;
                // Any other server error code falls back to the general connection alert. That is
                // the same alert shown for exceptions that are not server errors.
                default:
                    MiscUtils.AlertModule(getCurrentActivity(), 
                                          getString(R.string.alert_title_connection_error_general),
                                          getString(R.string.alert_msg_connection_error_general),
                                          -1, 
                                          1, 
                                          getString(R.string.button_ok), 
                                          "",
                                          null,
                                          null);
                }
            } else {
                MiscUtils.AlertModule(getCurrentActivity(), 
                                      getString(R.string.alert_title_connection_error_general),
                                      getString(R.string.alert_msg_connection_error_general),
                                      -1, 
                                      1,
                                      getString(R.string.button_ok),
                                      "",
                                      null,
                                      null);
            }
        }

        public void onCancel() {
        }

        public void onUpdateProgress(int progress) {
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button just finishes this screen. It returns to whatever activity is
                // beneath it in the back stack.
                doBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void doBack() {
        finish();
    }

    @Override
    protected void updateEventInfo(int dbVersion) {
        // The base update runs first. The sync time and download time are read only afterwards, so
        // the labels show whatever the base update stored.
        super.updateEventInfo(dbVersion);
        long _synctime = getSyncedTime();
        if(_synctime > 0) {
            lastSyncTime.setText(DateUtils.format(_synctime, REGISTRATION_DATABASE_DATE_FORMAT_PATTERN));
        } else {
            lastSyncTime.setText("Never");
        }

        lastRegDbTime.setText(DateUtils.format(getEventDownloadTime(), REGISTRATION_DATABASE_DATE_FORMAT_PATTERN));

        // `this.` is needed here because the parameter dbVersion hides the TextView field of the
        // same name.
        this.dbVersion.setText(String.valueOf(dbVersion));
    }

    /**
     * The time shown is the device's current clock at the moment of the call, not a time reported
     * by the server.
     */
    void updateStatusText() {
        ((TextView) findViewById(R.id.sync_database_hint)).setText("Sync done, " + DateUtils.format(Calendar.getInstance().getTimeInMillis(),
                SyncDataBaseActivity.REGISTRATION_DATABASE_DATE_FORMAT_PATTERN));
    }

    /**
     * The timer fires on a background thread. That is why the work is posted to the UI thread
     * before it touches the progress view or starts the task. The task is restarted with the
     * stored sync_pictures value, and retryCount is not reset, so the limit of three retries keeps
     * counting across attempts.
     */
    private class TimerTimeout extends TimerTask {
        public void run() {
            getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    dismissRetryingProgress();
                    (new GetDataBaseTask(SyncDataBaseActivity.this, 
                            dataBaseManager, getCurrentKey(), 
                            getDataBaseTaskCallback, 
                            additionalDataBaseHelper.getEventDBVersion(dataBaseToken), sync_pictures, true))
                            .execute(new String[] { getUniqueDeviceId(), dataBaseToken,
                                    getEvent().getName() });
                }
            });
        }
    }
}
