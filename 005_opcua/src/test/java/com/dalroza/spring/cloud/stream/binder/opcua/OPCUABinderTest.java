/*
 * Integration tests of the OPC UA binder. The tests start one test server on a free port with a
 * temporary PKI directory, and build one client through the binder's auto-configuration. All tests
 * share that client. Consumer tests run an inbound adapter into a QueueChannel and check payloads
 * and headers, and the pause, resume and restart behaviour. The producer test writes through the
 * outbound handler and checks the server's setpoint and the callback outcomes. After all tests the
 * client disconnects and the server closes.
 */
package com.dalroza.spring.cloud.stream.binder.opcua;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.integration.channel.QueueChannel;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.MessageBuilder;

import com.dalroza.spring.cloud.stream.binder.opcua.config.OPCUABinderAutoConfiguration;
import com.dalroza.spring.cloud.stream.binder.opcua.inbound.OPCUAInboundChannelAdapter;
import com.dalroza.spring.cloud.stream.binder.opcua.outbound.OPCUAOutboundMessageHandler;
import com.dalroza.spring.cloud.stream.binder.opcua.properties.OPCUABinderProperties;
import com.dalroza.spring.cloud.stream.binder.opcua.properties.OPCUAConsumerProperties;
import com.dalroza.spring.cloud.stream.binder.opcua.properties.OPCUAConsumerProperties.SubscriptionType;
import com.dalroza.spring.cloud.stream.binder.opcua.properties.OPCUAProducerProperties;
import com.dalroza.spring.cloud.stream.binder.opcua.provisioning.OPCUAProducerDestination;
import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;

import stubs.opcua.OpcUaServerStub;

/** The binder's consumer and producer against the OPC UA stand-in, through the client the binder's configuration makes. */
class OPCUABinderTest {
    /**
     * Static because the JUnit lifecycle methods that set them are static; every test uses the
     * same server and client.
     */
    static OpcUaServerStub server;
    static String endpoint;
    static OpcUaClient client;

    @BeforeAll
    static void startServer(@TempDir Path pki) throws Exception {
        int port;
        // Binding to port 0 gets a free port from the system; the socket is closed again so that
        // the server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server requires a user name and password and keeps its certificates in the temporary
        // directory.
        server = new OpcUaServerStub(port, "user", "password", pki);
        endpoint = server.endpointUrl(port);
        OPCUABinderProperties properties = new OPCUABinderProperties();
        properties.setEndpointUrl(endpoint);
        client = new OPCUABinderAutoConfiguration().createClient(properties);
    }

    @AfterAll
    static void stopServer() throws Exception {
        client.disconnect().get();
        server.close();
    }

    /**
     * Runs an inbound adapter on the given destination until count messages arrive. Each message
     * may take up to 10 seconds, and a timeout fails the test. The adapter stops in finally even
     * when an assertion fails, so it keeps no subscription open for later tests.
     */
    private static List<Message<?>> consume(String destination, OPCUAConsumerProperties properties, int count) throws Exception {
        QueueChannel channel = new QueueChannel();
        OPCUAInboundChannelAdapter adapter = new OPCUAInboundChannelAdapter(() -> destination, new ExtendedConsumerProperties<>(properties),
                client, new CompletableFuture<>());
        adapter.setOutputChannel(channel);
        // The adapter gets a bean factory and is initialized before start, because it runs outside
        // a Spring context.
        adapter.setBeanFactory(new DefaultListableBeanFactory());
        adapter.afterPropertiesSet();
        adapter.start();
        List<Message<?>> messages = new ArrayList<>();
        try {
            for (int i = 0; i < count; i++) {
                Message<?> message = channel.receive(TimeUnit.SECONDS.toMillis(10));
                assertNotNull(message, "no notification from " + destination);
                messages.add(message);
            }
        } finally {
            adapter.stop();
        }
        return messages;
    }

    /**
     * Runs once for each SubscriptionType constant.
     */
    @ParameterizedTest
    @EnumSource(SubscriptionType.class)
    void eachSubscriptionTypeEmitsNotificationsWithTheirHeaders(SubscriptionType type) throws Exception {
        OPCUAConsumerProperties properties = new OPCUAConsumerProperties();
        properties.setSubscriptionType(type);
        // Short publishing and sampling intervals, 200 ms and 100 ms, keep the waits short.
        properties.setPublishingInterval(200);
        properties.setSamplingInterval(100);
        // Event types subscribe to node i=2253; data types subscribe to the first node the server
        // lists.
        boolean events = type.name().contains("EVENT");
        Message<?> message = consume(events ? "i=2253" : server.nodeIds().get(0), properties, 1).get(0);
        if (events) {
            assertTrue(new String((byte[]) message.getPayload()).startsWith("tick "));
            // For events the node-id header holds the numeric part of i=2253, and an event-time
            // header is set.
            assertEquals("2253", message.getHeaders().get("opcua_scst_node_id"));
            assertNotNull(message.getHeaders().get("opcua_scst_event_time"));
        } else {
            // parseInt throws and fails the test if the data payload is not an integer.
            Integer.parseInt(new String((byte[]) message.getPayload()));
            assertEquals("Counter", message.getHeaders().get("opcua_scst_node_id"));
            assertNotNull(message.getHeaders().get("opcua_scst_source_time"));
        }
        // Both kinds of notification carry an acknowledgment callback header.
        assertNotNull(message.getHeaders().get("acknowledgmentCallback"));
    }

    @Test
    void csvNodeFileRowsSelectTheNodes(@TempDir Path dir) throws Exception {
        // A header row followed by three rows: setpoint, counter and temperature, each with its
        // node id in the node_id column.
        Path nodes = Files.writeString(dir.resolve("nodes.csv"), "name,node_id\nsetpoint," + server.nodeIds().get(2)
                + "\ncounter," + server.nodeIds().get(0) + "\ntemperature," + server.nodeIds().get(1) + "\n");
        OPCUAConsumerProperties properties = new OPCUAConsumerProperties();
        properties.setNodeFilePath(nodes.toString());
        properties.setNodeFileFormat(OPCUAConsumerProperties.NodeFileFormat.CSV);
        // Picks the column from which the node ids are read.
        properties.setNodeColumnIdentifier("node_id");
        properties.setPublishingInterval(200);
        properties.setSamplingInterval(100);
        Set<Object> seen = new HashSet<>();
        // With destination 1-3 only counter and temperature notifications may appear among the six
        // messages, so this range does not select the setpoint row.
        for (Message<?> message : consume("1-3", properties, 6)) {
            seen.add(message.getHeaders().get("opcua_scst_node_id"));
        }
        assertEquals(Set.of("Counter", "Temperature"), seen);
    }

    @Test
    void adapterStartedPausedSubscribesOnResumeAndRestartsWithoutDuplicates(@TempDir Path dir) throws Exception {
        OPCUAConsumerProperties properties = new OPCUAConsumerProperties();
        // A plain-text node file with one node id per line; destination 0-1 selects that single
        // line.
        properties.setNodeFilePath(Files.writeString(dir.resolve("nodes.txt"), server.nodeIds().get(0) + "\n").toString());
        properties.setPublishingInterval(200);
        properties.setSamplingInterval(100);
        QueueChannel channel = new QueueChannel();
        OPCUAInboundChannelAdapter adapter = new OPCUAInboundChannelAdapter(() -> "0-1", new ExtendedConsumerProperties<>(properties),
                client, new CompletableFuture<>());
        adapter.setOutputChannel(channel);
        adapter.setBeanFactory(new DefaultListableBeanFactory());
        adapter.afterPropertiesSet();
        // Paused before start, so no notification may arrive within 1.5 seconds.
        adapter.pause();
        adapter.start();
        try {
            assertNull(channel.receive(1500));
            // Resuming has to create the subscription, and a notification must follow within 10
            // seconds.
            adapter.resume();
            assertNotNull(channel.receive(10000));
            adapter.pause();
            // The sleep and clear drop notifications already in flight before pause took effect,
            // so that the 1.5-second silence check tests the pause itself.
            Thread.sleep(500);
            channel.clear();
            assertNull(channel.receive(1500));
            adapter.resume();
            // Stopping and starting again must not leave a second subscription behind, which would
            // deliver every counter value twice.
            adapter.stop();
            adapter.start();
            channel.clear();
            List<String> values = new ArrayList<>();
            // Collects up to four payloads; the first wait is 10 seconds and later ones 2 seconds,
            // and a timeout ends the loop.
            for (Message<?> message = channel.receive(10000); message != null && values.size() < 4; message = channel.receive(2000)) {
                values.add(new String((byte[]) message.getPayload()));
            }
            assertTrue(values.size() >= 2);
            // At least two distinct values and no repeats; a duplicate would show two live
            // subscriptions.
            assertEquals(values.size(), new HashSet<>(values).size(), "each value once: " + values);
        } finally {
            adapter.stop();
        }
    }

    @Test
    void producerWritesTheValueAndReportsFailedWrites() {
        // The destination is the third listed node, the setpoint that the server exposes.
        OPCUAOutboundMessageHandler handler = new OPCUAOutboundMessageHandler(new OPCUAProducerDestination(server.nodeIds().get(2)),
                new ExtendedProducerProperties<>(new OPCUAProducerProperties()), null, client, new CompletableFuture<>());
        // start connects the client, which handleMessage needs before any write.
        handler.start();
        List<Object> outcomes = new ArrayList<>();
        // Records "success" or the failure cause in call order, so the test can check both the
        // count and the kind.
        PublishAcknowledgmentCallback callback = new PublishAcknowledgmentCallback() {
            @Override
            public void onPublishSuccess() {
                outcomes.add("success");
            }

            @Override
            public void onPublishFailure(Throwable cause) {
                outcomes.add(cause);
            }
        };
        // The bytes "42.5" are decoded as text and converted to the setpoint's type, giving 42.5.
        handler.handleMessage(MessageBuilder.withPayload("42.5".getBytes())
                .setHeader("solace_connector_scst_publishAcknowledgmentCallback", callback).build());
        assertEquals(42.5, server.setpoint());
        assertEquals(List.of("success"), outcomes);

        // The header redirects the write to the first node; that write is expected to fail, reach
        // the callback and be rethrown as MessagingException.
        assertThrows(MessagingException.class, () -> handler.handleMessage(MessageBuilder.withPayload("7")
                .setHeader("scst_targetDestination", server.nodeIds().get(0))
                .setHeader("solace_connector_scst_publishAcknowledgmentCallback", callback).build()));
        assertEquals(2, outcomes.size());
        assertTrue(outcomes.get(1) instanceof Throwable);
        // The failed write to the other node leaves the setpoint at 42.5.
        assertEquals(42.5, server.setpoint());
    }
}
