/*
 * Binds a NATS JetStream durable consumer to a message handler, in push or pull mode, for a Spring
 * Cloud Stream inbound adapter. The constructor captures the stream name, the durable name and a
 * comma-separated subject string. createPushSubscriber or createPullSubscriber then validates
 * them, optionally deletes the existing consumer, builds a consumer configuration with explicit
 * acks and subject filters, and hands it to subscribeWithRetry, which keeps retrying until a
 * subscribe call succeeds. Push mode lets the shared dispatcher call the handler, while pull mode
 * runs a fetch loop on a small thread pool that an atomic running flag controls. shutdown
 * unsubscribes whichever subscription exists, clears that flag and stops the pool.
 */
package com.dalroza.spring.cloud.stream.binders.util;

import com.dalroza.spring.cloud.stream.binders.properties.NatsConsumerProperties;

import io.nats.client.Dispatcher;
import io.nats.client.JetStream;
import io.nats.client.JetStreamApiException;
import io.nats.client.JetStreamManagement;
import io.nats.client.JetStreamSubscription;
import io.nats.client.Message;
import io.nats.client.MessageHandler;
import io.nats.client.PullSubscribeOptions;
import io.nats.client.PushSubscribeOptions;
import io.nats.client.Subscription;
import io.nats.client.api.AckPolicy;
import io.nats.client.api.ConsumerConfiguration;
import io.nats.client.api.DeliverPolicy;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;

public class NatsSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger(NatsSubscriber.class);
    private final NatsJetStream natsJetStream;
    private final MessageHandler messageHandler;
    private final ExtendedConsumerProperties<NatsConsumerProperties> consumerProperties;
    /**
     * Used only to tag log lines, so that several adapters sharing one connection can be told
     * apart.
     */
    private final String id;
    /**
     * Runs the pull fetch loop; each successful pull subscription submits one long-running task
     * here.
     */
    private final ExecutorService executorService;
    /**
     * Taken from the shared NatsJetStream at construction, so push subscriptions are delivered on
     * that dispatcher's thread rather than one owned by this class.
     */
    private final Dispatcher dispatcher;
    private final String streamName;
    private final String consumerDurableName;
    private final String rawSubjects;
    /**
     * Assigned only once a subscribe call succeeds, and read by shutdown to decide what to
     * unsubscribe.
     */
    private Subscription pushSubscription;
    private JetStreamSubscription pullSubscription;
    /**
     * Shared between the pull loop thread and the thread calling shutdown; an AtomicBoolean keeps
     * the stop signal visible across threads, and clearing it ends the loop at its next check.
     */
    private AtomicBoolean pullSubRunningStatus = new AtomicBoolean(true);

    public NatsSubscriber(
            NatsJetStream natsJetStream,
            MessageHandler messageHandler,
            ExtendedConsumerProperties<NatsConsumerProperties> consumerProperties,
            ConsumerDestination consumerDestination,
            String id
    ) {
        // Only these four arguments are null-checked here; the stream name, durable name and
        // subjects are checked later by validateConsumerStreamProperties.
        if (natsJetStream == null) throw new IllegalArgumentException("NatsJetStream cannot be null");
        if (messageHandler == null) throw new IllegalArgumentException("MessageHandler cannot be null");
        if (consumerProperties == null) throw new IllegalArgumentException("ConsumerProperties cannot be null");
        if (id == null) throw new IllegalArgumentException("ID cannot be null");

        this.natsJetStream = natsJetStream;
        this.messageHandler = messageHandler;
        this.consumerProperties = consumerProperties;
        this.id = id;
        // Pool size is the smaller of 4 and the processor count, e.g. 2 on a two-core machine, and
        // 4 on an eight-core one.
        this.executorService = Executors.newFixedThreadPool(Math.min(4, Runtime.getRuntime().availableProcessors()));
        this.dispatcher = natsJetStream.getDispatcher();
        // The destination name is used as the JetStream stream name for consumer deletion and for
        // both subscribe option builders.
        this.streamName = consumerDestination.getName();
        this.consumerDurableName = consumerProperties.getExtension().getConsumerName();
        this.rawSubjects = consumerProperties.getExtension().getSubscribeSubject();
    }

    public void createPushSubscriber() {
        validateConsumerStreamProperties();
        JetStream js = natsJetStream.getJetStream();

        if (consumerProperties.getExtension().isDeleteExistingConsumer()) {
            removeExistingConsumer();
        }

        List<String> subjects = getSubjects(rawSubjects);

        ConsumerConfiguration.Builder ccBuilder = createCommonConsumerConfigurationBuilder();

        // A value of zero or less leaves the idle heartbeat unset on the consumer.
        if (consumerProperties.getExtension().getPushOptions().getIdleHeartbeatMilli() > 0) {
            ccBuilder.idleHeartbeat(consumerProperties.getExtension().getPushOptions().getIdleHeartbeatMilli());
        }

        if (consumerProperties.getExtension().getPushOptions().isFlowControl()) {
            // Flow control reuses the heartbeat interval, so enabling it with a heartbeat of 0 is
            // rejected before any server call is made.
            if (consumerProperties.getExtension().getPushOptions().getIdleHeartbeatMilli() <= 0) {
                throw new IllegalArgumentException("Flow control needs a positive idle heartbeat");
            }
            ccBuilder.flowControl(consumerProperties.getExtension().getPushOptions().getIdleHeartbeatMilli());
        }

        // Subjects are applied as consumer filter subjects, which is why subscribeWithRetry passes
        // a null subject to subscribe.
        ccBuilder.filterSubjects(subjects);
        ConsumerConfiguration cc = ccBuilder.build();

        subscribeWithRetry(js, true, cc);
    }

    public void createPullSubscriber() {
        validateConsumerStreamProperties();
        JetStream js = natsJetStream.getJetStream();

        if (consumerProperties.getExtension().isDeleteExistingConsumer()) {
            removeExistingConsumer();
        }

        // Reads the subject string from the properties again instead of the rawSubjects field, but
        // both come from the same getter.
        List<String> subjects = getSubjects(consumerProperties.getExtension().getSubscribeSubject());
        int batchSize = consumerProperties.getExtension().getPullOptions().getBatchSize();
        long timeoutMs = consumerProperties.getExtension().getPullOptions().getBatchTimeoutMilli();

        // Batch size and timeout are checked here, before subscribing, because the fetch loop
        // reads the same values on every pull and would otherwise fail repeatedly.
        if (batchSize <= 0) throw new IllegalArgumentException("Batch size must be positive");
        if (timeoutMs <= 0) throw new IllegalArgumentException("Timeout must be positive");

        ConsumerConfiguration.Builder ccBuilder = createCommonConsumerConfigurationBuilder();
        ccBuilder.filterSubjects(subjects);
        ConsumerConfiguration cc = ccBuilder.build();

        subscribeWithRetry(js, false, cc);
    }

    /**
     * Builds the settings shared by both modes. Acks are always explicit, and maxAckPending and
     * the deliver policy come straight from the properties.
     */
    private ConsumerConfiguration.Builder createCommonConsumerConfigurationBuilder() {
        ConsumerConfiguration.Builder ccBuilder = ConsumerConfiguration.builder()
                .ackPolicy(AckPolicy.Explicit)
                .maxAckPending(consumerProperties.getExtension().getMaxAckPending())
                .deliverPolicy(consumerProperties.getExtension().getDeliverPolicy());

        // A start sequence is applied only when it is positive and the policy is ByStartSequence;
        // a sequence of 0, or any other policy, leaves it unset.
        if (consumerProperties.getExtension().getStartSequence() > 0 &&
                consumerProperties.getExtension().getDeliverPolicy() == DeliverPolicy.ByStartSequence) {
            ccBuilder.startSequence(consumerProperties.getExtension().getStartSequence());
        }

        if (consumerProperties.getExtension().getStartTimeEpochMilli() > 0 &&
                consumerProperties.getExtension().getDeliverPolicy() == DeliverPolicy.ByStartTime) {
            String timezone = consumerProperties.getExtension().getStartTimeTimezone();
            // A null or blank timezone falls back to the JVM default zone. The zone only changes
            // how the time is expressed, because atZone keeps the same instant, e.g. epoch 0
            // becomes 1970-01-01T00:00Z in UTC.
            ZoneId zoneId = (timezone == null || timezone.isBlank()) ? ZoneId.systemDefault() : ZoneId.of(timezone);
            ZonedDateTime zdt = Instant.ofEpochMilli(consumerProperties.getExtension().getStartTimeEpochMilli()).atZone(zoneId);
            ccBuilder.startTime(zdt);
        }

        return ccBuilder;
    }

    private void validateConsumerStreamProperties() {
        // Called first by both create methods, so no consumer is deleted or subscribed when these
        // values are missing.
        if (consumerProperties.getExtension() == null) {
            throw new IllegalArgumentException("ConsumerProperties extension cannot be null");
        }
        if (streamName == null || consumerDurableName == null || rawSubjects == null) {
            throw new IllegalArgumentException("Stream name, durable name, and subjects must be non-null");
        }
    }

    /**
     * Splits on commas, trims each part and drops empty parts; e.g. "orders.*, ,payments " yields
     * [orders.*, payments], while " , " throws. The list returned by Stream.toList is
     * unmodifiable.
     */
    private List<String> getSubjects(String rawSubjects) {
        List<String> subjects = Arrays.stream(rawSubjects.split(",")).map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList();
        if (subjects.isEmpty()) {
            throw new IllegalArgumentException("No valid subjects provided");
        }
        return subjects;
    }

    /**
     * Failures are logged rather than thrown, so subscribing goes ahead even when deletion fails.
     */
    private void removeExistingConsumer() {
        try {
            JetStreamManagement jsm = natsJetStream.getJetStreamManagement();
            jsm.deleteConsumer(streamName, consumerDurableName);
            LOGGER.info("Inbound adapter {} Successfully deleted existing consumer {} for stream {}", id, consumerDurableName, streamName);
        } catch (IOException | JetStreamApiException e) {
            // A missing consumer is the expected first-run case, so it is logged only at debug
            // level; any other error is logged as a warning.
            if (e.getMessage().toLowerCase().contains("consumer not found")) {
                LOGGER.debug("Inbound adapter {} No existing consumer {} found for stream {}", id, consumerDurableName, streamName);
            } else {
                LOGGER.warn("Inbound adapter {} Failed to delete consumer {} for stream {}: {}", id, consumerDurableName, streamName, e.getMessage());
            }
        }
    }

    /**
     * Loops until a subscribe call returns normally or a retry sleep is interrupted; every
     * exception thrown while subscribing or starting the loop counts as a failed attempt.
     */
    private void subscribeWithRetry(JetStream js, boolean isPush, ConsumerConfiguration cc) {
        int delayMs = 1000;
        for (int attempt = 1; attempt > 0; attempt++) {
            try {
                if (isPush) {
                    // autoAck is false, so the dispatcher does not acknowledge messages; under the
                    // explicit ack policy the handler is left to ack them. The deliver group makes
                    // instances with the same queue group name share deliveries.
                    pushSubscription = js.subscribe((String) null, dispatcher, messageHandler, false,
                            PushSubscribeOptions.builder()
                                    .stream(streamName)
                                    .durable(consumerDurableName)
                                    .deliverGroup(consumerProperties.getExtension().getQueueGroupName())
                                    .configuration(cc)
                                    .build());
                    LOGGER.info("Inbound adapter {} Push subscriber registered for subject: {}", id, rawSubjects);
                } else {
                    pullSubscription = js.subscribe((String) null, PullSubscribeOptions.builder()
                            .stream(streamName)
                            .durable(consumerDurableName)
                            .configuration(cc)
                            .build());
                    // Set again before the loop starts, so a subscriber can begin a new loop after
                    // an earlier one was stopped.
                    pullSubRunningStatus.set(true);
                    LOGGER.info("Inbound adapter {} Pull subscriber registered for subject: {}", id, rawSubjects);

                    executorService.submit(() -> {
                        // Fetch-failure backoff doubles from 1 s up to a 30 s cap: 1, 2, 4, 8, 16,
                        // 30, 30 seconds.
                        long backoffMs = 1000;
                        long maxBackoffMs = 30000;
                        int errorCount = 0;
                        long pullIntervalMs = consumerProperties.getExtension().getPullOptions().getPullIntervalMilli();
                        while (pullSubRunningStatus.get()) {
                            try {
                                // Waits at most the batch timeout for up to batch-size messages; a
                                // successful fetch resets the backoff and the error count.
                                List<Message> messages = pullSubscription.fetch(consumerProperties.getExtension().getPullOptions().getBatchSize(), Duration.ofMillis(consumerProperties.getExtension().getPullOptions().getBatchTimeoutMilli()));
                                backoffMs = 1000;
                                errorCount = 0;

                                for (Message msg : messages) {
                                    try {
                                        messageHandler.onMessage(msg);
                                    } catch (InterruptedException ie) {
                                        // Restores the interrupt flag and clears the running flag;
                                        // the rest of the current batch is still handed to the
                                        // handler before the loop ends.
                                        Thread.currentThread().interrupt();
                                        pullSubRunningStatus.set(false);
                                    } catch (Exception e) {
                                        // Handler exceptions are logged per message, so one bad
                                        // message does not stop the rest of the batch or the loop.
                                        LOGGER.error("Inbound adapter {} Error processing message for subject {}: {}", id, rawSubjects, e.getMessage(), e);
                                    }
                                }
                            } catch (Exception e) {
                                errorCount++;
                                // Only every fifth consecutive fetch failure is logged, e.g.
                                // failures 5, 10 and 15, to limit log volume during long outages.
                                if (errorCount % 5 == 0) {
                                    LOGGER.error("Inbound adapter {} Error fetching messages for subject {} (attempt {}): {}", id, rawSubjects, errorCount, e.getMessage());
                                }
                                try {
                                    Thread.sleep(backoffMs);
                                    backoffMs = Math.min(backoffMs * 2, maxBackoffMs);
                                } catch (InterruptedException ie) {
                                    Thread.currentThread().interrupt();
                                    pullSubRunningStatus.set(false);
                                }
                            }
                            // An optional pause between fetches; with the interrupt flag already
                            // restored, this sleep throws at once, which makes sure the loop
                            // stops.
                            if (pullIntervalMs > 0) {
                                try {
                                    Thread.sleep(pullIntervalMs);
                                } catch (InterruptedException ie) {
                                    Thread.currentThread().interrupt();
                                    pullSubRunningStatus.set(false);
                                }
                            }
                        }
                    });
                }
                // Returning here ends the retry loop once the push subscription exists or the pull
                // loop has been submitted.
                return;
            } catch (Exception e) {
                LOGGER.error("Inbound adapter {} Attempt {} failed to subscribe to subject {}: {}",
                        id, attempt, rawSubjects, e.getMessage());
                try {
                    // Linear backoff capped at 30 s: attempt 1 waits 1 s, attempt 5 waits 5 s, and
                    // attempt 30 or later waits 30 s.
                    int newDelayMs = (delayMs * attempt);
                    if (newDelayMs > 30000) {
                        newDelayMs = 30000;
                    }
                    Thread.sleep(newDelayMs);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    // Gives up without a subscription and without throwing; the caller can see
                    // this only through the restored interrupt flag.
                    return;
                }
            }
        }
    }

    /**
     * Each step has its own try block, so a failure in one is logged and the remaining cleanup
     * still runs.
     */
    public void shutdown() {
        if (pullSubscription != null) {
            try {
                pullSubscription.unsubscribe();
                if(pullSubRunningStatus != null) {
                    // Cleared after unsubscribing, so the loop exits after its current fetch and
                    // handler calls finish.
                    pullSubRunningStatus.set(false);
                }
                LOGGER.info("Inbound adapter {} Unsubscribed from pull subject: {}", id, rawSubjects);
            } catch (Exception e) {
                LOGGER.error("Inbound adapter {} Error unsubscribing from pull subject {}: {}", id, rawSubjects, e.getMessage(), e);
            }
        }

        if (pushSubscription != null) {
            try {
                if (dispatcher != null) {
                    // Push subscriptions were made on the dispatcher, so they are removed through
                    // it.
                    dispatcher.unsubscribe(pushSubscription);
                }
                LOGGER.info("Inbound adapter {} Unsubscribed from push subject: {}", id, rawSubjects);
            } catch (Exception e) {
                LOGGER.error("Inbound adapter {} Error unsubscribing from push subject {}: {}", id, rawSubjects, e.getMessage(), e);
            }
        }

        try {
            executorService.shutdown();
            // Waits up to 10 s for the pull loop to finish its current batch; shutdownNow then
            // interrupts it, and the loop treats that interrupt as a stop signal.
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
                LOGGER.warn("Inbound adapter {} ExecutorService did not terminate within timeout; forced shutdown", id);
            }
        } catch (InterruptedException e) {
            LOGGER.error("Inbound adapter {} Error shutting down thread pool: {}", id, e.getMessage(), e);
            // If the wait itself is interrupted, the pool is still forced down and the caller's
            // interrupt flag is restored.
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
