/*
 * Sends a list of tags to the server in the background and writes the server's reply into the
 * local database. onPreExecute may show a non-cancelable spinner. doInBackground checks that the
 * network is reachable and calls NetworkClient.exportTag. onPostExecute dismisses the dialog,
 * updates the tags through DataBaseManager and reports success or the error to the Callback.
 * Errors travel back inside an AsyncTaskResult instead of being thrown.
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

public class ExportTagsTask extends AsyncTask<String, Void, AsyncTaskResult<List<Tag>>> {

    private static final String TAG = "ExportTagTask";

    // input
    private final Activity activity;
    private final DataBaseManager dataBaseManager;
    /**
     * deviceId and token are filled from execute's params in doInBackground, not from the
     * constructor.
     */
    private String deviceId;
    private String token;
    private List<Tag> tagList;
    private final Callback callback;

    private ProgressDialog progress;
    /**
     * When false, no dialog is created and progress stays null.
     */
    private boolean displayProgressDialog;


    public ExportTagsTask(Activity activity, DataBaseManager dataBaseManager, List<Tag> tags, Callback callback, boolean displayProgressDialog) {
        this.activity = activity;
        this.dataBaseManager = dataBaseManager;
        this.tagList = tags;
        this.callback = callback;
        this.displayProgressDialog = displayProgressDialog;
    }

    /**
     * With no dialog shown, progress is null; the exception from dismiss is caught and logged, so
     * this may be called either way.
     */
    private void DismissProgressDialog(){
        try{
            progress.dismiss();
            progress = null;
        }catch(Exception e){
            LoggerFactory.obtainLogger(TAG).d("DismissProgressDialog# exception thrown while dismissing progress...");
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        }
    }

    /**
     * Any style other than STYLE_HORIZONTAL gives a spinner; a failure while building or showing
     * the dialog is logged and the task continues.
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
            LoggerFactory.obtainLogger(TAG).d("DisplayProgressDialog# exception thrown while displaying progress...");
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        }
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();

        if(displayProgressDialog){
            DisplayProgressDialog(activity,
                    activity.getString(R.string.task_export_tags_message),
                    ProgressDialog.STYLE_SPINNER, false);
        }
    }



    @Override
    protected AsyncTaskResult<List<Tag>> doInBackground(String... params) {

        // execute must pass deviceId first and token second.
        deviceId = params[0];
        token = params[1];

        boolean online = NetworkHelper.isNetworkReachable(activity);

        // When the network is unreachable, no request is made and the error is a
        // ServerAccessException built without a code.
        if(!online){
            return new AsyncTaskResult<List<Tag>>(new ServerAccessException());
        }

        List<Tag> result = null;

        try {

            // An empty list skips the request, so result stays null and the task still ends as a
            // success with a null list.
            if (tagList.size() > 0) {
                LoggerFactory.obtainLogger(TAG).appendLog(activity, "Exporting tags; size: " + tagList.size());
                result = NetworkClient.exportTag(activity, deviceId, token, tagList);
            }
            return new AsyncTaskResult<List<Tag>>(result);

        } catch (Exception e) {
            // Any failure, including one from exportTag, becomes the error of the result instead
            // of leaving the background thread.
            return new AsyncTaskResult<List<Tag>>(e);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<List<Tag>> result){
        super.onPostExecute(result);

        DismissProgressDialog();

        if(result.getError() == null){

            // Local tags are replaced only when the reply is not null, so an empty input leaves
            // the database as it was; onSuccess is still called.
            if(result.getResult() != null && dataBaseManager != null){

                LoggerFactory.obtainLogger(TAG).appendLog(activity, "Exporting tags success, response: " + String.valueOf(result.getResult()));
                dataBaseManager.updateTagList(result.getResult());
            }

            if(callback != null)
                callback.onSuccess(result.getResult());
        }
        else{
            // A ServerAccessException is logged by its error code, any other error by its message.
            if(result.getError() instanceof ServerAccessException){
                LoggerFactory.obtainLogger(TAG).appendLog(activity, "Exporting tags failed; error code: " + ((ServerAccessException)result.getError()).getErrorCode());
            }
            else {
                LoggerFactory.obtainLogger(TAG).appendLog(activity, "Exporting tags failed; message:" + result.getError().getMessage());
            }

            if(callback != null)
                callback.onError(result.getError());

        }
    }

    /**
     * Both methods run on the UI thread from onPostExecute; onSuccess may receive null when no
     * tags were sent.
     */
    public interface Callback {
        public void onSuccess(List<Tag> result);
        public void onError(Exception error);
    }
}
