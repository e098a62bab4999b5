/*
 * Runs a two-step account removal in the background, framed by a modal progress dialog.
 * onPreExecute shows the dialog and keeps it in the progress field. doInBackground asks the server
 * to unlink and only then calls the activity's removeAccount. onPostExecute dismisses the dialog,
 * logs the outcome and notifies the Callback. Any exception from either step is carried back in
 * the AsyncTaskResult, and a failed unlink means removeAccount is never reached.
 */
package com.dranetra.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.activities.DataBaseActivity;
import com.dranetra.entities.Account;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;

/**
 * Unlinks an account from the master server and then removes it locally, showing a spinner
 * meanwhile. Expects params[0] = device id and params[1] = event token.
 */
public class RemoveShareShowAccountTask extends AsyncTask<String, Void, AsyncTaskResult<Void>> {
    private static final String TAG = "RemoveShareShowAccountTask";

    private DataBaseActivity activity;
    private Account account;

    private ProgressDialog progress;

    private RemoveShareShowAccountTask.Callback callback;

    public RemoveShareShowAccountTask(DataBaseActivity activity, Account account, RemoveShareShowAccountTask.Callback callback) {
        this.activity = activity;
        this.account = account;
        this.callback = callback;
    }

    /**
     * Any failure is swallowed, including a null progress when the dialog was never shown. The
     * field is cleared only after a successful dismiss.
     */
    private void DismissProgressDialog()
    {
        try {
            progress.dismiss();
            progress = null;
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * STYLE_HORIZONTAL gives a bar starting at 0, and any other value gives a spinner. Failures
     * while building or showing the dialog are swallowed.
     */
    private void DisplayProgressDialog(DataBaseActivity activity, String message, int style, boolean canCancel)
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
        // Not cancelable, so the spinner stays up until onPostExecute dismisses it.
        DisplayProgressDialog(activity, activity.getString(R.string.task_remove_share_show_account_message), ProgressDialog.STYLE_SPINNER, false);
    }

    @Override
    protected AsyncTaskResult<Void> doInBackground(String... params) {
        try {
            // Missing arguments throw ArrayIndexOutOfBoundsException here; it is caught below and
            // reported through onError.
            String deviceId = params[0];
            String token = params[1];

            // Must succeed before the local removal. If it throws, removeAccount is skipped and
            // the account is left in place.
            NetworkClient.unlinkMaster(activity, deviceId, token, account);

            activity.removeAccount(account);

            // A result with no error marks success.
            return new AsyncTaskResult<Void>();
        }
        catch (Exception e) {
            return new AsyncTaskResult<Void>(e);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Void> result) {
        super.onPostExecute(result);
        // Dismissed before logging and the callbacks, so the dialog is gone even when a callback
        // opens new UI.
        DismissProgressDialog();
        if (result.getError() != null) {
            // For a ServerAccessException the log records its error code; any other error logs its
            // message.
            if (result.getError() instanceof ServerAccessException) {
                LoggerFactory.obtainLogger(TAG).appendLog(activity, "Unlinking Account failed; error code: " + ((ServerAccessException)result.getError()).getErrorCode());
            }
            else {
                LoggerFactory.obtainLogger(TAG).appendLog(activity, "Unlinking Account failed; message:" + result.getError().getMessage());
            }

            if (callback != null) {
                callback.onError(result.getError());
            }
        }
        else {
            LoggerFactory.obtainLogger(TAG).appendLog(activity, "Unlinking Account success");

            if (callback != null) {
                callback.onSuccess();
            }
        }
    }

    /**
     * Called on the UI thread after the dialog is dismissed, with onError receiving the exception
     * caught in doInBackground.
     */
    public interface Callback {
        void onSuccess();
        void onError(Exception e);
    }
}
