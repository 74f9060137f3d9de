package com.dalroza.spring.cloud.stream.binders.db.exception;

/** Writing entities to the database failed. */
public class Jpa2DatabaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public Jpa2DatabaseException(Throwable cause) {
        super(cause);
    }
}
