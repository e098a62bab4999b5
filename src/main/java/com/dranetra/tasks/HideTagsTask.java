/*
 * Asks the server to hide a list of tags for a device and, once that call returns without an
 * exception, marks the same tags hidden in the local database. doInBackground reads the device id
 * and token from the first two execute arguments and checks network reachability. It skips the
 * server call entirely when the tag list is null or empty. onPostExecute runs on the UI thread,
 * dismisses the spinner shown by onPreExecute, logs failures, and applies the local hide only for
 * a non-null result. The Callback receives the exception on failure, or the hidden tags on
 * success.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Tag;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.NetworkHelper;

import java.util.List;

public class HideTagsTask extends AsyncTask<String, Void, AsyncTaskResult<List<Tag>>> {

    private static final String TAG = "HideTagTask";
    private final Activity activity;
    private final DataBaseManager dataBaseManager;
    /**
     * Tags to hide; after a successful server call this same list object is returned as the
     * result.
     */
    private List<Tag> tagList;
    private String deviceId;
    private String token;
    private final Callback callback;

    private ProgressDialog progress;

    public interface Callback {
        void onSuccess(List<Tag> response);
        void onError(Exception error);
    }

    public HideTagsTask(Activity activity, DataBaseManager dataBaseManager, List<Tag> tagList, Callback callback) {
        this.activity = activity;
        this.dataBaseManager = dataBaseManager;
        this.tagList = tagList;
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
        LoggerFactory.obtainLogger(TAG).appendLog(this.activity, "Hiding tags");
        super.onPreExecute();
        DisplayProgressDialog(this.activity, this.activity.getString(R.string.task_hide_tags_message), ProgressDialog.STYLE_SPINNER, false);
    }

    @Override
    protected AsyncTaskResult<List<Tag>> doInBackground(String... parameters) {
        this.deviceId = parameters[0];
        this.token = parameters[1];
        if (NetworkHelper.isNetworkReachable(this.activity)) {
            try {
                // Stays null when there are no tags, which onPostExecute treats as a success with
                // nothing to hide locally, so onSuccess receives null.
                List<Tag> result = null;
                if (tagList != null){
                    if(tagList.size() > 0 ) {
                        // The server call comes before any local change, so an exception here
                        // leaves the database untouched.
                        NetworkClient.hideTag(this.activity, this.deviceId, this.token, this.tagList);
                        result = this.tagList;
                    }
                }
                return new AsyncTaskResult<List<Tag>>(result);
            } catch (Exception ex) {
                return new AsyncTaskResult<List<Tag>>(ex);
            }
        } else {
            // Offline, no request is attempted and the local database is left unchanged.
            return new AsyncTaskResult<>(new ServerAccessException());
        }

    }

    @Override
    protected void onPostExecute(AsyncTaskResult<List<Tag>> result) {
        super.onPostExecute(result);
        DismissProgressDialog();

        if (result.getError() != null) {
            if (result.getError() instanceof ServerAccessException) {
                LoggerFactory.obtainLogger(TAG).appendLog(this.activity, "Hiding tags failed; error code: " + ((ServerAccessException) result.getError()).getErrorCode());
            } else {
                LoggerFactory.obtainLogger(TAG).appendLog(this.activity, "Hiding tags failed; message:" + result.getError().getMessage());
            }
            if (this.callback != null)
                this.callback.onError(result.getError());

        } else {
            // Local hiding needs both a result and a database manager; the server request has
            // already succeeded, so a null manager only skips the local update while onSuccess
            // still fires.
            if (result.getResult() != null && this.dataBaseManager != null) {
                LoggerFactory.obtainLogger(TAG).appendLog(this.activity, "Hiding tags success, reponse: " + result.getResult());
                for(Tag tag : result.getResult()){
                    this.dataBaseManager.hideTag(tag);
                }
            }
            if (this.callback != null)
                this.callback.onSuccess(result.getResult());
        }
    }
}
