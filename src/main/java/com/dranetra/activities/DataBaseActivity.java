package com.dranetra.activities;

import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.db.DataBaseManager;
import com.dranetra.db.SessionsDatabase;
import com.dranetra.entities.Account;
import com.dranetra.entities.Event;
import com.dranetra.entities.Registration;
import com.dranetra.exceptions.DataBaseException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.MiscUtils;

import java.io.File;
import java.io.IOException;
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
     * These are message 'what' codes shared by the handler callbacks.
     */
    public final static int API_STATE_PRE_EXECUTE = 0;
    public final static int API_STATE_COMPLETE = 1;
    public final static int API_STATE_FAILED = 2;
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
     * Registration flags of the show, read from its database; the scanning checks use them.
     */
    protected Registration registrationInfo;
    /**
     * Progress dialog for the case of trying to restore connection to the current database
     */
    private ProgressDialog progress;
    protected int version = 0;
    private Handler downloadAttendeePictureHandler;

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
        return additionalDataBaseHelper.getEventDBVersion(dataBaseToken);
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

    /**
     * The show's scanning checks, shared by every screen that scans badges; false refuses the scan.
     * The checks run in this order, and each failure shows its own warning. Expiry comes first.
     * Then comes a 10-lead cap for events named with a TEST or DEMO prefix or suffix. Then the
     * same cap for registration code "0" and for test exhibitors.
     */
    protected boolean verifyScanningPermitted()
    {
        boolean result = false;

        //Check if the event has expired
        if (currentEvent.isScanningExpired()) {
            // The name match ignores case and only checks the start or end. For example, "Demo
            // Day" and "Contest" are both capped, and "My Demos" is not.
            showScanningExpiredWarning();
        } else if (((currentEvent.getName().toUpperCase().startsWith("TEST")) ||
                    (currentEvent.getName().toUpperCase().endsWith("TEST")) ||
                    (currentEvent.getName().toUpperCase().startsWith("DEMO")) ||
                    (currentEvent.getName().toUpperCase().endsWith("DEMO")))
                && (dataBaseManager.getLeadsCount() >= 10)) {
            //Guard against scanning leads for Survey Test/Demo show
            showTestShowScanningExpiredWarning();
        }
        //Guard against scanning more than 10 leads for My Show or if the event is a "Test/Demo" exhibitor
        else if ((registrationInfo.getRegCode().equals("0")) && (dataBaseManager.getLeadsCount() >= 10)) {
            showDemoShowScanningExpiredWarning();
        }
        else if ((registrationInfo.isTestExhibitor()) && (dataBaseManager.getLeadsCount() >= 10)) {
            showTestExhibitorScanningExpiredWarning();
        }
        else {
            result = true;
        }

        return result;
    }

    private void showScanningExpiredWarning() {
        MiscUtils.AlertModule(this, getString(R.string.alert_title_event_expired),
                getString(R.string.alert_msg_event_expired), -1, 1,
                getString(R.string.button_ok), "", null, null);
    }

    private void showTestShowScanningExpiredWarning() {
        MiscUtils.AlertModule(this, getString(R.string.alert_title_scanning_expired),
                getString(R.string.alert_msg_scanning_expired), -1, 1,
                getString(R.string.button_ok), "", null, null);
    }

    private void showDemoShowScanningExpiredWarning() {
        MiscUtils.AlertModule(this, getString(R.string.alert_title_demo_show_scanning_expired),
                getString(R.string.alert_msg_demo_show_scanning_expired), -1, 1,
                getString(R.string.button_ok), "", null, null);
    }

    private void showTestExhibitorScanningExpiredWarning() {
        MiscUtils.AlertModule(this, getString(R.string.alert_title_test_exhibitor_scanning_expired),
                getString(R.string.alert_msg_test_exhibitor_scanning_expired), -1, 1,
                getString(R.string.button_ok), "", null, null);
    }

    /**
     * Shows an attendee's picture, cached in the show's attendeePictures folder by scan code, and
     * downloads it from pictureUrl when there is no cached copy.
     */
    protected void ShowAttendeePicture(String scanCode, String pictureUrl, ImageView attendeePhoto, ProgressBar attendeePhotoProgressBar)
    {
        // A cached picture for this event and scan code is shown at once. Otherwise the
        // unknown-attendee icon stands in until any download finishes.
        if (IOUtils.isExistsAttendeePicture(this, currentEvent.getEventId(), scanCode))
        {
            attendeePhoto.setImageBitmap(IOUtils.getAttendeePicture(this, currentEvent.getEventId(), scanCode));
        }
        else
        {
            attendeePhoto.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.unknown_attendee_icon));
        }

        // A download starts only when there is a non-empty URL and no cached copy exists for this
        // event and scan code, so a cached picture is never refreshed from the server.
        if (!pictureUrl.isEmpty() && !IOUtils.isExistsAttendeePicture(this, currentEvent.getEventId(), scanCode))
        {
            DownloadAttendeePicture(scanCode, pictureUrl, attendeePhoto, attendeePhotoProgressBar);
        }
    }

    //------------------------------------------------------------------------
    //
    // DownloadAttendeePicture
    //
    //------------------------------------------------------------------------
    private void DownloadAttendeePicture(final String badgeId, final String pictureUrl, final ImageView attendeePicture, final ProgressBar attendeeProgressBar)
    {
        // The Handler is created on the calling thread, the UI thread, so the
        // callback touches views there. The worker thread only posts messages.
        downloadAttendeePictureHandler = new Handler(downloadAttendeePictureHandlerCallback);
        Runnable runnable = new Runnable()
        {
            Object[] messageObjects;

            public void run()
            {
                // Payload layout that the callback casts by index: [0] progress bar, [1] image
                // view, and [2] picture bytes in the COMPLETE message only.
                messageObjects = new Object[2];
                messageObjects[0] = attendeeProgressBar;
                messageObjects[1] = attendeePicture;

                downloadAttendeePictureHandler.obtainMessage(API_STATE_PRE_EXECUTE, messageObjects).sendToTarget();

                byte[] pictureBytes = null;

                try
                {
                    pictureBytes = NetworkClient.getAttendeePicture(DataBaseActivity.this, pictureUrl);

                    // A null or empty body leaves downloadSuccess false and ends in the FAILED
                    // message. The bytes are saved to the cache before COMPLETE is sent, so the
                    // next visit uses the cached copy.
                    if (pictureBytes != null && pictureBytes.length > 0)
                    {
                        IOUtils.saveAttendeePicture(DataBaseActivity.this, currentEvent.getEventId(), badgeId, pictureBytes);
                        downloadSuccess = true;
                    }
                }
                catch (IOException e)
                {
                    // Failed to download picture...
                    downloadSuccess = false;
                }

                if (downloadSuccess)
                {
                    messageObjects = new Object[3];
                    messageObjects[0] = attendeeProgressBar;
                    messageObjects[1] = attendeePicture;
                    messageObjects[2] = pictureBytes;

                    downloadAttendeePictureHandler.obtainMessage(API_STATE_COMPLETE, messageObjects).sendToTarget();
                }
                else
                {
                    messageObjects = new Object[2];
                    messageObjects[0] = attendeeProgressBar;
                    messageObjects[1] = attendeePicture;

                    downloadAttendeePictureHandler.obtainMessage(API_STATE_FAILED, messageObjects).sendToTarget();
                }
            }

            // This is an instance field of the anonymous Runnable. It is initialised to false when
            // the Runnable is constructed, before the thread starts, although it is declared after
            // run().
            boolean downloadSuccess = false;
        };

        new Thread(runnable).start();
    }

    //------------------------------------------------------------------------
    //
    // downloadAttendeePictureHandlerCallback
    //
    //------------------------------------------------------------------------
    private Handler.Callback downloadAttendeePictureHandlerCallback = new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case API_STATE_PRE_EXECUTE:
                    Object[] objectArray = (Object[]) msg.obj;
                    ProgressBar progressBar = (ProgressBar) objectArray[0];
                    ImageView image = (ImageView) objectArray[1];

                    progressBar.setVisibility(View.VISIBLE);
                    image.setVisibility(View.INVISIBLE);
                    break;

                case API_STATE_COMPLETE:
                    objectArray = (Object[]) msg.obj;
                    progressBar = (ProgressBar) objectArray[0];
                    image = (ImageView) objectArray[1];
                    byte[] attendeePicture = (byte[]) objectArray[2];

                    // The bitmap is decoded from the bytes carried in the message, not re-read
                    // from the cache just written.
                    image.setImageBitmap(BitmapFactory.decodeByteArray(attendeePicture, 0, attendeePicture.length));

                    progressBar.setVisibility(View.INVISIBLE);
                    image.setVisibility(View.VISIBLE);
                    break;

                case API_STATE_FAILED:
                    objectArray = (Object[]) msg.obj;
                    progressBar = (ProgressBar) objectArray[0];
                    image = (ImageView) objectArray[1];

                    // The placeholder is shown on failure. A download only starts when no cached
                    // picture exists, so there is nothing better to fall back to.
                    image.setImageDrawable(ContextCompat.getDrawable(DataBaseActivity.this, R.drawable.unknown_attendee_icon));
                    progressBar.setVisibility(View.INVISIBLE);
                    image.setVisibility(View.VISIBLE);
                    break;
            }

            return (false);
        }
    };
}
