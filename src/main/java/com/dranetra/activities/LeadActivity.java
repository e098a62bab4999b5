/*
 * Base for lead screens: subclasses receive lead changes through onLeadUpdate and share intent
 * keys for lead id, mode and count. The nested SyncPhotosController coordinates one background
 * photo-sync task through static state shared by every caller: a flag that callers read with
 * CanSyncPhotos, and a weak reference to the registered task. WaitAndBlockSyncPhotosTask clears
 * the flag and stops the task, and the flag stays cleared until UnblockSyncPhotos is called.
 */
package com.dranetra.activities;

import android.os.AsyncTask;
import android.os.Bundle;

import com.dranetra.entities.Lead;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class LeadActivity extends DataBaseActivity {

    protected Lead currentLead = null;

    public static final String LEAD_ID = "lead_id";
    public static final String LEAD_TYPE_MODE = "lead_type_mode";

    public static final String COUNT = "count";

    protected abstract void onLeadUpdate(Lead lead);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static final class SyncPhotosController {

        /**
         * Static, so one flag is shared by all activities; it starts true, so syncing is allowed
         * until the first block.
         */
        private static AtomicBoolean canSyncPhotos = new AtomicBoolean(true);
        private static final int WAIT_TIME = 3000;
        /**
         * Held weakly so the controller does not keep a task alive; null means no task is
         * registered.
         */
        private static WeakReference<? extends AsyncTask> syncPhotosTask;

        public synchronized static boolean CanSyncPhotos() {
            return canSyncPhotos.get();
        }

        /**
         * Returns the flag's previous value, so false means syncing had been blocked before this
         * call.
         */
        public synchronized static boolean UnblockSyncPhotos() {
            return canSyncPhotos.getAndSet(true);
        }

        public static void SetSyncPhotosTask(AsyncTask task) {
            if (task == null) {
                syncPhotosTask = null;
            } else {
                syncPhotosTask = new WeakReference<>(task);
            }
        }

        public static void WaitAndBlockSyncPhotosTask() {
            canSyncPhotos.set(false);

            if (syncPhotosTask != null) {
                AsyncTask asyncTask = syncPhotosTask.get();

                if (asyncTask != null) {
                    // Only a live, running task is waited on; a pending or finished one is just
                    // dropped. The wait on the task's monitor ends when that object is notified or
                    // after WAIT_TIME (3000 ms), and the task is then cancelled with interruption.
                    if (!asyncTask.isCancelled() && asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                        synchronized (asyncTask) {
                            try {
                                asyncTask.wait(WAIT_TIME);
                            } catch (InterruptedException ignore) {
                            }
                        }

                        if (!asyncTask.isCancelled()) {
                            asyncTask.cancel(true);
                        }

                        if (syncPhotosTask != null) {
                            syncPhotosTask.clear();
                        }
                    }
                }

                syncPhotosTask = null;
            }
        }
    }

    public interface Callback {
        void onSuccess();
        void onError();
    }
}
