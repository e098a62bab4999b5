/*
 * Deletes one lead picture on the server and, once the server confirms, from the local database
 * and disk, while a non-cancelable spinner is shown. The picture field carries the outcome:
 * doInBackground leaves it set on success and clears it to null when the server refuses or
 * anything throws. onPostExecute reads that field rather than its argument to pick onSuccess or
 * onError.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Picture;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;

import java.io.File;

public class DeletePhotoTask extends AsyncTask<String, Void, Picture>{

	public static final String TAG = "DeletePhotoTask";
	private ProgressDialog progress;
	private Activity activity;
	private Callback callback;
	private Picture picture;
	private DataBaseManager dbManager;
	
	public interface Callback {
		void onSuccess(Picture picture);
		void onError();
	}

	public DeletePhotoTask(Activity activity, Picture picture, DataBaseManager dbManager, Callback callback) {
		this.activity = activity;
		this.picture = picture;
		this.dbManager = dbManager;
		this.callback = callback;
	}
	
	/**
	 * Any exception is swallowed, so this can be called even when no dialog was created.
	 */
	private void DismissProgressDialog() {
        try {
            progress.dismiss();
            progress = null;
        } catch (Exception e) {
        }
    }
	
    private void DisplayProgressDialog(Activity act, String message, int style, boolean cancelable) {
        try {
            progress = new ProgressDialog(act);
            if (style == ProgressDialog.STYLE_HORIZONTAL) {
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setProgress(0);
            } else {
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            progress.setMessage(message);
            progress.setCancelable(cancelable);
            progress.show();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPreExecute() {
    	// Runs on the UI thread before the background work; the log line dereferences picture, so
    	// the constructor must be given a non-null picture.
    	LoggerFactory.obtainLogger(TAG).appendLog(activity, "Deleting photo; id: " + picture.getId() + " server id: " + picture.getServerId());
        super.onPreExecute();
        DisplayProgressDialog(activity, activity.getString(R.string.task_delete_photo_message), ProgressDialog.STYLE_SPINNER, false);
    }
    
	@Override
	protected Picture doInBackground(String... params) {
		// execute must be given the device id first and the registration code second.
		String deviceId = params[0];
		String regCode = params[1];
		if (picture != null) {
			boolean success = false;
			try {
				success = NetworkClient.deleteLeadImage(activity, deviceId, regCode, picture);
				// Local cleanup runs only after the server confirms deletion, so a refused request
				// leaves the database row and the file in place.
				if (success) {
					//delete from DB
					dbManager.deletePicture(picture);
					//delete local file if exists
					File updateImgFile = new File(picture.getPic());
					// The return value of delete is ignored, so a missing local file does not turn
					// the outcome into an error.
					updateImgFile.delete();
				} else {
					picture = null;
				}
			} catch (Exception e) {
				picture = null;
			}
		}
		return picture;
	}

	@Override
	protected void onPostExecute(Picture result) {
		super.onPostExecute(result);
		DismissProgressDialog();
        if (picture != null) {
        	LoggerFactory.obtainLogger(TAG).appendLog(activity, "Deleting photo success");
      	  if (callback != null) {
  			callback.onSuccess(picture);
  		}
        } else {
        	LoggerFactory.obtainLogger(TAG).appendLog(activity, "Deleting photo failure");
      	  if (callback != null) {
  			callback.onError();
  		}
        }
	}

}
