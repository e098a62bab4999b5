/*
 * Fetches an image for the active event off the UI thread and hands it to a caller-supplied
 * callback. doInBackground passes the device id and image type to
 * NetworkClient.getActiveEventImage and wraps either the bitmap or any thrown exception in an
 * AsyncTaskResult. onPostExecute unwraps that result on the UI thread to choose onError or
 * onSuccess. The optional progress bar is shown before the request and hidden afterwards, whatever
 * the outcome.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.dranetra.ETApplication;
import com.dranetra.network.NetworkClient;

public class ContractorLogoDownloaderTask extends AsyncTask<String, Void, AsyncTaskResult<ETApplication.BitmapHelper>>{

	private ProgressBar progressBar;
	private Activity activity;
	private Callback callback;
	private String deviceId, type;
	
	public interface Callback {
		void onSuccess(ETApplication.BitmapHelper result);
		void onError(Exception e);
	}
	
	public ContractorLogoDownloaderTask(Activity activity, ProgressBar progressBar, Callback callback) {
		this.activity = activity;
		this.progressBar = progressBar;
		this.callback = callback;
	}
	
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressBar != null) {
        	progressBar.setVisibility(View.VISIBLE);
		}
    }
	
	@Override
	protected AsyncTaskResult<ETApplication.BitmapHelper> doInBackground(String... params) {
		try {
			// params[0] is the device id and params[1] the image type; fewer than two parameters
			// throw inside the try and are reported through onError.
			deviceId = params[0];
			type = params[1];
			ETApplication.BitmapHelper bitmap = NetworkClient.getActiveEventImage(activity, false, deviceId, type);
			return new AsyncTaskResult<ETApplication.BitmapHelper>(bitmap);
		} catch (Exception e) {
			return new AsyncTaskResult<ETApplication.BitmapHelper>(e);
		}
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<ETApplication.BitmapHelper> result) {
		super.onPostExecute(result);
        if (progressBar != null) {
        	progressBar.setVisibility(View.GONE);
		}
       if (result.getError() != null) {
        	if (callback != null) {
        		callback.onError(result.getError());
			}
		} else {
	       	if (callback != null) {
	       		callback.onSuccess(result.getResult());
			}
		}
	}

}
