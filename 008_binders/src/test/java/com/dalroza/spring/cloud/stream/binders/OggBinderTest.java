/*
 * Runs the connector end to end. A local GoldenGate Data Stream server serves change records from
 * a JSON-lines file over a WebSocket, and the solace-ogg binder reads them on binding input-0. A
 * broker kept in a temp folder writes each published message as a .json file into the folders of
 * the queues subscribed to its topic. Each test seeds records and queues in startStream and boots
 * the connector through start. It then polls the queue folders with messages and checks topics,
 * text and the POS and statistics properties, while the last-value queue ogg-lvq holds the
 * progress that a restart resumes from.
 */
package com.dalroza.spring.cloud.stream.binders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.messaging.Message;

import stubs.goldengate.DataStreamServer;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** GoldenGate Data Stream stand-in -> binding input-0 of type solace-ogg -> folder broker. */
class OggBinderTest {
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * Formatted with the position number and the employee id: String.format(RECORD, 1, 1) gives
     * pos P+1/== and after {"EMPLOYEE_ID":1}, the values the tests look for.
     */
    private static final String RECORD = "{\"op_type\":\"INSERT\",\"qual_table\":\"HR.EMPLOYEES\",\"pos\":\"P+%d/==\",\"after\":{\"EMPLOYEE_ID\":%d}}";

    /**
     * JUnit makes a fresh folder for each test, so queues, records and published files are not
     * shared between tests.
     */
    @TempDir
    Path dir;
    private Path records;
    private DataStreamServer server;
    private ConfigurableApplicationContext connector;

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Host {
        @Bean
        Consumer<Message<?>> goldenGate() {
            return message -> {
            };
        }
    }

    @BeforeEach
    void startStream() throws IOException {
        records = dir.resolve("records.jsonl");
        // Two records, positions 1 and 2, one per line.
        Files.writeString(records, String.format(RECORD, 1, 1) + "\n" + String.format(RECORD, 2, 2) + "\n");
        // Opened with port 0; start reads the port actually in use from getPort when it builds the
        // stream URL.
        server = new DataStreamServer(0, "ogg", "secret", records);
        // employees gets the data records under the topic the consumer's pattern yields for
        // HR.EMPLOYEES; ogg-lvq is marked as a last-value queue and subscribes to the lvq-topic
        // set in start.
        queue("employees", "ogg/HR/EMPLOYEES", false);
        queue("ogg-lvq", "ogg/lvq/input-0", true);
    }

    @AfterEach
    void stop() throws IOException {
        // start may not have run or may have failed, so connector can still be null here.
        if (connector != null) {
            connector.close();
        }
        server.close();
    }

    /**
     * A queue is a folder under broker/queues holding a subscriptions file with the topic and a
     * newline, plus an empty lvq file when it is a last-value queue.
     */
    private void queue(String name, String subscription, boolean lvq) throws IOException {
        Path queue = Files.createDirectories(dir.resolve("broker/queues").resolve(name));
        Files.writeString(queue.resolve("subscriptions"), subscription + "\n");
        if (lvq) {
            Files.createFile(queue.resolve("lvq"));
        }
    }

    /**
     * The defaults route function goldenGate to binding input-0 on the solace-ogg binder, point it
     * at the server with its credentials, name the LVQ queue and topic, set retry-interval 200 and
     * publish to ogg/{schema_name}/{table_name}; extra settings are appended after them.
     */
    private void start(String... extra) {
        List<String> args = new ArrayList<>(List.of(
                "--solace.java.host=" + dir.resolve("broker"),
                "--spring.cloud.function.definition=goldenGate",
                "--spring.cloud.stream.function.bindings.goldenGate-in-0=input-0",
                "--spring.cloud.stream.bindings.input-0.binder=solace-ogg",
                "--spring.cloud.stream.bindings.input-0.destination=ogg",
                "--spring.cloud.stream.solace-ogg.bindings.input-0.consumer.url=ws://127.0.0.1:" + server.getPort() + "/services/v2/stream/hr",
                "--spring.cloud.stream.solace-ogg.bindings.input-0.consumer.username=ogg",
                "--spring.cloud.stream.solace-ogg.bindings.input-0.consumer.password=secret",
                "--spring.cloud.stream.solace-ogg.bindings.input-0.consumer.lvq=ogg-lvq",
                "--spring.cloud.stream.solace-ogg.bindings.input-0.consumer.lvq-topic=ogg/lvq/input-0",
                "--spring.cloud.stream.solace-ogg.bindings.input-0.consumer.retry-interval=200",
                "--spring.cloud.stream.solace-ogg.bindings.input-0.consumer.topic=ogg/{schema_name}/{table_name}"));
        args.addAll(List.of(extra));
        // Runs Host without a web server.
        connector = new SpringApplicationBuilder(Host.class).web(WebApplicationType.NONE).run(args.toArray(new String[0]));
    }

    /**
     * Polls the queue folder up to 100 times, 100 ms apart (about 10 s), and once at least
     * expected .json files exist returns all of them sorted by file name, which the tests read as
     * publish order; more than expected are returned as found.
     */
    private List<JsonNode> messages(String queue, int expected) throws Exception {
        Path folder = dir.resolve("broker/queues").resolve(queue);
        for (int i = 0; i < 100; i++) {
            List<Path> files;
            try (var stream = Files.list(folder)) {
                files = stream.filter(f -> f.toString().endsWith(".json")).sorted().toList();
            }
            if (files.size() >= expected) {
                List<JsonNode> nodes = new ArrayList<>();
                for (Path file : files) {
                    nodes.add(JSON.readTree(file.toFile()));
                }
                return nodes;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("fewer than " + expected + " messages in " + queue);
    }

    @Test
    void recordsArePublishedOnTheirTopicsWithPosAndProgressGoesToTheLvq() throws Exception {
        start();
        List<JsonNode> published = messages("employees", 2);
        assertEquals("ogg/HR/EMPLOYEES", published.get(0).get("destination").asString());
        assertEquals("{\"after\":{\"EMPLOYEE_ID\":1}}", published.get(0).get("text").asString());
        assertEquals("P+1/==", published.get(0).get("properties").get("POS").asString());
        assertEquals("P+2/==", published.get(1).get("properties").get("POS").asString());
        // Reads the LVQ again every 100 ms, up to 50 times, until its first message carries POS
        // P+2/==, so the count below is read after the second record's progress arrived; if it
        // never does, the loop just ends and the assert below reports it.
        for (int i = 0; i < 50 && !"P+2/==".equals(messages("ogg-lvq", 1).get(0).get("properties").get("POS").asString()); i++) {
            Thread.sleep(100);
        }
        assertEquals(2, messages("ogg-lvq", 1).get(0).get("properties").get("statistics_total_count").asLong());
    }

    @Test
    void aRestartResumesAfterThePositionInTheLvqOrAtStartPos() throws Exception {
        // Seeds the LVQ as if record 1 had been finished, with a total count of 1, before the
        // connector starts.
        Files.writeString(dir.resolve("broker/queues/ogg-lvq/0000000000000000001.json"),
                "{\"destination\":\"ogg/lvq/input-0\",\"text\":\"\",\"properties\":{\"POS\":\"P+1/==\",\"statistics_total_count\":\"1\"}}");
        start();
        List<JsonNode> published = messages("employees", 1);
        // Gives any second message time to appear; the queue must still hold only record 2.
        Thread.sleep(500);
        assertEquals(1, messages("employees", 1).size());
        assertEquals("P+2/==", published.get(0).get("properties").get("POS").asString());
        // The count continues from the seeded 1: 1 + 1 = 2.
        assertEquals(2, published.get(0).get("properties").get("statistics_total_count").asLong());

        connector.close();
        // start-pos=earliest reads both records from the beginning again, so employees ends with
        // the earlier message plus two more: 3.
        start("--spring.cloud.stream.solace-ogg.start-pos=earliest");
        assertEquals(3, messages("employees", 3).size());
    }

    @Test
    void aFailedPublishIsRetriedUntilTheBrokerTakesIt() throws Exception {
        // The test relies on this directory, placed where the queue's subscriptions file goes, to
        // make each publish fail until it is deleted.
        Path broken = Files.createDirectories(dir.resolve("broker/queues/broken/subscriptions"));
        start();
        Thread.sleep(1000);
        // After a second of failed publishing, nothing may have reached employees.
        assertEquals(0, Files.list(dir.resolve("broker/queues/employees")).filter(f -> f.toString().endsWith(".json")).count());
        Files.delete(broken);
        // Once the broker takes messages again, both records arrive, still in position order.
        List<JsonNode> published = messages("employees", 2);
        assertEquals("P+1/==", published.get(0).get("properties").get("POS").asString());
        assertEquals("P+2/==", published.get(1).get("properties").get("POS").asString());
    }
}
