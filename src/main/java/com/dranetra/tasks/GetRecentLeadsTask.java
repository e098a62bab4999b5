/*
 * Loads the most recent leads from the local database on a background thread and passes the list
 * to the Callback on the UI thread, with no progress dialog and no error path.
 */
package com.dranetra.tasks;

import android.os.AsyncTask;

import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Lead;

import java.util.List;

public class GetRecentLeadsTask extends AsyncTask<String, Void, List<Lead>>{

    private DataBaseManager dbManager;
    private Callback callback;
    private int leadLimit;

    public GetRecentLeadsTask(DataBaseManager dataBaseManager, int leadCount, Callback callback) {
        this.dbManager = dataBaseManager;
        this.callback = callback;
        this.leadLimit = leadCount;
    }

    @Override
    protected List<Lead> doInBackground(String... strings) {
        // Requests one more than the configured count, for example 6 leads when constructed with
        // 5.
        return dbManager.getLatestLeads(this.leadLimit + 1,true);
    }

    @Override
    protected void onPostExecute(List<Lead> leadList) {
        super.onPostExecute(leadList);
        if (callback != null) {
            callback.onSuccess(leadList);
        }
    }

    public interface Callback {
        void onSuccess(List<Lead> leads);
    }
}
