/*
 * Locates a just-taken photo in the background while a non-cancelable spinner is shown, then
 * records it on the UI thread. doInBackground asks MediaUtils.checkLastImageFile for a path and
 * turns an IOException into null. onPostExecute dismisses the dialog. A non-null path is then
 * logged, saved as a Picture tied to scanCode and passed to onSuccess; null leads to onError.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Picture;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.MediaUtils;

import java.io.IOException;

public class SavePhotoTask extends AsyncTask<Void, Void, String> {

    public static final String TAG = "SavePhotoTask";

    private Activity activity;
    /**
     * Stored with every Picture this task saves, linking the photo to that code.
     */
    private String scanCode;

    private SavePhotoTask.Callback callback;
    /**
     * Used only in onPostExecute, so the database write happens on the UI thread.
     */
    private DataBaseManager dbManager;

    private ProgressDialog progress;

    public SavePhotoTask(Activity activity, String scanCode, DataBaseManager dbManager, SavePhotoTask.Callback callback) {
        this.activity = activity;
        this.scanCode = scanCode;
        this.dbManager = dbManager;
        this.callback = callback;
    }

    private void DismissProgressDialog()
    {
        try {
            progress.dismiss();
            progress = null;
        } catch (Exception e) {
            //ignore
        }
    }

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
        super.onPreExecute();
        DisplayProgressDialog(activity, activity.getString(R.string.task_save_photo_message), ProgressDialog.STYLE_SPINNER, false);
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            return MediaUtils.checkLastImageFile(activity);
        } catch (IOException e) {
            // An IOException is reduced to null, so its details never reach the callback.
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        DismissProgressDialog();

        // A null returned directly by checkLastImageFile is treated the same as an IOException and
        // goes to onError.
        if (result != null) {
            LoggerFactory.obtainLogger(TAG).appendLog(activity, "Saving photo success; path: " + result);

            // Saved before the callback runs, so onSuccess can rely on the Picture already being
            // stored.
            dbManager.savePicture(new Picture(scanCode, -1, result));

            if (callback != null) {
                callback.onSuccess(result);
            }
        }
        else {
            LoggerFactory.obtainLogger(TAG).appendLog(activity, "Saving photo failed");

            if (callback != null) {
                callback.onError();
            }
        }
    }

    /**
     * onSuccess receives the photo path that was just saved; onError carries no details.
     */
    public interface Callback {
        void onSuccess(String mCurrentPhotoPath);
        void onError();
    }

}
