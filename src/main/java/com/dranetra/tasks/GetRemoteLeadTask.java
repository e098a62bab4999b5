/*
 * Fetches the attendee record for a scanned code from the server, stores it locally and reports
 * the outcome to the Callback. onPreExecute shows a non-cancelable spinner. doInBackground checks
 * network reachability and calls the server with two execute arguments plus the scan code and the
 * database manager's key and view fields. It then stamps, numbers and saves the lead, wrapping the
 * lead or any exception in an AsyncTaskResult. onPostExecute dismisses the spinner, logs, and maps
 * failures to error codes 100, 101 or 403.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Lead;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.MiscUtils;
import com.dranetra.utils.NetworkHelper;

import java.io.IOException;
import java.util.Calendar;

public class GetRemoteLeadTask extends AsyncTask<String, Void, AsyncTaskResult<Lead>> {

    public interface Callback {
        void onSuccess(Lead lead);
        void onError(String scannedData, int errorCode);
    }

    private static final String TAG = "GetRemoteLeadTask";

    private final DataBaseManager dataBaseManager;
    private final String scanCode;
    /**
     * Optional extra scan text; whether it is non-empty decides which value and which code onError
     * receives.
     */
    private final String scanData;
    private final Activity activity;
    private final Callback callback;
    private final AdditionalDataBaseHelper dbHelper;

    private ProgressDialog progress;

    public GetRemoteLeadTask(DataBaseManager dataBaseManager, AdditionalDataBaseHelper dbHelper, String scanCode, String scanData, Activity activity,
                             Callback callback) {
        this.dataBaseManager = dataBaseManager;
        this.dbHelper = dbHelper;
        this.scanCode = scanCode;
        this.scanData = scanData;
        this.activity = activity;
        this.callback = callback;
    }

    private void DismissProgressDialog() {
        try {
            progress.dismiss();
            progress = null;
        } catch (Exception ex) { }
    }
    private void DisplayProgressDialog(Activity parent, String message, int style, boolean isCancelable) {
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
        DisplayProgressDialog(this.activity, this.activity.getString(R.string.task_get_remote_lead_message), ProgressDialog.STYLE_SPINNER, false);
    }
    
    /**
     * Runs on the background thread. An IOException from appending to the lead log is printed and
     * swallowed, so a lead already saved to the database is still reported as a success.
     */
    private void saveLead(Lead lead){
        this.dataBaseManager.saveLead(lead);
        try {
            MiscUtils.LeadLogAppend(lead, this.activity, this.dbHelper);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected AsyncTaskResult<Lead> doInBackground(String... parameters) {
        // Without a reachable network, no request is made and a ServerAccessException from the
        // no-argument constructor becomes the error.
        if (NetworkHelper.isNetworkReachable(this.activity)) {
            try {
                Lead lead = NetworkClient.scanAttendee(this.activity, parameters[0], parameters[1], this.scanCode,
                        this.dataBaseManager.getDbKey(), this.dataBaseManager.getBaseViewFields(), this.dataBaseManager.getExtendedViewFields());
                lead.setScanTimeStamp(Calendar.getInstance().getTimeInMillis());
                // Numbers the lead one past the stored lead count, for example 13 when 12 leads
                // are stored; the count is read before this lead is saved.
                lead.setCount(this.dataBaseManager.getLeadsCount() + 1);
                saveLead(lead);
                return new AsyncTaskResult<>(lead);
            } catch (Exception ex) {
                return new AsyncTaskResult<>(ex);
            }
        } else {
            return  new AsyncTaskResult<>(new ServerAccessException());
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Lead> result) {
        super.onPostExecute(result);
        DismissProgressDialog();
        if (result.getError() != null) {
            if (result.getError() instanceof ServerAccessException) {
                LoggerFactory.obtainLogger(TAG).appendLog(this.activity, "Retrieving remote lead failed; error code: " + ((ServerAccessException) result.getError()).getErrorCode());
            } else {
                LoggerFactory.obtainLogger(TAG).appendLog(this.activity, "Retrieving remote lead failed; message:" + result.getError().getMessage());
            }
            if (callback != null) {
                // With scan data present, a ServerAccessException carrying code 403 reports the
                // scan code with 403, and every other failure reports the scan data with 101. With
                // scan data null or empty, every failure reports the scan code with 100. For
                // example, an IOException while scan data is "abc" yields onError("abc", 101).
                if (this.scanData != null && !this.scanData.equals("")) {
                    if (result.getError() instanceof ServerAccessException) {
                        if (((ServerAccessException) result.getError()).getErrorCode() != 403)
                            callback.onError(this.scanData, 101);
                        else
                            callback.onError(this.scanCode, 403);
                    } else
                        callback.onError(this.scanData, 101);
                }
                else
                    callback.onError(this.scanCode, 100);
            }
        } else {
            LoggerFactory.obtainLogger(TAG).appendLog(this.activity, "Retrieving remote lead success, response: " + result.getResult());
            if (this.callback != null) {
                this.callback.onSuccess(result.getResult());
            }
        }
    }
}
