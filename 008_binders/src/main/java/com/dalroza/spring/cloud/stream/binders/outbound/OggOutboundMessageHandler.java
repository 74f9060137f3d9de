/*
 * Lets a solace-ogg producer binding be created while making every send through it fail.
 */
package com.dalroza.spring.cloud.stream.binders.outbound;

import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessageHandlingException;

/** A GoldenGate Data Stream is read-only: a solace-ogg producer binding refuses every message. */
public class OggOutboundMessageHandler implements MessageHandler {
    private final String destination;

    public OggOutboundMessageHandler(ProducerDestination destination, MessageChannel errorChannel) {
        // Only the destination's name is kept, for use in the exception text.
        this.destination = destination.getName();
    }

    @Override
    public void handleMessage(Message<?> message) {
        // The exception carries the rejected message, so the failing caller can see which payload
        // was refused.
        throw new MessageHandlingException(message, "solace-ogg binding " + destination + " cannot publish: a GoldenGate Data Stream is read-only");
    }
}
