/*
 * Unhides a given list of tags in the local database behind a modal progress dialog, after
 * checking only that the network is reachable. onPreExecute logs and shows a non-cancelable
 * spinner. doInBackground reads the device id and token from its parameters, checks reachability
 * and hands back the constructor's list, or null for an empty list. onPostExecute runs on the UI
 * thread: it dismisses the dialog, writes each tag through the database manager and then notifies
 * the callback.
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
import com.dranetra.utils.NetworkHelper;

import java.util.List;

/**
 * Unhide tags background task. Checks network reachability and then updates the local DB with the
 * state of the given tags
 */
public class UnhideTagsTask extends AsyncTask<String, Void, AsyncTaskResult<List<Tag>>> {
	
	private static final String TAG = "UnHideTagTask";
	
	/**
	 * onError receives the exception carried by the result; onSuccess may receive null when the
	 * given list was null or empty.
	 */
	public interface Callback {
		void onSuccess(List<Tag> tagList);
		void onError(Exception error);
	}

	private final Activity activity;
	private final DataBaseManager dataBaseManager;
	private String deviceId;
	private String token;
	private List<Tag> tagList;
	private ProgressDialog progress;
	private final Callback callback;

	public UnhideTagsTask(Activity activity, DataBaseManager dataBaseManager, List<Tag> tagList, Callback callback) {
		this.activity = activity;
		this.dataBaseManager = dataBaseManager;
		this.tagList = tagList;
		this.callback = callback;
	}

	/**
	 * Any exception from dismiss is swallowed, including the one thrown when progress is null
	 * because the dialog was never built, so onPostExecute still reaches the callbacks.
	 */
	private void DismissProgressDialog() {
		try {
			progress.dismiss();
			progress = null;
		} catch (Exception ex) {
		}
	}
	private void DisplayProgressDialog(Activity context, String message, int style, boolean cancelable) {

		// Failures while building or showing the dialog are swallowed, so the task runs on with no
		// dialog visible.
		try {
			// Create a new progress dialog
			progress = new ProgressDialog(context);
			
			// Set the progress dialog to display a horizontal progress bar
			if (style == ProgressDialog.STYLE_HORIZONTAL) {
				
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setProgress(0);
				
			} else {
				
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				
			}
			
			progress.setMessage(message);
			progress.setCancelable(cancelable);
	
			// Display the progress dialog
			progress.show();
			
		} catch (Exception e) {
		}
	}
	
	@Override
    protected void onPreExecute() {
		LoggerFactory.obtainLogger(TAG).appendLog(activity, "Unhiding tags");
		super.onPreExecute();
		DisplayProgressDialog(activity, activity.getString(R.string.task_unhide_tags_message), ProgressDialog.STYLE_SPINNER, false);
    }
	
	@Override
	protected AsyncTaskResult<List<Tag>> doInBackground(String... params) {
		// params must hold at least two entries, device id then token; these reads sit outside the
		// try block.
		this.deviceId = params[0];
		this.token = params[1];
		
		// When the network is unreachable, the result carries a new ServerAccessException, which
		// onPostExecute logs by error code and passes to onError.
		boolean networkConnected = NetworkHelper.isNetworkReachable(activity);
		if(!networkConnected) {
			return new AsyncTaskResult<List<Tag>>(new ServerAccessException());
		}
		
		try {

			List<Tag> toUnHideTagChunks = null;
			
			// An empty list maps to null, so it ends in onSuccess(null) with no database writes.
			if(tagList !=null && tagList.size() > 0) toUnHideTagChunks = tagList;

            return new AsyncTaskResult<List<Tag>>(toUnHideTagChunks);
			
		} catch (Exception e) {

			return new AsyncTaskResult<List<Tag>>(e);
		}
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<List<Tag>> result) {

		super.onPostExecute(result);
		
		DismissProgressDialog();

		if (result.getError() != null) {
			
			if(result.getError() instanceof ServerAccessException) { 
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Unhiding tags failed; error code: " + ((ServerAccessException)result.getError()).getErrorCode());
			} else {
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Unhiding tags failed; message:" + result.getError().getMessage());
			}
			if(callback!=null) {
				callback.onError(result.getError());
    		}
		} else {
			
			// The database writes happen here on the UI thread, and only when there is a result
			// and a manager; onSuccess is still called when either is missing.
			if (result.getResult() != null && dataBaseManager != null) {
				
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Unhiding tags success, reponse: " + result.getResult());
				
				// One unhideTag call is made per tag, in list order.
				for (Tag tag : result.getResult()) {					
			    	dataBaseManager.unhideTag(tag);			    
				}
			} 
			
	    	if(callback!=null) {
	    		callback.onSuccess(result.getResult());
	    	}
		}
	}
}
