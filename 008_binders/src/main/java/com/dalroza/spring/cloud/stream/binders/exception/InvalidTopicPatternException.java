package com.dalroza.spring.cloud.stream.binders.exception;

/** A topic or header pattern cannot be resolved for a change record. */
public class InvalidTopicPatternException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidTopicPatternException(String message) {
        super(message);
    }
}
