/*
 * Checked exception for server access failures. Besides the usual message and cause, it can carry
 * a numeric error code and its own error message.
 */
package com.dranetra.exceptions;

public class ServerAccessException extends Exception {

    private static final long serialVersionUID = 3388217121259573069L;

    private int errorCode;

    private String errorMessage;

    public ServerAccessException() {
        super();

    }

    public ServerAccessException(String message) {
        super(message);
    }

    public ServerAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The code-based constructors set no exception message, so getMessage stays null; errorCode is
     * 0 when none is given.
     */
    public ServerAccessException(int errorCode) {
        this.errorCode = errorCode;
    }
    public ServerAccessException(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ServerAccessException(Throwable cause) {
        super(cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // The two fields are joined with no separator: code 404 with message x prints
        // ServerAccessException{IssueCode=404ErrorMessage=x}.
        return "ServerAccessException{" +
                "IssueCode=" + errorCode +
        "ErrorMessage=" + errorMessage +
                '}';
    }
}
