/*
 * Writes batches of JSON messages from a Spring Cloud Stream output binding into a document store,
 * upserting or deleting documents through a sink task. start() creates and starts the sink task
 * and marks the handler running, and stop() reverses that under the same lock. For each incoming
 * message, handleMessage unpacks the batch and resolves each message's topic from its headers. It
 * then looks up the operation and the scope and collection mapped to that topic, and builds one
 * record per message before handing the whole list to the sink task in a single put. Failures are
 * reported to any publish acknowledgment callback and to the error channel, and they stop the
 * handler.
 */
package com.dalroza.spring.cloud.stream.binders.outbound;

import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;
import com.dalroza.spring.cloud.stream.binders.couchbase.client.TopicRecord;
import com.dalroza.spring.cloud.stream.binders.couchbase.client.util.ScopeAndCollection;
import com.dalroza.spring.cloud.stream.binders.couchbase.client.util.SinkOperation;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.CouchbaseConfig;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.SinkBindingConfig;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.SinkConfig;
import com.dalroza.spring.cloud.stream.binders.couchbase.task.CouchbaseSinkTask;
import com.dalroza.spring.cloud.stream.binders.exception.ConfigException;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceCouchbaseProducerProperties;
import com.dalroza.spring.cloud.stream.binders.util.MessageBatch;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.context.ApplicationContext;
import org.springframework.context.Lifecycle;
import org.springframework.integration.StaticMessageHeaderAccessor;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.ErrorMessage;
import org.springframework.util.StringUtils;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Implements Lifecycle so the binder can start and stop it. The sink task exists only after
 * start() has run, and handleMessage depends on it.
 */
public class SolaceCouchbaseOutboundMessageHandler implements MessageHandler, Lifecycle {
    private static final Logger LOGGER = LoggerFactory.getLogger(SolaceCouchbaseOutboundMessageHandler.class);
    private final ProducerDestination producerDestination;
    private final ExtendedProducerProperties<SolaceCouchbaseProducerProperties> producerProperties;
    private final MessageChannel errorChannel;
    /**
     * A random id drawn once per instance, which tags every log line and error message so that
     * several handlers can be told apart.
     */
    private final String id = UUID.randomUUID().toString();
    private final Object lifecycleLock = new Object();
    /**
     * Volatile because handleMessage reads it without taking lifecycleLock, while start and stop
     * change it under the lock.
     */
    private volatile boolean running;
    private JsonMapper jsonMapper = new JsonMapper();
    CouchbaseConfig couchbaseConfig;
    SinkConfig sinkConfig;
    /**
     * Stays null until start() runs, and start() replaces it with a fresh task each time.
     */
    CouchbaseSinkTask sinkTask = null;
    ApplicationContext context;

    /**
     * Only stores its collaborators. No connection or task is created until start().
     */
    public SolaceCouchbaseOutboundMessageHandler(ProducerDestination producerDestination, CouchbaseConfig couchbaseConfig, SinkConfig sinkConfig, ExtendedProducerProperties<SolaceCouchbaseProducerProperties> producerProperties, MessageChannel errorChannel, ApplicationContext context) {
        LOGGER.info("<MessageHandler ID: {}> Creating SolaceCouchbaseOutboundMessageHandler with Destination '{}'", id, producerDestination.getName());
        this.producerDestination = producerDestination;
        this.producerProperties = producerProperties;
        this.couchbaseConfig = couchbaseConfig;
        this.sinkConfig = sinkConfig;
        this.errorChannel = errorChannel;
        this.context = context;
    }

    @Override
    public void handleMessage(Message<?> message) throws MessagingException {
        // A message that arrives while the handler is stopped ends the process. The sink task is
        // stopped, then SpringApplication.exit closes the parent context, or this context if it
        // has no parent, and its exit code of 2 is passed to System.exit.
        if(!isRunning()) {
            this.sinkTask.stop();
            // Shut down the application context and terminate the process with exit code 2
            System.exit(SpringApplication.exit(context.getParent() == null ? context:context.getParent(),()->2));
            throw handleException(String.format("<MessageHandler ID: %s> Cannot send message since message handler is not running or has been instructed to stop", id));
        }

        // Called on every message before any work, so the sink task's loop is started or kept
        // going for each batch.
        this.sinkTask.startLoop();
        LOGGER.debug("<MessageHandler ID: {}> received message: {}", this.id, StaticMessageHeaderAccessor.getId(message));

        String destinationName = producerDestination.getName();

        try {
            // A non-blank scst_targetDestination header overrides the binding's destination name.
            // For example, a header of "  orders/new " gives "orders/new" after trim. The name is
            // used only in the log line below.
            if (StringUtils.hasText(message.getHeaders().get("scst_targetDestination", String.class))) {
                LOGGER.debug("<MessageHandler ID: {}> Publishing to a dynamic destination based on header values '{}' and '{}' (if present)", this.id, "scst_targetDestination", "solace_connector_scst_targetDestinationType");
                destinationName = Objects.requireNonNull(message.getHeaders().get("scst_targetDestination", String.class)).trim();
            }

            // The callback is optional. When it is absent, success and failure are only logged and
            // rethrown.
            PublishAcknowledgmentCallback publishAckCallback = message.getHeaders().get("solace_connector_scst_publishAcknowledgmentCallback", PublishAcknowledgmentCallback.class);
            boolean synchronousPublishIsSuccess = true;

            // A single message or a batched one is turned into a list, so the loop below handles
            // both the same way.
            MessageBatch messageBatch = MessageBatch.extract(message);
            List<Message<?>> messages = messageBatch.getMessages();

            List<TopicRecord> rows = new ArrayList<>();
            int upsertCount=0;
            int deleteCount=0;
            // Holds the payload of the message being processed, so the catch block can log the one
            // that failed.
            String currentPayload = null;
            LOGGER.debug(" {} messages received. ",messages.size());
            try {
                LOGGER.debug("<MessageHandler ID: {}> Sending message to destination [ {} ]", id, destinationName);
                // Looked up by binding name, the same key start() used to configure the sink task.
                SinkBindingConfig sinkBindingConfig = sinkConfig.getBindings().get(producerProperties.getBindingName());

                for (int i = 0; i < messages.size() ; i++) {
                    String payload = null;
                    Message<?> batchedMessage = messages.get(i);
                    // String payloads are used as they are. Any other payload is cast to a byte
                    // array and decoded as UTF-8, and a payload of another type fails the cast and
                    // takes the failure path.
                    if (batchedMessage.getPayload() instanceof String) {
                        payload = (String) batchedMessage.getPayload();
                    } else {
                        payload = new String((byte[]) batchedMessage.getPayload(), StandardCharsets.UTF_8);
                    }
                    MessageHeaders headers = batchedMessage.getHeaders();
                    String topic = null;
                    // The solace_destination header takes precedence over scst_targetDestination.
                    // If neither is present, the whole batch fails.
                    if(headers.containsKey("solace_destination")) {
                        topic = headers.get("solace_destination").toString();
                    } else if (headers.containsKey("scst_targetDestination")) {
                        topic = headers.get("scst_targetDestination").toString();
                    }

                    if(topic == null) {
                        throw new MessagingException("Topic not found in message header.");
                    }
                    currentPayload = payload;
                    // Parsing happens before the topic lookups, so malformed JSON fails the batch
                    // even for an unmapped topic.
                    JsonNode root =  jsonMapper.readTree(payload);
                    // The topic is matched against the sink task's topic-to-operation map. A topic
                    // with no match is a configuration error and fails the batch.
                    if(this.sinkTask.getMatchedTableName(topic, this.sinkTask.getTopicToOperation()) == null) {
                        throw new ConfigException("Topic "+topic+"not found for operation config.");
                    }
                    SinkOperation op = SinkOperation.from(Objects.requireNonNull(this.sinkTask.getMatchedTableName(topic, this.sinkTask.getTopicToOperation())).toString());
                    // The same matching runs against the topic-to-collection map, whose match is
                    // the target scope and collection.
                    ScopeAndCollection sc = (ScopeAndCollection) this.sinkTask.getMatchedTableName(topic, this.sinkTask.getTopicToCollection());
                    if(sc == null) {
                        throw new ConfigException("Topic "+topic+"not found for scope and collection config.");
                    }
                    // Schema validation runs only when the binding enables it, and it validates
                    // against the target collection's name.
                    if(sinkBindingConfig.isEnableJsonSchemaValidation())
                        sinkTask.validateJson(payload, sc.getCollection());
                    TopicRecord topicRecord = null;
                    // The counts feed the summary log. For example, a batch of three messages
                    // where two map to UPSERT and one to DELETE gives upsertCount 2 and
                    // deleteCount 1.
                    if(op==SinkOperation.UPSERT) {
                        topicRecord = MessageTransformer.buildUpsertRecord(sc, sinkBindingConfig.getUpsert(), topic, root);
                        upsertCount +=1;
                    } else if (op==SinkOperation.DELETE) {
                        topicRecord = MessageTransformer.buildDeleteRecord(sc, sinkBindingConfig.getDelete(), topic, root);
                        deleteCount +=1;
                    }
                    rows.add(topicRecord);
                }


                LOGGER.info("==[BenchMark Summary]== Payload Reformat Time: {} milliseconds. ",this.sinkTask.getBenchmarkGap());
                // The whole batch is written in one call, and only after every message has been
                // transformed. Any exception raised earlier means nothing from this batch reaches
                // the sink task.
                this.sinkTask.doPut(rows);
                LOGGER.info("==[BenchMark Summary]== {} documents added, {} documents removed. ",upsertCount,deleteCount);
                LOGGER.info("==[BenchMark Summary]== Working on flow : ======[{}]======. ",producerProperties.getBindingName());
                LOGGER.info("==[BenchMark Summary]== TaskExecute Time: {} milliseconds. ",this.sinkTask.getBenchmarkGap());

                // Success is acknowledged only after doPut returns without throwing.
                if (synchronousPublishIsSuccess && publishAckCallback != null) {
                    publishAckCallback.onPublishSuccess();
                }
            } catch (Exception e) {
                // The callback is told of the failure before the exception is rethrown. The outer
                // catch then wraps it, publishes it and stops the handler.
                if (publishAckCallback != null) {
                    publishAckCallback.onPublishFailure(e);
                }
                LOGGER.error("Error payload: {}", currentPayload);
                throw e;
            }

        } catch (Exception e) {
            // Every failure, including the ConfigException and parse errors, ends up here as a
            // MessagingException. Through handleException, it also stops the handler.
            throw handleException(String.format("<MessageHandler ID: %s> Failed to send message", this.id), e);
        }
    }

    @Override
    public void start() {
        LOGGER.info("<MessageHandler ID: {}> Starting solace-couchbase producer...", this.id);

        // The lock makes check-then-start atomic, so concurrent start calls create only one sink
        // task.
        synchronized (lifecycleLock) {
            if (isRunning()) {
                LOGGER.info("<MessageHandler ID: {}> Nothing to do, message handler is already running", this.id);
                return;
            }
            // The sink task is started with an empty property map plus the shared config and this
            // binding's config, and running is set true only after that start returns.
            this.sinkTask = new CouchbaseSinkTask();
            this.sinkTask.start(new HashMap<>(), this.couchbaseConfig, this.sinkConfig,  this.sinkConfig.getBindings().get(this.producerProperties.getBindingName()));
            this.running = true;
        }

        LOGGER.info("<MessageHandler ID: {}> Started solace-couchbase producer", id);
    }

    @Override
    public void stop() {
        LOGGER.info("<MessageHandler ID: {}> Stopping solace-couchbase producer to destination '{}'", id, producerDestination.getName());

        // Shares the lock with start, so a stop cannot interleave with a half-finished start.
        synchronized (lifecycleLock) {
            if (!isRunning()) {
                LOGGER.info("<MessageHandler ID: {}> Nothing to do as message handler is already stopped", this.id);
                return;
            }

            // Cleared before the sink task is stopped, so messages arriving meanwhile see the
            // handler as not running.
            this.running = false;
            this.sinkTask.stop();
        }

        LOGGER.info("<MessageHandler ID: {}> Stopped solace-couchbase producer to destination '{}'", id, producerDestination.getName());
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }

    private MessagingException handleException(String msg) {
        return handleException(msg, null);
    }

    /**
     * Builds the exception but does not throw it, so callers can write throw handleException(...).
     * The cause is attached only when one is given.
     */
    private MessagingException handleException(String msg, Exception cause) {
        MessagingException messagingException = cause != null ? new MessagingException(msg, cause) : new MessagingException(msg);

        // Without an error channel, the failure reaches only the caller through the returned
        // exception.
        if (this.errorChannel != null) {
            LOGGER.debug("<MessageHandler ID: {}> Publishing error to error channel: {}", this.id, messagingException.getMessage());
            this.errorChannel.send(new ErrorMessage(messagingException));
        }
        // Any reported failure stops the handler. Later messages then take the not-running branch
        // in handleMessage.
        this.stop();
        return messagingException;
    }


}
