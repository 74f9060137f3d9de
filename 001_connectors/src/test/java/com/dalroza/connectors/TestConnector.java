/*
 * Starts the connector application for a test with command-line properties and gives the test its
 * broker folder, Spring context and JdbcTemplate. broker lays out the queue folders named in the
 * configuration, and start launches the application against a folder and database URL. put drops a
 * message file into a queue, messages and await poll for up to 20 s, and close ends the Spring
 * context.
 */
package com.dalroza.connectors;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** SolaceDBConnector with its application.yml over a folder broker and an H2 database of a test. */
final class TestConnector implements AutoCloseable {
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * Shared by every connector in the JVM, so message file names never repeat across tests.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
    final Path broker;
    final ConfigurableApplicationContext context;

    private TestConnector(Path broker, ConfigurableApplicationContext context) {
        this.broker = broker;
        this.context = context;
    }

    /** Makes the queues of application.yml in a broker folder. */
    static Path broker(Path dir) throws Exception {
        queue(dir, "db-sink-lvq", "db/lvq/orders-sink", true);
        queue(dir, "db-source-lvq", "db/lvq/input-1", true);
        queue(dir, "db-events", "db/events/>", false);
        queue(dir, "db-errors", "db/error/>", false);
        return dir;
    }

    /**
     * Each queue is a folder with a subscriptions file holding one topic per line; an empty lvq
     * file marks a last-value queue.
     */
    static void queue(Path broker, String name, String subscription, boolean lvq) throws Exception {
        Path queue = Files.createDirectories(broker.resolve("queues").resolve(name));
        Files.writeString(queue.resolve("subscriptions"), subscription + "\n");
        if (lvq) {
            Files.writeString(queue.resolve("lvq"), "");
        }
    }

    static TestConnector start(Path broker, String databaseUrl, String... properties) {
        // server.port=0 asks for a random HTTP port; the caller's properties are appended after
        // these defaults.
        List<String> args = new ArrayList<>(List.of("--solace.java.host=" + broker, "--server.port=0",
                "--solace-persistence.datasource.url=" + databaseUrl, "--solace-db.bindings.input-1.consumer.test=true"));
        args.addAll(List.of(properties));
        return new TestConnector(broker, new SpringApplicationBuilder(SolaceDBConnector.class).run(args.toArray(new String[0])));
    }

    JdbcTemplate jdbc() {
        return context.getBean(JdbcTemplate.class);
    }

    void put(String queue, String topic, String text) throws Exception {
        // The message is written under a temporary name first and then moved, so it appears in the
        // queue folder complete.
        Path temp = Files.writeString(broker.resolve("message.tmp"), JSON.writeValueAsString(JSON.createObjectNode().put("destination", topic).put("text", text)));
        // Zero-padded to 19 digits so that name order is numeric order, e.g. 9 sorts before 10.
        Files.move(temp, broker.resolve("queues").resolve(queue).resolve(String.format("%019d.json", SEQUENCE.incrementAndGet())));
    }

    /** @return the messages of a queue once it holds at least that many (in at most 20 s) */
    List<JsonNode> messages(String queue, int atLeast) {
        // Makes up to 200 passes 100 ms apart, the first without delay. Each pass rereads the
        // folder from scratch in file-name order, and on timeout the method returns whatever it
        // found, possibly fewer.
        List<JsonNode> messages = new ArrayList<>();
        for (int i = 0; i < 200 && messages.size() < atLeast; i++) {
            messages.clear();
            try {
                Thread.sleep(i == 0 ? 0 : 100);
                try (Stream<Path> files = Files.list(broker.resolve("queues").resolve(queue))) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                        messages.add(JSON.readTree(file.toFile()));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return messages;
    }

    /**
     * Returns after at most 200 × 100 ms even if the condition never holds, so callers assert
     * afterward.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    static JsonNode json(String text) {
        return JSON.readTree(text);
    }

    @Override
    public void close() {
        context.close();
    }
}
