/*
 * Saves a modified Lead in the background with no progress UI, then updates its modified flag on
 * the UI thread. The save stamps the lead, writes it through DataBaseManager and appends a lead
 * log entry through MiscUtils. onSuccess fires whether or not anything was saved.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Lead;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.MiscUtils;

import java.io.IOException;
import java.util.Calendar;

public class SaveLeadSilentlyTask extends AsyncTask<Void, Void, Long> {
    private static final String TAG = "SaveLeadSilentlyTask";

    private Activity activity;
    private final DataBaseManager dataBaseManager;
    private final AdditionalDataBaseHelper dbHelper;
    private final Lead lead;

    private SaveLeadSilentlyTask.Callback callback;

    public SaveLeadSilentlyTask(Activity activity, DataBaseManager dataBaseManager, AdditionalDataBaseHelper dbHelper , Lead lead, SaveLeadSilentlyTask.Callback callback) {
        this.activity = activity;
        this.dataBaseManager = dataBaseManager;
        this.dbHelper = dbHelper;
        this.lead = lead;
        this.callback = callback;
    }

    @Override
    protected Long doInBackground(Void... voids) {
        // -1 stays the result for a null lead, a null manager or an unmodified lead.
        long insertId = -1;

        if (lead == null) {
            return insertId;
        }

        if ((dataBaseManager != null) && lead.isModified()) {
            LoggerFactory.obtainLogger(TAG).appendLog(activity, "Saving lead; lead: " + lead.toString());

            // Before the save the lead gets the current time as lastModified and a sync date of 0.
            lead.setLastModified(Calendar.getInstance().getTimeInMillis());
            lead.setSyncDate(0);
            insertId = dataBaseManager.saveLead(lead);
            // A failed log append only prints its stack trace; the save result still stands.
            try {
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
        // Any id other than -1 clears the modified flag. An unmodified lead also lands in the else
        // branch and logs "Saving lead failed".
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
     * Has no error method, so callers learn of a failed save only from the log.
     */
    public interface Callback {
        void onSuccess();
    }
}
