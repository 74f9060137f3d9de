/*
 * Parses WebSocket text frames as JSON, passes each record through a payload filter, and puts each
 * surviving record on a bounded queue. Before queuing, each record gets a sequential offset and
 * the binding names. A daemon thread started in the constructor drains the queue, sleeps when the
 * adapter's in-flight cache is above a threshold, waits while the adapter is paused, and hands
 * each message to the adapter. onMessage also logs a summary about once a second and an hourly
 * increment, using counters it keeps itself. exitService and stopService both interrupt the drain
 * thread, then either abort or stop the adapter.
 */
package com.dalroza.spring.cloud.stream.binders.websocket;

import com.dalroza.spring.cloud.stream.binders.inbound.OggInboundChannelAdapter;
import com.dalroza.spring.cloud.stream.binders.inbound.OriginMessagePublishHandler;
import com.dalroza.spring.cloud.stream.binders.properties.OggConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.util.Utf8Utils;
import com.dalroza.spring.cloud.stream.binders.websocket.impl.DefaultPayloadFilter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.websocket.MessageHandler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.MessagingException;

import tools.jackson.core.JacksonException;
import tools.jackson.core.StreamWriteFeature;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public class WSMessageHandler implements MessageHandler.Whole<String> {

    private static final Logger log = LoggerFactory.getLogger(WSMessageHandler.class);

    private final JsonMapper jsonMapper;

    private final OggInboundChannelAdapter adapter;

    private final OggConsumerProperties consumerProperties;

    private final IPayloadFilter filter;

    /**
     * Seeded from totalCount and incremented once per queued message; each message takes the new
     * value as its offset, so offsets continue from the seed.
     */
    private final AtomicLong messageCount = new AtomicLong(0L);

    private final OriginMessagePublishHandler handler;

    public long getMessageCount() {
        return messageCount.get();
    }

    private final String incomingBinding;
    private final String outgoingBinding;

    /**
     * Holds at most 50000 messages; put blocks the WebSocket callback thread while the queue is
     * full, so a slow adapter slows reading from the socket.
     */
    private final LinkedBlockingQueue<OriginMessage> messageQueue = new LinkedBlockingQueue<>(50000);
    private final Thread consumerThread;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public WSMessageHandler(OggInboundChannelAdapter adapter, OggConsumerProperties consumerProperties, OriginMessagePublishHandler handler, String binding, long totalCount) {
        this.adapter = adapter;
        this.consumerProperties = consumerProperties;
        this.handler = handler;
        this.filter = new DefaultPayloadFilter();

        this.incomingBinding = binding;
        // Replaces every occurrence of "input", e.g. "orders-input-0" becomes "orders-output-0".
        this.outgoingBinding = binding.replace("input","output");

        this.messageCount.set(totalCount);

        // Floats are read as BigDecimal, so payload numbers are not rounded through double, and
        // they are written in plain form without exponents when nodes are logged.
        this.jsonMapper = JsonMapper.builder()
                .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
                .configure(StreamWriteFeature.WRITE_BIGDECIMAL_AS_PLAIN, true)
                .build();

        // Started here, so the thread exists before any frame arrives and simply blocks on take
        // until then.
        this.consumerThread = new Thread(this::consumeQueue, "OGG-Adapter-Consumer");
        this.consumerThread.setDaemon(true);
        this.consumerThread.start();
    }

    /**
     * These fields are used only by onMessage and hold the baselines that the periodic and hourly
     * summaries subtract from.
     */
    long tickTime = 0;
    long lastSummaryHour = -1;
    long hourReceived = 0;
    long hourSuccess = 0;
    long tickSuccessCount = 0;
    long tickQueuedCount = 0;

    @Override
    public void onMessage(String message) {
        try {
            // While the adapter exists but is not running, frames are dropped before parsing and
            // are not counted.
            if (adapter != null && !adapter.isRunning()) {
                return;
            }
            
            log.trace("=== raw message from ogg server === {}", message);
            
            // A parse failure goes to the JacksonException branch, which shuts the service down.
            JsonNode node = jsonMapper.readTree(Utf8Utils.replaceInvalidUtf8(message));

            log.trace("=== message batch info === received {} records for outgoing binding {}", node.size(), outgoingBinding);

            // Tick for batch summary logging
            if (tickTime == 0) {
                // Set only on the first frame, so the first periodic summary measures its deltas
                // from this point.
                tickTime = System.currentTimeMillis();
                tickSuccessCount = adapter.getSuccessCount();
                tickQueuedCount = messageQueue.size();
            }

            // Hourly Summary Tracking
            long currentHour = System.currentTimeMillis() / (60 * 60 * 1000);
            // currentHour is whole hours since the epoch, e.g. 7,200,000 ms gives 2; the first
            // frame records the baseline counts for the first hourly line.
            if (lastSummaryHour == -1) {
                lastSummaryHour = currentHour;
                // Snapshot initial counts for the first hourly summary
                hourReceived = messageCount.get();
                hourSuccess = adapter.getSuccessCount();
            }

            // Each element of an array is filtered on its own, while any other node is filtered as
            // a single record; a null from the filter drops the record.
            if (node.isArray()) {
                for (JsonNode n : node) {
                    log.trace("=== message payload detail === {}", jsonMapper.writeValueAsString(n));
                    OriginMessage m = filter.filter(n, this.consumerProperties);
                    if (m != null) {
                        enqueueMessage(m);
                    }
                }
            } else {
                OriginMessage m = filter.filter(node, this.consumerProperties);
                if (m != null) {
                    log.trace("=== message payload detail === {}", m.getMessage());
                    enqueueMessage(m);
                }
            }
            
            // Periodic Batch Summary Logging
            if ((adapter != null && System.currentTimeMillis() - tickTime >= 1000) || (consumerProperties.isAlwaysShowSummaryLog())) {
                // Runs once at least 1000 ms have passed since the last tick, or on every frame
                // when the always-show property is set; count is the change in adapter successes
                // since the last tick, e.g. 1200 then 1700 gives 500.
                long timePassed = System.currentTimeMillis() - tickTime;
                long count = adapter.getSuccessCount() - tickSuccessCount;
                long qCount = messageQueue.size() - tickQueuedCount;
                tickTime = System.currentTimeMillis();
                tickSuccessCount = adapter.getSuccessCount();
                tickQueuedCount = messageQueue.size();
                
                // Hourly Summary Logic
                if (currentHour > lastSummaryHour) {
                    // The hour check runs only inside this block, so a new hour is reported at the
                    // first summary after it begins, as the change since the previous hourly
                    // snapshot.
                    lastSummaryHour = currentHour;
                    log.info("===    Hour Summary Inc   === total: {} messages transferred : {} success",
                            messageCount.get() - hourReceived,
                            adapter.getSuccessCount() - hourSuccess);
                    hourReceived = messageCount.get();
                    hourSuccess = adapter.getSuccessCount();
                }

                // Pending is counted minus succeeded minus still queued, i.e. handed to the
                // adapter but not yet confirmed: 1000 counted, 700 success and 100 queued gives
                // 200.
                log.info("=== message batch summary === {} ms passed. total: {} messages transferred : {} success {} pending, {} queuing.",
                        timePassed,
                        messageCount.get(),
                        adapter.getSuccessCount(),
                        (messageCount.get() - adapter.getSuccessCount() - messageQueue.size()),
                        messageQueue.size());

                // qCount is negative when the queue shrank since the last tick; it is then logged
                // as "0".
                log.debug("sending rps: {} ,queuing rps: {}", count, qCount < 0 ? "0" : qCount);
            }
        } catch (JacksonException e) {
            // The MessagingException thrown here leaves the method; the sibling catch below does
            // not handle it.
            log.error("Error parse Json payload ", e);
            handler.exitService();
            throw new MessagingException("Error parse Json payload ", e);
        } catch (MessagingException e) {
             // A MessagingException raised while handling the frame is only logged, and the next
             // frame is handled normally.
             log.error(e.getMessage());
        } catch (Exception e) {
             // Any other failure, including an interrupted put, shuts the service down and is
             // rethrown.
             log.error(e.getMessage(), e);
             handler.exitService();
             throw new MessagingException(e.getMessage(),e);
        }
    }

    private void enqueueMessage(OriginMessage m) throws InterruptedException {
        m.setOffset(messageCount.incrementAndGet());
        m.setLvqTopic(this.consumerProperties.getLvqTopic());
        m.setIncomingBinding(incomingBinding);
        m.setOutgoingBinding(outgoingBinding);
        // Offset key joins the incoming binding and offset, e.g. "orders-input#42".
        m.setOffsetKey(incomingBinding + "#" + m.getOffset());
        messageQueue.put(m);
    }

    private void consumeQueue() {
        // exitService and stopService end this loop by interrupting the thread.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                OriginMessage m = messageQueue.take();
                // Backpressure runs for every message before the pause check below.
                applyBackpressureIfNeeded(m);
                
                if (adapter != null) {
                    // Check if paused before sending
                    while (adapter.isPaused()) {
                        // While paused, polls every 500 ms; if the adapter stops running
                        // meanwhile, exitService interrupts this thread and the method returns.
                        if (!adapter.isRunning()) {
                            this.exitService(); // Signals adapter.exitService() as well
                            return;
                        }
                        Thread.sleep(500);
                    }
                    // An exception from receive is logged by the catch below, and the loop goes on
                    // to the next message.
                    adapter.receive(m);
                }
            } catch (InterruptedException e) {
                log.info("Consumer thread interrupted, exiting.");
                // Restores the interrupt flag cleared by the exception before leaving the loop.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                 log.error("Error in consumer thread while communicating with adapter", e);
            }
        }
    }

    private void applyBackpressureIfNeeded(OriginMessage m) throws InterruptedException {
        int cacheSize;
        // Reads the size under the lock of the returned collection object.
        synchronized (adapter.getOriginMessages()) {
             cacheSize = adapter.getOriginMessages().size();
        }
        
        int threshold = consumerProperties.getBackpressureThreshold();
        int maxInFlight = consumerProperties.getMaxInFlight();

        if (cacheSize > threshold) {
            // Adaptive Backpressure: Calculate sleep time based on how close we are to maxInFlight
            long sleepMs = calculateBackpressureSleep(cacheSize, threshold, maxInFlight);

            // Warns when debug is enabled or the cache is above 90% of maxInFlight, e.g. above
            // 9000 for 10000.
            if (log.isDebugEnabled() || cacheSize > maxInFlight * 0.9) {
                log.warn("Cache size {} exceeds threshold {}, applying backpressure with sleep {}ms. Success: {}, Offset: {}",
                        cacheSize, threshold, sleepMs, adapter.getSuccessCount(), m.getOffset());
            }
            Thread.sleep(sleepMs);

            // If the adapter stopped, exitService interrupts this thread, so the next take or
            // sleep in the loop throws InterruptedException.
            if (adapter.isPaused() || !adapter.isRunning()) {
                // Wait for resume if paused.
                while (adapter.isPaused() && adapter.isRunning()) {
                    Thread.sleep(500);
                }
                if (!adapter.isRunning()) {
                    this.exitService();
                }
            }
        }
    }

    private long calculateBackpressureSleep(int cacheSize, int threshold, int maxInFlight) {
        // Map cacheSize from [threshold, maxInFlight] to [0, 1]
        double overflowRatio = (double) (cacheSize - threshold) / (maxInFlight - threshold);
        // Clamps the ratio to 0..1, so a cache already past maxInFlight gets the full sleep.
        overflowRatio = Math.min(1.0, Math.max(0.0, overflowRatio));

        // Quadratic backoff: sleep = base + (max_sleep - base) * ratio^2
        long baseSleep = 50;
        long maxSleep = 2000;
        // Example: threshold 1000, maxInFlight 5000, cache 3000 gives ratio 0.5 and 50 + 1950 *
        // 0.25 = 537 ms before jitter.
        long sleepMs = (long) (baseSleep + (maxSleep - baseSleep) * Math.pow(overflowRatio, 2));
        
        // Add some jitter
        sleepMs += (long) (sleepMs * 0.1 * Math.random());

        // Jitter adds up to 10%; near a ratio of 1 it would exceed 2000, which this cap removes.
        return Math.min(maxSleep, sleepMs);
    }

    /**
     * Abort path: marks the adapter for immediate exit before telling it to exit.
     */
    public void exitService() {
        if (consumerThread != null) {
            consumerThread.interrupt();
        }
        this.adapter.setExitImmediately(true);
        this.adapter.exitService();
    }


    // Normal stop
    public void stopService() {
        if (consumerThread != null) {
            consumerThread.interrupt();
        }
        this.adapter.stop();
    }
}
