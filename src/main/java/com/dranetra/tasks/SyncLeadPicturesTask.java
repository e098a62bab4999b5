/*
 * Uploads pictures that are not yet synchronized, one at a time, in the background with no dialog
 * or callback. The task registers itself with LeadActivity.SyncPhotosController at the start and
 * clears that registration at the end. Before each upload, the loop checks the controller,
 * cancellation and the network. Each successful upload stores the server id on the local picture.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.dranetra.activities.LeadActivity;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Picture;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.NetworkHelper;

public class SyncLeadPicturesTask extends AsyncTask<String, Void, Void> {
	
	private static final String TAG = "SyncLeadPicturesTask";
	
	private String deviceId;
	private String token;
		
	private final Activity activity;	
	private final DataBaseManager dataBaseManager;
	
	public SyncLeadPicturesTask(Activity activity, DataBaseManager dataBaseManager){
		this.activity = activity;
		this.dataBaseManager = dataBaseManager;
		
	}
	
	@Override
	protected Void doInBackground(String... params) {
	    	    	    
	    LeadActivity.SyncPhotosController.SetSyncPhotosTask(this);
	    
	    deviceId = params[0];
	    token = params[1];	    	
	    	
	    Picture picture = dataBaseManager.getNonSynchronizedPicture();
	        
	    // All four conditions are rechecked before every upload. A call to cancel(), the
	    // controller disallowing sync, or a lost network therefore stops the task after the
	    // current picture.
	    while (picture != null && !isCancelled() && LeadActivity.SyncPhotosController.CanSyncPhotos() && NetworkHelper.isNetworkReachable(activity)){
	            
	    	try {
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Synching picture; id: "+picture.getId());
				int serverId = NetworkClient.saveLeadImage(activity, deviceId, token, picture);
	            // A value of -1 means no server id came back; the loop then stops rather than
	            // retrying the same picture.
	            if (serverId != -1){
	                picture.setServerId(serverId);
	                dataBaseManager.updatePicture(picture);
	                // The lookup is repeated after updatePicture, so the loop depends on that
	                // update taking the picture out of the non-synchronized set; otherwise the
	                // same picture would be sent again.
	                picture = dataBaseManager.getNonSynchronizedPicture();
	            }else{
	                picture = null;
	            }
			} catch (Exception e) {
				if (e instanceof ServerAccessException)
					LoggerFactory.obtainLogger(TAG).appendLog(activity, "Synching picture failed; error code: "+((ServerAccessException)e).getErrorCode());
				else
					LoggerFactory.obtainLogger(TAG).appendLog(activity, "Synching picture failed; message:"+e.getMessage());
				// Any failure ends the whole run, and the remaining pictures wait for a later
				// task.
				picture = null;
			}
	    }
	
	    LeadActivity.SyncPhotosController.SetSyncPhotosTask(null);
	    return null;
	}

}
