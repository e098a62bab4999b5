/*
 * Runs the upload on a background thread between a spinner shown in onPreExecute and dismissed in
 * onPostExecute. doInBackground turns each outcome into an AsyncTaskResult: an empty one on
 * success, one carrying the IOException or ServerAccessException from the upload, or a new
 * ServerAccessException when no network is reachable. onPostExecute therefore only has to check
 * getError to choose the callback method.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.NetworkHelper;

import java.io.IOException;

/**
 * Uploads the app log, the leads log and a database copy when the network is reachable. Success or
 * failure goes to an optional callback.
 */
public class SendDebugInfoTask extends AsyncTask<String, Void, AsyncTaskResult<Void>> {
	
	private static final String TAG = "SendDebugInfoTask";
	
	private ProgressDialog progress;
	
	private Activity activity;
	private Callback callback;
	
	public SendDebugInfoTask(Activity activity, Callback callback){
		this.activity = activity;
		this.callback = callback;
	}
	
	public interface Callback{
		public void onSuccess();
		public void onError(Exception error);
	}
	
	@Override
	protected void onPreExecute(){
		LoggerFactory.obtainLogger(TAG).appendLog(activity, "Sending debug info");
		super.onPreExecute();
		DisplayProgressDialog(activity, activity.getString(R.string.task_send_debug_info_message), ProgressDialog.STYLE_SPINNER, false);
	}

	@Override
	protected AsyncTaskResult<Void> doInBackground(String... params) {
		
		// params must hold eight strings in this order: device id, token, then the path and name of
		// each of the three files.
		String deviceId = params[0];		
		String token = params[1];
		String logFilePath = params[2];
		String logFileName = params[3];
		String leadsLogFilePath = params[4];
		String leadsLogFileName = params[5];
		String dbFilePath = params[6];
		String dbFileName = params[7];
		
		// Checked before any upload, so an offline device fails at once with a
		// ServerAccessException instead of an IO error. onPostExecute then logs it by error code,
		// the same way as a server refusal.
		if (NetworkHelper.isNetworkReachable(activity)){
			try{		
				
				NetworkClient.saveDebugInfo(activity, logFilePath, logFileName, leadsLogFilePath, leadsLogFileName, dbFilePath, dbFileName, deviceId, token);
				
			}catch (IOException e) {
				
				// Both caught types are wrapped the same way; any other exception type thrown by
				// saveDebugInfo is not caught here.
				return new AsyncTaskResult<Void>(e);
				
			}catch (ServerAccessException e){
				
				return new AsyncTaskResult<Void>(e);
				
			}
		}else{
			return new AsyncTaskResult<Void>(new ServerAccessException());
		}
		
		return new AsyncTaskResult<Void>();
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<Void> response){
		
		super.onPostExecute(response);
		
		DismissProgressDialog();
		
		// Server errors, including the no-network case, are logged by error code and others by
		// message. On success nothing is logged beyond the start message from onPreExecute.
		if (response.getError()!=null){
			if (response.getError() instanceof ServerAccessException)
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Sending debug info failed; error code: "+((ServerAccessException)response.getError()).getErrorCode());
			else
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Sending debug info failed; message:"+response.getError().getMessage());
			if (callback!=null) callback.onError(response.getError());
		}else{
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
