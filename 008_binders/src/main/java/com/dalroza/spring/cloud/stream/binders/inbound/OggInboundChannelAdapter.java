/*
 * Turns a GoldenGate Data Stream, read over a WebSocket, into broker publishes and keeps a resume
 * point that only covers records known to have been published. `doStart` hands `open` to a single
 * worker thread. That thread waits for the running state, restores position and counters via
 * `resumePosition`, and then connects through a Tyrus client with optional TLS and Basic
 * authentication, passing the position as `begin`. Each record arrives through `receive`, which
 * stamps statistics headers, tracks the record in `originMessages` and publishes it. `published`
 * and `publishFailed` are the outcome callbacks: successes advance a watermark that `checkpoint`
 * writes to the LVQ topic, and failures are retried on the worker. A closed socket schedules
 * `reconnect` unless `closeStream` has set `closing`.
 */
package com.dalroza.spring.cloud.stream.binders.inbound;

import com.dalroza.spring.cloud.stream.binders.client.ClientPublishEventHandler;
import com.dalroza.spring.cloud.stream.binders.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.properties.OggConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.websocket.OriginMessage;
import com.dalroza.spring.cloud.stream.binders.websocket.WSMessageHandler;
import com.dalroza.spring.cloud.stream.binders.websocket.WSWebSocketEndpoint;

import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.CloseReason;
import jakarta.websocket.Session;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.ClientProperties;
import org.glassfish.tyrus.client.SslContextConfigurator;
import org.glassfish.tyrus.client.SslEngineConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.integration.endpoint.MessageProducerSupport;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

/**
 * Reads a GoldenGate Data Stream and publishes each change record through {@link ClientPushService}.
 * It begins at {@code start-pos} when set, else after the position kept in the binding's last-value queue,
 * else at {@code earliest}; it records its progress (property {@code POS} and the {@code statistics_*} counters)
 * on {@code lvq-topic}, retries records whose publish failed, and reconnects after the last record it received.
 */
public class OggInboundChannelAdapter extends MessageProducerSupport {
    private static final Logger log = LoggerFactory.getLogger(OggInboundChannelAdapter.class);
    /**
     * While records are still in flight, a checkpoint goes out at most once per 1000 ms. Once none
     * are in flight, every advance is written at once.
     */
    private static final long CHECKPOINT_INTERVAL_MS = 1000;

    private final OggConsumerProperties consumer;
    private final String binding;
    private ClientPushService pushService;
    private String startPos;

    /**
     * Records sent but not yet confirmed, in arrival order, keyed by offset key. The first value
     * is the oldest one in flight, which bounds the checkpoint watermark. The map itself is the
     * lock; `getOriginMessages` returns this live map.
     */
    private final LinkedHashMap<String, OriginMessage> originMessages = new LinkedHashMap<>();
    private final AtomicLong successCount = new AtomicLong();
    /**
     * Holds an entry for every message type from the constructor on, so `get` never returns null.
     */
    private final Map<OriginMessage.MessageType, AtomicLong> publishedByType = new LinkedHashMap<>();
    /**
     * Counts records that have failed at least once and are not yet published. Each record is
     * counted once, however often it fails, and `isPaused` reads this count.
     */
    private final AtomicInteger failedInFlight = new AtomicInteger();
    /**
     * Checkpoint publishes go through this handler instead of `publishHandler`, so their outcome
     * is kept apart from the record bookkeeping.
     */
    private final ClientPublishEventHandler checkpointHandler = new ClientPublishEventHandler();
    private volatile boolean exitImmediately;
    /**
     * Position of the latest received record that carried one, used as `begin` on connect and
     * reconnect. It is volatile because the receiving thread writes it and the worker reads it.
     */
    private volatile String lastPos;
    /**
     * Newest published record with a position that has every earlier offset published too, waiting
     * for the next checkpoint.
     */
    private OriginMessage safeMessage;
    /** published records that wait for an earlier one still in flight, by offset */
    private final TreeMap<Long, OriginMessage> publishedAhead = new TreeMap<>();
    private long lastCheckpoint;

    private ScheduledExecutorService worker;
    private OriginMessagePublishHandler publishHandler;
    /**
     * Read by `closeStream` from whichever thread stops the adapter, hence volatile.
     */
    private volatile Session session;
    /**
     * Set by `closeStream`; it ends the startup wait, stops connection retries and keeps `onClose`
     * from scheduling a reconnect.
     */
    private volatile boolean closing;

    public OggInboundChannelAdapter(ExtendedConsumerProperties<OggConsumerProperties> properties) {
        this.consumer = properties.getExtension();
        this.binding = properties.getBindingName();
        for (OriginMessage.MessageType type : OriginMessage.MessageType.values()) {
            publishedByType.put(type, new AtomicLong());
        }
    }

    public void setPushService(ClientPushService pushService) {
        this.pushService = pushService;
    }

    public void setStartPos(String startPos) {
        this.startPos = startPos;
    }

    @Override
    protected void doStart() {
        // Cleared on every start, and a new executor is created, because the previous stop shut
        // the old one down.
        closing = false;
        worker = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "OGG-" + binding));
        worker.execute(this::open);
    }

    /** Connects once the adapter counts as running, so that no frame of the stream is dropped. */
    private void open() {
        try {
            // `receive` drops records while the adapter is not running, so the connection waits
            // until `isRunning()` is true. It checks every 10 ms and gives up if a stop arrives
            // first.
            while (!isRunning()) {
                if (closing) {
                    return;
                }
                Thread.sleep(10);
            }
            StatisticsLvq resume = resumePosition();
            // Counters continue from the values kept in the last-value queue, so totals keep
            // growing across restarts.
            successCount.set(resume.getTotalCount());
            publishedByType.get(OriginMessage.MessageType.DATA_CHANGE).set(resume.getDataChangeCount());
            publishedByType.get(OriginMessage.MessageType.OBJECT_SCHEMA).set(resume.getObjectSchemaCount());
            publishedByType.get(OriginMessage.MessageType.DML_SCHEMA).set(resume.getDmlSchemaCount());
            lastPos = resume.getPos();
            publishHandler = new OriginMessagePublishHandler(this);
            WSMessageHandler handler = new WSMessageHandler(this, consumer, publishHandler, binding, resume.getTotalCount());
            connect(handler);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("Binding {} cannot start reading the stream", binding, e);
            setExitImmediately(true);
            exitService();
        }
    }

    /**
     * Precedence: the LVQ's stored position and counters, or "earliest" with zero counts when no
     * LVQ is set. Next, `reset-statistics` zeroes the counters but keeps the position. Last,
     * `start-pos` replaces the position but keeps the counters. Example: the LVQ holds position P
     * with total 40, reset is on and start-pos is S, giving S with all counts 0.
     */
    private StatisticsLvq resumePosition() throws Exception {
        StatisticsLvq resume = StringUtils.isNotEmpty(consumer.getLvq())
                ? pushService.browserLvq(consumer.getLvq()) : new StatisticsLvq("earliest", 0, 0, 0, 0);
        if (consumer.isResetStatistics()) {
            resume = new StatisticsLvq(resume.getPos(), 0, 0, 0, 0);
        }
        if (StringUtils.isNotEmpty(startPos)) {
            resume = new StatisticsLvq(startPos, resume.getTotalCount(), resume.getDataChangeCount(),
                    resume.getObjectSchemaCount(), resume.getDmlSchemaCount());
        }
        log.info("Binding {} begins the stream at {}", binding, resume.getPos());
        return resume;
    }

    /** Opens the stream at the last position, trying {@code max-retry} more times {@code retry-interval} ms apart. */
    private void connect(WSMessageHandler handler) throws Exception {
        for (int attempt = 0; ; attempt++) {
            URI uri = URI.create(consumer.getUrl() + (consumer.getUrl().contains("?") ? "&" : "?") + "begin="
                    + URLEncoder.encode(lastPos, StandardCharsets.UTF_8));
            WSWebSocketEndpoint endpoint = new WSWebSocketEndpoint(consumer.getUrl(), consumer.getBufferSize(), handler) {
                @Override
                public void onClose(Session closed, CloseReason reason) {
                    super.onClose(closed, reason);
                    if (!closing && isRunning()) {
                        // An unexpected close reconnects after `retry-interval` ms on the worker
                        // thread; a close during shutdown or after stop does not.
                        worker.schedule(() -> reconnect(handler), consumer.getRetryInterval(), TimeUnit.MILLISECONDS);
                    }
                }
            };
            endpoint.setAdapter(this);
            try {
                session = client().connectToServer(endpoint, endpointConfig(), uri);
                return;
            } catch (Exception e) {
                // Up to `max-retry` + 1 attempts in all: with `max-retry` 3, the fourth failure is
                // rethrown after three sleeps. A stop in progress rethrows at once.
                if (attempt >= consumer.getMaxRetry() || closing) {
                    throw e;
                }
                log.warn("Connecting to {} failed ({}), retry {} of {} in {} ms", consumer.getUrl(), e.getMessage(),
                        attempt + 1, consumer.getMaxRetry(), consumer.getRetryInterval());
                Thread.sleep(consumer.getRetryInterval());
            }
        }
    }

    /**
     * Runs on the worker after a close. If it cannot reconnect within the retries, the connector
     * is stopped.
     */
    private void reconnect(WSMessageHandler handler) {
        try {
            log.info("Binding {} reconnects at {}", binding, lastPos);
            connect(handler);
        } catch (Exception e) {
            log.error("Binding {} cannot reconnect to the stream", binding, e);
            setExitImmediately(true);
            exitService();
        }
    }

    private ClientManager client() {
        ClientManager client = ClientManager.createClient();
        if (consumer.isUseSSL()) {
            SslContextConfigurator ssl = new SslContextConfigurator();
            // Trust store and key store are each set only when their path is configured.
            if (consumer.getTrustStorePath() != null) {
                ssl.setTrustStoreFile(consumer.getTrustStorePath());
                ssl.setTrustStorePassword(consumer.getTrustStorePassword());
            }
            if (consumer.getUserKeyStorePath() != null) {
                ssl.setKeyStoreFile(consumer.getUserKeyStorePath());
                ssl.setKeyStorePassword(consumer.getUserKeyStorePassword());
            }
            client.getProperties().put(ClientProperties.SSL_ENGINE_CONFIGURATOR, new SslEngineConfigurator(ssl, true, false, false));
        }
        // The incoming frame buffer is the configured size plus 1024, but never below 4 MiB +
        // 1024: a `bufferSize` of 1 MiB gives 4195328 bytes, and one of 10 MiB gives 10 MiB +
        // 1024.
        client.getProperties().put(ClientProperties.INCOMING_BUFFER_SIZE, Math.max(consumer.getBufferSize() + 1024, 4 * 1024 * 1024 + 1024));
        return client;
    }

    private ClientEndpointConfig endpointConfig() {
        // Basic credentials are "username:password" in Base64. They are computed eagerly, but the
        // header below is only sent when a username is set.
        String credentials = Base64.getEncoder().encodeToString((consumer.getUsername() + ":" + consumer.getPassword()).getBytes(StandardCharsets.UTF_8));
        return ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
            @Override
            public void beforeRequest(Map<String, List<String>> headers) {
                if (consumer.getUsername() != null) {
                    headers.put("Authorization", List.of("Basic " + credentials));
                }
            }
        }).build();
    }

    /** Publishes a record that the stream delivered. */
    public void receive(OriginMessage message) {
        // Records that arrive while stopped are dropped without being tracked or published.
        if (!isRunning()) {
            return;
        }
        MessageBuilder<String> builder = MessageBuilder.withPayload(message.getMessage() == null ? "" : message.getMessage());
        message.getHeaders().forEach(builder::setHeader);
        // The record's offset is sent as the total count, and the per-type counts are those of
        // records already published.
        statistics(builder, message.getOffset());
        message.setMappedMessage(builder.build());
        // The record is tracked before it is sent, so an outcome callback that fires at once still
        // finds it.
        synchronized (originMessages) {
            originMessages.put(message.getOffsetKey(), message);
        }
        // Only records that carry a position move the reconnect point.
        if (message.getPos() != null) {
            lastPos = message.getPos();
        }
        try {
            pushService.sendMessageWithHeaders(message, message.getMappedMessage(), consumer, publishHandler);
        } catch (Exception e) {
            log.warn("Publishing {} failed: {}", message.getOffsetKey(), e.getMessage());
            // A publish that throws right away takes the same retry path as one reported failed
            // later.
            publishFailed(message.getOffsetKey());
        }
    }

    private void statistics(MessageBuilder<?> builder, long total) {
        builder.setHeader("statistics_total_count", total)
                .setHeader("statistics_data_change_count", publishedByType.get(OriginMessage.MessageType.DATA_CHANGE).get())
                .setHeader("statistics_object_schema_count", publishedByType.get(OriginMessage.MessageType.OBJECT_SCHEMA).get())
                .setHeader("statistics_dml_schema_count", publishedByType.get(OriginMessage.MessageType.DML_SCHEMA).get());
    }

    /** A record reached the broker: forget it, and record the position up to which every record did. */
    void published(String offsetKey) {
        // Example: offsets 1, 2 and 3 are in flight. When 2 is published first, it waits in
        // `publishedAhead`, because `headMap(1)` is empty. When 1 follows, the oldest in flight is
        // 3, so offsets 1 and 2 are done. The higher of them with a position becomes
        // `safeMessage`, because the values are walked in ascending order. This relies on records
        // arriving in increasing offset order.
        OriginMessage checkpoint = null;
        synchronized (originMessages) {
            OriginMessage message = originMessages.remove(offsetKey);
            // An unknown key, such as a second success callback for the same record, changes
            // nothing.
            if (message == null) {
                return;
            }
            successCount.incrementAndGet();
            if (message.getMessageType() != null) {
                publishedByType.get(message.getMessageType()).incrementAndGet();
            }
            if (message.isFailed()) {
                failedInFlight.decrementAndGet();
            }
            publishedAhead.put(message.getOffset(), message);
            // With nothing left in flight, every waiting record is done.
            SortedMap<Long, OriginMessage> done = publishedAhead.headMap(originMessages.isEmpty() ? Long.MAX_VALUE : originMessages.values().iterator().next().getOffset());
            for (OriginMessage m : done.values()) {
                if (m.getPos() != null) {
                    safeMessage = m;
                }
            }
            done.clear();
            long now = System.currentTimeMillis();
            if (safeMessage != null && (originMessages.isEmpty() || now - lastCheckpoint >= CHECKPOINT_INTERVAL_MS)) {
                checkpoint = safeMessage;
                safeMessage = null;
                lastCheckpoint = now;
            }
        }
        // The checkpoint is published outside the lock, so record callbacks are not blocked behind
        // it.
        if (checkpoint != null) {
            checkpoint(checkpoint);
        }
    }

    /** Publishes the position and counters to {@code lvq-topic}, where the binding's last-value queue keeps them. */
    private void checkpoint(OriginMessage upTo) {
        // Without an LVQ topic, no position is ever recorded and a restart begins from the LVQ
        // browse result or "earliest".
        if (StringUtils.isEmpty(consumer.getLvqTopic())) {
            return;
        }
        OriginMessage checkpoint = new OriginMessage(consumer.getLvqTopic(), "{\"pos\":\"" + upTo.getPos() + "\"}", upTo.getPos());
        checkpoint.setIncomingBinding(binding);
        // Every checkpoint of this binding uses the same offset key.
        checkpoint.setOffsetKey(binding + "#lvq");
        MessageBuilder<String> builder = MessageBuilder.withPayload(checkpoint.getMessage());
        statistics(builder, upTo.getOffset());
        try {
            pushService.sendMessageWithHeaders(checkpoint, builder.build(), consumer, checkpointHandler);
        } catch (Exception e) {
            // A failed checkpoint is only logged; the next checkpoint carries a later position.
            log.warn("Recording position {} failed: {}", upTo.getPos(), e.getMessage());
        }
    }

    /** A record did not reach the broker: send it again after {@code retry-interval} ms. */
    void publishFailed(String offsetKey) {
        OriginMessage message;
        synchronized (originMessages) {
            message = originMessages.get(offsetKey);
            // A record that is no longer tracked has already been published and is not retried.
            if (message == null) {
                return;
            }
            if (!message.isFailed()) {
                message.setFailed(true);
                failedInFlight.incrementAndGet();
            }
        }
        // Retries run on the worker after `retry-interval` ms. A retry that throws schedules
        // another, until one succeeds or the adapter stops running.
        worker.schedule(() -> {
            try {
                if (isRunning()) {
                    pushService.sendFailedMessage(publishHandler, message, consumer);
                }
            } catch (Exception e) {
                log.warn("Retrying {} failed: {}", offsetKey, e.getMessage());
                publishFailed(offsetKey);
            }
        }, consumer.getRetryInterval(), TimeUnit.MILLISECONDS);
    }

    public long getSuccessCount() {
        return successCount.get();
    }

    /** @return whether records wait to be sent again: new records are held back until they are through */
    public boolean isPaused() {
        return failedInFlight.get() > 0;
    }

    public Map<String, OriginMessage> getOriginMessages() {
        return originMessages;
    }

    public void setExitImmediately(boolean exitImmediately) {
        this.exitImmediately = exitImmediately;
    }

    /** Stops the connector, as the publish service decides. */
    public void exitService() {
        // The stream is closed first, so no reconnect is scheduled while the push service shuts
        // the connector down.
        closeStream();
        pushService.exitSpring(exitImmediately);
    }

    @Override
    protected void doStop() {
        // Only the connection and worker are stopped; counters and tracked records stay as they
        // are.
        closeStream();
    }

    private void closeStream() {
        // Set before anything is closed, so the `onClose` triggered below does not schedule a
        // reconnect.
        closing = true;
        if (worker != null) {
            // Interrupts a worker that is waiting, sleeping between retries or holding scheduled
            // retries and reconnects.
            worker.shutdownNow();
        }
        Session open = session;
        if (open != null && open.isOpen()) {
            try {
                open.close();
            } catch (Exception e) {
                // A failure to close is logged at debug only, so stopping always completes.
                log.debug("Closing the stream failed", e);
            }
        }
    }
}
