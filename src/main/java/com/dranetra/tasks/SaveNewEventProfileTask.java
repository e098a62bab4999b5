/*
 * Stores a device nickname and sends activation data in the background, and optionally links an
 * account to the master server. The string parameters are read by position. The nickname is saved
 * locally through the helper before any network call, and the link runs only when
 * saveShareShowAccount is set. Any exception stops the remaining steps and is handed back in the
 * AsyncTaskResult. onPostExecute dismisses the optional dialog, logs the outcome and routes it to
 * the Callback.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.entities.Account;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;

public class SaveNewEventProfileTask extends AsyncTask<String, Void, AsyncTaskResult<Void>> {
    private static final String TAG = "SaveNewEventProfileTask";

    private Activity activity;
    private AdditionalDataBaseHelper dbHelper;
    /**
     * When true, doInBackground also links an account built from params 3 and 4 after the
     * activation data is sent.
     */
    private boolean saveShareShowAccount;
    /**
     * When false, no dialog is created, and the later dismiss hits a null progress that is
     * ignored.
     */
    private boolean displayProgressDialog;

    private ProgressDialog progress;

    private SaveNewEventProfileTask.Callback callback;

    public SaveNewEventProfileTask(Activity activity, AdditionalDataBaseHelper dbHelper, boolean saveShareShowAccount, SaveNewEventProfileTask.Callback callback, boolean displayProgressDialog) {
        this.activity = activity;
        this.dbHelper = dbHelper;
        this.saveShareShowAccount = saveShareShowAccount;
        this.callback = callback;
        this.displayProgressDialog = displayProgressDialog;
    }

    private void DismissProgressDialog()
    {
        try {
            progress.dismiss();
            progress = null;
        } catch (Exception e) {
            //ignore
        }
    }

    private void DisplayProgressDialog(Activity activity, String message, int style, boolean canCancel)
    {
        try {
            progress = new ProgressDialog(activity);
            if (style == ProgressDialog.STYLE_HORIZONTAL) {
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setProgress(0);
            }
            else {
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progress.setMessage(message);
            progress.setCancelable(canCancel);
            progress.show();
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (displayProgressDialog) {
            DisplayProgressDialog(activity, activity.getString(R.string.task_save_profile_message), ProgressDialog.STYLE_SPINNER, false);
        }
    }

    @Override
    protected AsyncTaskResult<Void> doInBackground(String... params) {
        // Expects five strings: deviceId, token, nickName, accountUser and accountName. Fewer
        // throw ArrayIndexOutOfBoundsException before the try, so the error is not wrapped in the
        // result.
        String deviceId = params[0];
        String token = params[1];
        String nickName = params[2];
        String accountUser = params[3];
        String accountName = params[4];
        try {
            LoggerFactory.obtainLogger(TAG).appendLog(activity, "Save New Event Profile; deviceNickname: " + nickName);

            // Runs before the network calls, so the nickname is stored locally even if
            // saveActivationData or linkMaster throws.
            dbHelper.saveDeviceNickname(nickName, token);
            NetworkClient.saveActivationData(activity, deviceId, token, nickName);
            if (saveShareShowAccount) {
                // The name from index 4 is passed first and the user from index 3 second.
                Account account = new Account(accountName, accountUser);

                LoggerFactory.obtainLogger(TAG).appendLog(activity, "Save Share Show; account: " + account.toString());

                // Runs only after saveActivationData has returned without throwing.
                NetworkClient.linkMaster(activity, deviceId, token, account);
            }
        }
        catch (Exception e) {
            // The first failure ends the sequence, and the steps already done are not undone.
            return new AsyncTaskResult<Void>(e);
        }
        return new AsyncTaskResult<Void>();
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Void> result) {
        super.onPostExecute(result);
        DismissProgressDialog();
        if (result.getError() != null) {
            // A ServerAccessException logs its error code; any other error logs its message.
            if (result.getError() instanceof ServerAccessException) {
                LoggerFactory.obtainLogger(TAG).appendLog(activity, "Save New Event Profile failed; error code: " + ((ServerAccessException)result.getError()).getErrorCode());
            }
            else {
                LoggerFactory.obtainLogger(TAG).appendLog(activity, "Save New Event Profile failed; message:" + result.getError().getMessage());
            }

            if (callback != null) {
                callback.onError(result.getError());
            }
        }
        else {
            LoggerFactory.obtainLogger(TAG).appendLog(activity, "Save New Event Profile success");

            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    /**
     * Called on the UI thread after the dialog is dismissed. onError receives the exception that
     * stopped doInBackground.
     */
    public interface Callback {
        void onSuccess();
        void onError(Exception e);
    }
}
