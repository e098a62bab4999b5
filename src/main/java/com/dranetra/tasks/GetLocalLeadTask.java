/*
 * Looks up a lead in the local database by its scan code on a background thread, showing a
 * non-cancelable spinner while it runs. doInBackground retries the lookup once after a short pause
 * if the first attempt finds nothing. onPostExecute then closes the dialog and hands the outcome
 * to the Callback: the found lead goes to onSuccess, and the original scan code goes to onError
 * when no lead was found. The progress field is shared between onPreExecute, which creates it, and
 * onPostExecute, which dismisses and clears it.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Lead;

public class GetLocalLeadTask extends AsyncTask<Void, Void, Lead> {

    public interface Callback {
        void onSuccess(Lead lead);

        /**
         * Receives the scan code that produced no lead, not an exception.
         */
        void onError(String scannedData);
    }

    private static final String TAG = "GetLocalLeadTask";

    private final DataBaseManager dataBaseManager;
    private final String scanCode;
    private final Activity activity;
    private final Callback callback;

    private ProgressDialog progress;

    public GetLocalLeadTask(DataBaseManager dataBaseManager, String scanCode, Activity activity, Callback callback) {
        this.dataBaseManager = dataBaseManager;
        this.scanCode = scanCode;
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Any exception, including the one thrown when no dialog was created, is caught and ignored,
     * so the callback is still reached afterwards.
     */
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
        DisplayProgressDialog(this.activity, this.activity.getString(R.string.task_get_local_lead_message), ProgressDialog.STYLE_SPINNER, false);
    }

    @Override
    protected Lead doInBackground(Void... voids) {
        // If the first lookup returns null, the code sleeps 250 ms and queries once more; an
        // interruption during the sleep is treated as not found.
        Lead lead = this.dataBaseManager.getLeadById(this.scanCode);
        if (lead == null) {
            try {
                Thread.sleep(250);
                lead = this.dataBaseManager.getLeadById(this.scanCode);
            } catch (InterruptedException e) {
                lead = null;
            }
        }
        return lead;
    }

    @Override
    protected void onPostExecute(Lead lead) {
        super.onPostExecute(lead);
        DismissProgressDialog();
        if (lead == null) {
            if (this.callback != null) {
                this.callback.onError(this.scanCode);
            }
        } else {
            if (this.callback != null) {
                this.callback.onSuccess(lead);
            }
        }
    }
}
