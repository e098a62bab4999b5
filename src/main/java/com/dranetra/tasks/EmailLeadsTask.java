/*
 * Asks the server to email the leads of one event, with a BCC address and attachment settings,
 * while a non-cancelable spinner is shown. doInBackground first checks that the network is
 * reachable, then calls NetworkClient.saveLeadsFile and wraps any IOException or
 * ServerAccessException in an AsyncTaskResult; an empty result means success. onPostExecute logs
 * the outcome and routes a socket timeout to onTimeout, other errors to onError and success to
 * onSuccess.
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
import java.net.SocketTimeoutException;

public class EmailLeadsTask extends AsyncTask<String, Void, AsyncTaskResult<Void>>{

	private static final String TAG = "EmailLeadsTask";
	private ProgressDialog progress;
	private Activity activity;
	private Callback callback;
	
	public interface Callback {
		void onSuccess();
		void onError(Exception e);
		void onTimeout();
	}

	public EmailLeadsTask(Activity activity, Callback callback) {
		this.activity = activity;
		this.callback = callback;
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
    	LoggerFactory.obtainLogger(TAG).appendLog(activity, "Emailing leads");
        super.onPreExecute();
        DisplayProgressDialog(activity, activity.getString(R.string.task_email_leads_message), ProgressDialog.STYLE_SPINNER, false);
    }
    
	@Override
	protected AsyncTaskResult<Void> doInBackground(String... params) {
		// execute must be given seven strings in this order: device id, registration code, event
		// id, BCC address and the three attachment values; fewer make this method throw before any
		// request is sent.
		String deviceId = params[0];
		String regCode = params[1];
		String eventId = params[2];
		String bccEmail = params[3];
		String attLeadInfo = params[4];
		String attLeadComments = params[5];
		String attAudioComments = params[6];
		// With no network the request is not attempted and a ServerAccessException built without
		// arguments is reported, so callers get onError rather than onTimeout.
		if (NetworkHelper.isNetworkReachable(activity)) {
			try {
				NetworkClient.saveLeadsFile(activity, eventId, bccEmail, attLeadInfo, attLeadComments, attAudioComments, deviceId, regCode);
			} catch (IOException e) {
				// SocketTimeoutException is a subclass of IOException, so a timed-out request
				// lands here and is told apart later in onPostExecute.
				return new AsyncTaskResult<Void>(e);
			} catch (ServerAccessException e) {
				return new AsyncTaskResult<Void>(e);
			}
		} else {
			return new AsyncTaskResult<Void>(new ServerAccessException());
		}
		return new AsyncTaskResult<Void>();
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<Void> result) {
		super.onPostExecute(result);
		DismissProgressDialog();
		if (result.getError() != null) {
       	  if (result.getError() instanceof ServerAccessException) {
       		LoggerFactory.obtainLogger(TAG).appendLog(activity, "Emailing leads failed; error code: " + ((ServerAccessException)result.getError()).getErrorCode());
         } else if (result.getError() instanceof SocketTimeoutException) {
          	LoggerFactory.obtainLogger(TAG).appendLog(activity, "Emailing leads timed out");
         } else {
       		  LoggerFactory.obtainLogger(TAG).appendLog(activity, "Emailing leads failed; message:" + result.getError().getMessage());
       	  }
       	  if (callback != null) {
       		// The timeout check is repeated because the logging branch above only picks a message;
       		// the callback still has to be chosen separately.
       		if (result.getError() instanceof SocketTimeoutException) {
       		  callback.onTimeout();
			} else {
				callback.onError(result.getError());
  		      }
  		}
	    } else {
		  if (callback != null) {
			callback.onSuccess();
	      }
	    }
	}

}
