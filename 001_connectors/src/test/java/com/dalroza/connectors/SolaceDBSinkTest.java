/*
 * Runs the database sink end to end over a folder broker and an H2 TCP server. A seeded statistics
 * message sits in the LVQ folder, and the H2 server starts two seconds after the connector begins.
 * JSON messages dropped into the db-sink queue folder are then checked as rows in ORDERS, as
 * redirections to db-errors and as running totals in db-sink-lvq. Three tests share one static
 * connector and database in no fixed order, so they keep to separate ID ranges (below 10 and above
 * 10) and compare totals with at least rather than equality. One test starts its own connector
 * over a subfolder and an in-memory database.
 */
package com.dalroza.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.sql.DataSource;

import org.h2.tools.Server;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalroza.spring.cloud.stream.binders.db.jdbc.RetryableDataSource;

import tools.jackson.databind.JsonNode;

/**
 * Solace to database: queue db-sink -> table ORDERS, statistics in db-sink-lvq, failures redirected to db/error/...
 * The connector stays up until the JVM ends: stopping the sink's producer stops the program (SolaceService.exit).
 */
class SolaceDBSinkTest {
    @TempDir
    static Path dir;
    static Server database;
    static TestConnector connector;

    /** The database comes up two seconds after the connector starts: the connector waits for it. */
    @BeforeAll
    static void start() throws Exception {
        Path broker = TestConnector.broker(dir);
        // Seeds the LVQ with totals of 5 consumed, 5 inserted and 0 redirected. The statistics
        // checks below count this class's messages on top of these: 5 + 4 in the first test and 5
        // + 2 in the redirect test.
        Files.writeString(broker.resolve("queues/db-sink-lvq/0000000000000000001.json"),
                "{\"destination\":\"db/lvq/orders-sink\",\"text\":\"{\\\"totalConsumed\\\":5,\\\"totalInserted\\\":5,\\\"totalRedirected\\\":0}\"}");
        // Binds port 0 to learn a free port, then releases it so the H2 TCP server can take it
        // later.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Starts H2 in its own thread after 2 s, so the connector has to come up before its
        // database is reachable. The -ifNotExists option lets the remote URL create the in-memory
        // database named sink.
        Thread late = new Thread(() -> {
            try {
                Thread.sleep(2000);
                database = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        late.start();
        connector = TestConnector.start(broker, "jdbc:h2:tcp://127.0.0.1:" + port + "/mem:sink;DB_CLOSE_DELAY=-1");
        // Joins so the database field is set before any test runs.
        late.join();
    }

    /**
     * Polls until the first db-sink-lvq message reports at least the given totalConsumed, then
     * reads that message again and returns its parsed totals.
     */
    private static JsonNode statistics(int consumed) throws Exception {
        TestConnector.await(() -> {
            return TestConnector.json(connector.messages("db-sink-lvq", 1).get(0).get("text").asString()).get("totalConsumed").asInt() >= consumed;
        });
        return TestConnector.json(connector.messages("db-sink-lvq", 1).get(0).get("text").asString());
    }

    @Test
    void jsonMessagesAreSavedAndDeletedThroughTheEngineWithResumedStatistics() throws Exception {
        assertInstanceOf(RetryableDataSource.class, connector.context.getBean(DataSource.class));
        // Three saves with IDs below 10. The first also checks that the customer name is stored
        // upper-cased in CUSTOMER and that the slash-separated createdAt comes back in dash form
        // without milliseconds.
        connector.put("db-sink", "db/orders/save/1", "{\"order\":{\"id\":1,\"customerName\":\"acme\",\"amount\":12.50,\"createdAt\":\"2026/12/01 10:00:00.000\"}}");
        connector.put("db-sink", "db/orders/save/2", "{\"order\":{\"id\":2,\"customerName\":\"beta\",\"amount\":1}}");
        connector.put("db-sink", "db/orders/save/3", "{\"order\":{\"id\":3,\"customerName\":\"gamma\",\"amount\":2}}");
        // Counts only IDs below 10 because the redirect test shares this table and uses IDs 17 and
        // 18.
        TestConnector.await(() -> connector.jdbc().queryForObject("SELECT COUNT(*) FROM ORDERS WHERE ID < 10", Integer.class) == 3);
        assertEquals("ACME", connector.jdbc().queryForObject("SELECT CUSTOMER FROM ORDERS WHERE ID = 1", String.class));
        assertEquals("2026-12-01 10:00:00", connector.jdbc().queryForObject("SELECT CREATED_AT FROM ORDERS WHERE ID = 1", String.class));

        connector.put("db-sink", "db/orders/delete/2", "{\"order\":{\"id\":2}}");
        TestConnector.await(() -> connector.jdbc().queryForObject("SELECT COUNT(*) FROM ORDERS WHERE ID < 10", Integer.class) == 2);
        // An empty db-sink folder means every message put here was consumed.
        assertEquals(List.of(), connector.messages("db-sink", 0));
        // Nine is the seeded 5 plus these four messages, so the delete is expected to count toward
        // totalInserted as well.
        assertTrue(statistics(9).get("totalInserted").asInt() >= 9);
    }

    /** Also: without db updates a delete still deletes, and a single-level wildcard matches one level only. */
    @Test
    void rowsAreWrittenOneByOneWithJpaBatchModeOff() throws Exception {
        // a second connector, left running like the first
        TestConnector single = TestConnector.start(TestConnector.broker(Files.createDirectories(dir.resolve("single"))),
                "jdbc:h2:mem:single;DB_CLOSE_DELAY=-1", "--solace-persistence.sink.jpaBatchMode=false", "--solace-persistence.sink.db-update-flag=false",
                "--solace-db.bindings.output-0.producer.entities.orders.topic-operations.save.topics[0]=db/orders/save/*");
        single.put("db-sink", "db/orders/save/4", "{\"order\":{\"id\":4,\"customerName\":\"delta\",\"amount\":3}}");
        TestConnector.await(() -> single.jdbc().queryForObject("SELECT COUNT(*) FROM ORDERS", Integer.class) == 1);
        assertEquals("DELTA", single.jdbc().queryForObject("SELECT CUSTOMER FROM ORDERS WHERE ID = 4", String.class));
        single.put("db-sink", "db/orders/save/5/copy", "{\"order\":{\"id\":5,\"customerName\":\"echo\",\"amount\":3}}");
        // The unmatched topic is expected in the db-errors queue of this connector's own folder,
        // prefixed with db/error/.
        assertEquals("db/error/db/orders/save/5/copy", single.messages("db-errors", 1).get(0).get("destination").asString());
        single.put("db-sink", "db/orders/delete/4", "{\"order\":{\"id\":4}}");
        TestConnector.await(() -> single.jdbc().queryForObject("SELECT COUNT(*) FROM ORDERS", Integer.class) == 0);
        // await gives up silently after 20 s, so the count is asserted again to make a timeout
        // fail.
        assertEquals(0, single.jdbc().queryForObject("SELECT COUNT(*) FROM ORDERS", Integer.class));
    }

    @Test
    void unknownTopicsAndFailedWritesAreRedirected() throws Exception {
        // archive is not a configured operation, and an amount of not a number cannot be written.
        // Both messages are expected in db-errors, in put order, with neither ID 17 nor ID 18
        // reaching the table.
        connector.put("db-sink", "db/orders/archive/7", "{\"order\":{\"id\":17}}");
        connector.put("db-sink", "db/orders/save/18", "{\"order\":{\"id\":18,\"customerName\":\"x\",\"amount\":\"not a number\"}}");
        List<JsonNode> redirected = connector.messages("db-errors", 2);
        assertEquals("db/error/db/orders/archive/7", redirected.get(0).get("destination").asString());
        assertEquals("db/error/db/orders/save/18", redirected.get(1).get("destination").asString());
        assertEquals(0, connector.jdbc().queryForObject("SELECT COUNT(*) FROM ORDERS WHERE ID > 10", Integer.class));
        // Seven is the seeded 5 plus these two messages.
        assertTrue(statistics(7).get("totalRedirected").asInt() >= 2);
    }

    @Test
    void healthShowsTheBinderConnectionAndTheBindingHealth() throws Exception {
        // server.port=0 gives a random HTTP port, read back here from the environment.
        String port = connector.context.getEnvironment().getProperty("local.server.port");
        String health = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/actuator/health")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        JsonNode components = TestConnector.json(health).get("components");
        assertEquals("UP", components.get("binders").get("components").get("solace-db").get("components").get("connection").get("status").asString());
        assertEquals("UP", components.get("workflowBindings").get("components").get("output-0").get("status").asString());
    }
}
