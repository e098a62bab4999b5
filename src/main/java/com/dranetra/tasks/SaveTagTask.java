/*
 * Writes one Tag through DataBaseManager on a background thread while a non-cancelable spinner is
 * shown. The tag is logged in onPreExecute and saved in doInBackground, and onPostExecute
 * dismisses the spinner and calls the optional callback. The callback has only a success hook, and
 * no exception from saveTag is caught in this class.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Tag;
import com.dranetra.logging.LoggerFactory;

public class SaveTagTask extends AsyncTask<Void, Void, Void> {
	
	private static final String TAG = "SaveTagTask";
	
	private ProgressDialog progress;

	private Tag tag;
	private DataBaseManager dbManager;
	
	private Activity activity;
	private Callback callback;
	
	public SaveTagTask(Activity activity, DataBaseManager manager, Tag tag, Callback callback){
		this.activity = activity;
		this.dbManager = manager;
		this.tag = tag;
		this.callback = callback;
	}
	
	public interface Callback{
		public void onSuccess();
	}
	
	@Override
	protected void onPreExecute(){
		// Runs on the UI thread before the save, so tag must be non-null here or toString throws
		// before any dialog is shown.
		LoggerFactory.obtainLogger(TAG).appendLog(activity, "Saving tag; tag: "+tag.toString());
		super.onPreExecute();
		DisplayProgressDialog(activity, activity.getString(R.string.task_save_tag_message), ProgressDialog.STYLE_SPINNER, false);
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		
		dbManager.saveTag(tag);
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void response){
		
		super.onPostExecute(response);
		
		DismissProgressDialog();
		
		// Reached only after saveTag has returned, so onSuccess means the call completed without
		// throwing.
		if (callback!=null) callback.onSuccess();
		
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
	 * If creating the dialog failed, progress is null; the resulting exception is caught and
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
