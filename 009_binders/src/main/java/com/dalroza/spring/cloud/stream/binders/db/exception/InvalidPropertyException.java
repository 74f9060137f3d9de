package com.dalroza.spring.cloud.stream.binders.db.exception;

/** A property an entity or a setting names does not exist. */
public class InvalidPropertyException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidPropertyException(String message) {
        super(message);
    }
}
