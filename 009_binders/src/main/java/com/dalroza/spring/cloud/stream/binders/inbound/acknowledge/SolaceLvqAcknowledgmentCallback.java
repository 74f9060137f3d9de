/*
 * Acknowledgment callback for one LVQ message, carried as a JSON string, that acts on the first
 * status it receives and ignores later ones. ACCEPT logs the message as a success, while REJECT
 * and REQUEUE log it as a failure. Auto-ack is on by default and stays on until noAutoAck is
 * called.
 */
package com.dalroza.spring.cloud.stream.binders.inbound.acknowledge;

import com.dalroza.spring.cloud.stream.binders.db.pull.service.DataPullingService;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.acks.AcknowledgmentCallback;

@Slf4j
public class SolaceLvqAcknowledgmentCallback implements AcknowledgmentCallback {

	private static final Logger LOGGER = LoggerFactory.getLogger(SolaceLvqAcknowledgmentCallback.class);
	private final String lvqJson;
	private final DataPullingService dataPullingService;

	private boolean acknowledged = false;
	private boolean autoAckEnabled = true;

	public SolaceLvqAcknowledgmentCallback(String lvqJson, DataPullingService dataPullingService) {
		this.lvqJson = lvqJson;
		this.dataPullingService = dataPullingService;
	}

	@Override
	public void acknowledge(Status status) {
		// Only the first call acts: repeated calls return after a debug log, so one message is
		// never logged as both success and failure.
		if (this.acknowledged) {
			LOGGER.debug("Message is already acknowledged");
			return;
		}
		switch (status) {
			case ACCEPT:
				doOnSuccess();
				break;
			case REJECT:
				doOnFail();
				break;
			// REQUEUE is handled the same as REJECT: nothing is redelivered here, and only the
			// failure is logged.
			case REQUEUE:
				doOnFail();
				break;
		}
		// Set after the switch, so isAcknowledged reports true only once the outcome has been
		// logged.
		this.acknowledged = true;
	}

	private void doOnSuccess() {
		log.info("LVQ Message success: {}", lvqJson);
	}

	private void doOnFail() {
		log.error("LVQ Message fail: {}", lvqJson);
	}

	@Override
	public boolean isAcknowledged() {
		return this.acknowledged;
	}

	@Override
	public void noAutoAck() {
		this.autoAckEnabled = false;
	}

	@Override
	public boolean isAutoAck() {
		return this.autoAckEnabled;
	}
}
