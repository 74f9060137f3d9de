package com.dalroza.spring.cloud.stream.binders.exception;

import org.springframework.messaging.MessagingException;

/**
 * Exception indicating a problem that may go away if the operation is retried later.
 */
public class RetriableException extends MessagingException {
    public RetriableException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
