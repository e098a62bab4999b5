/*
 * Synchronizes one event's local database with the server in two stages inside doInBackground.
 * First, when the open DataBaseManager belongs to databaseKey, unsynced tags, leads and pictures
 * are uploaded. Then the server database is downloaded into a temp file and checked with a second
 * DataBaseManager. The temp file is copied over the current one only if it holds at least as many
 * leads as the local database. Progress goes either through publishProgress to a horizontal
 * ProgressDialog or, with the dialog off, straight to the Callback. A 403 during upload still lets
 * the download stage run, and the outcome reaches the Callback through onPostExecute as a new
 * version or an error.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.activities.BaseActivity;
import com.dranetra.activities.LeadActivity;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Picture;
import com.dranetra.entities.Tag;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GetDataBaseTask extends AsyncTask<String, String, AsyncTaskResult<Integer>> {

    private static final String TAG = "GetDataBaseTask";

    // input
    private final BaseActivity activity;
    private final DataBaseManager dataBaseManager;
    /**
     * deviceId, token and eventName are read from execute's params in doInBackground, in that
     * order.
     */
    private String deviceId;
    private String token;
    private String eventName;
    /**
     * Key of the database being synced; it is compared with dataBaseManager.getDbKey() to decide
     * whether local data is uploaded and counted.
     */
    private final String databaseKey;
    private final Callback callback;
    /**
     * Current local version, passed to NetworkClient.importDataBase.
     */
    private final int version;
    /**
     * When false, unsent pictures are read but not uploaded, and after a successful download they
     * are saved again with server id -1.
     */
    private final boolean sync_pictures;

    private ProgressDialog progress;
    /**
     * Chooses where progress goes: when true, to the dialog through publishProgress; when false,
     * straight to the Callback.
     */
    private boolean displayProgressDialog;



    public GetDataBaseTask(BaseActivity activity, DataBaseManager dataBaseManager, String databaseKey, Callback callback, int version, boolean sync_pictures, boolean display_progress) {
        this.activity = activity;
        this.dataBaseManager = dataBaseManager;
        this.databaseKey = databaseKey;
        this.callback = callback;
        this.version = version;
        this.sync_pictures = sync_pictures;
        this.displayProgressDialog = display_progress;
    }

    /**
     * When no dialog was shown, progress is null and the exception from dismiss is swallowed.
     */
    private void DismissProgressDialog(){
        try{
            progress.dismiss();
            progress = null;
        }catch(Exception e){
        }
    }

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

        if(displayProgressDialog) {
            // Horizontal style, so the upload percentages and download sizes published later can
            // fill the bar.
            DisplayProgressDialog(activity, activity.getString(R.string.task_synching_db_message),
                    ProgressDialog.STYLE_HORIZONTAL, false);
        }
    }



    @Override
    protected AsyncTaskResult<Integer> doInBackground(String... params) {

        deviceId = params[0];
        token = params[1];
        eventName = params[2];
        // Declared outside the upload block because the picture re-save after the download reads
        // it; it stays 0 when no upload stage ran.
        int pictureCount = 0;

        // Pictures that helps with the synchronization stage
        List<Picture> pictureList = new ArrayList<>();

        // Handed to importDataBase to report download progress. Each call goes to publishProgress
        // as a key/value pair, or, with the dialog off, to the matching Callback method without a
        // null check, so callback must be set in that mode.
        OnDownloadSizeListener updateListener =  new OnDownloadSizeListener() {

            @Override
            public void onUpdateSize(int download_size) {

                if(displayProgressDialog)
                    publishProgress(new String[]{"download_size", String.valueOf(download_size)});
                else
                    callback.onUpdateProgress(download_size);

            }

            @Override
            public void onUpdateMaxSize(int max_size) {

                if(displayProgressDialog)
                    publishProgress(new String[]{"max_size", String.valueOf(max_size)});
                else
                    callback.onProgressMaxSize(max_size);
            }

            @Override
            public void onUpdateMessage(String message) {

                if(displayProgressDialog)
                    publishProgress(new String[]{"message", message});
                else
                    callback.onMessageUpdate(message);
            }
        };

        // True only when a manager is given and is open on databaseKey; a null manager, a null key
        // or a different key gives false. It is computed before the try so the 403 handler below
        // can use it too.
        final boolean ownDataBaseManager = dataBaseManager != null && databaseKey != null && databaseKey.equals(dataBaseManager.getDbKey());
        try {
            // upload unsynced data
            if (ownDataBaseManager && activity != null) {

                // During upload the bar counts from 0 to 100: 5 after tags, 10 after leads, and
                // the rest is spread over the pictures.
                if(displayProgressDialog)
                    publishProgress(new String[]{"max_size", "100"});

                // first send unsynced data
                float percent = 0;

                if(displayProgressDialog)
                    publishProgress(new String[]{"download_size", Integer.toString((int)percent)});

                LoggerFactory.obtainLogger(TAG).appendLog(activity, "Uploading Unsynched data");

                // sync tags
                if(displayProgressDialog)
                    publishProgress(new String[]{"message", activity.getString(R.string.task_synching_db_uploading_tags)});

                // Tags are sent only if both tables pass isTableValid; the list returned by the
                // server is then written back with updateTagList.
                if(dataBaseManager.isTableValid("TAG") &&
                        dataBaseManager.isTableValid("TAG_VALUE")) {
                    List<Tag> tag_list = dataBaseManager.getUnsyncedTags();

                    if (tag_list.size() > 0) {
                        LoggerFactory.obtainLogger(TAG).appendLog(activity, "Synching tags; size: " + String.valueOf(tag_list.size()));
                        tag_list = NetworkClient.exportTag(activity, deviceId, token, tag_list);
                        dataBaseManager.updateTagList(tag_list);
                    }
                }

                percent = 5;
                if(displayProgressDialog)
                    publishProgress(new String[]{"download_size", Integer.toString((int)percent)});

                // sync leads
                if(displayProgressDialog)
                    publishProgress(new String[]{"message", activity.getString(R.string.task_synching_db_uploading_leads)});

                if(dataBaseManager.isTableValid("LEAD")) {
                    List<Lead> list = dataBaseManager.selectUnsyncedLeads();

                    if (list != null && list.size() > 0) {
                        LoggerFactory.obtainLogger(TAG).appendLog(activity, "Synching leads; size: " + String.valueOf(list.size()));
                        // All unsynced leads go in one call; the returned time is passed to
                        // updateUnsynchedLeads and also stored on the activity for this token.
                        long syncedTime = NetworkClient.saveLead(activity, deviceId, token, list, databaseKey);
                        dataBaseManager.updateUnsynchedLeads(syncedTime);
                        if(activity != null)
                            activity.updateSyncedTime(token, syncedTime);
                    }
                }

                percent = 10;
                if(displayProgressDialog)
                    publishProgress(new String[]{"download_size", Integer.toString((int)percent)});

                // sync pictures
                if(displayProgressDialog)
                    publishProgress(new String[]{"message", activity.getString(R.string.task_synching_db_uploading_pics)});

                // pictureCount decides both whether this block runs and the size of each progress
                // step.
                if(dataBaseManager.isTableValid("PICTURE")) {

                    pictureCount = dataBaseManager.getNonSynchronizedPicturesCount();


                    if (pictureCount > 0) {

                        LoggerFactory.obtainLogger(TAG).appendLog(activity, "Synching pictures; size: " + String.valueOf(pictureCount));

                        // Brackets reading and uploading pictures so the photo sync in
                        // LeadActivity does not run at the same time. The finally below
                        // releases it, also when a read or an upload throws.
                        LeadActivity.SyncPhotosController.WaitAndBlockSyncPhotosTask();

                        try {
                            pictureList = dataBaseManager.getNotSynchronizePictureList();

                            if(sync_pictures) {

                                // pictureCount is above 0 here, so the division is defined. With 3
                                // pictures the step is 30, and the bar starts at 10 and reads 40,
                                // 70 and 100. A null entry in the list skips its step.
                                float update_rate_step = 90 / (float) pictureCount;

                                if (pictureList != null && pictureList.size() > 0) {
                                    for (Picture picture : pictureList) {

                                        if (picture != null) {

                                            int pictureId = NetworkClient.saveLeadImage(activity, deviceId, token, picture);

                                            // A returned id of -1 leaves the local picture row
                                            // untouched.
                                            if (pictureId != -1) {
                                                picture.setServerId(pictureId);
                                                dataBaseManager.updatePicture(picture);
                                            }

                                            percent += update_rate_step;
                                            if(displayProgressDialog)
                                                publishProgress(new String[]{"download_size", Integer.toString((int)percent)});
                                        }
                                    }
                                }
                            }
                        } finally {
                            LeadActivity.SyncPhotosController.UnblockSyncPhotos();
                        }
                    }
                }

                // Forced to 100 even when pictures were skipped, were null, or sync_pictures is
                // false.
                percent = 100;
                if(displayProgressDialog)
                    publishProgress(new String[]{"download_size", Integer.toString((int)percent)});


                LoggerFactory.obtainLogger(TAG).appendLog(activity, "Uploading Unsynched data done");
            }

            // Download stage; it runs whether or not anything was uploaded. Every exception here,
            // ServerAccessException included, becomes a result in the catches below, so the outer
            // 403 handler only sees errors from the upload stage.
            try {
                // Sync reg db

                LoggerFactory.obtainLogger(TAG).appendLog(activity, "Downloading reg db");

                if(displayProgressDialog)
                    publishProgress(new String[]{"message", activity.getString(R.string.task_synching_db_message)});

                // The check that follows reads the downloaded database from the temp file for this
                // token; the returned version becomes the success result.
                int new_version = NetworkClient.importDataBase(activity, deviceId, token, version, updateListener, this);

                // Safety Check
                DataBaseManager dbManager = new DataBaseManager();
                // A separate manager opens the temp file so it can be validated before the current
                // database file is overwritten.
                dbManager.attach(activity, IOUtils.getTempDbFile(activity, token), databaseKey);

                // Check if is valid
                if (dbManager.isDatabaseValid()) {

                    // Only the open manager of databaseKey counts, as for the upload above: the
                    // leads of another show's database are neither compared nor resent here.
                    int localLeads = 0;
                    if(ownDataBaseManager)
                        localLeads = dataBaseManager.getLeadsCount();

                    // check that the downloaded db has at least as many leads as the local one
                    if(dbManager.getLeadsCount() >= localLeads) {

                        File tempDB = IOUtils.getTempDbFile(activity, token);
                        File currentDB = IOUtils.getDbFile(activity, token);

                        // Overwrites the current database file, then removes the temp file. The
                        // streams are closed also when the copy fails.
                        try (FileInputStream fis = new FileInputStream(tempDB);
                             FileOutputStream fos = new FileOutputStream(currentDB)) {
                            IOUtils.copyFile(fis, fos);
                        }
                        // The temp file is removed only after the copy succeeds; a failed copy
                        // throws past this line and leaves the file in place.
                        tempDB.delete();

                        if(dataBaseManager != null){

                            // Re-saves the pictures read during the upload stage with server id
                            // -1, after the file copy; pictureCount is 0 when no upload stage ran,
                            // which skips this step.
                            if(!sync_pictures){

                                // update the list to set the unsynchronized ones
                                if(pictureCount > 0 && pictureList != null && pictureList.size() > 0){
                                    for(Picture picture: pictureList){
                                        if(picture != null) {
                                            picture.setServerId(-1);
                                            dataBaseManager.savePicture(picture);
                                        }
                                    }
                                }
                            }
                        }

                        // Success returns the version reported by importDataBase.
                        return new AsyncTaskResult<>(new_version);

                    } else {

                        // The downloaded db has fewer leads than the local one.

                        // if more than 2 minutes passed since the last download, this could be a database corruption issue:
                        // re-synch the leads
                        long lastDownloadTime = activity.getEventDownloadTime(token).getTime();
                        // Example: if the last download was 3 minutes ago, that time plus 2
                        // minutes is already past, so all leads are resent. If it was 1 minute
                        // ago, nothing is resent and code 406 is returned.
                        lastDownloadTime += 120000; // 2 min to the last synch

                        Date date = new Date();
                        date.setTime(lastDownloadTime);

                        Date now = Calendar.getInstance().getTime();
                        if (date.before(now)) {

                            // so get all the leads and try to re-synch them
                            List<Lead> list = dataBaseManager.getAllLeads();

                            // The resend uses getAllLeads rather than only the unsynced leads, and
                            // updateAllLeads with the returned time.
                            if (list != null && list.size() > 0) {
                                LoggerFactory.obtainLogger(TAG).appendLog(activity, "Re-Synching all leads; size: " + String.valueOf(list.size()));
                                long syncedTime = NetworkClient.saveLead(activity, deviceId, token, list, databaseKey);
                                dataBaseManager.updateAllLeads(syncedTime);
                                if(activity != null)
                                    activity.updateSyncedTime(token, syncedTime);
                            }

                            // Code 405 is returned even after a successful resend, so the caller
                            // always gets an error from this branch.
                            return new AsyncTaskResult<Integer>(new ServerAccessException(405));

                        }
                        else{

                            // Within two minutes of the last download, nothing is resent and the
                            // result is code 406.
                            return new AsyncTaskResult<Integer>(new ServerAccessException(406));

                        }
                    }

                } else {

                    // An invalid temp database also gives code 406 and leaves the current file
                    // untouched.
                    return new AsyncTaskResult<Integer>(new ServerAccessException(406));
                }

            } catch (IOException e) {
                // An IOException with a message is reported as code 404; one without a message is
                // passed on unchanged.
                if(e.getMessage() != null)
                    return new AsyncTaskResult<Integer>(new ServerAccessException(404));
                else
                    return new AsyncTaskResult<Integer>(e);
            } catch (Exception e) {
                return new AsyncTaskResult<Integer>(e);
            }

        } catch (ServerAccessException e){

            // a 403 while uploading still lets the db be downloaded
            if (e.getErrorCode() == 403){
                // Repeats the download stage above step for step, with the same codes, so a change
                // to one copy needs the same change in the other. pictureCount and pictureList
                // keep whatever the upload reached before the 403.
                try {
                    LoggerFactory.obtainLogger(TAG).appendLog(activity, "Downloading reg db");

                    if(displayProgressDialog)
                        publishProgress(new String[]{"message", activity.getString(R.string.task_synching_db_message)});


                    int new_version = NetworkClient.importDataBase(activity, deviceId, token, version, updateListener, this);

                    // Safety Check
                    DataBaseManager dbManager = new DataBaseManager();
                    dbManager.attach(activity, IOUtils.getTempDbFile(activity, token), databaseKey);

                    // Check if is valid
                    if (dbManager.isDatabaseValid()) {

                        int localLeads = 0;
                        if(ownDataBaseManager)
                            localLeads = dataBaseManager.getLeadsCount();

                        // check that the downloaded db has at least as many leads as the local one
                        if(dbManager.getLeadsCount() >= localLeads) {

                            File tempDB = IOUtils.getTempDbFile(activity, token);
                            File currentDB = IOUtils.getDbFile(activity, token);

                            try (FileInputStream fis = new FileInputStream(tempDB);
                                 FileOutputStream fos = new FileOutputStream(currentDB)) {
                                IOUtils.copyFile(fis, fos);
                            }
                            tempDB.delete();

                            if(dataBaseManager != null){

                                if(!sync_pictures){

                                    // update the list to set the unsynchronized ones
                                    if(pictureCount > 0 && pictureList != null && pictureList.size() > 0){
                                        for(Picture picture: pictureList){
                                            if(picture != null) {
                                                picture.setServerId(-1);
                                                dataBaseManager.savePicture(picture);
                                            }
                                        }
                                    }
                                }
                            }

                            return new AsyncTaskResult<>(new_version);

                        }
                        else {

                            // The downloaded db has fewer leads than the local one.

                            // if more than 2 minutes passed since the last download, this could be a database corruption issue:
                            // re-synch the leads
                            long lastDownloadTime = activity.getEventDownloadTime(token).getTime();
                            lastDownloadTime += 120000; // 2 min to the last synch

                            Date date = new Date();
                            date.setTime(lastDownloadTime);

                            Date now = Calendar.getInstance().getTime();
                            if (date.before(now)) {

                                // so get all the leads and try to re-synch them
                                List<Lead> list = dataBaseManager.getAllLeads();

                                if (list != null && list.size() > 0) {
                                    LoggerFactory.obtainLogger(TAG).appendLog(activity, "Re-Synching all leads; size: " + String.valueOf(list.size()));
                                    long syncedTime = NetworkClient.saveLead(activity, deviceId, token, list, databaseKey);
                                    dataBaseManager.updateAllLeads(syncedTime);
                                    if(activity != null)
                                        activity.updateSyncedTime(token, syncedTime);
                                }

                                return new AsyncTaskResult<Integer>(new ServerAccessException(405));

                            }
                            else{

                                return new AsyncTaskResult<Integer>(new ServerAccessException(406));
                            }
                        }
                    } else {

                        return new AsyncTaskResult<Integer>(new ServerAccessException(406));
                    }


                } catch (IOException finalException) {
                    if(finalException.getMessage() != null)
                        return new AsyncTaskResult<Integer>(new ServerAccessException(404));
                    else
                        return new AsyncTaskResult<Integer>(finalException);
                } catch (Exception finalException) {
                    return new AsyncTaskResult<Integer>(finalException);
                }

            } else {
                // Any other server code from the upload ends the task without a download.
                return new AsyncTaskResult<Integer>(e);
            }

        } catch (IOException e) {

            // IOExceptions from the upload stage follow the same 404 rule as those from the
            // download stage.
            if(e.getMessage() != null)
                return new AsyncTaskResult<Integer>(new ServerAccessException(404));
            else
                return new AsyncTaskResult<Integer>(e);

        } catch (Exception e) {
            return new AsyncTaskResult<Integer>(e);
        }

    }

    @Override
    protected void onProgressUpdate(String... values){
        super.onProgressUpdate(values);

        // Each published array holds a key and a value, and unknown keys are ignored. This class
        // publishes only when the dialog is on, so progress is set by then.
        if("download_size".equals(values[0])){
            updateProgress(values[1]);
        }
        else if("max_size".equals(values[0])){
            setMaxSize(values[1]);
        }
        else if("message".equals(values[0])){
            updateMessage(values[1]);
        }
    }

    /**
     * Values arrive as strings and are parsed with Integer.valueOf. The upload stage sets the max
     * to 100, and the download listener may replace it.
     */
    private void setMaxSize(String max_size){
        progress.setMax(Integer.valueOf(max_size));
    }

    private void updateProgress(String download_size){
        progress.setProgress(Integer.valueOf(download_size));
    }

    private void updateMessage(String message){
        progress.setMessage(message);
    }


    @Override
    protected void onPostExecute(AsyncTaskResult<Integer> result){
        super.onPostExecute(result);

        DismissProgressDialog();

        // Errors are checked first, so a failed result goes to onError even when cancellation was
        // also requested.
        if(result.getError() != null){

            if(result.getError() instanceof ServerAccessException){
                // Server errors are logged by code and others by message, before the Callback
                // receives the same exception.
                LoggerFactory.obtainLogger(TAG).appendLog(activity, "Synching database failed; error code: " + ((ServerAccessException)result.getError()).getErrorCode());
            }
            else {
                LoggerFactory.obtainLogger(TAG).appendLog(activity, "Synching database failed; message:" + result.getError().getMessage());
            }

            if(callback != null)
                callback.onError(result.getError());

        } else if(isCancelled()) {
            LoggerFactory.obtainLogger(TAG).appendLog(activity, "Synching database canceled");

            if(callback != null)
                callback.onCancel();

        } else {

            LoggerFactory.obtainLogger(TAG).appendLog(activity, "Synching database success, response: " + String.valueOf(result.getResult()));

            if(callback != null)
                callback.onSuccess(result.getResult());

        }
    }


    /**
     * A cancelled task gets this call instead of onPostExecute, so the dialog is dismissed and the
     * callback told here.
     */
    @Override
    protected void onCancelled(AsyncTaskResult<Integer> result){
        super.onCancelled(result);

        DismissProgressDialog();
        LoggerFactory.obtainLogger(TAG).appendLog(activity, "Synching database canceled");

        if(callback != null)
            callback.onCancel();
    }


    /**
     * Receives download progress during importDataBase; the anonymous implementation in
     * doInBackground forwards each call to the dialog or to the Callback.
     */
    public interface OnDownloadSizeListener {
        void onUpdateSize(int download_size);
        void onUpdateMaxSize(int max_size);
        void onUpdateMessage(String message);
    }

    /**
     * onMessageUpdate, onProgressMaxSize and onUpdateProgress are called only when the task runs
     * without a dialog. The other three are called on the UI thread from onPostExecute or
     * onCancelled.
     */
    public interface Callback {
        void onSuccess(int result);
        void onError(Exception error);
        void onCancel();
        void onMessageUpdate(String message);
        void onProgressMaxSize(int max_size);
        void onUpdateProgress(int download_size);
    }

}
