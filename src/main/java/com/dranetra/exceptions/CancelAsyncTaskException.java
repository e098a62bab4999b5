package com.dranetra.exceptions;

/**
 * Signals that an async task has been canceled.
 */
public class CancelAsyncTaskException extends Exception {

    private static final long serialVersionUID = -5415370844997152763L;

    /**
     * Carries no message or cause; the exception type alone signals the cancellation.
     */
    public CancelAsyncTaskException() {
        super();
    }

}
