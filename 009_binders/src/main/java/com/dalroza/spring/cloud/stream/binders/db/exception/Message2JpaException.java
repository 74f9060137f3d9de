package com.dalroza.spring.cloud.stream.binders.db.exception;

/** A message cannot be turned into entities. */
public class Message2JpaException extends Exception {
    private static final long serialVersionUID = 1L;

    public Message2JpaException(Throwable cause) {
        super(cause);
    }
}
