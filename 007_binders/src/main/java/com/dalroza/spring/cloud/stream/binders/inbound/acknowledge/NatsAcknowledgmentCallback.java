/*
 * Wraps one received NATS message and turns a Spring Integration acknowledgment status into a
 * single NATS reply: ACCEPT acks it, and REJECT terminates it when dlqEnabled is set or naks it
 * otherwise. A flag turns every call after the first into a no-op, so setDlqEnabled must be called
 * before acknowledge to have any effect.
 */
package com.dalroza.spring.cloud.stream.binders.inbound.acknowledge;

import io.nats.client.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.acks.AcknowledgmentCallback;

/**
 * Implements NATS acknowledgment callback.
 */
public class NatsAcknowledgmentCallback implements AcknowledgmentCallback {
	private final Message sourceMessage;
	private boolean acknowledged = false;
	/**
	 * Starts true; noAutoAck clears it and nothing here sets it back.
	 */
	private boolean autoAckEnabled = true;
	private boolean dlqEnabled = false;
	// Logger
	private static final Logger LOGGER = LoggerFactory.getLogger(NatsAcknowledgmentCallback.class);
	
	/**
	 * Constructor.
	 * 
	 * @param sourceMessage Source message.
	 */
	public NatsAcknowledgmentCallback(Message sourceMessage) {
			this.sourceMessage = sourceMessage;
	}

	@Override
	public void acknowledge(Status status) {
		// Ensures the server gets at most one reply for this message.
		if (acknowledged) {
			LOGGER.debug("Message is already acknowledged");
			return;
		}
		// Set the specified status on the source message
		switch (status) {
			case ACCEPT:
				LOGGER.info("Sending Ack to NATS server:" + sourceMessage.getSID().toString() + " MetaData:" + sourceMessage.metaData().toString());
				sourceMessage.ack();
				break;
			case REJECT:
				if (dlqEnabled) {
					LOGGER.info("REJECT - Sending Term to NATS server:" + sourceMessage.getSID().toString() + " MetaData:" + sourceMessage.metaData().toString());
					// A term tells the server to stop redelivering, while a nak asks it to
					// redeliver.
					sourceMessage.term();
				}
				else {
					LOGGER.info("REJECT - Sending nak to NATS server:" + sourceMessage.getSID().toString() + " MetaData:" + sourceMessage.metaData().toString());
					sourceMessage.nak();
				}
				break;
			// REQUEUE falls through to default and sends nothing, yet the message is still marked
			// acknowledged below.
			case REQUEUE:
				// unsupported status.
			default:
				// Do nothing
		}
		// Completed
		acknowledged = true;
	}

	@Override
	public boolean isAcknowledged() {
		return acknowledged;
	}

	@Override
	public void noAutoAck() {
		autoAckEnabled = false;
	}

	@Override
	public boolean isAutoAck() {
		return autoAckEnabled;
	}

	public boolean isDlqEnabled() {
		return dlqEnabled;
	}

	public void setDlqEnabled(boolean dlqEnabled) {
		this.dlqEnabled = dlqEnabled;
	}
}
