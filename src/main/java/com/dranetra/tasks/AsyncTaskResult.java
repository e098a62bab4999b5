package com.dranetra.tasks;

/**
 * Outcome of a task: a non-null error means failure, otherwise the result (which may be null).
 */
public class AsyncTaskResult<T> {

    private final T result;
    private final Exception error;

    public AsyncTaskResult() {
        this.result = null;
        this.error = null;
    }

    public AsyncTaskResult(T result) {
        this.result = result;
        this.error = null;
    }

    public AsyncTaskResult(Exception error) {
        this.result = null;
        this.error = error;
    }

    public T getResult() {
        return result;
    }

    public Exception getError() {
        return error;
    }
}
