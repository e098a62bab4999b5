/*
 * Saves a device nickname in the local database and then sends it, with the device id and token,
 * to the server, off the UI thread. onPreExecute shows a non-cancelable spinner on the UI thread.
 * doInBackground does both writes and wraps any exception in an AsyncTaskResult. onPostExecute
 * then dismisses the spinner, logs the outcome and calls the optional callback. Because the local
 * save runs first, a server failure leaves the nickname already stored locally.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;

public class SaveShowProfileTask extends AsyncTask<String, Void, AsyncTaskResult<Void>> {
	
	private static final String TAG = "SaveShowProfileTask";
	
	/**
	 * Set by DisplayProgressDialog in onPreExecute and cleared by DismissProgressDialog in
	 * onPostExecute; it stays null if building the dialog threw.
	 */
	private ProgressDialog progress;
	
	private Activity activity;
	private AdditionalDataBaseHelper dbHelper;
	private Callback callback;
	
	public SaveShowProfileTask(Activity activity, AdditionalDataBaseHelper dbHelper, Callback callback){
		this.activity = activity;
		this.dbHelper = dbHelper;
		this.callback = callback;
	}
	
	public interface Callback{
		public void onSuccess();
		public void onError(Exception error);
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		DisplayProgressDialog(activity, activity.getString(R.string.task_save_profile_message), ProgressDialog.STYLE_SPINNER, false);
	}

	@Override
	protected AsyncTaskResult<Void> doInBackground(String... params) {
		
		try{
			// params must be device id, token and nickname, in that order. A shorter array throws
			// here and is returned as an error result.
			String deviceId = params[0];
			String token = params[1];
			String nickname = params[2];
			
			LoggerFactory.obtainLogger(TAG).appendLog(activity, "Save Show Profile; nickname: "+nickname);
			// save device nickname locally
			dbHelper.saveDeviceNickname(nickname, token);
			// send nickname to server
			NetworkClient.saveActivationData(activity, deviceId, token, nickname);
			
		}catch (Exception e) {
			return new AsyncTaskResult<Void>(e);
		}
		
		return new AsyncTaskResult<Void>();
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<Void> response){
		
		super.onPostExecute(response);
		
		DismissProgressDialog();
		
		// A non-null error means doInBackground caught an exception. Server errors are logged by
		// their error code and all others by message, and the callback receives that same
		// exception object.
		if (response.getError()!=null){
			if (response.getError() instanceof ServerAccessException)
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Save Show Profile failed; error code: "+((ServerAccessException)response.getError()).getErrorCode());
			else
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Save Show Profile failed; message:"+response.getError().getMessage());
			if (callback!=null) callback.onError(response.getError());
		}else{
			LoggerFactory.obtainLogger(TAG).appendLog(activity, "Save Show Profile success, response: "+response.getResult());
			if (callback!=null) callback.onSuccess();
		}		
	}
	
	/**
	 * STYLE_HORIZONTAL gives a bar starting at 0, and any other value gives a spinner; every
	 * caller here passes STYLE_SPINNER. Failures to build or show the dialog are ignored.
	 */
	private void DisplayProgressDialog(Activity activity, String text, int style, boolean canCancel){
		try{
			progress = new ProgressDialog(activity);
			
			if (style == ProgressDialog.STYLE_HORIZONTAL){
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setProgress(0);
			}else{
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			
			progress.setMessage(text);
			progress.setCancelable(canCancel);
			progress.show();
		}catch (Exception e) {
			
		}
	}
	
	/**
	 * Called even when no dialog was created; a null progress then throws inside the try and is
	 * ignored.
	 */
	private void DismissProgressDialog(){
		try{
			progress.dismiss();
			progress = null;
		}catch(Exception e){
			
		}
	}

}
