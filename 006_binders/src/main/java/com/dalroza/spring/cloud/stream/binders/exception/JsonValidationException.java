package com.dalroza.spring.cloud.stream.binders.exception;

/**
 * Exception indicating that there was a JSON validation error in the binder.
 */
public class JsonValidationException extends RuntimeException {
    public JsonValidationException(String message) {
        super(message);
    }
}
