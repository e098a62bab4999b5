/*
 * Composite logger that passes each call to the loggers given at construction, in the order they
 * were passed. The list is filled only in the constructor, so the set of targets is fixed for the
 * wrapper's lifetime.
 */
package com.dranetra.logging;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Forwards every log call to all subscribed loggers.
 */
public class MultipleLoggersSupport implements Logger{

    /**
     * Holds its own copy of the target loggers; later changes to the caller's array do not reach
     * it.
     */
    private final List<Logger> subscribedLoggers = new ArrayList<Logger>();

    public MultipleLoggersSupport(Logger... loggers) {
        // A null or empty argument leaves the list empty, and every method then does nothing.
        if (loggers != null && loggers.length > 0) {
            subscribedLoggers.addAll(Arrays.asList(loggers));
        }
    }

    @Override
    public void v(String msg) {
        // Each method forwards its arguments unchanged; a logger that throws stops delivery to the
        // loggers after it.
        for (Logger logger: subscribedLoggers) {
            logger.v(msg);
        }
    }

    @Override
    public void v(String msg, Throwable e) {
        for (Logger logger: subscribedLoggers) {
            logger.v(msg, e);
        }
    }

    @Override
    public void i(String msg) {
        for (Logger logger: subscribedLoggers) {
            logger.i(msg);
        }
    }

    @Override
    public void i(String msg, Throwable e) {
        for (Logger logger: subscribedLoggers) {
            logger.i(msg, e);
        }
    }

    @Override
    public void d(String msg) {
        for (Logger logger: subscribedLoggers) {
            logger.d(msg);
        }
    }

    @Override
    public void d(String msg, Throwable e) {
        for (Logger logger: subscribedLoggers) {
            logger.d(msg, e);
        }
    }

    @Override
    public void w(String msg) {
        for (Logger logger: subscribedLoggers) {
            logger.w(msg);
        }
    }

    @Override
    public void w(String msg, Throwable e) {
        for (Logger logger: subscribedLoggers) {
            logger.w(msg, e);
        }
    }

    @Override
    public void e(String msg) {
        for (Logger logger: subscribedLoggers) {
            logger.e(msg);
        }
    }

    @Override
    public void e(String msg, Throwable e) {
        for (Logger logger: subscribedLoggers) {
            logger.e(msg, e);
        }
    }
    @Override
    public void appendLog(Activity activity, String message){
        for (Logger logger: subscribedLoggers) {
            // Passes the same activity and message to each target, so with one AndroidLogger the
            // line lands in up to two log files.
            logger.appendLog(activity, message);
        }
    }
}
