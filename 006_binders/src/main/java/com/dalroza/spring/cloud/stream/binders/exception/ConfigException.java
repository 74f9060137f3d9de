package com.dalroza.spring.cloud.stream.binders.exception;

/**
 * Exception indicating that there is a configuration error in the binder.
 */
public class ConfigException extends RuntimeException {
    public ConfigException(String message) {
        super(message);
    }
}
