/*
 * Runs the NATS connector against a nats-server with stream ORDERS on orders.> and a temporary
 * broker folder whose from-nats queue subscribes to nats/>. The static block sets both up before
 * Spring reads their URL and path through the dynamic properties. One test publishes to JetStream
 * and expects a file in from-nats and an acknowledgement by consumer solace-bridge. Another puts a
 * file in to-nats and expects it on orders.from-solace with sol_-prefixed headers and the file
 * removed. The third reads the health of each binding.
 */
package com.dalroza.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.nats.client.Connection;
import io.nats.client.JetStreamSubscription;
import io.nats.client.Message;
import io.nats.client.PushSubscribeOptions;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.dalroza.spring.cloud.stream.binders.NatsServer;

/** NatsConnector with its application.yml, against a real nats-server and the folder broker. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class NatsConnectorTest {
    private static final NatsServer NATS;
    private static final Path BROKER;

    static {
        // Failures here are rethrown as ExceptionInInitializerError, since static fields must be
        // set before the dynamic properties are read.
        try {
            NATS = new NatsServer();
            NATS.createStream("ORDERS", "orders.>");
            BROKER = Files.createTempDirectory("broker");
            Files.createDirectories(BROKER.resolve("queues/from-nats"));
            Files.writeString(BROKER.resolve("queues/from-nats/subscriptions"), "nats/>\n");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @LocalServerPort
    int port;

    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) {
        registry.add("solace.java.host", BROKER::toString);
        // Input-0 and output-1 each get the server URL; these are the two bindings the health test
        // expects.
        registry.add("spring.cloud.stream.nats-js.bindings.input-0.consumer.nats-url", NATS::url);
        registry.add("spring.cloud.stream.nats-js.bindings.output-1.producer.nats-url", NATS::url);
    }

    @AfterAll
    static void stopNats() {
        NATS.close();
    }

    private static List<Path> files(String queue) throws Exception {
        try (Stream<Path> files = Files.list(BROKER.resolve("queues").resolve(queue))) {
            return files.filter(f -> f.toString().endsWith(".json")).toList();
        }
    }

    @Test
    void natsMessagesArePublishedToSolaceThenAcked() throws Exception {
        try (Connection connection = NATS.connect()) {
            connection.jetStream().publish("orders.in.1", "{\"id\":1}".getBytes());
            // Waits up to 10 s for the message file.
            for (int i = 0; i < 100 && files("from-nats").isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertTrue(Files.readString(files("from-nats").get(0)).contains("\"text\":\"{\\\"id\\\":1}\""));
            // Waits up to 5 s for the ack floor of consumer solace-bridge to reach stream sequence
            // 1; the assertions then expect no pending acks.
            for (int i = 0; i < 50 && connection.jetStreamManagement().getConsumerInfo("ORDERS", "solace-bridge").getAckFloor().getStreamSequence() < 1; i++) {
                Thread.sleep(100);
            }
            assertEquals(0, connection.jetStreamManagement().getConsumerInfo("ORDERS", "solace-bridge").getNumAckPending());
            assertEquals(1, connection.jetStreamManagement().getConsumerInfo("ORDERS", "solace-bridge").getAckFloor().getStreamSequence());
        }
    }

    @Test
    void solaceMessagesArePublishedToNatsWithSolHeadersThenAccepted() throws Exception {
        try (Connection connection = NATS.connect()) {
            JetStreamSubscription subscription = connection.jetStream().subscribe("orders.from-solace", PushSubscribeOptions.builder().ordered(true).build());
            Path queue = BROKER.resolve("queues/to-nats");
            // Waits up to 10 s for the queues/to-nats folder to appear before putting a file into
            // it.
            for (int i = 0; i < 100 && !Files.exists(queue); i++) {
                Thread.sleep(100);
            }
            // The properties map is expected back as NATS headers with a sol_ prefix, and the
            // destination as sol_solace_destination.
            Path temp = Files.writeString(BROKER.resolve("m.json"), "{\"destination\":\"solace/orders/7\",\"text\":\"{\\\"id\\\":7}\",\"properties\":{\"region\":\"eu\"}}");
            Files.move(temp, queue.resolve("00000000000000000001.json"));
            Message message = subscription.nextMessage(Duration.ofSeconds(10));
            assertNotNull(message);
            assertEquals("{\"id\":7}", new String(message.getData()));
            assertEquals("eu", message.getHeaders().getFirst("sol_region"));
            assertEquals("solace/orders/7", message.getHeaders().getFirst("sol_solace_destination"));
            // The file leaving to-nats shows the message was accepted.
            for (int i = 0; i < 50 && !files("to-nats").isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertTrue(files("to-nats").isEmpty());
        }
    }

    @Test
    void healthShowsOneConnectionIndicatorPerBinding() throws Exception {
        String health = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/actuator/health/binders/nats-js/bindings")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // Matches only the beginning of the body, with input-0 listed before output-1.
        assertTrue(health.startsWith("{\"components\":{\"input-0\":{\"status\":\"UP\"},\"output-1\":{\"status\":\"UP\"}}"), health);
    }
}
