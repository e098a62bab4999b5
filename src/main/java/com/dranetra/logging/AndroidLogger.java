/*
 * Logger bound to one tag whose appendLog writes timestamped lines to a Log.txt file, first in the
 * app log directory and then in the external one. Each write checks the file size first. Above 5
 * MiB, the file is moved to one of ten numbered backups before appending, so logs roll over
 * instead of growing without end.
 */
package com.dranetra.logging;

import android.app.Activity;
import android.media.MediaScannerConnection;

import com.dranetra.utils.DateUtils;
import com.dranetra.utils.IOUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class AndroidLogger implements Logger {

    /**
     * Written at the start of each line, after the timestamp.
     */
    private final String tag;

    public AndroidLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void v(String msg) {
    }

    @Override
    public void v(String msg, Throwable e) {
    }

    @Override
    public void i(String msg) {
    }

    @Override
    public void i(String msg, Throwable e) {
    }

    @Override
    public void d(String msg) {
    }

    @Override
    public void d(String msg, Throwable e) {
    }

    @Override
    public void w(String msg) {
    }

    @Override
    public void w(String msg, Throwable e) {
    }

    @Override
    public void e(String msg) {
    }

    @Override
    public void e(String msg, Throwable e) {
    }

    @Override
    public void appendLog(Activity activity, String message) {
        // Writes the same line twice: first in the internal directory, then on external storage
        // when it is usable.
        boolean useExternal = false;
        appendLogLL(useExternal, activity, message);
        useExternal = true;
        appendLogLL(useExternal, activity, message);
    }
    public void appendLogLL(boolean useExternal, Activity activity, String message) {

        File logFile = null;
        if(useExternal){
            // External logging is skipped without notice when there is no external storage file or
            // the storage is unavailable.
            if (IOUtils.getExtStorageFile(activity) == null) return;
            if(!IOUtils.isExternalStorageAvailable()) return;
            logFile = new File(IOUtils.getAppExtLogDirectory(activity), "Log.txt");
        }
        else{
            logFile = new File(IOUtils.getAppLogDirectory(activity), "Log.txt");
        }

        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
                // Registers the newly created file with the media scanner so it shows up in the
                // media store.
                MediaScannerConnection.scanFile(activity, new String[] { logFile.getPath() } , null, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //BACKUP LOG FILE FOR EVERY 5 MB
        if (logFile.length() > 5242880L) {
            // 5242880 is 5 × 1024 × 1024 bytes. Rotation picks the lowest free slot from
            // Log_Backup0 to Log_Backup9; with 0 to 3 present, the file becomes Log_Backup4.
            int bNumber = 0;
            boolean isFound = false;
            while(bNumber < 10){

                File bakFile = null;
                if(useExternal) {
                    bakFile = new File(IOUtils.getAppExtLogDirectory(activity), "Log_Backup" + String.valueOf(bNumber) + ".txt");
                }else{
                    bakFile = new File(IOUtils.getAppLogDirectory(activity), "Log_Backup" + String.valueOf(bNumber) + ".txt");
                }
                if(bakFile.exists()){
                    bNumber++;
                }else {
                    logFile.renameTo(bakFile);
                    isFound = true;
                    break;
                }
            }
            // All ten slots are taken, so every backup is deleted and the current file becomes
            // Log_Backup0, dropping the older history in one step.
            if(!isFound){
                for (int i = 0; i < 10; i++){
                    File bakFile = null;
                    if(useExternal) {
                        bakFile = new File(IOUtils.getAppExtLogDirectory(activity), "Log_Backup" + String.valueOf(i) + ".txt");
                    }else{
                        bakFile = new File(IOUtils.getAppLogDirectory(activity), "Log_Backup" + String.valueOf(i) + ".txt");
                    }
                    if(bakFile.exists()){
                        bakFile.delete();
                    }
                }
                if(useExternal) {
                    logFile.renameTo(new File(IOUtils.getAppExtLogDirectory(activity), "Log_Backup" + String.valueOf(0) + ".txt"));
                }else{
                    logFile.renameTo(new File(IOUtils.getAppLogDirectory(activity), "Log_Backup" + String.valueOf(0) + ".txt"));
                }
            }
        }

        //PUT LOG DATA TO FILE
        //BufferedWriter for performance, true to set append to file flag
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true))) {
            // After a rename, logFile still names Log.txt, so FileWriter in append mode creates a
            // fresh file there and this line starts it.
            buf.append("[" + DateUtils.format(Calendar.getInstance().getTimeInMillis(), "MM/dd/yyyy hh:mm:ss.SSS a") + "] ");
            // A null or empty tag or message is left out; with tag Tag and message x, the line
            // reads [time] Tag, x followed by CRLF.
            if ((tag != null) && (tag.length() > 0 && !tag.equals(""))) {
                buf.append(tag);
            }
            if ((message != null) && (message.length() > 0 && !message.equals(""))) {
                buf.append(", " + message);
            }
            buf.write("\r\n");
        } catch (IOException e) {
            // Write failures are only printed, so appendLog never throws to its caller.
            e.printStackTrace();
        }
    }

}
