/*
 * Drives the adapter's inbound handlers directly with hand-built DCP events and checks what lands
 * on the broker and what is kept as a resume point. The broker is a `SpringJCSMPFactory` rooted at
 * a JUnit temporary directory, where each queue is a folder holding a `subscriptions` file, an
 * optional `lvq` marker and one `.json` file per published message. Events go in through
 * `onMutation` and `onDeletion`, and each carries a `FlowControlReceipt` that counts into
 * `flowControlAcks`. `writeOffsets` on one adapter followed by `readOffsets` on a fresh adapter
 * over the same `SourceConfig` checks that the last sequence number and its vbuuid survive a
 * restart.
 */
package com.dalroza.spring.cloud.stream.binders.inbound;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;

import com.couchbase.client.core.deps.io.netty.buffer.ByteBuf;
import com.couchbase.client.core.deps.io.netty.buffer.Unpooled;
import com.couchbase.client.dcp.highlevel.Deletion;
import com.couchbase.client.dcp.highlevel.Mutation;
import com.couchbase.client.dcp.highlevel.SnapshotMarker;
import com.couchbase.client.dcp.highlevel.StreamOffset;
import com.couchbase.client.dcp.highlevel.internal.CollectionsManifest;
import com.couchbase.client.dcp.highlevel.internal.FlowControlReceipt;
import com.couchbase.client.dcp.message.MessageUtil;
import com.couchbase.client.dcp.transport.netty.ChannelFlowController;
import com.dalroza.spring.cloud.stream.binders.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.CouchbaseConfig;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.SourceConfig;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceCouchbaseConsumerProperties;
import com.solacesystems.jcsmp.SpringJCSMPFactory;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** The source's path from a DCP change to a published message, without a Couchbase server: the changes come from the test. */
class SolaceCouchbaseInboundChannelAdapterTest {
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * Collection "orders" in scope "shop"; these two names become the scope and collection
     * segments of the published destinations asserted below.
     */
    private static final CollectionsManifest.CollectionInfo ORDERS =
            new CollectionsManifest.CollectionInfo(new CollectionsManifest.ScopeInfo(8, "shop"), 9, "orders", null);

    /**
     * JUnit creates a fresh directory for each test, so every run starts with no queues and no
     * kept offsets.
     */
    @TempDir
    Path broker;
    private final AtomicInteger flowControlAcks = new AtomicInteger();
    /**
     * Both `ack` overloads count the same way, so the assertion on `flowControlAcks` holds
     * whichever overload the receipt calls.
     */
    private final ChannelFlowController flowController = new ChannelFlowController() {
        @Override
        public void ack(ByteBuf message) {
            flowControlAcks.incrementAndGet();
        }

        @Override
        public void ack(int bytes) {
            flowControlAcks.incrementAndGet();
        }
    };

    /**
     * Builds a raw DCP request buffer with the given opcode, key and UTF-8 body, which `Mutation`
     * and `Deletion` wrap as their message.
     */
    private ByteBuf message(byte opcode, String key, String content) {
        ByteBuf message = Unpooled.buffer();
        MessageUtil.initRequest(opcode, message);
        // The extras block is written as fixed-width fields of 8, 8, 4, 4, 4, 2 and 1 bytes, 31
        // bytes in all, ahead of the key and the content.
        MessageUtil.setExtras(Unpooled.buffer().writeLong(5).writeLong(1).writeInt(0).writeInt(0).writeInt(0).writeShort(0).writeByte(0), message);
        MessageUtil.setKey(key, message);
        MessageUtil.setContent(content.getBytes(StandardCharsets.UTF_8), message);
        return message;
    }

    private StreamOffset offset(long seqno) {
        // The first argument is the vbuuid that the restart assertion reads back as 77, and the
        // snapshot runs from 0 up to `seqno`, so every event's sequence number lies inside its own
        // snapshot.
        return new StreamOffset(77, seqno, new SnapshotMarker(0, seqno), 3);
    }

    private SolaceCouchbaseInboundChannelAdapter adapter(SourceConfig source) {
        // The lambda is the consumer destination, named "changes". The factory writes into the
        // temporary directory, so a second adapter built here sees whatever the first one stored.
        return new SolaceCouchbaseInboundChannelAdapter(() -> "changes", new ClientPushService(new SpringJCSMPFactory(broker)), new CouchbaseConfig(),
                source, null, new ExtendedConsumerProperties<>(new SolaceCouchbaseConsumerProperties()));
    }

    /**
     * Reads every message published to queue `name`, parsing each `.json` file as a tree.
     */
    private List<JsonNode> queue(String name) throws Exception {
        try (Stream<Path> files = Files.list(broker.resolve("queues").resolve(name))) {
            // Sorting by path puts the files in the order that the assertions index with `get(0)`
            // and `get(1)`.
            return files.filter(f -> f.toString().endsWith(".json")).sorted().map(f -> JSON.readTree(f.toFile())).toList();
        }
    }

    /**
     * Declares a queue folder with one subscription line and, when `lvq` is true, the marker file
     * that makes it a last-value queue.
     */
    private void queue(String name, String subscription, boolean lvq) throws Exception {
        Path queue = Files.createDirectories(broker.resolve("queues").resolve(name));
        Files.writeString(queue.resolve("subscriptions"), subscription + "\n");
        if (lvq) {
            Files.writeString(queue.resolve("lvq"), "");
        }
    }

    @Test
    void mutationsAndDeletionsArePublishedAndTheirOffsetsKeptForTheNextStart() throws Exception {
        // `couchbase/>` matches every change topic asserted below, so both the mutation and the
        // deletion land in "changes".
        queue("changes", "couchbase/>", false);
        // The last-value queue only takes the topic set as `lvqTopic`, which is where the adapter
        // keeps its offsets.
        queue("couchbase-lvq", "couchbase/lvq/changes", true);
        SourceConfig source = new SourceConfig();
        source.setLvq("couchbase-lvq");
        source.setLvqTopic("couchbase/lvq/changes");
        SolaceCouchbaseInboundChannelAdapter adapter = adapter(source);

        // Mutation of key "order::1" at sequence number 5, whose receipt covers 10 bytes.
        adapter.onMutation(new Mutation(message(MessageUtil.DCP_MUTATION_OPCODE, "order::1", "{\"id\":1}"), ORDERS, "order::1",
                new FlowControlReceipt(flowController, 10), offset(5)));
        // Deletion of "order::0" at sequence number 6, one past the mutation, so it is the offset
        // expected after the restart.
        adapter.onDeletion(new Deletion(message(MessageUtil.DCP_DELETION_OPCODE, "order::0", ""), ORDERS, "order::0",
                new FlowControlReceipt(flowController, 10), offset(6), false));

        List<JsonNode> published = queue("changes");
        // The topic is built from a "default" segment, then scope, collection, event kind and
        // document key.
        assertEquals("couchbase/default/shop/orders/mutation/order::1", published.get(0).get("destination").asString());
        assertEquals("{\"id\":1}", published.get(0).get("text").asString());
        assertEquals("couchbase/default/shop/orders/deletion/order::0", published.get(1).get("destination").asString());
        // Each event acknowledges its receipt exactly once: one mutation plus one deletion gives
        // 2.
        assertEquals(2, flowControlAcks.get());

        // Offsets are stored explicitly here; the restarted adapter below only sees what this call
        // wrote.
        adapter.writeOffsets();
        SolaceCouchbaseInboundChannelAdapter restarted = adapter(source);
        restarted.readOffsets();
        // Only one partition received events, so the first entry of the offsets map is the one
        // that was written: sequence number 6 from the deletion.
        assertEquals(6, restarted.getPartitionOffset().getOffsets().values().iterator().next().toStreamOffset().getSeqno());
        assertEquals(77, restarted.getPartitionOffset().getOffsets().values().iterator().next().getVbuuid());
    }
}
