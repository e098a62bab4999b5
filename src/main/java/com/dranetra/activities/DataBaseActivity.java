package com.dranetra.activities;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.dranetra.ETApplication;
import com.dranetra.db.DataBaseManager;
import com.dranetra.db.SessionsDatabase;
import com.dranetra.entities.Account;
import com.dranetra.entities.Event;
import com.dranetra.exceptions.DataBaseException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.IOUtils;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * Base activity for activities that need database management
 *
 */
public abstract class DataBaseActivity extends BaseActivity {

    /**
     * Key which is used to pass data base token to activity
     */
    public final static String EXTRA_DATABASE_TOKEN = "DataBaseToken";
    private static final String TAG = "DataBaseActivity";
    /**
     * Session database helper object. Used to get session related data
     */
    protected static SessionsDatabase sessionsDb = null;
    protected static DataBaseManager dataBaseManager = null;
    protected static boolean changedRoomFlag = false;
    protected static boolean clearRoomFlag = false;
    /**
     * Holds last attempt of lead sync time
     */
    protected static long lastLeadSyncAttemptTime = 0;
    /**
     * Holds number of consecutive sync failures
     */
    protected static int leadSyncFailCount = 0;
    /**
     * Data base token needed to get database connection
     */
    protected String dataBaseToken = null;
    /**
     * currentEvent is the event the user has selected.
     */
    protected Event currentEvent;
    /**
     * Progress dialog for the case of trying to restore connection to the current database
     */
    private ProgressDialog progress;
    protected int version = 0;

    /**
     * Timer to attempt to restore connection to trying Server
     */
    protected Timer retryTimer;
    /**
     * Counter for total attempts of restore connection to the Server
     */
    protected int retryCount = 0;
    /**
     * Number of milliseconds to wait before retrying connection to Server; 3000 ms
     */
    protected final int RETRY_WAIT_TIME = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataBaseToken = getIntent().getStringExtra(EXTRA_DATABASE_TOKEN);
        currentEvent = getEvent();
        // checking if there is token for database before launching activity
        if (dataBaseToken != null && (dataBaseManager == null || sessionsDb == null)) {
            // A stored device nickname for the token is required before any reconnection is
            // attempted; without it both connections are left as they are.
            if (IsDatabaseExistObligatory()) { // normal processing
                // trying to reestablish connection to database for first time
                if (dataBaseManager == null && !restoreDatabaseConnection()) {
                    finish();
                }

                // initializing the sessions db if it doesn't exist
                if (sessionsDb == null) {
                    // The sessions database file is chosen by the event id of the event stored for
                    // this token.
                    File sessions = IOUtils.getSessionsDbFile(this, currentEvent.getEventId());
                    sessionsDb = new SessionsDatabase(this, sessions);
                }
            }
        }

    }

    /**
     * Dismisses the progress dialog shown while retrying the Server connection
     */
    protected void dismissRetryingProgress() {

        progress.dismiss();
    }

    protected void showRetryingProgress() {
        // A new non-cancellable dialog is built on each call; its progress bar stays at 0 and only
        // the message shows the attempt number from retryCount.
        progress = new ProgressDialog(getCurrentActivity());
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setProgress(0);
        progress.setMessage("Connecting to Server: attempt #" + String.valueOf(retryCount));
        progress.show();
    }

    protected boolean IsDatabaseExistObligatory() {
        // reading device nickname, obligatory field
        final String nickName = additionalDataBaseHelper.getDeviceNickname(dataBaseToken);

        return (nickName != null);
    }

    /**
     * Restores the connection to the database of the current event
     *
     * @return true if the connection was restored
     */
    protected boolean restoreDatabaseConnection() {

        // Returns false both when no event is stored for the token and when the application cannot
        // open the database with the event key; the exception is only reflected in the log message
        // below.
        Event event = additionalDataBaseHelper.getEvent(dataBaseToken);
        if (event != null) {
            try {
                // trying to restore connection with database
                dataBaseManager = ((ETApplication) getApplication()).getDBManager(dataBaseToken, event.getKey());
                LoggerFactory.obtainLogger(getTag()).e("Connection to database after restart application complete");
                return true;
            } catch (DataBaseException e) {
            }
        }
        LoggerFactory.obtainLogger(getTag()).e("Can't restore connection to database after restart application");
        return false;
    }

    /**
     * Returns last time when account info was synced
     *
     * @return time when account info was synced
     */
    protected long getSyncedTime() {
        return additionalDataBaseHelper.getSyncedTime(dataBaseToken);
    }

    /**
     * Saves given time, when sync took place to database
     *
     * @param lastSyncTime time when sync took place
     */
    protected void updateSyncedTime(long lastSyncTime) {
        updateSyncedTime(dataBaseToken, lastSyncTime);
    }

    protected String getCurrentKey() {
        // Returns null when there is no token or no stored event has a matching token; the first
        // match wins.
        List<Event> list = null;
        String key = null;
        LoggerFactory.obtainLogger(getTag()).d("getCurrentKey# dataBaseToken = " + dataBaseToken);
        if (dataBaseToken != null) {

            list = getEventList();
            for (Event e : list) {
                if (dataBaseToken.equals(e.getToken())) {
                    key = e.getKey();
                    break;
                }
            }
        }
        return key;
    }

    protected void updateEventInfo(int info) {
        additionalDataBaseHelper.updateEventInfo(dataBaseToken, info);
    }

    protected Date getEventDownloadTime() {
        return additionalDataBaseHelper.getEventDownloadTime(dataBaseToken);
    }

    protected int getEventDBVersion() {
        int eventDBVersion = additionalDataBaseHelper.getEventDBVersion(dataBaseToken);
        return eventDBVersion;
    }

    /**
     * Saves set of accounts info to database
     *
     * @param accounts set of accounts to be saved to database
     */
    public void saveAccounts(List<Account> accounts) {
        for (Account account : accounts) {
            saveAccount(account);
        }
    }

    /**
     * Saves account info to database
     *
     * @param account account to be saved to database
     */
    public void saveAccount(Account account) {
        additionalDataBaseHelper.saveAccount(account, dataBaseToken);
    }

    /**
     * Removes accounts info from database
     *
     * @param accounts set of accounts to be removed from database
     */
    protected void removeAccounts(List<Account> accounts) {
        for (Account account : accounts) {
            removeAccount(account);
        }
    }

    /**
     * Removes account info from database
     *
     * @param account account to be removed from database
     */
    public void removeAccount(Account account) {
        additionalDataBaseHelper.removeAccount(account, dataBaseToken);
    }

    /**
     * Marks given account as synchronized to saver
     *
     * @param account account to be marked as synchronized
     */
    protected void setAccountSynced(Account account) {
        additionalDataBaseHelper.setAccountSynced(account, dataBaseToken);
    }

    /**
     * Gets accounts info from specified database
     *
     * @return set of accounts info
     */
    public List<Account> getAccountList() {
        return additionalDataBaseHelper.getAccountList(dataBaseToken);
    }

    protected String getEventImageURL() {
        return additionalDataBaseHelper.getEventImageURL(dataBaseToken);
    }

    protected void saveEventImageURL(String eventImageUrl) {
        additionalDataBaseHelper.saveEventImageURL(eventImageUrl, dataBaseToken);
    }

    /**
     * Looked up by dataBaseToken, which onCreate reads from the intent before calling this, so the
     * token must be set first.
     */
    protected Event getEvent() {
        return additionalDataBaseHelper.getEvent(dataBaseToken);
    }
}
