/*
 * Checks against a live `NatsServer` how `NatsAcknowledgmentCallback` rejects a message. One
 * message goes into stream "ORDERS" and is read through a durable pull consumer. A plain REJECT
 * must bring it back with a delivery count of 2. A REJECT with DLQ turned on must mark it
 * acknowledged, and nothing may be delivered afterwards.
 */
package com.dalroza.spring.cloud.stream.binders.inbound.acknowledge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.nats.client.Connection;
import io.nats.client.JetStreamSubscription;
import io.nats.client.Message;
import io.nats.client.PullSubscribeOptions;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.integration.acks.AcknowledgmentCallback.Status;

import com.dalroza.spring.cloud.stream.binders.NatsServer;

class NatsAcknowledgmentCallbackTest {

    /**
     * Fetches at most one message and waits up to 1.5 s. It returns null when nothing arrives, and
     * the final assertion depends on that.
     */
    private static Message next(JetStreamSubscription subscription) {
        List<Message> messages = subscription.fetch(1, Duration.ofMillis(1500));
        return messages.isEmpty() ? null : messages.get(0);
    }

    @Test
    void rejectNaksForRedeliveryOrTerminatesWithDlq() throws Exception {
        try (NatsServer server = new NatsServer(); Connection connection = server.connect()) {
            server.createStream("ORDERS", "orders.>");
            connection.jetStream().publish("orders.1", "one".getBytes());
            JetStreamSubscription subscription = connection.jetStream().subscribe("orders.>",
                    PullSubscribeOptions.builder().stream("ORDERS").durable("test").build());

            // With DLQ off, the reject must return the message to the consumer.
            new NatsAcknowledgmentCallback(next(subscription)).acknowledge(Status.REJECT);
            Message redelivered = next(subscription);
            // A delivery count of 2 shows the same message came back after the first reject.
            assertEquals(2, redelivered.metaData().deliveredCount());

            NatsAcknowledgmentCallback dlq = new NatsAcknowledgmentCallback(redelivered);
            dlq.setDlqEnabled(true);
            dlq.acknowledge(Status.REJECT);
            assertTrue(dlq.isAcknowledged());
            // After the DLQ reject, the message is not redelivered within the fetch wait.
            assertEquals(null, next(subscription));
        }
    }
}
