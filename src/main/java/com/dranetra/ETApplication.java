/*
 * Application-wide state shared by every activity: the currently attached event database, a lazily
 * built helper for additional data, cached contractor branding, and a flag telling whether the app
 * has gone to the background. getDBManager checks that a token's database file exists, attaches a
 * new DataBaseManager to it and records the token. Background detection depends on call order:
 * activities start the transition timer when leaving, and the next activity to appear stops it; if
 * five seconds pass first, inBackground turns true.
 */
package com.dranetra;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.db.DataBaseManager;
import com.dranetra.exceptions.DataBaseException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.IOUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ETApplication
        extends Application {

    private static final String TAG = "ETApplication";

    public boolean inBackground;
    private Timer mActivityTransitionTimer;
    private String dataBaseToken;
    private DataBaseManager dataBaseManager;
    private AdditionalDataBaseHelper additionalDataBaseHelper;
    private String contractorUrl;
    private Drawable contractorLogo;
    private boolean contractorLogoLoaded = false;

    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 5000;

    public ETApplication() {
    }

    /**
     * A null token returns null and leaves the stored manager and token unchanged. A missing file
     * throws FILE_NOT_FOUND before any field changes. Otherwise every call, even with the current
     * token, builds and attaches a fresh manager that replaces the stored one.
     */
    public DataBaseManager getDBManager(String databaseToken, String secret) throws
            DataBaseException {
        LoggerFactory.obtainLogger(TAG).d("getDBManager# dataBaseToken = " + databaseToken +
                ", current dataBaseToken = " + dataBaseToken);

        LoggerFactory.obtainLogger(TAG).d("getDBManager# dataBaseManager = " + dataBaseManager);

        if (databaseToken != null) {
            if (!IOUtils.isExistDbFile(this, databaseToken)) {
                throw new DataBaseException(DataBaseException.Type.FILE_NOT_FOUND);
            }

            LoggerFactory.obtainLogger(TAG).d("getDBManager# DB file exists!");

            dataBaseManager = new DataBaseManager();
            File dbFile = IOUtils.getDbFile(this, databaseToken);
            dataBaseManager.attach(this.getApplicationContext(),
                    dbFile, secret);

            // The token is stored only after attach returns, so if attach throws, the previous
            // token is kept.
            dataBaseToken = databaseToken;

            LoggerFactory.obtainLogger(TAG).d("getDBManager# dataBaseManager = " +
                    dataBaseManager);
            return dataBaseManager;
        }

        return null;
    }

    /**
     * Built once on first use with the application context; later calls return that same instance.
     */
    public AdditionalDataBaseHelper getAdditionalDataBaseHelper() {
        if (additionalDataBaseHelper == null)
            additionalDataBaseHelper = new
                    AdditionalDataBaseHelper(getApplicationContext());
        return additionalDataBaseHelper;
    }

    public boolean getContractorLogoLoaded() {
        return contractorLogoLoaded;
    }

    public void setContractorLogoLoaded(boolean loaded) {
        contractorLogoLoaded = loaded;
    }

    public Drawable getContractorLogo() {
        return contractorLogo;
    }

    public void setContractorLogo(Drawable contractorLogo) {
        this.contractorLogo = contractorLogo;
    }

    public String getContractorUrl() {
        return contractorUrl;
    }

    public void setContractorUrl(String contractorUrl) {
        this.contractorUrl = contractorUrl;
    }

    /**
     * After MAX_ACTIVITY_TRANSITION_TIME_MS the task runs on the Timer's own thread and sets
     * inBackground there. Each call creates a new Timer and stores it in the field.
     */
    public void startActivityTransitionTimer() {
        mActivityTransitionTimer = new Timer();
        mActivityTransitionTimer.schedule(new TimerTask() {
                                              @Override
                                              public void run() {
                                                  inBackground = true;
                                              }
                                          },
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Cancels and drops the pending timer if there is one, and in every case resets inBackground
     * to false.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
            this.mActivityTransitionTimer.purge();
            this.mActivityTransitionTimer = null;
        }

        this.inBackground = false;
    }

    /**
     * An immutable pair of a Bitmap and a URL string; toString prints both.
     */
    public static class BitmapHelper {
        private final Bitmap bitmap;
        private final String url;

        public BitmapHelper(Bitmap b, String u) {
            bitmap = b;
            url = u;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "BitmapHelper{" +
                    "bitmap=" + bitmap +
                    ", url='" + url + '\'' +
                    '}';
        }
    }
}
