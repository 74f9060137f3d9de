/*
 * Runs the OPC UA connector against OpcUaServerStub on a free port and a temporary broker folder
 * whose opcua-out queue subscribes to opcua/data. The static block creates both before Spring
 * reads the endpoint and folder path through dynamic properties. The server keeps its pki folder
 * under the broker folder and is closed after all tests. Tests check that data changes of nodes
 * Counter and Temperature reach opcua-out with their headers, that a message in to-opcua sets the
 * server's setpoint, and that binder health reports the endpoint.
 */
package com.dalroza.connectors.opcua;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.opcua.OpcUaServerStub;

/** OPCUAConnector with its application.yml, against the OPC UA stand-in and the folder broker. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OPCUAConnectorTest {
    private static final OpcUaServerStub SERVER;
    private static final String ENDPOINT;
    private static final Path BROKER;

    static {
        // Port 0 picks a free port, which is released before the server binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            int port = socket.getLocalPort();
            socket.close();
            BROKER = Files.createTempDirectory("broker");
            // The server is built with fixed credentials and a pki folder under the broker folder.
            SERVER = new OpcUaServerStub(port, "user", "password", BROKER.resolve("pki"));
            ENDPOINT = SERVER.endpointUrl(port);
            Files.createDirectories(BROKER.resolve("queues/opcua-out"));
            Files.writeString(BROKER.resolve("queues/opcua-out/subscriptions"), "opcua/data\n");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @LocalServerPort
    int port;

    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) {
        registry.add("solace.java.host", BROKER::toString);
        registry.add("opcua.java.endpoint-url", () -> ENDPOINT);
    }

    @AfterAll
    static void stopServer() throws Exception {
        SERVER.close();
    }

    private static List<Path> files(String queue) throws Exception {
        try (Stream<Path> files = Files.list(BROKER.resolve("queues").resolve(queue))) {
            return files.filter(f -> f.toString().endsWith(".json")).sorted().toList();
        }
    }

    @Test
    void dataChangesArePublishedToSolaceWithTheirHeaders() throws Exception {
        // Waits up to 10 s for at least four files, then looks for both node ids anywhere in the
        // joined text.
        for (int i = 0; i < 100 && files("opcua-out").size() < 4; i++) {
            Thread.sleep(100);
        }
        String all = String.join("\n", files("opcua-out").stream().map(f -> {
            try {
                return Files.readString(f);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).toList());
        assertTrue(all.contains("\"opcua_scst_node_id\":\"Counter\"") && all.contains("\"opcua_scst_node_id\":\"Temperature\""), all);
        assertTrue(all.contains("\"destination\":\"opcua/data\""), all);
    }

    @Test
    void solaceMessagesAreWrittenToTheNode() throws Exception {
        // Waits up to 10 s for the to-opcua folder before putting the message into it.
        Path queue = BROKER.resolve("queues/to-opcua");
        for (int i = 0; i < 100 && !Files.exists(queue); i++) {
            Thread.sleep(100);
        }
        // The text 42.5 is written under a temporary name and then moved in, so the queue sees it
        // whole.
        Files.move(Files.writeString(BROKER.resolve("w.json"), "{\"destination\":\"opcua/write/x\",\"text\":\"42.5\"}"), queue.resolve("00000000000000000001.json"));
        // An empty folder means the message was consumed; the setpoint is then expected to hold
        // 42.5.
        for (int i = 0; i < 100 && !files("to-opcua").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(42.5, SERVER.setpoint());
    }

    @Test
    void healthShowsTheBinderConnection() throws Exception {
        String health = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/actuator/health/binders/opcua")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        // Compares only the beginning of the body, which includes the endpoint URL in the
        // connection details.
        assertTrue(health.startsWith("{\"components\":{\"connection\":{\"details\":{\"endpoint\":\"" + ENDPOINT + "\"},\"status\":\"UP\"}}"), health);
    }
}
