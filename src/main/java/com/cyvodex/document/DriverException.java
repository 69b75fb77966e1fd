package com.cyvodex.document;

/**
 * Wraps Exceptions in runtime exceptions to avoid checked exceptions.
 * 
 */
public class DriverException extends RuntimeException {

    public DriverException(String s) {
        super(s);
    }

    /**
     * The original exception is kept as the cause, so its message and stack trace survive.
     */
    public DriverException(Exception e) {
        super(e);
    }

}
