/*
 * Error-channel handler: it logs the failure and rejects the notification through the
 * acknowledgment callback carried in the error message's headers.
 */
package com.dalroza.spring.cloud.stream.binder.opcua.inbound.support;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.support.ErrorMessage;

/** Rejects the notification that failed, through the callback OPCUAErrorMessageStrategy put on the error. */
public class OPCUAErrorMessageHandler implements MessageHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(OPCUAErrorMessageHandler.class);

    @Override
    public void handleMessage(Message<?> message) {
        // This is null when the message carries no callback header; in that case nothing is
        // rejected.
        AcknowledgmentCallback callback = message.getHeaders().get(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, AcknowledgmentCallback.class);
        // The ErrorMessage's Throwable is passed as the last argument, so SLF4J logs its stack
        // trace.
        LOGGER.error("Processing an OPC UA notification failed, rejecting it", message instanceof ErrorMessage ? ((ErrorMessage) message).getPayload() : null);
        // A notification that was already acknowledged keeps its first outcome.
        if (callback != null && !callback.isAcknowledged()) {
            callback.acknowledge(AcknowledgmentCallback.Status.REJECT);
        }
    }
}
