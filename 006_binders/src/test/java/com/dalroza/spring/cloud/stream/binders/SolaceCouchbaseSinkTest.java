/*
 * Runs the connector end to end. A CouchbaseMock bucket runs on a free port, and a Spring Boot app
 * runs two Solace-to-Couchbase workflows whose broker side lives in a temp folder. A separate SDK
 * Cluster reads the documents back. Messages are injected by dropping JSON files into queue
 * folders. The tests then poll the bucket, or the rejected folder, until the expected outcome
 * appears or time runs out. Tests run in @Order because they share one app and one bucket.
 */
package com.dalroza.spring.cloud.stream.binders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.health.actuate.endpoint.HealthEndpoint;
import org.springframework.boot.health.contributor.Status;
import org.springframework.context.ConfigurableApplicationContext;

import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.ClusterOptions;
import com.couchbase.client.java.Collection;
import com.couchbase.client.core.env.PasswordAuthenticator;
import com.couchbase.mock.Bucket;
import com.couchbase.mock.BucketConfiguration;
import com.couchbase.mock.CouchbaseMock;
import com.dalroza.spring.cloud.stream.binders.util.DocumentIdBuilder;

/** Solace to Couchbase against CouchbaseMock: workflow 0 upserts and deletes by /id, workflow 1 builds ids from a pattern and validates a schema. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SolaceCouchbaseSinkTest {
    /**
     * Passed as solace.java.host; queue messages are files under queues/<queue> in this folder.
     */
    @TempDir
    static Path broker;
    static CouchbaseMock mock;
    static ConfigurableApplicationContext connector;
    static Cluster cluster;
    static Collection documents;
    /**
     * Counter that gives each injected file a higher name than the one before.
     */
    static int sequence;

    /**
     * Bare Boot configuration, so auto-configuration brings up the binders from the command-line
     * properties below.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Host {
    }

    @BeforeAll
    static void start() throws Exception {
        int port;
        // The OS picks a free port for the mock, and it is released before the mock binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        BucketConfiguration bucket = new BucketConfiguration();
        bucket.name = "default";
        bucket.password = "";
        bucket.type = Bucket.BucketType.COUCHBASE;
        bucket.numNodes = 1;
        bucket.numReplicas = 0;
        // One node, no replicas and 64 vBuckets keep the mock small; the bucket name "default" and
        // the empty password match the credentials used below.
        bucket.numVBuckets = 64;
        mock = new CouchbaseMock(port, List.of(bucket));
        mock.start();
        mock.waitForStartup();
        // The seed format CouchbaseConfig documents for reaching CouchbaseMock.
        String seed = "127.0.0.1:" + port + "=manager";
        String sink = "--couchbase.sink.bindings.";
        // Workflow 0 maps topics under couchbase/orders/upsert/ and couchbase/orders/delete/ to
        // UPSERT and DELETE in _default._default of the configured bucket. Workflow 1 upserts
        // every ticket into the bucket-qualified default._default._default, with ids built from
        // /id and schema validation for collection _default. Map keys containing / and > are
        // bracketed so Spring Boot binds them as written.
        connector = new SpringApplicationBuilder(Host.class).web(WebApplicationType.NONE).run(
                "--solace.java.host=" + broker, "--couchbase.dcp-seed-nodes=" + seed, "--couchbase.couchbase-username=default",
                "--couchbase.couchbase-password=", "--couchbase.kv-timeout=5",
                "--spring.cloud.stream.bindings.input-0.binder=solace", "--spring.cloud.stream.bindings.input-0.destination=couchbase/orders/>",
                "--spring.cloud.stream.bindings.input-0.group=orders",
                "--spring.cloud.stream.bindings.output-0.binder=solace-couchbase", "--spring.cloud.stream.bindings.output-0.destination=orders",
                sink + "output-0.topic-to-operation.[couchbase/orders/upsert/>]=UPSERT", sink + "output-0.topic-to-operation.[couchbase/orders/delete/>]=DELETE",
                sink + "output-0.topic-to-collection.[couchbase/orders/>]=_default._default",
                "--spring.cloud.stream.bindings.input-1.binder=solace", "--spring.cloud.stream.bindings.input-1.destination=couchbase/tickets/>",
                "--spring.cloud.stream.bindings.input-1.group=tickets",
                "--spring.cloud.stream.bindings.output-1.binder=solace-couchbase", "--spring.cloud.stream.bindings.output-1.destination=tickets",
                sink + "output-1.topic-to-operation.[couchbase/tickets/>]=UPSERT", sink + "output-1.topic-to-collection.[couchbase/tickets/>]=default._default._default",
                sink + "output-1.upsert.use-original-document-id=false", sink + "output-1.upsert.default-document-id=true",
                sink + "output-1.upsert.document-id-pattern=ticket::${/id}", sink + "output-1.enable-json-schema-validation=true",
                sink + "output-1.json-schemas._default=src/test/resources/ticket.schema.json");
        // A separate SDK connection to the same mock, independent of the connector, to check what
        // was written.
        cluster = Cluster.connect(seed, ClusterOptions.clusterOptions(PasswordAuthenticator.create("default", "")));
        documents = cluster.bucket("default").defaultCollection();
    }

    @AfterAll
    static void stop() {
        // Shut down in the reverse order of start.
        cluster.disconnect();
        connector.close();
        mock.stop();
    }

    private static void put(String queue, String topic, String text) throws Exception {
        // The message is written under a temporary name and then moved into the queue folder, so
        // the broker never sees a half-written file. Quotes in text are escaped so the payload
        // nests as a JSON string, e.g. {"id":"7"} becomes {\"id\":\"7\"}.
        Path temp = Files.writeString(broker.resolve("m.tmp"), "{\"destination\":\"" + topic + "\",\"text\":\"" + text.replace("\"", "\\\"") + "\"}");
        // Names are zero-padded to 19 digits, e.g. "0000000000000000001.json", so name order
        // equals send order.
        Files.move(temp, broker.resolve("queues").resolve(queue).resolve(String.format("%019d.json", ++sequence)));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 150 times, 100 ms apart, for about 15 seconds. On time-out it returns
        // without failing and leaves the failure to the asserts that follow.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean exists(String id) {
        try {
            // Any exception, including a missing document, counts as absent.
            documents.get(id);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static List<Path> files(String folder) throws Exception {
        Path path = broker.resolve(folder);
        // A folder not yet created counts as holding no messages.
        if (!Files.isDirectory(path)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(path)) {
            return files.filter(f -> f.toString().endsWith(".json")).toList();
        }
    }

    @Test
    @Order(1)
    void upsertAndDeleteByDocumentId() throws Exception {
        // The upsert topic with id "7" should produce document "7" in the default collection.
        put("orders", "couchbase/orders/upsert/7", "{\"id\":\"7\",\"item\":\"pen\",\"qty\":2}");
        await(() -> exists("7"));
        assertEquals("pen", documents.get("7").contentAsObject().getString("item"));
        put("orders", "couchbase/orders/delete/7", "{\"id\":\"7\"}");
        await(() -> !exists("7"));
        assertFalse(exists("7"));
        // No message file is left in the orders queue, so both messages were consumed.
        assertEquals(List.of(), files("queues/orders"));
    }

    @Test
    @Order(2)
    void documentIdsFromAPatternWithAPrefix() throws Exception {
        // The numeric id 9 fills the pattern ticket::${/id} to give "ticket::9".
        put("tickets", "couchbase/tickets/new", "{\"id\":9,\"title\":\"help\"}");
        await(() -> exists("ticket::9"));
        assertEquals("help", documents.get("ticket::9").contentAsObject().getString("title"));
        // The reverse direction: the pattern splits a built id back into its pointer values.
        assertEquals(Map.of("/id", "7", "/item", "pen"), DocumentIdBuilder.extractFormattedString("order::7--pen", "order::${/id}--${/item}"));
    }

    @Test
    @Order(3)
    void healthShowsTheConnectionAndTheBindings() {
        HealthEndpoint health = connector.getBean(HealthEndpoint.class);
        // Both the binder's connection indicator and the workflow binding output-0 must report UP.
        assertEquals(Status.UP, health.healthForPath("binders", "solace-couchbase", "connection").getStatus());
        assertEquals(Status.UP, health.healthForPath("workflowBindings", "output-0").getStatus());
    }

    /** Last: a producer that failed stops itself, and its next message would stop the program. */
    @Test
    @Order(4)
    void aDocumentThatFailsItsSchemaIsNotWrittenAndItsMessageRejected() throws Exception {
        // A text id "ten", which the test's name says fails the ticket schema.
        put("tickets", "couchbase/tickets/new", "{\"id\":\"ten\",\"title\":\"bad\"}");
        await(() -> {
            try {
                return !files("queues/tickets/rejected").isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
        // Exactly one rejected file; the earlier ticket::9 stays untouched and no document exists
        // for the bad id.
        assertEquals(1, files("queues/tickets/rejected").size());
        assertTrue(documents.get("ticket::9").contentAsObject().getString("title").equals("help"));
        assertFalse(exists("ticket::ten"));
    }
}
