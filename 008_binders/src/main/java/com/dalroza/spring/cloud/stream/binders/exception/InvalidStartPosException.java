package com.dalroza.spring.cloud.stream.binders.exception;

/** The start position read from the last-value queue cannot be used. */
public class InvalidStartPosException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidStartPosException(String message) {
        super(message);
    }
}
