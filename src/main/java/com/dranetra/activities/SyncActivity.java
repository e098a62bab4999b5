/*
 * Chains the local save and the uploads that bring the device in step with the server: save the
 * current lead if modified, then export unsynced tags, then sync unsynced leads, then pictures.
 * Each step starts from the previous step's callback, which re-reads the database and starts the
 * first kind of pending work it finds, skipping steps with nothing to do. The caller's callback is
 * also called when the network is unreachable or the tag export or lead sync fails, so onSuccess
 * means the chain stopped, not that it succeeded. Picture sync starts without a callback, and the
 * caller is notified right away instead of after it ends. SyncWithServer stores its arguments in
 * fields that the callbacks read.
 */
package com.dranetra.activities;

import android.app.Activity;

import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Tag;
import com.dranetra.tasks.ExportTagsTask;
import com.dranetra.tasks.SaveLeadTask;
import com.dranetra.tasks.SyncLeadPicturesTask;
import com.dranetra.tasks.SyncLeadsTask;
import com.dranetra.utils.NetworkHelper;

import java.util.List;

public class SyncActivity extends DataBaseActivity {

    private static final String TAG = "SyncActivity";
    /**
     * Called when the sync chain stops, on failure paths as well as success.
     */
    public interface Callback{
        void onSuccess();
    }

    private DataBaseManager dbManager;
    private AdditionalDataBaseHelper dbHelper;
    private Callback callback;
    /**
     * Passed to the upload tasks as execute arguments; aesKey goes only to the lead sync.
     */
    private String dbToken, deviceId, aesKey;
    private Activity activity;
    private boolean displayProgressDialog;

    /**
     * Runs after the modified lead is saved; it queries the database again, because the lists read
     * in SyncWithServer predate the save.
     */
    private SaveLeadTask.Callback saveLeadTaskCallback = new SaveLeadTask.Callback() {
        @Override
        public void onSuccess() {
            if (NetworkHelper.isNetworkReachable(activity)) {
                List<Tag> unsyncedTags = dbManager.getUnsyncedTags();
                List<Lead> unsyncedLeads = dbManager.selectUnsyncedLeads();
                int NonSynchronizedPictures = dbManager.getNonSynchronizedPicturesCount();

                if (unsyncedTags.size() > 0) {
                    new ExportTagsTask(activity, dbManager, unsyncedTags, exportTagsTaskCallback, displayProgressDialog).execute(new String[] {deviceId, dbToken});
                } else if (unsyncedLeads.size() > 0) {
                    // Records in milliseconds when a lead sync was last started.
                    lastLeadSyncAttemptTime = java.util.Calendar.getInstance().getTimeInMillis();
                    new SyncLeadsTask(activity, dbManager, dbHelper, unsyncedLeads, syncLeadsTaskCallback, displayProgressDialog).execute(new String[] {deviceId, dbToken, aesKey});
                } else if (NonSynchronizedPictures > 0) {
                    new SyncLeadPicturesTask(activity, dbManager).execute(new String[] {deviceId, dbToken});
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else if (callback != null) {
                    callback.onSuccess();
                }
            } else if (callback != null) {
                callback.onSuccess();
            }
        }
    };

    /**
     * Continues with leads or pictures after tags are exported; onError ends the chain without
     * trying them.
     */
    private ExportTagsTask.Callback exportTagsTaskCallback = new ExportTagsTask.Callback() {
        @Override
        public void onSuccess(List<Tag> tags) {
            if (NetworkHelper.isNetworkReachable(activity)) {
                List<Lead> unsyncedLeads = dbManager.selectUnsyncedLeads();
                int NonSynchronizedPictures = dbManager.getNonSynchronizedPicturesCount();

                if (unsyncedLeads.size() > 0) {
                    lastLeadSyncAttemptTime = java.util.Calendar.getInstance().getTimeInMillis();
                    new SyncLeadsTask(activity, dbManager, dbHelper, unsyncedLeads, syncLeadsTaskCallback, displayProgressDialog).execute(new String[] {deviceId, dbToken, aesKey});
                } else if (NonSynchronizedPictures > 0) {
                    new SyncLeadPicturesTask(activity, dbManager).execute(new String[] {deviceId, dbToken});
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else if (callback != null) {
                    callback.onSuccess();
                }
            } else if (callback != null) {
                callback.onSuccess();
            }
        }

        @Override
        public void onError(Exception ex) {
            if (callback != null) {
                callback.onSuccess();
            }
        }
    };

    private SyncLeadsTask.Callback syncLeadsTaskCallback = new SyncLeadsTask.Callback() {
        @Override
        public void onSuccess() {
            // Reset on success and incremented in onError, so it counts consecutive failed lead
            // syncs.
            leadSyncFailCount = 0;

            if (NetworkHelper.isNetworkReachable(activity)) {
                // Pictures upload after leads, but the caller is notified without waiting for
                // them.
                new SyncLeadPicturesTask(activity, dbManager).execute(new String[] {deviceId, dbToken});
            }

            if (callback != null) {
                callback.onSuccess();
            }
        }

        @Override
        public void onError(Exception ex) {
            leadSyncFailCount++;
            if (callback != null) {
                callback.onSuccess();
            }
        }
    };

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Entry point; stores all arguments for the callbacks, then starts the first step that has
     * pending work.
     */
    public void SyncWithServer(Activity activityIn, DataBaseManager dbManagerIn, AdditionalDataBaseHelper dbHelperIn, String dbTokenIn,
                               String deviceIdIn, String aesKeyIn, Lead currentLead, Callback callbackIn, boolean displayProgressDialogIn) {
        callback = callbackIn;
        dbManager = dbManagerIn;
        dbHelper = dbHelperIn;
        dbToken = dbTokenIn;
        deviceId = deviceIdIn;
        aesKey = aesKeyIn;
        activity = activityIn;
        displayProgressDialog = displayProgressDialogIn;

        List<Tag> unsyncedTags = dbManager.getUnsyncedTags();
        List<Lead> unsyncedLeads = dbManager.selectUnsyncedLeads();
        int NonSynchronizedPictures = dbManager.getNonSynchronizedPicturesCount();

        // With no modified lead and nothing unsynced, the caller is notified at once.
        if (currentLead.isModified() || unsyncedTags.size() > 0 || unsyncedLeads.size() > 0 || NonSynchronizedPictures > 0) {
            if (currentLead.isModified()) {
                // A modified lead is always saved first, even offline; the network check happens
                // in saveLeadTaskCallback.
                new SaveLeadTask(getCurrentActivity(), dbManager, dbHelper, currentLead, saveLeadTaskCallback, displayProgressDialog).execute();
            } else {
                if (NetworkHelper.isNetworkReachable(activityIn)) {
                    if (unsyncedTags.size() > 0) {
                        new ExportTagsTask(activityIn, dbManager, unsyncedTags, exportTagsTaskCallback, displayProgressDialog).execute(new String[] {deviceId, dbToken});
                    } else if (unsyncedLeads.size() > 0) {
                        lastLeadSyncAttemptTime = java.util.Calendar.getInstance().getTimeInMillis();
                        new SyncLeadsTask(activityIn, dbManager, dbHelper, unsyncedLeads, syncLeadsTaskCallback, displayProgressDialog).execute(new String[] {deviceId, dbToken, aesKey});
                    } else if (NonSynchronizedPictures > 0) {
                        new SyncLeadPicturesTask(activityIn, dbManager).execute(new String[] {deviceId, dbToken});
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else if (callback != null) {
                        callback.onSuccess();
                    }
                } else if (callback != null) {
                    callback.onSuccess();
                }
            }
        } else if (callback != null) {
            callback.onSuccess();
        }
    }
}
