/*
 * Drives the database source against in-memory H2 databases and a folder broker, with one
 * connector per test closed by try-with-resources. Each test inserts rows through the connector's
 * own JdbcTemplate. It then reads the db-events queue folder for what was sent, the FLAG column
 * for how each row was marked, and the db-source-lvq message for progress such as phase and
 * finishedRange.max. The tests cover the indicator strategy in entity and sql mode, the range
 * strategy with rejection, buffering and restart, and the timestamp strategy in both orders.
 * Restart tests reuse the same broker folder and database name, so earlier messages and rows
 * remain.
 */
package com.dalroza.connectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.JsonNode;

/** Table rows to Solace (topic db/events/orders, queue db-events), progress in the LVQ db-source-lvq, by each strategy. */
class SolaceDBSourceTest {
    /**
     * Prefix for consumer properties of binding input-1, whose progress goes to the LVQ subscribed
     * to db/lvq/input-1. The SQL set below names columns directly, so sql-mode messages carry keys
     * such as SEQ_ID and ITEM_ID where entity mode uses seqId. It joins parent SEQ_ID to child
     * EVENT_SEQ_ID.
     */
    private static final String CONSUMER = "--solace-db.bindings.input-1.consumer.";

    /** Workflow 0 goes from Solace to Solace here: the sink's producer would stop the JVM when the connector stops. */
    private static final String NO_SINK = "--spring.cloud.stream.bindings.output-0.binder=solace";

    /** The source in sql mode, by column names. */
    private static final String[] SQL = {NO_SINK, "--solace-persistence.source.db-query-mode=sql", CONSUMER + "table-key=ORDER_EVENTS",
            CONSUMER + "child-table-key=ORDER_ITEMS", CONSUMER + "parent-child-relation-key=SEQ_ID:EVENT_SEQ_ID", CONSUMER + "db-read-indicator-column=FLAG",
            CONSUMER + "db-read-record-sequential-indicator=SEQ_ID", CONSUMER + "db-read-time=READ_TIME", CONSUMER + "db-tracking-id=TRACKING_ID"};

    /**
     * DB_CLOSE_DELAY=-1 keeps a named in-memory H2 database alive for the whole JVM, so a
     * restarted connector using the same name sees the earlier rows.
     */
    private static String db(String name) {
        return "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
    }

    /**
     * Each event gets ORDER_ID seqId * 10, FLAG N and one ORDER_ITEMS child with ITEM_ID seqId *
     * 100. Event 7, for example, has order 70 and item 700.
     */
    private static void events(TestConnector connector, int... seqIds) {
        for (int seqId : seqIds) {
            connector.jdbc().update("INSERT INTO ORDER_EVENTS (SEQ_ID, ORDER_ID, STATUS, FLAG) VALUES (?, ?, 'NEW', 'N')", seqId, seqId * 10);
            connector.jdbc().update("INSERT INTO ORDER_ITEMS (ITEM_ID, EVENT_SEQ_ID, SKU, QTY) VALUES (?, ?, 'pen', 2)", seqId * 100, seqId);
        }
    }

    private static String flag(TestConnector connector, int seqId) {
        return connector.jdbc().queryForObject("SELECT FLAG FROM ORDER_EVENTS WHERE SEQ_ID = ?", String.class, seqId);
    }

    /**
     * Returns the named key of each sent message in file order: seqId in entity mode, SEQ_ID in
     * sql mode. If fewer than atLeast messages arrive within 20 s, the shorter list makes the
     * caller's assertion fail.
     */
    private static List<Integer> sent(TestConnector connector, int atLeast, String seqId) {
        return connector.messages("db-events", atLeast).stream().map(m -> TestConnector.json(m.get("text").asString()).get(seqId).asInt()).toList();
    }

    /**
     * Parses the first message in the source's LVQ folder.
     */
    private static JsonNode progress(TestConnector connector) {
        return TestConnector.json(connector.messages("db-source-lvq", 1).get(0).get("text").asString());
    }

    @Test
    void readingIndicatorSendsRowsWithChildrenMarksThemAndMarksARejectedRowFailed(@TempDir Path dir) throws Exception {
        try (TestConnector connector = TestConnector.start(TestConnector.broker(dir), db("indicator"), NO_SINK)) {
            events(connector, 1, 2, 3);
            // Rows 1 to 3, inserted with FLAG N, are expected on the queue in that order.
            assertEquals(List.of(1, 2, 3), sent(connector, 3, "seqId"));
            JsonNode first = TestConnector.json(connector.messages("db-events", 1).get(0).get("text").asString());
            assertEquals("pen", first.get("items").get(0).get("sku").asString());
            // The payload carries FLAG P, its value at sending, while the table is expected to end
            // with Y for every sent row.
            assertEquals("P", first.get("flag").asString());
            TestConnector.await(() -> "Y".equals(flag(connector, 3)));
            assertEquals("YYY", flag(connector, 1) + flag(connector, 2) + flag(connector, 3));

            // While a broken/subscriptions directory exists, the publish is expected to be
            // rejected, so row 4 ends with FLAG F. Deleting the directory lets row 5 go out and be
            // marked Y.
            Path broken = Files.createDirectories(dir.resolve("queues/broken/subscriptions"));
            events(connector, 4);
            TestConnector.await(() -> "F".equals(flag(connector, 4)));
            assertEquals("F", flag(connector, 4));
            Files.delete(broken);
            events(connector, 5);
            TestConnector.await(() -> "Y".equals(flag(connector, 5)));
            // Row 4 is not sent again after failing, so the list skips from 3 to 5.
            assertEquals(List.of(1, 2, 3, 5), sent(connector, 4, "seqId"));
            assertEquals("FINISHED", progress(connector).get("phase").asString());
        }
    }

    @Test
    void sqlModeReadsTheTableByColumnNames(@TempDir Path dir) throws Exception {
        try (TestConnector connector = TestConnector.start(TestConnector.broker(dir), db("sql"), SQL)) {
            events(connector, 7, 8);
            assertEquals(List.of(7, 8), sent(connector, 2, "SEQ_ID"));
            // In sql mode children are keyed by column name; item 700 is the child of event 7.
            assertEquals(700, TestConnector.json(connector.messages("db-events", 1).get(0).get("text").asString()).get("items").get(0).get("ITEM_ID").asInt());
            TestConnector.await(() -> "Y".equals(flag(connector, 8)));
            assertEquals("YY", flag(connector, 7) + flag(connector, 8));
        }
    }

    @Test
    void sqlModeRestartSendsTheRowLeftInProgressBeyondTheFinishedMax(@TempDir Path dir) throws Exception {
        Path broker = TestConnector.broker(dir);
        try (TestConnector connector = TestConnector.start(broker, db("sql-restore"), SQL)) {
            events(connector, 7);
            // Waits until progress records 7 as the finished max before the rows are rewritten
            // under the running connector.
            TestConnector.await(() -> "7".equals(progress(connector).get("finishedRange").get("max").asString()));
            // Puts row 7, and then the new row 8, in FLAG P, the state of a row left in progress,
            // before the connector closes.
            connector.jdbc().update("UPDATE ORDER_EVENTS SET FLAG = 'P'");
            events(connector, 8);
            connector.jdbc().update("UPDATE ORDER_EVENTS SET FLAG = 'P' WHERE SEQ_ID = 8");
        }
        // The restarted connector sees the same database and broker folder. db-events still holds
        // the first run's message for 7, so the second file is expected to be row 8, above the
        // finished max of 7, and both rows end Y.
        try (TestConnector connector = TestConnector.start(broker, db("sql-restore"), SQL)) {
            assertEquals(List.of(7, 8), sent(connector, 2, "SEQ_ID"));
            TestConnector.await(() -> "Y".equals(flag(connector, 8)));
            assertEquals("YY", flag(connector, 7) + flag(connector, 8));
        }
    }

    @Test
    void rangeSendsARejectedRowAgainOnceTheBrokerAccepts(@TempDir Path dir) throws Exception {
        try (TestConnector connector = TestConnector.start(TestConnector.broker(dir), db("range-reject"), NO_SINK, "--solace-persistence.source.strategy=range")) {
            events(connector, 1);
            assertEquals(List.of(1), sent(connector, 1, "seqId"));
            // While the broken directory exists, row 2 is expected to be rejected. The 1 s sleep
            // lets an attempt fail before the directory is removed, after which row 2 is expected
            // to arrive.
            Path broken = Files.createDirectories(dir.resolve("queues/broken/subscriptions"));
            events(connector, 2);
            Thread.sleep(1000);
            Files.delete(broken);
            assertEquals(List.of(1, 2), sent(connector, 2, "seqId"));
        }
    }

    @Test
    void rangeWithBufferedBatchReadsAgain(@TempDir Path dir) throws Exception {
        try (TestConnector connector = TestConnector.start(TestConnector.broker(dir), db("range-buffered"), NO_SINK, "--solace-persistence.source.strategy=range",
                "--solace-persistence.source.enable-buffered-jpa-batch=true")) {
            events(connector, 1);
            assertEquals(List.of(1), sent(connector, 1, "seqId"));
            events(connector, 2);
            assertEquals(List.of(1, 2), sent(connector, 2, "seqId"));
            // With buffered batches on, a row inserted after the first read still arrives, and
            // progress is expected to end FINISHED with max 2.
            TestConnector.await(() -> "FINISHED".equals(progress(connector).get("phase").asString()));
            assertEquals("2", progress(connector).get("finishedRange").get("max").asString());
        }
    }

    @Test
    void rangeGoesOnAfterTheLastRowSentWhenRestarted(@TempDir Path dir) throws Exception {
        Path broker = TestConnector.broker(dir);
        String[] range = {NO_SINK, "--solace-persistence.source.strategy=range"};
        try (TestConnector connector = TestConnector.start(broker, db("range"), range)) {
            events(connector, 1, 2);
            assertEquals(List.of(1, 2), sent(connector, 2, "seqId"));
            TestConnector.await(() -> "2".equals(progress(connector).get("finishedRange").get("max").asString()));
        }
        // Second run on the same broker and database. Rows 1 and 2 are already in db-events from
        // the first run, so three files means only row 3 is new.
        try (TestConnector connector = TestConnector.start(broker, db("range"), range)) {
            events(connector, 3);
            assertEquals(List.of(1, 2, 3), sent(connector, 3, "seqId"));
            // The 1.5 s pause gives the source time to send 1 or 2 again. A count of exactly three
            // shows it resumed after max 2 instead.
            Thread.sleep(1500);
            assertEquals(3, connector.messages("db-events", 3).size());
            assertEquals("3", progress(connector).get("finishedRange").get("max").asString());
        }
    }

    @Test
    void timestampSendsWindowByWindowFromAnEmptyTable(@TempDir Path dir) throws Exception {
        // PriceChange has no child table and no read-time column, so both keys are emptied, and
        // changedAt is the timestamp indicator.
        try (TestConnector connector = TestConnector.start(TestConnector.broker(dir), db("timestamp"), NO_SINK, "--solace-persistence.source.strategy=timestamp",
                "--solace-persistence.source.timestamp-polling=1h", CONSUMER + "table-key=priceChanges",
                CONSUMER + "table-class=com.dalroza.connectors.database.source.entity.PriceChange", CONSUMER + "child-table-key=",
                CONSUMER + "db-read-record-timestamp-indicator=changedAt", CONSUMER + "db-read-time=")) {
            // Lets the source poll the still-empty table before any row exists.
            Thread.sleep(1500);
            // t0 is five hours back. Rows 1 and 2 are ten seconds apart, and row 3 is three hours
            // (10,800,000 ms) after t0, still two hours before now, with the polling property at
            // 1h.
            long t0 = System.currentTimeMillis() - 5 * 3600_000L;
            String insert = "INSERT INTO PRICE_CHANGES (ID, SKU, PRICE, CHANGED_AT) VALUES (?, 'pen', 1.5, ?)";
            connector.jdbc().update(insert, 1, new Timestamp(t0));
            connector.jdbc().update(insert, 2, new Timestamp(t0 + 10_000));
            assertEquals(List.of(1, 2), sent(connector, 2, "id"));
            connector.jdbc().update(insert, 3, new Timestamp(t0 + 3 * 3600_000L));
            assertEquals(List.of(1, 2, 3), sent(connector, 3, "id"));
            // The finished max is a millisecond timestamp expected beyond row 3's, t0 +
            // 10,800,000.
            assertTrue(progress(connector).get("finishedRange").get("max").asLong() > t0 + 3 * 3600_000L);
        }
    }

    @Test
    void timestampInDescendingOrderStartsAtTheEarliestRow(@TempDir Path dir) throws Exception {
        try (TestConnector connector = TestConnector.start(TestConnector.broker(dir), db("timestamp-desc"), NO_SINK, "--solace-persistence.source.strategy=timestamp",
                "--solace-persistence.source.timestamp-polling=1h", CONSUMER + "table-key=priceChanges",
                CONSUMER + "table-class=com.dalroza.connectors.database.source.entity.PriceChange", CONSUMER + "child-table-key=",
                CONSUMER + "db-read-record-timestamp-indicator=changedAt", CONSUMER + "db-read-time=", CONSUMER + "db-read-record-sequential-order=desc")) {
            long t0 = System.currentTimeMillis() - 5 * 3600_000L;
            // One insert holds the early row 1 and the row 3 three hours later. In descending
            // order the test still expects row 1 to be sent first.
            connector.jdbc().update("INSERT INTO PRICE_CHANGES (ID, SKU, PRICE, CHANGED_AT) VALUES (1, 'pen', 1.5, ?), (3, 'pen', 2.5, ?)",
                    new Timestamp(t0), new Timestamp(t0 + 3 * 3600_000L));
            assertEquals(List.of(1, 3), sent(connector, 2, "id"));
        }
    }
}
