/*
 * Downloads one event image off the UI thread and reports it through a callback, like the
 * active-event logo task but with an extra token. doInBackground calls NetworkClient.getEventImage
 * with the device id, token and type and wraps the bitmap or any exception in an AsyncTaskResult.
 * onPostExecute hides the optional progress bar and then calls onError or onSuccess.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.dranetra.ETApplication;
import com.dranetra.network.NetworkClient;

public class EventLogoDownloaderTask extends AsyncTask<String, Void, AsyncTaskResult<ETApplication.BitmapHelper>>{

	private ProgressBar progressBar;
	private Activity activity;
	private Callback callback;
	private String deviceId, token, type;
	
	public interface Callback {
		void onSuccess(ETApplication.BitmapHelper result);
		void onError(Exception e);
	}
	
	public EventLogoDownloaderTask(Activity activity, ProgressBar progressBar, Callback callback) {
		this.activity = activity;
		this.progressBar = progressBar;
		this.callback =callback;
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
			// Parameters must come as device id, token and image type; a missing one throws inside
			// the try and reaches the callback through onError.
			deviceId = params[0];
			token = params[1];
			type = params[2];
			ETApplication.BitmapHelper bitmap = NetworkClient.getEventImage(activity, false, deviceId, token, type );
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
