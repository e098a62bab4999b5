/*
 * Searches the local database for leads matching a text pattern, capped at a limit set in the
 * constructor, while a spinner is shown. The pattern arrives as the first execute argument and is
 * kept in a field. The result list goes to the callback's onSuccess on the UI thread. There is no
 * error hook, so a failed search is reported as an empty list.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Lead;

import java.util.ArrayList;
import java.util.List;

public class SearchLeadsTask extends AsyncTask<String, Void, List<Lead>> {
	
	private ProgressDialog progress;
	
	private DataBaseManager dbManager;
	
	private Activity activity;
	
	/**
	 * Passed unchanged to searchLeadsByPattern as the maximum number of leads to return.
	 */
	private int leadLimit;
	private String pattern;
	
	private Callback callback;
	
	public SearchLeadsTask(Activity activity, DataBaseManager dbManager, int leadLimit, Callback callback){
		this.activity = activity;
		this.dbManager = dbManager;
		this.leadLimit = leadLimit;
		this.callback = callback;
	}
	
	public interface Callback{
		public void onSuccess(List<Lead> leadList);
	}
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();		
		DisplayProgressDialog(activity, activity.getString(R.string.task_search_leads_message), ProgressDialog.STYLE_SPINNER, false);
	}

	@Override
	protected List<Lead> doInBackground(String... params) {
		
		// Read outside the try, so executing with no arguments throws here rather than yielding an
		// empty list.
		pattern = params[0];
		
		// Pre-filled with an empty list so the caller still receives a list if the search throws;
		// for example, a database error gives onSuccess with a list of size 0.
		List<Lead> leadList = new ArrayList<Lead>();
		try{
			leadList = dbManager.searchLeadsByPattern(pattern, leadLimit);			
			
		}catch (Exception e) {
			
		}
		
		return leadList;
	}
	
	@Override
	protected void onPostExecute(List<Lead> response){
		
		super.onPostExecute(response);
		
		DismissProgressDialog();
		
		if (callback!=null) callback.onSuccess(response);
		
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
	 * A null progress, left when the dialog could not be created, throws inside the try and is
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
