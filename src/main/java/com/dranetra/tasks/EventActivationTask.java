/*
 * Activates a registration code with the server and returns the resulting Event, then, as a side
 * step, fetches the contractor logo and stores it on the application object. doInBackground wraps
 * the event, or the first exception from activation, in an AsyncTaskResult. onPostExecute closes
 * the dialog, logs the outcome (with the server error code when there is one) and calls onSuccess
 * or onError. The spinner is shown only when the constructor's flag asks for it.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.entities.Event;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;

public class EventActivationTask extends AsyncTask<String, String, AsyncTaskResult<Event>>{

	private static final String TAG = "EventActivationTask";
	private ProgressDialog progress;
	private Activity activity;
	private Callback callback;
	/**
	 * Set once in the constructor; when false no dialog is created, and the dismiss call in
	 * onPostExecute has no visible effect because its exception is swallowed.
	 */
	private boolean displayProgressDialog;
	private String deviceId, regCode;
	
	public interface Callback {
		void onSuccess(Event event);
		void onError(Exception e);
	}
	
	public EventActivationTask(final Activity activity, Callback callback, boolean displayProgressDialog) {
		this.activity = activity;
		this.callback = callback;
		this.displayProgressDialog = displayProgressDialog;
	}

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
        super.onPreExecute();
        if (displayProgressDialog) {
        	DisplayProgressDialog(activity, activity.getString(R.string.task_event_activation_message), ProgressDialog.STYLE_SPINNER, false);
		}
    }
    
	@Override
	protected AsyncTaskResult<Event> doInBackground(String... params) {
		try {
			// params[0] is the device id and params[1] the registration code; both are kept in
			// fields.
			deviceId = params[0];
			regCode = params[1];
			LoggerFactory.obtainLogger(TAG).appendLog(activity, "Activating regCode; regCode: " + regCode);
			Event event = NetworkClient.activateEvent(activity, deviceId, regCode);
			// The logo fetch has its own catch, so any failure there is ignored and activation
			// still succeeds with the event already obtained.
			try {
				// image type 2: contractor logo
				ETApplication.BitmapHelper bitmapHelper = NetworkClient.getActiveEventImage(activity, false, deviceId, String.valueOf(2));
				// The logo is stored from this worker thread, not the UI thread; a null helper
				// leaves any stored logo unchanged.
				if (bitmapHelper != null) {
					((ETApplication)activity.getApplication()).setContractorLogo(new BitmapDrawable(activity.getResources(), bitmapHelper.getBitmap()));
				}
			} catch (Exception ex) {}
			return new AsyncTaskResult<Event>(event);
		} catch (Exception e) {
			return new AsyncTaskResult<Event>(e);
		}
	}

	@Override
	protected void onProgressUpdate(String... progressMessage) {
		super.onProgressUpdate(progressMessage);
		// Only the first message is shown; this runs when publishProgress is called, which nothing
		// in this class does.
		progress.setMessage(progressMessage[0]);
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<Event> result) {
		super.onPostExecute(result);
		DismissProgressDialog();
        if (result.getError() != null) {
        	if (result.getError() instanceof ServerAccessException) {
        		LoggerFactory.obtainLogger(TAG).appendLog(activity, "Event activation failed; error code: " + ((ServerAccessException)result.getError()).getErrorCode());
	        } else {
	      		  LoggerFactory.obtainLogger(TAG).appendLog(activity, "Event activation failed; message:" + result.getError().getMessage());
	      	  }
        	if (callback != null) {
    			callback.onError(result.getError());
    		}
		} else {
	    	Event event = result.getResult();
	    	LoggerFactory.obtainLogger(TAG).appendLog(activity, "Event activation success, response: " + event);
	       	if (callback != null) {
	       		callback.onSuccess(event);
			}
		}
	}

}
