/*
 * Each call returns a new fan-out logger wrapping one AndroidLogger.
 */
package com.dranetra.logging;

public class LoggerFactory {

    public static Logger obtainLogger(String tag) {
        return new MultipleLoggersSupport(new AndroidLogger(tag));
    }
}
