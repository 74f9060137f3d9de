package com.dalroza.spring.cloud.stream.binders.db.exception;

/** A message acknowledged for more than one row, which the range strategies cannot write back. */
public class UnsupportedObjectSizeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnsupportedObjectSizeException() {
        super("A message carries more than one row");
    }
}
