/*
 * Forwards NATS client error callbacks to SLF4J at error level, logging plain error text as given.
 */
package com.dalroza.spring.cloud.stream.binders.util;

import io.nats.client.Connection;
import io.nats.client.ErrorListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ErrorListenerLoggerImpl implements ErrorListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorListenerLoggerImpl.class);

    @Override
    public void errorOccurred(Connection conn, String error) {
        LOGGER.error("NATS error: {}", error);
    }

    @Override
    public void exceptionOccurred(Connection conn, Exception exp) {
        // The exception is passed after the placeholder's argument, so SLF4J treats it as the
        // throwable and prints its stack trace.
        LOGGER.error("NATS exception: {}", exp.getMessage(), exp);
    }
}
