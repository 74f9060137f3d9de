/*
 * Runs each binding's read loop on its own thread: open, then pullOnce over and over, sleeping for
 * pollInterval after an empty read. stop() ends the thread and then writes the last list.
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.task;

import com.dalroza.spring.cloud.stream.binders.db.pull.service.DataPullingService;
import com.dalroza.spring.cloud.stream.binders.inbound.SolaceDBInboundChannelAdapter;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBConsumerProperties;

import lombok.extern.slf4j.Slf4j;

/** The reader of a source binding: one thread that reads the changed rows again and again, waiting when there are none. */
@Slf4j
public class SolaceDbPullTriggerRunner {
    private final DataPullingService service;
    /**
     * Acts as the stop signal: a reader loops only while this field refers to itself.
     */
    private volatile Thread thread;

    public SolaceDbPullTriggerRunner(DataPullingService service) {
        this.service = service;
    }

    public synchronized void start(String bindingName, SolaceDBConsumerProperties properties, SolaceDBInboundChannelAdapter adapter) {
        Thread reader = new Thread(() -> {
            try {
                // open must run on the reader thread because the service keeps its context in a
                // ThreadLocal.
                service.open(bindingName, properties);
                while (thread == Thread.currentThread()) {
                    if (!service.pullOnce(adapter)) {
                        Thread.sleep(service.pollInterval().toMillis());
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt from stop ends the reader quietly, with no error exit.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                log.error("The reader of {} stops", bindingName, e);
                service.exitWithError(e);
            }
        }, "solace-db-reader-" + bindingName);
        thread = reader;
        reader.start();
    }

    public synchronized void stop() {
        Thread reader = thread;
        // Clearing the field first ends the loop even when pullOnce swallows the interrupt: it
        // restores the interrupt flag and returns.
        thread = null;
        if (reader != null) {
            // the reader ends its read first, so that the last list is the final progress
            reader.interrupt();
            try {
                reader.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Runs after join, so the final progress follows the reader's last read.
            service.performLastList();
        }
    }
}
