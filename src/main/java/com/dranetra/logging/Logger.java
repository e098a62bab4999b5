package com.dranetra.logging;

import android.app.Activity;

public interface Logger {

    void v(String msg);

    void v(String msg, Throwable e);

    void i(String msg);

    void i(String msg, Throwable e);

    void d(String msg);

    void d(String msg, Throwable e);

    void w(String msg);

    void w(String msg, Throwable e);

    void e(String msg);

    void e(String msg, Throwable e);

    /**
     * Called from worker threads too; the activity serves only as a Context.
     */
    void appendLog(Activity activity, String message);
}
