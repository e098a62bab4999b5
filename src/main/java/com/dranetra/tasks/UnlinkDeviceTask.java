/*
 * Unlinks the device from one show or from all shows on the server, then removes the matching
 * local data, all behind a modal progress dialog. onPreExecute shows a spinner with fixed text.
 * doInBackground publishes a replacement message that onProgressUpdate routes to the dialog, calls
 * NetworkClient.unlinkDevice and, only on a true response, deletes either the additional database
 * file (all shows) or the single event for the token. onPostExecute dismisses the dialog, logs and
 * reports to the callback.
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

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

/**
 * Class UnlinkDeviceTask unlinks device from one show or all shows on the server.
 * On success deletes the event locally, or the whole additional database file for all shows
 */
public class UnlinkDeviceTask extends AsyncTask<String, String, AsyncTaskResult<Boolean>> {

	private static final String TAG = "UnlinkDeviceTask";
	
	/**
	 * A false server response arrives through onSuccess(false); onError receives only the
	 * exceptions that doInBackground caught.
	 */
	public interface Callback {
		void onSuccess(boolean result);
		void onError(Exception error);
	}
	
    private Activity activity;
    private AdditionalDataBaseHelper additionalDbHelper;
    private String deviceId;
    private String eventToken;
    /**
     * allShows selects the local cleanup after a true response: deleting the whole database file,
     * or deleting one event.
     */
    private boolean allShows;
    private ProgressDialog progress;

    private Callback callback;
    
    public UnlinkDeviceTask(Activity activity, AdditionalDataBaseHelper additionalDbHelper, boolean allShows, Callback callback) {
        this.activity = activity;
        this.additionalDbHelper = additionalDbHelper;
        this.allShows = allShows;
        this.callback = callback;
    }

    /**
     * Any exception, including a null progress, is swallowed so that the callbacks still run.
     */
    private void DismissProgressDialog() {
		try {
			progress.dismiss();
			progress = null;
		} catch (Exception ex) {
		}
	}
	private void DisplayProgressDialog(Activity context, String message, int style, boolean cancelable) {

		try {
			// Create a new progress dialog
			progress = new ProgressDialog(context);
			
			// Set the progress dialog to display a horizontal progress bar
			if (style == ProgressDialog.STYLE_HORIZONTAL) {
				
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setProgress(0);
				
			} else {
				
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				
			}
			
			progress.setMessage(message);
			progress.setCancelable(cancelable);
	
			// Display the progress dialog
			progress.show();
			
		} catch (Exception e) {
		}
	}
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        
        // This text is replaced by the string resource once doInBackground publishes its progress.
        DisplayProgressDialog(activity, "Connecting to server...", ProgressDialog.STYLE_SPINNER, false);
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(String... args) {
    	
        // args must hold device id then event token; these reads sit outside the try block.
        this.deviceId = args[0];
        this.eventToken = args[1];
        
        try {
        	
        	// The flag changes only the log line; both modes send the same device id and token to
        	// the server.
        	if(allShows) 
        		LoggerFactory.obtainLogger(TAG).appendLog(activity, "Unlinking device from all shows");
			else 
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Unlinking device from eventToken: " + eventToken);
			
        	// The first value is a kind tag and the second the text; onProgressUpdate delivers it
        	// to the dialog on the UI thread.
        	publishProgress("message", activity.getString(R.string.task_unlink_device_message));
        	
            // IOException, ServerAccessException and JSONException from this call or the cleanup
            // below each become an error result.
            boolean response = NetworkClient.unlinkDevice(activity, deviceId, eventToken);
            
            // Local data is changed only after a true response; a false response leaves it
            // untouched and is still returned as a result.
            if(response) {
            	if(allShows) {            	
            		String dbPath = additionalDbHelper.getDbPath();
            		
                	File fileDb = new File(dbPath);
                	// delete the existing file
        			if (fileDb.exists()) {
        				fileDb.delete();
        			}
            	} else {
            		// The event is removed by the same token that was sent to the server.
            		additionalDbHelper.deleteEvent(eventToken);
            	}
            }

            return new AsyncTaskResult<Boolean>(response);
        } catch (IOException e) {
            return new AsyncTaskResult<Boolean>(e);
        } catch (ServerAccessException e) {
            return new AsyncTaskResult<Boolean>(e);
        } catch (JSONException e) {
            return new AsyncTaskResult<Boolean>(e);
        	
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);

        // The tag is matched case-insensitively, and values[1] holds the text; any other tag is
        // ignored.
        if (values[0].equalsIgnoreCase("message")) {
            updateMessage(values[1]);
        }
    }

    private void updateMessage(String message) {
        // This uses the dialog created in onPreExecute; it runs before onPostExecute sets progress
        // to null.
        progress.setMessage(message);
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Boolean> result) {
        super.onPostExecute(result);
        
        DismissProgressDialog();
        
        if(result.getError() != null) {
        	if(result.getError() instanceof ServerAccessException) { 
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Unlinking device failed; error code: " + ((ServerAccessException)result.getError()).getErrorCode());
			} else {
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Unlinking device failed; message:" + result.getError().getMessage());
			}
        	if(callback!=null) {
        		callback.onError(result.getError());
        	}
        } else {  	
        	// This line is logged for a false response as well, since only an error routes to the
        	// other branch.
        	LoggerFactory.obtainLogger(TAG).appendLog(activity, "Unlinking device success");
        	if(callback!=null) {
        		callback.onSuccess(result.getResult());
        	}
        }
    }
}
