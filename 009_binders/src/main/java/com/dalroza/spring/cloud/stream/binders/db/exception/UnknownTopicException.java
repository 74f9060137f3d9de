package com.dalroza.spring.cloud.stream.binders.db.exception;

/** A message's topic maps to no table. */
public class UnknownTopicException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnknownTopicException(String message) {
        super(message);
    }
}
