/*
 * Checked exception carrying a Type that classifies the database failure.
 */
package com.dranetra.exceptions;

public class DataBaseException extends Exception {

    private static final long serialVersionUID = 3937927030792082600L;

    public enum Type {
        FILE_NOT_FOUND,
        UNKNOWN,
        DATA_NOT_FOUND
    }

    private Type type;

    /**
     * When no type is given, as here and in the message-and-cause constructor, the type is
     * UNKNOWN.
     */
    public DataBaseException() {
        this(Type.UNKNOWN);
    }

    public DataBaseException(Type type) {
        this.type = type;
    }

    public DataBaseException(String message, Throwable cause) {
        super(message, cause);
        this.type = Type.UNKNOWN;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        // Shows only the type; the message and cause are left out.
        return "DataBaseException{" +
                "type=" + type +
                '}';
    }
}
