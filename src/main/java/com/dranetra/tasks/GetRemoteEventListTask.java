/*
 * Downloads the event list for a device from the server on a background thread and reconciles it
 * with the list the activity already holds. doInBackground wraps either the returned list or the
 * caught exception in an AsyncTaskResult. onPostExecute, on the UI thread, logs the outcome and
 * branches on whether an error is present. On success, new events inherit local database timing
 * and version from matching old events before the activity stores them; on failure, the existing
 * events stay in place with their image reload flag cleared.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.activities.BaseActivity;
import com.dranetra.entities.Event;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;

import java.util.List;

public class GetRemoteEventListTask extends AsyncTask<String, Void, AsyncTaskResult<List<Event>>> {

    public interface Callback {
        void onSuccess();
        void onError(Exception error);
    }

    private static final String TAG = "GetRemoteEventListTask";

    private BaseActivity activity;
    private String deviceId;
    private Callback callback;
    /**
     * Controls both showing the dialog in onPreExecute and dismissing it in onPostExecute, so the
     * dialog is never touched when false.
     */
    private boolean showProgress;

    private ProgressDialog progress;

    public GetRemoteEventListTask(BaseActivity activity, boolean showProgress, Callback callback) {
        this.activity = activity;
        this.showProgress = showProgress;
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
        LoggerFactory.obtainLogger(TAG).appendLog(this.activity, "Retrieving event list...");
        super.onPreExecute();
        if (showProgress)
            DisplayProgressDialog(this.activity, this.activity.getString(R.string.task_get_event_list_message), ProgressDialog.STYLE_SPINNER, false);
    }

    @Override
    protected AsyncTaskResult<List<Event>> doInBackground(String... parameters) {
        // The device id must be passed as the first execute argument; the field is read only in
        // this method.
        this.deviceId = parameters[0];
        try {
            List<Event> result = NetworkClient.getEventActivationList(this.activity, deviceId);
            return new AsyncTaskResult<>(result);
        } catch (Exception ex) {
            return new AsyncTaskResult<>(ex);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<List<Event>> result) {
        super.onPostExecute(result);
        if (showProgress)
            DismissProgressDialog();
        if (result.getError() != null) {
            if (result.getError() instanceof ServerAccessException) {
                LoggerFactory.obtainLogger(TAG).appendLog(this.activity, "Event list failed; error code: " + ((ServerAccessException) result.getError()).getErrorCode());
            } else {
                LoggerFactory.obtainLogger(TAG).appendLog(this.activity, "Event list failed; message:" + result.getError().getMessage());
            }
            // On failure the previously held events are kept, but each is marked as not needing an
            // image reload.
            for(Event event : this.activity.getEventList()){
                event.setReloadImage(false);
            }
            if (this.callback != null)
                this.callback.onError(result.getError());
        } else {
            LoggerFactory.obtainLogger(TAG).appendLog(this.activity, "Event list success, response: " + result.getResult());
            List<Event> newEventList = result.getResult();
            List<Event> oldEventList = this.activity.getEventList();
            // Matches events by token: for each new event, the first old event with an equal token
            // supplies its database sync time, download time and version, so a re-downloaded event
            // keeps its local database state. New events with no matching old event keep their own
            // values.
            for(Event event : newEventList) {
                for(Event oldEvent : oldEventList) {
                    if(event.getToken().equals(oldEvent.getToken())) {
                        event.setDbSyncTime(oldEvent.getDbSyncTime().getTime());
                        event.setDbDownloadTime(oldEvent.getDbDownloadTime().getTime());
                        event.setDbVersion(oldEvent.getDbVersion());
                        break;
                    }
                }
            }
            this.activity.saveEventList(newEventList);
            if (this.callback != null)
                this.callback.onSuccess();
        }
    }
}
