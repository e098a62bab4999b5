/*
 * Sends a list of leads to the server in one call and, on success, marks local leads as synced and
 * stores the returned sync time. onPreExecute logs the list size and, if asked, shows a spinner.
 * doInBackground checks the network and calls NetworkClient.saveLead with the device id, token and
 * aes from the execute arguments. onPostExecute applies the local updates on the UI thread and
 * then calls the optional callback. Errors, including having no network, skip all local updates.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Lead;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.NetworkHelper;

import java.util.List;

public class SyncLeadsTask extends AsyncTask<String, Void, AsyncTaskResult<Long>> {
	
	private static final String TAG = "SyncLeadsTask";
	
	private ProgressDialog progress;
	
	private final DataBaseManager dataBaseManager;
	private final AdditionalDataBaseHelper additionalDataBaseHelper;
	private final List<Lead> leadList;
	
	private Activity activity;
	private Callback callback;
	
	private String deviceId;
	/**
	 * token is kept as a field because onPostExecute passes it again to updateSyncedTime; aes is
	 * used only by saveLead.
	 */
	private String token, aes;

	/**
	 * When false, no dialog is created, and the DismissProgressDialog call in onPostExecute, which
	 * always runs, meets a null progress that its try ignores.
	 */
	private boolean displayProgressDialog;
	
	public SyncLeadsTask(Activity activity, DataBaseManager dataBaseManager, AdditionalDataBaseHelper additionalDataBaseHelper, List<Lead> leads, Callback callback, boolean displayProgressDialog){
		this.activity = activity;
		this.leadList = leads;
		this.dataBaseManager = dataBaseManager;
		this.additionalDataBaseHelper = additionalDataBaseHelper;
		this.callback = callback;
		this.displayProgressDialog = displayProgressDialog;
	}
	
	public interface Callback{
		public void onSuccess();
		public void onError(Exception error);
	}
	
	@Override
	protected void onPreExecute(){
		LoggerFactory.obtainLogger(TAG).appendLog(activity, "Synching leads; size: "+String.valueOf(leadList!=null ? leadList.size() : 0));
		super.onPreExecute();
		if (displayProgressDialog)
			DisplayProgressDialog(activity, activity.getString(R.string.task_synching_leads_message), ProgressDialog.STYLE_SPINNER, false);
	}

	@Override
	protected AsyncTaskResult<Long> doInBackground(String... params) {
		
		deviceId = params[0];		
		token = params[1];
		aes = params[2];
		
		if (NetworkHelper.isNetworkReachable(activity)){
			
			// Stays 0 when the list is null or empty, so the task reports success without any
			// server call; for example, an empty list gives a result of 0.
			long syncedTime = 0;
			
			try{
			
				if (leadList!=null && leadList.size()>0) 
					syncedTime = NetworkClient.saveLead(activity, deviceId, token, leadList, aes);
				
			}catch (Exception e){				
				return new AsyncTaskResult<Long>(e);
			}
			
			return new AsyncTaskResult<Long>(syncedTime);
			
		}else{
			
			// With no reachable network, the error is a ServerAccessException, so onPostExecute
			// logs it by error code.
			return new AsyncTaskResult<Long>(new ServerAccessException());
		}
		
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<Long> response){
		
		super.onPostExecute(response);
		
		DismissProgressDialog();
		
		if (response.getError()!=null){
			if (response.getError() instanceof ServerAccessException)
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Synching leads failed; error code: "+((ServerAccessException)response.getError()).getErrorCode());
			else
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Synching leads failed; message:"+response.getError().getMessage());
			if (callback!=null) callback.onError(response.getError());
		}else{
			
			// With a null or empty list, the local updates are skipped even though the result is a
			// success, so a 0 time is never written; onSuccess is still called below.
			if (dataBaseManager!=null && leadList!=null && leadList.size()>0){
				
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Synching leads success, response: "+response.getResult());
				
				// Both updates below use this one value, so the lead rows and the stored sync time
				// record the same server time.
				long syncedTime = response.getResult();
				// local database must be updated, to register the submitted leads as being synced
				dataBaseManager.updateUnsynchedLeads(syncedTime);
				// save synced time
				additionalDataBaseHelper.updateSyncedTime(token, syncedTime);
			}
			if (callback!=null) callback.onSuccess();
		}
		
	}
	
	/**
	 * STYLE_HORIZONTAL gives a horizontal bar and anything else a spinner. Failures while showing are
	 * ignored.
	 */
	private void DisplayProgressDialog(Activity activity, String text, int style, boolean canCancel){
		try{
			progress = new ProgressDialog(activity);
			
			if (style==ProgressDialog.STYLE_HORIZONTAL){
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
	 * With the dialog disabled or never created, progress is null here; the exception is caught
	 * and ignored.
	 */
	private void DismissProgressDialog(){
		try{
			progress.dismiss();
			progress = null;
		}catch(Exception e){
			
		}
	}

}
