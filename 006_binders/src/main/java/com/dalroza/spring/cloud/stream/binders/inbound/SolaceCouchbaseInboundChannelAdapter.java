/*
 * Feeds a DCP change stream into the push service. doStart restores kept offsets, connects the DCP
 * client with this adapter as its listener, and starts a writer that runs once a second. Each
 * change callback goes through publish, which sends the change and then acknowledges it; only an
 * accepted change updates the shared PartitionOffset and the offsetsChanged flag. The change
 * callbacks and the writer run on different threads, so both touch PartitionOffset only while
 * holding its monitor. doStop stops the writer, disconnects and flushes the offsets one last time.
 */
package com.dalroza.spring.cloud.stream.binders.inbound;

import com.couchbase.client.dcp.Client;
import com.couchbase.client.dcp.StreamFrom;
import com.couchbase.client.dcp.StreamTo;
import com.couchbase.client.dcp.highlevel.DatabaseChangeListener;
import com.couchbase.client.dcp.highlevel.Deletion;
import com.couchbase.client.dcp.highlevel.DocumentChange;
import com.couchbase.client.dcp.highlevel.Mutation;
import com.couchbase.client.dcp.highlevel.StreamFailure;
import com.couchbase.client.dcp.state.PartitionState;
import com.dalroza.spring.cloud.stream.binders.client.ClientPublishEventHandler;
import com.dalroza.spring.cloud.stream.binders.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.couchbase.client.source.CouchbaseSourceContext;
import com.dalroza.spring.cloud.stream.binders.couchbase.client.source.PartitionOffset;
import com.dalroza.spring.cloud.stream.binders.couchbase.client.source.SourceOffset;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.CouchbaseConfig;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.SourceConfig;
import com.dalroza.spring.cloud.stream.binders.inbound.acknowledge.SolaceCouchbaseAcknowledgmentCallback;
import com.dalroza.spring.cloud.stream.binders.properties.OggConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceCouchbaseConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.websocket.OriginMessage;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.context.ApplicationContext;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.integration.endpoint.MessageProducerSupport;
import org.springframework.messaging.support.MessageBuilder;

import tools.jackson.databind.json.JsonMapper;

/**
 * Streams the changes of the configured bucket (or scope and collections) with Couchbase's DCP client and publishes
 * each mutation (its document) or deletion (an empty message) through the ClientPushService on the topic that
 * {@code couchbase.source.topic} gives. Each change acknowledged through its SolaceCouchbaseAcknowledgmentCallback
 * advances its partition's offset; the offsets go to {@code lvq-topic} every second and when stopping, and are read
 * back from {@code lvq} at start, so that the stream resumes after the last change published. Needs a Couchbase server.
 */
public class SolaceCouchbaseInboundChannelAdapter extends MessageProducerSupport implements DatabaseChangeListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SolaceCouchbaseInboundChannelAdapter.class);
    private static final JsonMapper JSON = JsonMapper.builder().build();

    private final ConsumerDestination destination;
    private final ClientPushService pushService;
    private final CouchbaseConfig couchbaseConfig;
    private final SourceConfig sourceConfig;
    private final CouchbaseSourceContext sourceContext;
    /**
     * The partition list and the latest accepted offset per partition. It is filled from the
     * last-value queue at start, updated by acknowledgement callbacks and serialized by
     * writeOffsets.
     */
    private final PartitionOffset partitionOffset = new PartitionOffset();
    /**
     * Set on each accepted change and cleared by writeOffsets, so a second without new changes
     * sends nothing.
     */
    private final AtomicBoolean offsetsChanged = new AtomicBoolean();
    private ScheduledExecutorService offsetWriter;
    private Client client;

    public SolaceCouchbaseInboundChannelAdapter(ConsumerDestination destination, ClientPushService pushService, CouchbaseConfig couchbaseConfig,
                                                SourceConfig sourceConfig, ApplicationContext context,
                                                ExtendedConsumerProperties<SolaceCouchbaseConsumerProperties> properties) {
        this.destination = destination;
        this.pushService = pushService;
        this.couchbaseConfig = couchbaseConfig;
        this.sourceConfig = sourceConfig;
        // Collections are joined comma-separated: ["orders","users"] gives "orders,users", and an
        // empty list gives an empty string.
        this.sourceContext = new CouchbaseSourceContext(couchbaseConfig.getBucket(), sourceConfig.getScope(), String.join(",", sourceConfig.getCollections()));
    }

    @Override
    protected void doStart() {
        try {
            // Offsets are read before the client exists, so they are ready to overwrite the
            // initial session state below; a failure here aborts the start through the catch.
            readOffsets();
            Client.Builder builder = Client.builder().seedNodes(couchbaseConfig.getDcpSeedNodes()).bucket(couchbaseConfig.getBucket())
                    .credentials(couchbaseConfig.getCouchbaseUsername(), couchbaseConfig.getCouchbasePassword())
                    .collectionsAware(true).flowControl(sourceConfig.getFlowControlBuffer())
                    .securityConfig(security -> security.enableTls(couchbaseConfig.isEnableTls())
                            .enableHostnameVerification(couchbaseConfig.isEnableHostnameVerification()));
            // Scope and collections narrow the stream only when set; with neither, the whole
            // bucket is streamed.
            if (StringUtils.isNotEmpty(sourceConfig.getScope())) {
                builder.scopeName(sourceConfig.getScope());
            }
            if (!sourceConfig.getCollections().isEmpty()) {
                builder.collectionNames(sourceConfig.getCollections());
            }
            client = builder.build();
            // Registers this adapter, so DCP hands each mutation, deletion and failure to the
            // callbacks below.
            client.nonBlockingListener(this);
            client.connect().block();
            // Every partition first gets the start position from fromBeginning, then each
            // partition with a kept offset is overwritten, and only then does streaming begin. For
            // example, with fromBeginning true and offsets kept for partitions 3 and 5, those two
            // resume after their last published change and all others start at the beginning.
            client.initializeState(sourceConfig.isFromBeginning() ? StreamFrom.BEGINNING : StreamFrom.NOW, StreamTo.INFINITY).block();
            partitionOffset.getOffsets().forEach((partition, offset) -> client.sessionState().set(partition, PartitionState.fromOffset(offset.toStreamOffset())));
            client.startStreaming().block();
            sourceContext.setPollerStartTime();
            offsetWriter = Executors.newSingleThreadScheduledExecutor();
            // The first write runs a second after start, and each later one a second after the
            // previous one finishes.
            offsetWriter.scheduleWithFixedDelay(this::writeOffsets, 1, 1, TimeUnit.SECONDS);
            LOGGER.info("Streaming changes of {} from {} partition offsets kept", sourceContext.getBucket(), partitionOffset.getOffsets().size());
        } catch (Exception e) {
            // client is still null if the failure came from readOffsets or from building;
            // otherwise it is disconnected, so a failed start leaves no open connection.
            if (client != null) {
                client.disconnect().block();
            }
            throw new IllegalStateException("Cannot stream the changes of bucket " + couchbaseConfig.getBucket() + " for " + destination.getName(), e);
        }
    }

    @Override
    protected void doStop() {
        if (offsetWriter != null) {
            // The writer is stopped first so it schedules no further writes; shutdown lets a write
            // already running finish and does not wait for it.
            offsetWriter.shutdown();
        }
        if (client != null) {
            client.disconnect().block();
        }
        // The final write comes after disconnecting, so offsets of changes accepted up to the end
        // are kept; it is skipped if nothing changed since the last write.
        writeOffsets();
    }

    @Override
    public void onMutation(Mutation mutation) {
        publish(mutation, "mutation", new String(mutation.getContent(), StandardCharsets.UTF_8));
    }

    @Override
    public void onDeletion(Deletion deletion) {
        // A deletion has no content, so its message is empty and only its topic carries the key
        // and the event.
        publish(deletion, "deletion", "");
    }

    @Override
    public void onFailure(StreamFailure failure) {
        // The failure is only logged; the partition's stream is not restarted here.
        LOGGER.error("Stream of partition {} failed", failure.getVbucket(), failure.getCause());
    }

    /** Publishes a change and, once it is out, records its partition's offset and lets the stream go on. */
    private void publish(DocumentChange change, String event, String payload) {
        sourceContext.setReceiveStartTime();
        // On accept, the partition is added to the list once and its offset is replaced by this
        // change's offset, so the map holds the latest accepted offset per partition.
        SolaceCouchbaseAcknowledgmentCallback callback = new SolaceCouchbaseAcknowledgmentCallback(change.getQualifiedKey(), status -> {
            synchronized (partitionOffset) {
                if (!partitionOffset.getPartations().contains(change.getVbucket())) {
                    partitionOffset.getPartations().add(change.getVbucket());
                }
                partitionOffset.getOffsets().put(change.getVbucket(), new SourceOffset(change.getOffset()));
            }
            offsetsChanged.set(true);
            sourceContext.getFinishedCount().incrementAndGet();
            // Both branches call flowControlAck to release the change's bytes from the
            // flow-control buffer set in doStart; a change never acknowledged would eventually
            // stall the stream once that buffer is full.
            change.flowControlAck();
        }, status -> {
            // A rejected change leaves the partition's offset untouched.
            LOGGER.error("Change {} of partition {} not published; the stream resumes before it after a restart", change.getQualifiedKey(), change.getVbucket());
            change.flowControlAck();
        });
        // Example: with the default topic, bucket "default", scope "_default", collection "orders"
        // and key "7", a mutation goes to "couchbase/default/_default/orders/mutation/7".
        String topic = sourceConfig.getTopic().replace("{bucket}", sourceContext.getBucket()).replace("{scope}", change.getCollection().scope().name())
                .replace("{collection}", change.getCollection().name()).replace("{key}", change.getKey()).replace("{event}", event);
        try {
            sourceContext.setSendStartTime();
            pushService.sendTextMessage(topic, payload, null);
            sourceContext.setAckStartTime();
            // The change is accepted only after sendTextMessage returns without an exception; any
            // exception leads to REJECT instead.
            callback.acknowledge(AcknowledgmentCallback.Status.ACCEPT);
        } catch (Exception e) {
            LOGGER.error("Publishing {} to {} failed", change.getQualifiedKey(), topic, e);
            callback.acknowledge(AcknowledgmentCallback.Status.REJECT);
        }
    }

    /** The offsets travel as the position ("POS") of a message on {@code lvq-topic}, which the last-value queue keeps. */
    void writeOffsets() {
        // getAndSet clears the flag before serializing, so a change accepted in the meantime sets
        // it again and is written on the next run instead of being lost.
        if (StringUtils.isEmpty(sourceConfig.getLvqTopic()) || !offsetsChanged.getAndSet(false)) {
            return;
        }
        try {
            String offsets;
            // Serialized under the lock, so the JSON never mixes a partition list and offsets from
            // different moments.
            synchronized (partitionOffset) {
                offsets = JSON.writeValueAsString(partitionOffset);
            }
            OriginMessage message = new OriginMessage(sourceConfig.getLvqTopic(), offsets, offsets);
            message.setIncomingBinding(destination.getName());
            pushService.sendMessageWithHeaders(message, MessageBuilder.withPayload(offsets).build(), new OggConsumerProperties(), new ClientPublishEventHandler());
        } catch (Exception e) {
            LOGGER.error("Recording the partition offsets failed", e);
            // The flag is restored so the next scheduled run, or doStop, tries the write again.
            offsetsChanged.set(true);
        }
    }

    void readOffsets() throws Exception {
        // With no lvq, nothing is restored and every partition starts where fromBeginning says.
        if (StringUtils.isEmpty(sourceConfig.getLvq())) {
            return;
        }
        String kept = pushService.browserLvq(sourceConfig.getLvq()).getPos();
        // Only a position holding a JSON object is parsed; anything else leaves the offsets empty,
        // so streaming starts according to fromBeginning.
        if (kept.startsWith("{")) {
            PartitionOffset read = JSON.readValue(kept, PartitionOffset.class);
            // The kept offsets are merged into the live object rather than replacing it, because
            // the field is final and shared with the callbacks.
            partitionOffset.getPartations().addAll(read.getPartations());
            partitionOffset.getOffsets().putAll(read.getOffsets());
        }
    }

    /** @return the offsets of the changes published so far */
    public PartitionOffset getPartitionOffset() {
        // Returns the live object, not a copy; the adapter changes it only while holding its
        // monitor.
        return partitionOffset;
    }
}
