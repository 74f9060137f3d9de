/*
 * Bridges one JetStream consumer into a Spring Integration flow. `doStart` opens a `NatsJetStream`
 * connection from the binding's extension properties, and then a `NatsSubscriber` in push or pull
 * mode that calls `onMessage` for every NATS message. `onMessage` copies the payload and headers
 * into a Spring message, attaches a per-message `NatsAcknowledgmentCallback` and sends it
 * downstream, then settles the acknowledgment from the outcome. `getErrorMessageAttributes` passes
 * that callback on to the error-message strategy. `doStop` tears down the subscriber before the
 * connection, and it copes with either one never having been created.
 */
package com.dalroza.spring.cloud.stream.binders.inbound;

import com.dalroza.spring.cloud.stream.binders.headers.NatsBinderHeaders;
import com.dalroza.spring.cloud.stream.binders.inbound.acknowledge.NatsAcknowledgmentCallback;
import com.dalroza.spring.cloud.stream.binders.properties.NatsConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.properties.NatsSubscriptionMode;
import com.dalroza.spring.cloud.stream.binders.util.MessageDataHelper;
import com.dalroza.spring.cloud.stream.binders.util.NatsErrorMessageStrategy;
import com.dalroza.spring.cloud.stream.binders.util.NatsJetStream;
import com.dalroza.spring.cloud.stream.binders.util.NatsSubscriber;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.core.AttributeAccessor;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.integration.endpoint.MessageProducerSupport;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Consumes a JetStream stream (the binding's destination) through a durable push or pull consumer and emits each
 * NATS message with its headers and a {@link NatsAcknowledgmentCallback}: a message nobody acknowledged is acked
 * once it was handled, and rejected (nak, or term with DLQ on) when handling failed.
 */
public class NatsInboundChannelAdapter extends MessageProducerSupport {
    private static final Logger LOGGER = LoggerFactory.getLogger(NatsInboundChannelAdapter.class);

    /**
     * A random id per instance, used only to tell adapters apart in log lines, error messages and
     * the subscriber.
     */
    private final String id = UUID.randomUUID().toString();
    private final ConsumerDestination consumerDestination;
    private final ExtendedConsumerProperties<NatsConsumerProperties> consumerProperties;
    /**
     * `natsJetStream` and `subscriber` stay null until `doStart` succeeds, which is why `doStop`
     * and `getNatsConnectionStatus` check for null.
     */
    private NatsJetStream natsJetStream;
    private NatsSubscriber subscriber;

    public NatsInboundChannelAdapter(ConsumerDestination consumerDestination, ExtendedConsumerProperties<NatsConsumerProperties> consumerProperties) {
        this.consumerDestination = consumerDestination;
        this.consumerProperties = consumerProperties;
    }

    @Override
    protected void doStart() {
        NatsConsumerProperties properties = consumerProperties.getExtension();
        // The subscription mode chooses both the connection's push flag and which subscriber is
        // created below.
        boolean push = properties.getSubscriptionMode() == NatsSubscriptionMode.PUSH;
        try {
            natsJetStream = new NatsJetStream(properties.isTraceEnabled(), properties.getConnectionName(), properties.getNatsURL(),
                    properties.getUsername(), properties.getPassword(), properties.getAuthToken(), properties.getNkeyFilePath(),
                    properties.getCredsFilePath(), properties.getConnectionTimeout(), properties.getPingInterval(),
                    properties.getReconnectWait(), properties.getMaxReconnects(), properties.isNoEcho(), properties.getTls(),
                    properties.getJetStreamDomain(), properties.getJetStreamPrefix(), properties.getJetStreamRequestTimeoutMs(), push);
        } catch (Exception e) {
            // A connection failure becomes a `MessagingException`, so starting the adapter fails
            // instead of running with no subscriber.
            throw new MessagingException("Inbound adapter " + id + " cannot connect to NATS", e);
        }
        // The subscriber is handed `onMessage` as its callback, so every delivered message goes
        // through the acknowledgment logic below.
        subscriber = new NatsSubscriber(natsJetStream, this::onMessage, consumerProperties, consumerDestination, id);
        if (push) {
            subscriber.createPushSubscriber();
        } else {
            subscriber.createPullSubscriber();
        }
        LOGGER.info("Inbound adapter {} consumes stream {} as {}", id, consumerDestination.getName(), properties.getConsumerName());
    }

    private void onMessage(io.nats.client.Message natsMessage) {
        NatsConsumerProperties properties = consumerProperties.getExtension();
        // One callback per message, so acknowledging one message never touches another.
        NatsAcknowledgmentCallback callback = new NatsAcknowledgmentCallback(natsMessage);
        callback.setDlqEnabled(properties.isDlqEnabled());
        byte[] data = natsMessage.getData();
        // Spring messages cannot carry a null payload, so a missing body becomes an empty array.
        // The header below then marks both the null and the empty case.
        MessageBuilder<byte[]> builder = MessageBuilder.withPayload(data == null ? new byte[0] : data);
        if (data == null || data.length == 0) {
            builder.setHeader(NatsBinderHeaders.NULL_PAYLOAD, true);
        }
        if (natsMessage.getHeaders() != null) {
            // Multi-valued NATS headers are joined with commas, so values ["a","b"] become "a,b".
            // They are copied after `NULL_PAYLOAD`, so a NATS header of that name would overwrite
            // it.
            natsMessage.getHeaders().entrySet().forEach(header -> builder.setHeader(header.getKey(), String.join(",", header.getValue())));
        }
        // Set after the NATS headers, so an incoming header of the same name cannot replace the
        // callback.
        builder.setHeader(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, callback);
        LOGGER.debug("Inbound adapter {} received on {}: {}", id, natsMessage.getSubject(), MessageDataHelper.truncateMessageData(data, properties.getMaxPayloadLogLength()));
        try {
            sendMessage(builder.build());
            // A downstream handler may already have acknowledged the message or turned off
            // auto-ack; only otherwise is it accepted here.
            if (callback.isAutoAck() && !callback.isAcknowledged()) {
                callback.acknowledge(AcknowledgmentCallback.Status.ACCEPT);
            }
        } catch (RuntimeException e) {
            LOGGER.error("Inbound adapter {} failed to process a message of subject {}", id, natsMessage.getSubject(), e);
            if (!callback.isAcknowledged()) {
                callback.acknowledge(AcknowledgmentCallback.Status.REJECT);
            }
        }
    }

    @Override
    protected AttributeAccessor getErrorMessageAttributes(Message<?> message) {
        AttributeAccessor attributes = super.getErrorMessageAttributes(message);
        attributes.setAttribute(NatsErrorMessageStrategy.ACKNOWLEDGMENT_CALLBACK_KEY,
                message.getHeaders().get(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK));
        return attributes;
    }

    @Override
    protected void doStop() {
        // The subscriber is shut down before the connection it uses is closed.
        if (subscriber != null) {
            subscriber.shutdown();
        }
        try {
            if (natsJetStream != null) {
                natsJetStream.close();
            }
        } catch (Exception e) {
            // A close failure is only logged, so stopping always completes.
            LOGGER.warn("Inbound adapter {} could not close its NATS connection: {}", id, e.getMessage());
        }
    }

    public String getNatsConnectionStatus() {
        // Before the first start, or after a failed connection, the adapter reports "DISCONNECTED"
        // instead of asking the connection.
        return natsJetStream == null ? "DISCONNECTED" : natsJetStream.getStatus();
    }
}
