package com.dalroza.spring.cloud.stream.binders.db.exception;

/** An entity class cannot be built. */
public class InvalidEntityException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidEntityException(String message) {
        super(message);
    }
}
