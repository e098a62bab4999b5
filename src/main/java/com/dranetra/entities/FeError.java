/*
 * Immutable pair of an error code and its text, which NetworkClient builds from the error_code and
 * error_text fields of the room, scan, clear and temperature replies; neither field changes after
 * construction.
 */
package com.dranetra.entities;

import java.io.Serializable;

/**
 * Error part of a sessions API reply. Code 0 means success.
 */
public class FeError implements Serializable {

    private final int errorCode;
    private final String errorText;

    public FeError(int errorCode, String errorText) {
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    public String toString() {
        return "FeError{errorCode=" + errorCode + "; errorText=" + errorText + '}';
    }
}
