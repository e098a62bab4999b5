/*
 * Downloads the list of accounts from the server on a background thread and always delivers an
 * account list to the Callback. doInBackground passes its first two execute arguments to the
 * server call and wraps the list or the caught exception in an AsyncTaskResult. onPostExecute, on
 * the UI thread, dismisses the spinner shown by onPreExecute and logs the outcome. It then either
 * saves the fresh list through the activity or falls back to the list the activity already holds.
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

import java.util.List;

public class GetShareShowAccountsTask extends AsyncTask<String, Void, AsyncTaskResult<List<Account>>> {

    private static final String TAG = "GetShareShowAccountsTask";

    /**
     * Typed as DataBaseActivity because the task also reads and saves accounts through it, not
     * only shows the dialog on it.
     */
    private DataBaseActivity activity;
    private Callback callback;

    private ProgressDialog progress;

    public GetShareShowAccountsTask(DataBaseActivity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    private void DismissProgressDialog() {
        try {
            progress.dismiss();
            progress = null;
        } catch (Exception ex) { }
    }
    private void DisplayProgressDialog(DataBaseActivity parent, String message, int style, boolean isCancelable) {
        try {
            progress = new ProgressDialog(parent);
            if (style == ProgressDialog.STYLE_HORIZONTAL) {
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setProgress(0);
            } else {
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progress.setMessage(message);
            progress.setCancelable(isCancelable);
            progress.show();
        } catch (Exception ex) { }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        DisplayProgressDialog(this.activity, this.activity.getString(R.string.task_get_share_show_accounts_message), ProgressDialog.STYLE_SPINNER, false);
    }

    @Override
    protected AsyncTaskResult<List<Account>> doInBackground(String... parameters) {
        try {
            // Both execute arguments are required; fewer than two makes the index access throw,
            // which is caught and becomes the error result.
            List<Account> accounts = NetworkClient.getMasters(this.activity, parameters[0], parameters[1]);

            return new AsyncTaskResult<List<Account>>(accounts);
        } catch (Exception ex) {
            return new AsyncTaskResult<List<Account>>(ex);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<List<Account>> result) {
        super.onPostExecute(result);
        DismissProgressDialog();
        List<Account> accounts = null;
        if (result.getError() != null) {
            if (result.getError() instanceof ServerAccessException) {
                LoggerFactory.obtainLogger(TAG).appendLog(this.activity, "Retrieving Accounts failed; error code: " + ((ServerAccessException) result.getError()).getErrorCode());
            } else {
                LoggerFactory.obtainLogger(TAG).appendLog(this.activity, "Retrieving Accounts failed; message:" + result.getError().getMessage());
            }
            // On failure the list already held by the activity is used, so onSuccess is called
            // even when the server request failed.
            accounts = this.activity.getAccountList();
        } else {
            LoggerFactory.obtainLogger(TAG).appendLog(this.activity, "Retrieving Accounts success, response: " + result.getResult());
            accounts = result.getResult();
            // Only a successful download replaces the stored accounts.
            this.activity.saveAccounts(accounts);
        }
        if (this.callback != null) {
            // Passes through whichever list was chosen without checking it for null.
            this.callback.onSuccess(accounts);
        }
    }

    public interface Callback {
        void onSuccess(List<Account> accounts);
    }
}
