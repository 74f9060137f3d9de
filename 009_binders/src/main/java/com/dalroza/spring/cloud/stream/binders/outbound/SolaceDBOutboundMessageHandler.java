/*
 * Producer-side message handler that passes each outbound message to a SolaceDB producer
 * destination and reports the synchronous result to an optional publish acknowledgment callback
 * taken from the headers. start must run before handleMessage: it either creates fresh
 * ConsumerStatistics or reads the latest ones from the configured LVQ, registers them with the
 * destination under the binding name, and only then marks the handler running. stop runs the
 * destination's commit check and stops its service. Any failure is wrapped in a
 * MessagingException, sent to the error channel when one is set, and stops the handler, so later
 * messages are rejected until start is called again.
 */
package com.dalroza.spring.cloud.stream.binders.outbound;

import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;
import com.dalroza.spring.cloud.stream.binders.db.push.service.ConsumerStatistics;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBProducerProperties;
import com.dalroza.spring.cloud.stream.binders.provisioning.SolaceDBProducerDestination;

import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.BinderHeaders;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.context.Lifecycle;
import org.springframework.integration.StaticMessageHeaderAccessor;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.ErrorMessage;
import org.springframework.util.StringUtils;

public class SolaceDBOutboundMessageHandler implements MessageHandler, Lifecycle {

	private static final Logger LOGGER = LoggerFactory.getLogger(SolaceDBOutboundMessageHandler.class);
	private final SolaceDBProducerDestination producerDestination;
	private final ExtendedProducerProperties<SolaceDBProducerProperties> producerProperties;
	private final MessageChannel errorChannel;
	// a semi-unique identifier for this message handler
	private final String id = UUID.randomUUID().toString();  // for logging
	private final Object lifecycleLock = new Object();
	/**
	 * Volatile because handleMessage reads it without the lock and must see changes made by start
	 * and stop.
	 */
	private volatile boolean running;
	/**
	 * Replaced on every successful start, either with new counters or with counters read back from
	 * the LVQ.
	 */
	ConsumerStatistics consumerStatistics;


	public SolaceDBOutboundMessageHandler(ProducerDestination producerDestination, ExtendedProducerProperties<SolaceDBProducerProperties> producerProperties, MessageChannel errorChannel) {
		LOGGER.info("<MessageHandler ID: {}> Creating SolaceDBOutboundMessageHandler with Destination '{}'", id, producerDestination.getName());
		// The cast requires the binder to pass a SolaceDBProducerDestination; any other type
		// throws ClassCastException here.
		this.producerDestination = (SolaceDBProducerDestination) producerDestination;
		this.producerProperties = producerProperties;
		this.errorChannel = errorChannel;
	}

	@Override
	public void handleMessage(Message<?> message) throws MessagingException {
		if (!this.isRunning()) {
			// Rejection also goes through handleException, so the error is published to the error
			// channel; the stop it triggers returns early because the handler is already stopped.
			throw handleException(String.format("<MessageHandler ID: %s> Cannot send message since message handler is not running or has been instructed to stop", this.id));
		}
		LOGGER.debug("<MessageHandler ID: {}> received message: {}", this.id, StaticMessageHeaderAccessor.getId(message));

		String destinationName = this.producerDestination.getName();  // assume the channel name that's bound to this message handler is the one that should be used
		try {
			// A non-blank TARGET_DESTINATION header overrides the bound name after trimming, e.g.
			// "  orders " becomes "orders"; an absent or whitespace-only header keeps the bound
			// name.
			if (StringUtils.hasText(message.getHeaders().get(BinderHeaders.TARGET_DESTINATION, String.class))) {
				LOGGER.debug("<MessageHandler ID: {}> Publishing to a dynamic destination based on header values '{}' and '{}' (if present)", this.id, BinderHeaders.TARGET_DESTINATION, "solace_connector_scst_targetDestinationType");
				destinationName = Objects.requireNonNull(message.getHeaders().get(BinderHeaders.TARGET_DESTINATION, String.class)).trim();
			}

			// Optional header; when it is absent, the publish result reaches the caller only
			// through the exception path.
			PublishAcknowledgmentCallback publishAckCallback = message.getHeaders().get("solace_connector_scst_publishAcknowledgmentCallback", PublishAcknowledgmentCallback.class);

			try {
				LOGGER.debug("<MessageHandler ID: {}> Sending message to destination [ {} ]", this.id, destinationName);
				// A false return triggers onPublishFailure with a generic exception but is not
				// thrown, so the caller sees no error and the handler keeps running.
				boolean synchronousPublishIsSuccess =  this.producerDestination.handleMessage(message);
				if(synchronousPublishIsSuccess && publishAckCallback != null){
					publishAckCallback.onPublishSuccess();
				} else if (publishAckCallback != null) {
					publishAckCallback.onPublishFailure(new MessagingException("handle message failed"));
				}
			} catch (Exception e) {
				// catches client exceptions
				if (publishAckCallback != null) {
					publishAckCallback.onPublishFailure(e);
				}
				// Rethrown after the callback has been notified, so the outer catch wraps it,
				// publishes it and stops the handler.
				throw e;
			}
		} catch (Exception e) {
			// Every exception, including the rethrow above, ends here, so one failed publish stops
			// the handler and later messages fail the running check until start runs again.
			throw this.handleException(String.format("<MessageHandler ID: %s> Failed to handle message", this.id), e);
		}
	}

	@Override
	public void start() {
		LOGGER.info("<MessageHandler ID: {}> Starting solace-db producer...", this.id);
		// The lock makes start and stop mutually exclusive, and running becomes true only after
		// the statistics are registered.
		synchronized (lifecycleLock) {
			if (this.isRunning()) {
				LOGGER.info("<MessageHandler ID: {}> Nothing to do, message handler is already running", this.id);
				return;
			}
			try {
				// resetStatistics chooses fresh counters over resuming from the last statistics
				// stored in the LVQ named by lvqName.
				if (this.producerProperties.getExtension().isResetStatistics()) {
					// Create a new consumerStatistics object
					consumerStatistics = new ConsumerStatistics();
				} else {
					// Browse the LVQ to retrieve the latest consumerStatistics
					consumerStatistics = this.producerDestination.browseLvqForStatistics(this.producerProperties.getExtension().getLvqName());
				}
				this.producerDestination.setInitialConsumerStatistics(this.producerProperties.getBindingName(), consumerStatistics);

			} catch (Exception e) {
				// running is still false here, so the stop inside handleException returns early;
				// the monitor is reentrant, so that nested call does not deadlock.
				throw this.handleException(String.format("<MessageHandler ID: %s> Failed to start message producer", this.id), e);
			}
			this.running = true;
		}
		LOGGER.info("<MessageHandler ID: {}> Started solace-db producer", this.id);
	}

	@Override
	public void stop() {
		LOGGER.info("<MessageHandler ID: {}> Stopping solace-db producer to destination '{}'", this.id, this.producerDestination.getName());
		synchronized (lifecycleLock) {
			if (!this.isRunning()) {
				LOGGER.info("<MessageHandler ID: {}> Nothing to do as message handler is already stopped", this.id);
				return;
			}
			// The destination's commit check runs before its service is stopped, and running is
			// cleared only after both calls return.
			this.producerDestination.checkCommit();
			this.producerDestination.stopService();
			this.running = false;
		}
		LOGGER.info("<MessageHandler ID: {}> Stopped solace-db producer to destination '{}'", this.id, this.producerDestination.getName());
	}

	@Override
	public boolean isRunning() {
		return this.running;
	}

	// Builds the exception, publishes it via the error channel and stops the handler
	private MessagingException handleException(String msg) {
		return handleException(msg, null);
	}

	/**
	 * Returns rather than throws so callers can write throw handleException(...); a null cause
	 * gives an exception without a cause, and the error-channel send happens before stop.
	 */
	private MessagingException handleException(String msg, Exception cause) {
		MessagingException messagingException = cause != null ? new MessagingException(msg, cause) : new MessagingException(msg);
		if (this.errorChannel != null) {
			LOGGER.debug("<MessageHandler ID: {}> Publishing error to error channel: {}", this.id, messagingException.getMessage());
			this.errorChannel.send(new ErrorMessage(messagingException));
		}
		this.stop();
		return messagingException;
	}
}
