/*
 * Holds one notification's acknowledgment state. The first call to acknowledge records the outcome
 * and logs it, and autoAck stays on until noAutoAck turns it off.
 */
package com.dalroza.spring.cloud.stream.binder.opcua.inbound.acknowledge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.acks.AcknowledgmentCallback;

/** OPC UA notifications cannot be acknowledged to the server: the outcome of each is recorded and logged. */
public class OPCUAAcknowledgmentCallback implements AcknowledgmentCallback {
    private static final Logger LOGGER = LoggerFactory.getLogger(OPCUAAcknowledgmentCallback.class);
    private final Object opcUAMessage;
    /**
     * Declared volatile so that a state set on one thread is seen by the others.
     */
    private volatile boolean acknowledged;
    private volatile boolean autoAck = true;

    public OPCUAAcknowledgmentCallback(Object opcUAMessage) {
        this.opcUAMessage = opcUAMessage;
    }

    @Override
    public void acknowledge(Status status) {
        // Later calls are ignored, so only the first status is ever logged.
        if (acknowledged) {
            return;
        }
        acknowledged = true;
        if (status == Status.ACCEPT) {
            LOGGER.debug("Notification {} published", opcUAMessage);
        } else {
            LOGGER.warn("Notification {} not published: {}", opcUAMessage, status);
        }
    }

    @Override
    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public void noAutoAck() {
        autoAck = false;
    }

    @Override
    public boolean isAutoAck() {
        return autoAck;
    }
}
