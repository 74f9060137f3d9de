/*
 * Sends messages to OPC UA nodes. start blocks until the client connects and then sets the running
 * flag, and handleMessage refuses messages until that flag is set. For each message it picks the
 * node from the target-destination header or the destination name, and reads the node's current
 * value to choose the Java type. It writes the trimmed payload text converted to that type, then
 * reports the outcome to the callback in the message header. Every failure is told to that
 * callback and rethrown as a MessagingException. stop only clears the flag and leaves the client
 * connected.
 */
package com.dalroza.spring.cloud.stream.binder.opcua.outbound;

import com.dalroza.spring.cloud.stream.binder.opcua.properties.OPCUAProducerProperties;
import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.BinderHeaders;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.context.Lifecycle;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessagingException;

/**
 * Writes each message's payload, as text converted to the type of the node's current value, to the node its
 * destination (or header {@code scst_targetDestination}) names, and tells the PublishAcknowledgmentCallback.
 */
public class OPCUAOutboundMessageHandler implements MessageHandler, Lifecycle {
    private static final Logger LOGGER = LoggerFactory.getLogger(OPCUAOutboundMessageHandler.class);
    /**
     * The header holding the callback; a message without it is still written, only nobody is told
     * the outcome.
     */
    private static final String PUBLISH_ACK_CALLBACK_HEADER = "solace_connector_scst_publishAcknowledgmentCallback";

    private final ProducerDestination producerDestination;
    private final OpcUaClient opcUaClient;
    /**
     * volatile so that a change made by start or stop is seen by the threads calling
     * handleMessage.
     */
    private volatile boolean running;

    public OPCUAOutboundMessageHandler(ProducerDestination producerDestination, ExtendedProducerProperties<OPCUAProducerProperties> producerProperties,
                                       MessageChannel errorChannel, OpcUaClient opcUaClient, CompletableFuture<OpcUaClient> future) {
        this.producerDestination = producerDestination;
        this.opcUaClient = opcUaClient;
    }

    @Override
    public void handleMessage(Message<?> message) {
        Object target = message.getHeaders().get(BinderHeaders.TARGET_DESTINATION);
        // The header wins over the destination name and is trimmed first; node stays readable in
        // the catch block for the log and error text.
        String node = target != null ? target.toString().trim() : producerDestination.getName();
        PublishAcknowledgmentCallback callback = message.getHeaders().get(PUBLISH_ACK_CALLBACK_HEADER, PublishAcknowledgmentCallback.class);
        try {
            // The check sits inside try, so a stopped handler also notifies the callback and
            // throws a MessagingException.
            if (!running) {
                throw new IllegalStateException("OPC UA producer to " + node + " is not running");
            }
            NodeId nodeId = NodeId.parse(node);
            Object payload = message.getPayload();
            String text = payload instanceof byte[] ? new String((byte[]) payload, StandardCharsets.UTF_8) : payload.toString();
            // A max age of 0.0 asks the server for a fresh value, and get() blocks until it
            // arrives; only the value's Java type is used.
            Object current = opcUaClient.readValue(0.0, TimestampsToReturn.Neither, nodeId).get().getValue().getValue();
            // A conversion error, such as "abc" on a Double node, throws here before any write and
            // takes the failure path.
            StatusCode status = opcUaClient.writeValue(nodeId, DataValue.valueOnly(new Variant(convert(text.trim(), current)))).get();
            // A write can complete without throwing yet carry a bad status; turning that into a
            // UaException sends it down the failure path.
            if (!status.isGood()) {
                throw new UaException(status, "Writing " + text + " to " + node + " failed: " + status);
            }
            LOGGER.info("Wrote {} to {}", text, node);
            // The callback hears of success only after the server returned a good status.
            if (callback != null) {
                callback.onPublishSuccess();
            }
        } catch (Exception e) {
            LOGGER.warn("Writing to {} failed: {}", node, e.getMessage());
            // The callback is told before the exception is rethrown, so the caller receives both
            // signals for one failure.
            if (callback != null) {
                callback.onPublishFailure(e);
            }
            throw new MessagingException(message, "Writing to OPC UA node " + node + " failed", e);
        }
    }

    /** @return the text as a value of the type that the node holds now (text as it is for a String or an empty node) */
    static Object convert(String text, Object current) {
        // The checks are ordered by type, and the parse must fit the type: "42.5" on a Double node
        // gives 42.5, while "300" on a Byte node throws NumberFormatException.
        if (current instanceof Double) {
            return Double.valueOf(text);
        } else if (current instanceof Float) {
            return Float.valueOf(text);
        } else if (current instanceof Integer) {
            return Integer.valueOf(text);
        } else if (current instanceof Long) {
            return Long.valueOf(text);
        } else if (current instanceof Short) {
            return Short.valueOf(text);
        } else if (current instanceof Byte) {
            return Byte.valueOf(text);
        } else if (current instanceof Boolean) {
            // Boolean.valueOf turns any text other than true into false, so "yes" is rejected here
            // instead of being written as false.
            if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                throw new IllegalArgumentException("Not a boolean: " + text);
            }
            return Boolean.valueOf(text);
        } else if (current instanceof UInteger) {
            // The node's unsigned OPC UA types are also parsed from the text.
            return UInteger.valueOf(text);
        } else if (current instanceof ULong) {
            return ULong.valueOf(text);
        } else if (current instanceof UShort) {
            return UShort.valueOf(text);
        } else if (current instanceof UByte) {
            return UByte.valueOf(text);
        }
        // Any other type of the current value also receives the text unchanged.
        return text;
    }

    @Override
    public void start() {
        try {
            // Blocks until the connection completes; if it fails, start throws and running stays
            // false.
            opcUaClient.connect().get();
        } catch (Exception e) {
            throw new MessagingException("Cannot connect to the OPC UA server", e);
        }
        running = true;
    }

    @Override
    public void stop() {
        // Clears only the flag; the client stays connected.
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
