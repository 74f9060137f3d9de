/*
 * Buffers Solace messages together with their topics and sends them through one producer. A send
 * happens when the buffer reaches the batch size, and a background timer also flushes it. Both
 * send and flush synchronize on the instance, so callers and the timer thread never touch the
 * buffer at the same time.
 */
package com.dalroza.spring.cloud.stream.binders.client;

import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.Topic;
import com.solacesystems.jcsmp.XMLMessage;
import com.solacesystems.jcsmp.XMLMessageProducer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends messages in batches of {@code batchSize}; a batch that does not fill up is sent after
 * {@value #FLUSH_INTERVAL_MS} ms. Messages a failed send left unsent are tried again with the next batch.
 */
public class SolaceBatchProducerWrapper {
    private static final Logger log = LoggerFactory.getLogger(SolaceBatchProducerWrapper.class);
    static final long FLUSH_INTERVAL_MS = 100;

    private final XMLMessageProducer producer;
    private final List<Map.Entry<XMLMessage, Topic>> batch = new ArrayList<>();
    /**
     * This is a daemon thread, so a scheduled flush never keeps the JVM from exiting.
     */
    private final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "OGG-batch-flusher");
        thread.setDaemon(true);
        return thread;
    });
    private int batchSize = 1;

    public SolaceBatchProducerWrapper(XMLMessageProducer producer) {
        this.producer = producer;
        // The fixed delay is counted from the end of each flush, so runs never overlap; a failed
        // run is logged and its messages stay for the next one.
        flusher.scheduleWithFixedDelay(() -> {
            try {
                flush();
            } catch (JCSMPException e) {
                log.error("Sending a batch failed: {}", e.getMessage());
            }
        }, FLUSH_INTERVAL_MS, FLUSH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public void setBatchSize(int batchSize) {
        // Values below 1 become 1; for example, setBatchSize(0) makes send flush every message at
        // once.
        this.batchSize = Math.max(1, batchSize);
    }

    public synchronized void send(XMLMessage message, Topic topic) throws JCSMPException {
        batch.add(Map.entry(message, topic));
        if (batch.size() >= batchSize) {
            flush();
        }
    }

    private synchronized void flush() throws JCSMPException {
        while (!batch.isEmpty()) {
            // An entry is removed only after its send returns, so a failed message stays at the
            // head and is retried first, which keeps the order.
            Map.Entry<XMLMessage, Topic> next = batch.get(0);
            producer.send(next.getKey(), next.getValue());
            batch.remove(0);
        }
    }

    /** Sends what is left and stops the timer. */
    public void close() {
        // Shutdown stops further timer runs before the last flush. A run already in progress
        // finishes first, because flush is synchronized.
        flusher.shutdown();
        try {
            flush();
        } catch (JCSMPException e) {
            log.error("Sending the last batch failed: {}", e.getMessage());
        }
    }
}
