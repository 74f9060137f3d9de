package com.dalroza.spring.cloud.stream.binders.client;

import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPStreamingPublishCorrelatingEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientPublishEventHandler implements JCSMPStreamingPublishCorrelatingEventHandler {
	private static final Logger log = LoggerFactory.getLogger(ClientPublishEventHandler.class);

	/**
	 * Logs the acknowledgement of a published message identified by a String.
	 */
	public void responseReceived(String messageID) {
		log.trace("Producer received response for msg: " + messageID);
	}

	/**
	 * Logs the acknowledgement of a published message identified by its
	 * correlation key.
	 */
	public void responseReceivedEx(Object correlationKey) {
		log.trace("Producer {} received response for msg: {}", this, correlationKey);
	}

	/**
	 * Logs a publishing error for the message identified by its correlation key.
	 */
	public void handleErrorEx(Object correlationKey, JCSMPException cause, long timestamp) {
		log.error("Producer received error for msg: {}@{} - {}",correlationKey, timestamp, cause.getMessage(), cause);
	}

	/**
	 * Logs a publishing error for the message identified by a String.
	 */
	public void handleError(String messageID, JCSMPException cause, long timestamp) {
		log.error("Producer received error for msg: {}@{} - {}",messageID, timestamp, cause.getMessage(), cause);
	}
}
