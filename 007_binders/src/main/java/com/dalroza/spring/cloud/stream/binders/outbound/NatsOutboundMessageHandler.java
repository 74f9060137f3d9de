/*
 * Publishes Spring messages to NATS JetStream subjects as the outbound side of a Spring Cloud
 * Stream producer binding. start() opens a JetStream connection from the producer's extension
 * properties. handleMessage() then turns each message's headers and payload into a NATS message
 * and publishes it. In synchronous mode it waits for the acknowledgment inline. In async mode the
 * pending publish goes onto a shared queue, and a single monitor thread takes entries in order,
 * waits for each acknowledgment and reports the outcome through the optional acknowledgment
 * callback. stop() clears the running flag and then calls close(), which stops the monitor, fails
 * whatever is still queued and closes the connection.
 */
package com.dalroza.spring.cloud.stream.binders.outbound;

import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;
import com.dalroza.spring.cloud.stream.binders.properties.NatsProducerProperties;
import com.dalroza.spring.cloud.stream.binders.util.MessageDataHelper;
import com.dalroza.spring.cloud.stream.binders.util.NatsJetStream;

import io.nats.client.JetStream;
import io.nats.client.JetStreamApiException;
import io.nats.client.api.PublishAck;
import io.nats.client.impl.Headers;
import io.nats.client.impl.NatsMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.context.Lifecycle;
import org.springframework.integration.StaticMessageHeaderAccessor;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.ErrorMessage;
import org.springframework.util.StringUtils;

/**
 * Implements Lifecycle, so handleMessage() only accepts messages between a successful start() and
 * the next stop().
 */
public class NatsOutboundMessageHandler implements MessageHandler, Lifecycle {

	/**
	 * A message published asynchronously, waiting for its acknowledgment.
	 */
	class PendingPublish {
		/**
		 * Kept so the monitor thread can log the subject and truncated data after the handler has
		 * returned.
		 */
		io.nats.client.Message msg;
		/**
		 * Null when the incoming message carried no callback header; every use checks for null
		 * first.
		 */
		PublishAcknowledgmentCallback publishAckCallback;
		CompletableFuture<PublishAck> future;
		/**
		 * Wall-clock time taken right after publishAsync returns; the monitor uses it to charge
		 * time already spent against the ack wait timeout.
		 */
		long submitTimeMilli;
	}
	
	private static final Logger LOGGER = LoggerFactory.getLogger(NatsOutboundMessageHandler.class);
	// Class attributes
    private final ProducerDestination producerDestination;
    private final ExtendedProducerProperties<NatsProducerProperties> producerProperties;
    private final MessageChannel errorChannel;
	/**
	 * Random per instance and used only to tag log lines and exception texts.
	 */
	private final String id = UUID.randomUUID().toString();
	/**
	 * Serialises start() and stop() against each other; handleMessage() does not take this lock.
	 */
	private final Object lifecycleLock = new Object();
	/**
	 * Volatile because handleMessage() and the monitor thread read it without holding
	 * lifecycleLock.
	 */
	private volatile boolean running;
	/**
	 * Created only in async mode, so it stays null in synchronous mode and close() skips it.
	 */
	private ExecutorService executor;

	/**
	 * Used for logging until start() overwrites it from the producer properties.
	 */
	private int maxPayloadLogLength = 100;
	/**
	 * Unbounded queue filled by handleMessage() callers and drained by the monitor thread, in
	 * submission order.
	 */
	LinkedBlockingQueue<PendingPublish> asyncPublishedFuturesQueue = new LinkedBlockingQueue<PendingPublish>();

	NatsJetStream natsJetStream = null;
	/**
	 * Assigned in start() before running becomes true, so a handler that passed the running check
	 * sees it set.
	 */
	JetStream js = null;

	public NatsOutboundMessageHandler(ProducerDestination producerDestination,
									 ExtendedProducerProperties<NatsProducerProperties> producerProperties,
									 MessageChannel errorChannel) {
		LOGGER.info("<MessageHandler ID: {}> Creating NatsOutboundMessageHandler with Destination '{}'", id, producerDestination.getName());

		this.producerDestination = producerDestination;
		this.producerProperties = producerProperties;
		this.errorChannel = errorChannel;
	}

	@Override
	public void handleMessage(Message<?> message) throws MessagingException {
		// Checked outside the try, so this exception goes to the error channel once and is not
		// wrapped again.
		if (! isRunning()) {
			throw handleException(String.format("<MessageHandler ID: %s> Cannot send message since message handler is not running or has been instructed to stop", id));
		}
		LOGGER.debug("<MessageHandler ID: {}> received message: {}", id, StaticMessageHeaderAccessor.getId(message));

        String destinationName = producerDestination.getName();

        try {
            // A non-blank scst_targetDestination header overrides the bound destination for this
            // message only, after trimming, e.g. " orders.new " is published on "orders.new".
            if (StringUtils.hasText(message.getHeaders().get("scst_targetDestination", String.class))) {
                LOGGER.debug("<MessageHandler ID: {}> Publishing to a dynamic destination based on header values '{}' and '{}' (if present)", id, "scst_targetDestination", "solace_connector_scst_targetDestinationType");
                destinationName = Objects.requireNonNull(message.getHeaders().get("scst_targetDestination", String.class)).trim();
            }
            // Optional callback; when present, a failure is reported to it as well as thrown,
            // except when the acknowledgment itself carries an error, which is only reported.
            PublishAcknowledgmentCallback publishAckCallback = message.getHeaders().get("solace_connector_scst_publishAcknowledgmentCallback", PublishAcknowledgmentCallback.class);

            try {
				LOGGER.debug("<MessageHandler ID: {}> Sending message to destination [ {} ]", id, destinationName);

				Headers headers = new Headers();

				LOGGER.trace("<MessageHandler ID: {}> Copy Headers:", id);
				MessageHeaders msgHeaders = message.getHeaders();
				// Copies every header except id and timestamp, stringifying values. Keys not
				// already starting with sol_ get that prefix, e.g. contentType becomes
				// sol_contentType, while sol_x stays sol_x.
				for (String key : msgHeaders.keySet()) {
					if (!(key.equals("id") || key.equals("timestamp"))) {
						if (!key.startsWith("sol_")) {
							LOGGER.trace("<MessageHandler ID: {}>   {}: {}", id, "sol_" + key, msgHeaders.get(key).toString());
							headers.add("sol_" + key, msgHeaders.get(key).toString());
						} 
						else {
							LOGGER.trace("<MessageHandler ID: {}>    {}: {}", id, key, msgHeaders.get(key).toString());
							headers.add(key, msgHeaders.get(key).toString());
						}
					}
				}
				String payload;
				// A String payload is used as is. Any other payload is cast to byte[] and decoded
				// as UTF-8, so another type raises ClassCastException, which the catch below turns
				// into a MessagingException.
				if (message.getPayload().getClass() == String.class) {
					payload = (String) message.getPayload();
				} else {
					payload = new String((byte[]) message.getPayload(), StandardCharsets.UTF_8);
				}
				// Guarded so the payload is not truncated when debug logging is off.
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("<MessageHandler ID: {}> Payload in Message:{} on subject {}", id, MessageDataHelper.truncateMessageData(payload, maxPayloadLogLength), destinationName);
				}
				

				// Create the message
				io.nats.client.Message msg = NatsMessage.builder()
						.subject(destinationName)
						.headers(headers)
						.data(payload, StandardCharsets.UTF_8)
						.build();

                LOGGER.info("<MessageHandler ID: {}> Publishing message on subject {}", id, destinationName);

				// Async path: handleMessage() returns as soon as the future is queued, and success
				// or failure reaches the callback later, from the monitor thread.
				if (this.producerProperties.getExtension().isAsyncPublish()) {
					PendingPublish pending = new PendingPublish();
					pending.msg = msg;
					pending.publishAckCallback = publishAckCallback;
					pending.future = js.publishAsync(msg);
					pending.submitTimeMilli = System.currentTimeMillis();
					asyncPublishedFuturesQueue.add(pending);
				}
				else {
					// Synchronous path: publish() blocks until the stream acknowledges or the call
					// fails.
					try {
						PublishAck pa = js.publish(msg);
						if (pa.hasError()) {
							LOGGER.debug("<MessageHandler ID: {}> Failed to publish message {} on subject {}, stream {}, errorCode: {}, errorMessage: {}", id, MessageDataHelper.truncateMessageData(payload, maxPayloadLogLength), destinationName, pa.getStream(), pa.getErrorCode(), pa.getError());
							LOGGER.warn("<MessageHandler ID: {}> Failed to publish message on subject {}, stream {}, errorCode: {}, errorMessage: {}", id, destinationName, pa.getStream(), pa.getErrorCode(), pa.getError());
							// With a callback the error is only reported to it and the method
							// returns normally; without one the MessagingException goes through
							// both catch blocks below and ends at the error channel.
							if (publishAckCallback != null) {
								publishAckCallback.onPublishFailure(new Exception(pa.getError()));
							} else {
								throw new MessagingException(pa.getError());
							}
						} else {
							LOGGER.debug("<MessageHandler ID: {}> Published message {} on subject {}, stream {}, seqno {}", id, MessageDataHelper.truncateMessageData(payload, maxPayloadLogLength), destinationName, pa.getStream(), pa.getSeqno());
							LOGGER.info("<MessageHandler ID: {}> Published message on subject {}, stream {}, seqno {}", id, destinationName, pa.getStream(), pa.getSeqno());
							if (publishAckCallback != null) {
								publishAckCallback.onPublishSuccess();
							}
						}
					} catch (IOException | JetStreamApiException e) {
						LOGGER.warn("<MessageHandler ID: {}> Unable to publish message to Nats for outbound id {} message {}", id, id, payload);
						// Rethrown so the outer catch can notify the callback before the exception
						// is wrapped.
						throw e;
					}
				}
              
            } catch (Exception e) {
                if (publishAckCallback != null) {
					publishAckCallback.onPublishFailure(e);
				}
				// Only the message text is carried over, so the original exception is not the
				// cause of what the caller sees.
				throw new MessagingException(e.getMessage());
            }
        } catch (Exception e) {
            // Every failure inside the try ends here: it is sent to the error channel when one is
            // configured and thrown to the caller.
            throw handleException(String.format("<MessageHandler ID: %s> Failed to send message", id), e);
        }
    }

	@Override
	public void start() {
		LOGGER.info("<MessageHandler ID: {}> Starting nats-js producer...", id);


		// Lock the lifecycle
		synchronized (lifecycleLock) {

			// Check if running
			if (isRunning()) {
				LOGGER.info("<MessageHandler ID: {}> Nothing to do, message handler is already running", id);
				return;
			}
			// Read here rather than in the constructor, so only the value present at start time is
			// used.
			maxPayloadLogLength = producerProperties.getExtension().getMaxPayloadLogLength();
			
			try {
				String connectionName = producerProperties.getExtension().getConnectionName();

			natsJetStream = new NatsJetStream(producerProperties.getExtension().isTraceEnabled(),
					connectionName, producerProperties.getExtension().getNatsURL(),
					producerProperties.getExtension().getUsername(), 
					producerProperties.getExtension().getPassword(),
					producerProperties.getExtension().getAuthToken(), 
					producerProperties.getExtension().getNkeyFilePath(),
					producerProperties.getExtension().getCredsFilePath(), 
					producerProperties.getExtension().getConnectionTimeout(),
					producerProperties.getExtension().getPingInterval(), 
					producerProperties.getExtension().getReconnectWait(),
					producerProperties.getExtension().getMaxReconnects(), 
					producerProperties.getExtension().isNoEcho(),
					producerProperties.getExtension().getTls(), 
					producerProperties.getExtension().getJetStreamDomain(),
					producerProperties.getExtension().getJetStreamPrefix(),
					producerProperties.getExtension().getJetStreamRequestTimeoutMs(),
					false);


                // js is assigned before running is set, so handleMessage() cannot pass its running
                // check and then find js null.
                js = natsJetStream.getJetStream();
				running = true;
				if (producerProperties.getExtension().isAsyncPublish()) {
					this.executor = Executors.newSingleThreadExecutor();
					this.executor.submit(() -> {
						long maxAckWaitTime = producerProperties.getExtension().getAckWaitTimeoutMilli();
						long ackWaitTime = 0;
						long timeElapsed = 0;
						// Clamped to at least 1 ms, so a zero or negative setting still gives each
						// future a positive wait.
						long ackWaitTimeGracePeriod = Math.max(1, producerProperties.getExtension().getAckWaitTimeoutGraceMilli());
						// Keeps draining after stop() clears running until the queue is empty,
						// within the time close() allows before interrupting.
						while (running || asyncPublishedFuturesQueue.isEmpty() == false) {
							LOGGER.debug("<MessageHandler ID: {}> Async Queue monitor - Waiting for messages to be acknowledged...QueueLength: {}", id, asyncPublishedFuturesQueue.size());
							PendingPublish pending;
							try {
								// The one-second poll timeout makes the loop recheck running at
								// least once a second while the queue is empty.
								pending = asyncPublishedFuturesQueue.poll(1, TimeUnit.SECONDS);
							} catch (InterruptedException e) {
								LOGGER.warn("<MessageHandler ID: {}> Async Queue Handler thread interrupted", id, e);
								Thread.currentThread().interrupt();
								return;
							}
							if (pending == null) {
								continue;
							}
							PublishAcknowledgmentCallback pubCallback = pending.publishAckCallback;

							// Wait for the ack only for what is left of the ack wait timeout since submission, but at least the grace period
							try {
								// Negative elapsed values, for example after the clock moves back,
								// count as zero.
								timeElapsed = Math.max(0, System.currentTimeMillis()- pending.submitTimeMilli);
								
								// Waits for what is left of the ack timeout, but never less than
								// the grace period. With timeout 5000 and grace 500: elapsed 1200
								// waits 3800, elapsed 4800 waits 500, and elapsed 6000 also waits
								// 500.
								if (timeElapsed>maxAckWaitTime)
									ackWaitTime = ackWaitTimeGracePeriod;
								else
									ackWaitTime = Math.max(ackWaitTimeGracePeriod, maxAckWaitTime - timeElapsed);
								
								LOGGER.debug("<MessageHandler ID: {}> Async Queue monitor - AckWaitTime: {}", id, ackWaitTime);
								// Entries are handled one at a time, so a slow acknowledgment
								// delays the checks on the entries queued behind it.
								PublishAck pa = pending.future.get(ackWaitTime, TimeUnit.MILLISECONDS);
								if (pa.hasError()) {
									if (LOGGER.isDebugEnabled()) {
										LOGGER.debug("<MessageHandler ID: {}> Failed to publish message {} on subject {}, stream {}, errorCode: {}, errorMessage: {}", id, MessageDataHelper.truncateMessageData(pending.msg.getData(), maxPayloadLogLength), pending.msg.getSubject(), pa.getStream(), pa.getErrorCode(), pa.getError());
									}
									LOGGER.warn("<MessageHandler ID: {}> Failed to publish message on subject {}, stream {}, errorCode: {}, errorMessage: {}", id, pending.msg.getSubject(), pa.getStream(), pa.getErrorCode(), pa.getError());

									if (pubCallback != null) {
										pubCallback.onPublishFailure(new Exception(pa.getError()));
									}
								} else {
									if (LOGGER.isDebugEnabled()) {
										LOGGER.debug("<MessageHandler ID: {}> Published message {} on subject {}, stream {}, seqno {}", id, MessageDataHelper.truncateMessageData(pending.msg.getData(), maxPayloadLogLength), pending.msg.getSubject(), pa.getStream(), pa.getSeqno());
									}
									LOGGER.info("<MessageHandler ID: {}> Published message on subject {}, stream {}, seqno {}", id, pending.msg.getSubject(), pa.getStream(), pa.getSeqno());
									if (pubCallback != null) {
										pubCallback.onPublishSuccess();
									}
								}
							} catch (ExecutionException | CancellationException e) {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("<MessageHandler ID: {}> Failed to publish message {} on subject {}, Exception: {}", id, MessageDataHelper.truncateMessageData(pending.msg.getData(), maxPayloadLogLength), pending.msg.getSubject(), e.getMessage());
								}
								LOGGER.error("<MessageHandler ID: {}> Failed to publish message on subject {}, Exception: {}", id, pending.msg.getSubject(), e.getMessage());
								if (pubCallback != null) {
									pubCallback.onPublishFailure(e);
								}
							} catch (TimeoutException e) {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("<MessageHandler ID: {}> Failed to publish message {} on subject {} within ackWaitTimeout, Exception: {}", id, MessageDataHelper.truncateMessageData(pending.msg.getData(), maxPayloadLogLength), pending.msg.getSubject(), e.getMessage());
								}
								LOGGER.error("<MessageHandler ID: {}> Failed to publish message on subject {} within ackWaitTimeout, Exception: {}", id, pending.msg.getSubject(), e.getMessage());
								if (pubCallback != null) {
									pubCallback.onPublishFailure(e);
								}
							} catch (InterruptedException e) {
								if (pubCallback != null) {
									pubCallback.onPublishFailure(e);
								}
								LOGGER.warn("<MessageHandler ID: {}> Async Queue Handler thread interrupted", id, e);
								Thread.currentThread().interrupt();
								return;
							}
						}
					});
				}
			} catch (IOException e) {
				String msg = String.format("Unable to get a message producer for outbound channel %s", id);
				LOGGER.warn(msg, e);
				// Releases whatever was opened before the failure, then rethrows, so the binding
				// sees start() fail.
				close();
		    	throw new RuntimeException(msg,e);
			}
			catch(Exception e)
			{
				String msg = String.format("Unable to get a message producer for outbound channel %s", id);
				LOGGER.warn(msg, e);
				close();
		    	throw new RuntimeException(msg,e);
			}
		}
		LOGGER.info("<MessageHandler ID: {}> Started nats-js producer", id);
	}

	public String getNatsConnectionStatus() {
		// Reported before start() has created the connection object.
		String status = "DISCONNECTED";
		if (natsJetStream!=null)
			status = natsJetStream.getStatus();
		return status;
	}

	public void close() {
		try {
			// Shut down the async ack monitor thread, if one was started
			if (executor != null) {
				// Lets the monitor finish draining; it stops taking entries once running is false
				// and the queue is empty.
				executor.shutdown();
				// Wait for a configured delay/timeout
				try {
					// After 3 seconds the monitor is interrupted, which makes it fail its current
					// entry and exit.
					if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {
						executor.shutdownNow();
						LOGGER.warn("<MessageHandler ID: {}> Async thread did not terminate within timeout", id);
					}
				} catch (InterruptedException e) {
					LOGGER.warn("<MessageHandler ID: {}> Shutdown interrupted", id, e);
					executor.shutdownNow();
					// Preserve interrupt status
					Thread.currentThread().interrupt();
				}
			}
			// Messages still awaiting their acknowledgment are reported as failed, so that none is left without an outcome
			for (PendingPublish pending : asyncPublishedFuturesQueue) {
				if (pending.publishAckCallback != null) {
					pending.publishAckCallback.onPublishFailure(new Exception("Producer stopped before the publish was acknowledged"));
				}
			}
			// Cleared so a later start() does not see entries from the previous run.
			asyncPublishedFuturesQueue.clear();
			// The connection is closed last, after the monitor no longer waits on acknowledgments
			// that depend on it.
			if (natsJetStream != null) {
				natsJetStream.close();
			}
		} catch (InterruptedException e) {
			String logMessage = String.format("doStop method for inbound adapter %s was interrupted", id);
			LOGGER.warn(logMessage);
			throw new MessagingException(logMessage);
		} catch (Exception e) {
			// Wraps any other failure during shutdown, so stop() ends with a MessagingException.
			String logMessage = String.format("Unable to close Nats JetStream connection for inbound adapter %s", id);
			LOGGER.warn(logMessage);
			throw new MessagingException(logMessage);
		}
	}

    @Override
	public void stop() {
		LOGGER.info("<MessageHandler ID: {}> Stopping nats-js producer to destination '{}'", id, producerDestination.getName());
		// Lock the lifecycle
		synchronized (lifecycleLock) {

			// Check if running
			if (! isRunning()) {
				LOGGER.info("<MessageHandler ID: {}> Nothing to do as message handler is already stopped", id);
				return;
			}
			// Shut down the nats session
			running = false;
			close();			
		}
		LOGGER.info("<MessageHandler ID: {}> Stopped nats-js producer to destination '{}'", id, producerDestination.getName());
	}

    @Override
	public boolean isRunning() {
		return running;
	}

    private MessagingException handleException(String msg) {
        return handleException(msg, null);
    }
    /**
     * Builds the exception, publishes it as an ErrorMessage when an error channel exists, and
     * returns it so the caller decides whether to throw it.
     */
    private MessagingException handleException(String msg, Exception cause) {
        MessagingException messagingException = cause != null ? new MessagingException(msg, cause) : new MessagingException(msg);
        if (errorChannel != null) {
            LOGGER.debug("<MessageHandler ID: {}> Publishing error to error channel: {}", id, messagingException.getMessage());
            errorChannel.send(new ErrorMessage(messagingException));
        }
        return messagingException;
    }
}
