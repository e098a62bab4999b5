/*
 * Loads every lead from the local database off the UI thread behind a non-cancelable spinner, then
 * hands the list to the Callback from onPostExecute.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Lead;

import java.util.List;

public class GetAllLeadsTask extends AsyncTask<String, Void, List<Lead>> {

    private DataBaseManager dbManager;

    private Activity activity;
    private ProgressDialog progress;
    private Callback callback;

    public GetAllLeadsTask(Activity activity, DataBaseManager dbManager, Callback callback){
        this.activity = activity;
        this.dbManager = dbManager;
        this.callback = callback;
    }

    /**
     * Exceptions from dismiss are ignored, including the case where the dialog was never created.
     */
    private void DismissProgressDialog(){
        try{
            progress.dismiss();
            progress = null;
        }catch(Exception e){
        }
    }

    /**
     * Failures while building or showing the dialog are ignored, so the load still runs without
     * one.
     */
    private void DisplayProgressDialog(Activity activity, String message, int style, boolean canceleable){
        try {
            progress = new ProgressDialog(activity);
            if(style == ProgressDialog.STYLE_HORIZONTAL) {
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setProgress(0);
            }
            else{
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progress.setMessage(message);
            progress.setCancelable(canceleable);
            progress.show();
        }catch(Exception e){
        }
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();

            // Unlike the other tasks, the dialog here is always shown and cannot be cancelled.
            DisplayProgressDialog(activity, activity.getString(R.string.task_get_all_leads_message),
                    ProgressDialog.STYLE_SPINNER, false);
    }

    @Override
    protected List<Lead> doInBackground(String... params) {

        // Whatever getAllLeads returns, including null, is passed unchanged to onSuccess; this
        // task has no error result.
        return dbManager.getAllLeads();
    }

    @Override
    protected void onPostExecute(List<Lead> result) {
        super.onPostExecute(result);

        DismissProgressDialog();

        // onSuccess runs on the UI thread after the dialog is dismissed.
        if(callback != null)
            callback.onSuccess(result);
    }


    public interface Callback {
        void onSuccess(List<Lead> result);
    }

}
