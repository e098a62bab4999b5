/*
 * Asks the server for an event database's version in the background and reports either the number
 * or the failure to the Callback on the UI thread.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.network.NetworkClient;

import java.io.IOException;

import org.json.JSONException;

public class GetDatabaseVersionTask extends AsyncTask<String, Void, AsyncTaskResult<Integer>> {

    private Callback callback;
    private String deviceId;
    private String eventToken;
    private Activity activity;

    public GetDatabaseVersionTask(Activity activity, Callback callback){
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    protected AsyncTaskResult<Integer> doInBackground(String... params) {

        // execute takes deviceId first and eventToken second.
        deviceId = params[0];
        eventToken = params[1];

        int result = 0;

        // IOException, ServerAccessException and JSONException from the request become the error
        // of the result; other exceptions are not caught here.
        try {
            result = NetworkClient.getDataBaseVersion(activity, deviceId, eventToken);
            return new AsyncTaskResult<Integer>(result);
        } catch (IOException e) {
            return new AsyncTaskResult<Integer>(e);
        } catch (ServerAccessException e) {
            return new AsyncTaskResult<Integer>(e);
        } catch (JSONException e) {
            return new AsyncTaskResult<Integer>(e);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Integer> result){
        super.onPostExecute(result);

        // An error goes to onError, otherwise the version goes to onSuccess; with a null callback
        // the outcome is dropped.
        if(result.getError() != null){
            if(callback != null)
                callback.onError(result.getError());
        }
        else {
            if(callback != null)
                callback.onSuccess(result.getResult());
        }
    }

    public interface Callback {
        void onSuccess(int result);
        void onError(Exception error);
    }

}
