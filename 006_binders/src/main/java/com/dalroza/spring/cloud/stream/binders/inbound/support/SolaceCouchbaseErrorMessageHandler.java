/*
 * Ends the error flow for Couchbase changes. It logs the failure, then rejects the original change
 * through the acknowledgment callback in the error's standard header.
 */
package com.dalroza.spring.cloud.stream.binders.inbound.support;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.support.ErrorMessage;

/** Rejects the change that failed, through the callback SolaceCouchbaseErrorMessageStrategy put on the error. */
public class SolaceCouchbaseErrorMessageHandler implements MessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(SolaceCouchbaseErrorMessageHandler.class);

    @Override
    public void handleMessage(Message<?> message) {
        // This is null when SolaceCouchbaseErrorMessageStrategy found no callback attribute,
        // because it then builds the error with empty headers.
        AcknowledgmentCallback callback = message.getHeaders().get(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, AcknowledgmentCallback.class);
        LOGGER.error("Processing a Couchbase change failed, rejecting it", message instanceof ErrorMessage ? ((ErrorMessage) message).getPayload() : null);
        // The acknowledged check keeps a change that was already settled from being settled again;
        // without a callback, the log entry is the only effect.
        if (callback != null && !callback.isAcknowledged()) {
            callback.acknowledge(AcknowledgmentCallback.Status.REJECT);
        }
    }
}
