/*
 * Spring Integration message producer for a source binding. doStart hands the binding name, its
 * extension settings and this adapter to SolaceDbPullTriggerRunner, and doStop stops that runner.
 * send turns one MessageLoad into a byte message and settles the load's acknowledgment callback.
 * getErrorMessageAttributes copies that callback into error messages, where
 * SolaceDBErrorMessageStrategy can find it under its own key.
 */
package com.dalroza.spring.cloud.stream.binders.inbound;

import com.dalroza.spring.cloud.stream.binders.db.pull.service.MessageLoad;
import com.dalroza.spring.cloud.stream.binders.db.pull.task.SolaceDbPullTriggerRunner;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.util.SolaceDBErrorMessageStrategy;

import java.nio.charset.StandardCharsets;

import org.springframework.cloud.stream.binder.BinderHeaders;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.core.AttributeAccessor;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.integration.endpoint.MessageProducerSupport;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Emits the rows that the pull service reads, one message each, to the binding's {@code topic} (header
 * scst_targetDestination), with the row's SolaceDBAcknowledgmentCallback; a message nobody acknowledged is accepted
 * once handled, rejected when handling failed.
 */
public class SolaceDBInboundChannelAdapter extends MessageProducerSupport {
    private final ConsumerDestination destination;
    private final ExtendedConsumerProperties<SolaceDBConsumerProperties> properties;
    /**
     * Must be set through setRunner before the adapter starts, because doStart and doStop call it
     * without a null check.
     */
    private SolaceDbPullTriggerRunner runner;

    public SolaceDBInboundChannelAdapter(ConsumerDestination destination, ExtendedConsumerProperties<SolaceDBConsumerProperties> properties) {
        this.destination = destination;
        this.properties = properties;
    }

    public void setRunner(SolaceDbPullTriggerRunner runner) {
        this.runner = runner;
    }

    @Override
    protected void doStart() {
        runner.start(properties.getBindingName(), properties.getExtension(), this);
    }

    @Override
    protected void doStop() {
        runner.stop();
    }

    /** Sends one read's message. */
    public void send(MessageLoad load, AcknowledgmentCallback callback) {
        // The payload is encoded as UTF-8. The load's headers are copied first, so the content
        // type and callback set afterwards replace any same-named header. Only a format equal to
        // "json", ignoring case, gives application/json; every other value, null included, gives
        // application/xml.
        MessageBuilder<byte[]> builder = MessageBuilder.withPayload(load.getXml().getBytes(StandardCharsets.UTF_8))
                .copyHeaders(load.getHeaderMap())
                .setHeader(MessageHeaders.CONTENT_TYPE, "json".equalsIgnoreCase(properties.getExtension().getFormat()) ? "application/json" : "application/xml")
                .setHeader(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, callback);
        // Without a topic no target-destination header is set, and the message carries no
        // destination override.
        if (load.getTopic() != null) {
            builder.setHeader(BinderHeaders.TARGET_DESTINATION, load.getTopic());
        }
        try {
            sendMessage(builder.build());
            // Runs after the downstream handler has returned. The message is accepted only if the
            // callback is still in auto-ack mode and nobody settled it during handling.
            if (callback.isAutoAck() && !callback.isAcknowledged()) {
                callback.acknowledge(AcknowledgmentCallback.Status.ACCEPT);
            }
        } catch (RuntimeException e) {
            logger.error(e, "Sending row " + load.getIndex() + " of " + destination.getName() + " failed");
            // The exception is logged and not rethrown, so the caller goes on with its next row.
            // The message is rejected unless someone already acknowledged it.
            if (!callback.isAcknowledged()) {
                callback.acknowledge(AcknowledgmentCallback.Status.REJECT);
            }
        }
    }

    @Override
    protected AttributeAccessor getErrorMessageAttributes(Message<?> message) {
        AttributeAccessor attributes = super.getErrorMessageAttributes(message);
        // Stored under the strategy's own key, so the error path can settle the failed message's
        // callback.
        attributes.setAttribute(SolaceDBErrorMessageStrategy.ACKNOWLEDGMENT_CALLBACK_KEY,
                message.getHeaders().get(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK));
        return attributes;
    }
}
