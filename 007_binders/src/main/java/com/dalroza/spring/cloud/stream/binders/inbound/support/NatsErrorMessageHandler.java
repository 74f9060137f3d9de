/*
 * Ends the error flow for NATS input. It logs the failure with its cause and rejects the original
 * message through the callback in the error's standard acknowledgment header.
 */
package com.dalroza.spring.cloud.stream.binders.inbound.support;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.support.ErrorMessage;

/** Rejects the NATS message that failed (nak, or term with DLQ on), through the callback NatsErrorMessageStrategy put on the error. */
public class NatsErrorMessageHandler implements MessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(NatsErrorMessageHandler.class);

    @Override
    public void handleMessage(Message<?> message) {
        AcknowledgmentCallback callback = message.getHeaders().get(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, AcknowledgmentCallback.class);
        // An ErrorMessage's payload is the throwable; for any other message type the log entry has
        // no stack trace.
        Throwable cause = message instanceof ErrorMessage ? ((ErrorMessage) message).getPayload() : null;
        LOGGER.error("Processing a NATS message failed, rejecting it", cause);
        // Skipping an already-settled message avoids acknowledging it twice; when there is no
        // callback, only the log entry remains.
        if (callback != null && !callback.isAcknowledged()) {
            callback.acknowledge(AcknowledgmentCallback.Status.REJECT);
        }
    }
}
