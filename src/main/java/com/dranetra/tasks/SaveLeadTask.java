/*
 * Saves a modified Lead in the background and can optionally show a non-cancelable spinner while
 * it runs. onPreExecute logs the lead and shows the dialog if asked. doInBackground stamps and
 * saves the lead and appends to the lead log. onPostExecute dismisses the dialog, clears the
 * modified flag when the returned id is not -1, and then calls onSuccess in every case.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Lead;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.MiscUtils;

import java.io.IOException;
import java.util.Calendar;

public class SaveLeadTask extends AsyncTask<Void, Void, Long> {

    private static final String TAG = "SaveLeadTask";

    private final Activity activity;
    private final DataBaseManager dataBaseManager;
    private final AdditionalDataBaseHelper dbHelper;
    private final Lead lead;
    /**
     * When false, progress stays null and DismissProgressDialog's null dereference is swallowed.
     */
    private boolean displayProgressDialog;

    private ProgressDialog progress;
    private final Callback callback;

    public SaveLeadTask(Activity activity, DataBaseManager dataBaseManager, AdditionalDataBaseHelper dbHelper, Lead lead, Callback callback, boolean displayProgressDialog) {
        this.activity = activity;
        this.dataBaseManager = dataBaseManager;
        this.dbHelper = dbHelper;
        this.lead = lead;
        this.callback = callback;
        this.displayProgressDialog = displayProgressDialog;
    }

    /**
     * Safe to call when no dialog exists, because the exception from a null progress is caught.
     * The field is cleared only after a successful dismiss.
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
     * STYLE_HORIZONTAL gives a bar starting at 0, and any other style gives a spinner. Errors
     * while building or showing the dialog are ignored and leave progress as whatever was
     * assigned.
     */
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
        // A null lead is logged as "null"; doInBackground then saves nothing.
        LoggerFactory.obtainLogger(TAG).appendLog(activity, "Saving lead; lead: " + lead);

        super.onPreExecute();
        if (displayProgressDialog) {
            // Non-cancelable, so it stays until onPostExecute dismisses it.
            DisplayProgressDialog(activity, activity.getString(R.string.task_save_lead_message), ProgressDialog.STYLE_SPINNER, false);
        }
    }

    @Override
    protected Long doInBackground(Void... voids) {
        long insertId = -1;

        // A null lead returns -1 immediately, and onPostExecute then logs a failure without
        // touching the lead.
        if (lead == null) {
            return insertId;
        }

        if ((dataBaseManager != null) && lead.isModified()) {
            // The lead is stamped with the current time and a sync date of 0 before saveLead, so
            // the stored row carries both values.
            lead.setLastModified(Calendar.getInstance().getTimeInMillis());
            lead.setSyncDate(0);
            insertId = dataBaseManager.saveLead(lead);
            try {
               // A failed log append only prints its stack trace and does not change insertId.
               MiscUtils.LeadLogAppend(lead, activity, dbHelper);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return insertId;
    }

    @Override
    protected void onPostExecute(Long insertId) {
        super.onPostExecute(insertId);
        DismissProgressDialog();
        // An unmodified lead also returns -1 and so logs "Saving lead failed", even though nothing
        // went wrong.
        if (insertId != -1) {
            lead.setModified(false);
        }
        else {
            LoggerFactory.obtainLogger(TAG).appendLog(activity, "Saving lead failed");
        }

        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * onSuccess is called after both successful and failed saves; its only job is to signal
     * completion.
     */
    public interface Callback {
        void onSuccess();
    }
}
