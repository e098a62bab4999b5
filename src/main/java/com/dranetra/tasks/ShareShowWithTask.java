/*
 * Links an account, given by name and email, to this device on the server, on a background thread
 * behind a non-cancelable spinner. doInBackground reads the four execute arguments, logs them and
 * calls NetworkClient.linkMaster, catching every exception into an AsyncTaskResult. onPostExecute
 * dismisses the spinner, logs success or failure and forwards it to the optional callback. No
 * network reachability check is made first, so an offline device fails with whatever linkMaster
 * throws.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.entities.Account;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;

public class ShareShowWithTask extends AsyncTask<String, Void, AsyncTaskResult<Void>> {
	
	private static final String TAG = "ShareShowWithTask";
	
	private ProgressDialog progress;
	
	private Activity activity;
	private Callback callback;
	
	public ShareShowWithTask(Activity activity, Callback callback){
		this.activity = activity;
		this.callback = callback;
	}
	
	public interface Callback{
		public void onSuccess();
		public void onError(Exception error);
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
		DisplayProgressDialog(activity, activity.getString(R.string.task_share_show_message), ProgressDialog.STYLE_SPINNER, false);
	}

	@Override
	protected AsyncTaskResult<Void> doInBackground(String... params) {
		
		try{
			
			// params must be device id, token, name and email. Any exception in this block,
			// including one from a short array, is returned as the error.
			String deviceId = params[0];
			String token = params[1];
			String name = params[2];
			String email = params[3];
			
			LoggerFactory.obtainLogger(TAG).appendLog(activity, "Linking Account; name: "+name+" email: "+email);
			
			// The name and email are wrapped in a new Account only for this call; the task keeps
			// nothing from it after the call returns.
			NetworkClient.linkMaster(activity, deviceId, token, new Account(name, email));
			
		}catch (Exception e) {
			
			return new AsyncTaskResult<Void>(e);
			
		}
		
		return new AsyncTaskResult<Void>();
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<Void> response){
		
		super.onPostExecute(response);
		
		DismissProgressDialog();
		
		// A ServerAccessException is logged by error code and any other error by message. The
		// callback receives the original exception, so it can tell them apart with instanceof.
		if (response.getError()!=null){
			if (response.getError() instanceof ServerAccessException)
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Linking Account failed; error code: "+((ServerAccessException)response.getError()).getErrorCode());
			else
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Linking Account failed; message:"+response.getError().getMessage());
			if (callback!=null) callback.onError(response.getError());
		}else{
			LoggerFactory.obtainLogger(TAG).appendLog(activity, "Linking Account success, response: "+response.getResult());
			if (callback!=null) callback.onSuccess();
		}		
	}
	
	/**
	 * STYLE_HORIZONTAL gives a bar and anything else a spinner. Failures while showing are
	 * ignored.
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
	 * A null progress throws inside the try and is ignored.
	 */
	private void DismissProgressDialog(){
		try{
			progress.dismiss();
			progress = null;
		}catch(Exception e){
			
		}
	}

}
