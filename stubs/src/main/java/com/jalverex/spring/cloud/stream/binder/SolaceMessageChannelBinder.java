/*
 * Stand-in for the Solace Spring Cloud Stream binder (type "solace"), written from this project's callers.
 * It works over the folder-backed broker of com.solacesystems.jcsmp.impl.FolderBroker, not over a Solace broker.
 */
package com.jalverex.spring.cloud.stream.binder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.AbstractMessageChannelBinder;
import org.springframework.cloud.stream.binder.BinderHeaders;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.integration.core.MessageProducer;
import org.springframework.integration.endpoint.MessageProducerSupport;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.util.MimeType;

import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.impl.BytesMessageImpl;
import com.solacesystems.jcsmp.impl.FolderBroker;
import com.solacesystems.jcsmp.impl.MessageImpl;
import com.solacesystems.jcsmp.impl.TextMessageImpl;
import com.solacesystems.jcsmp.impl.sdt.MapImpl;

/**
 * Producer: publishes each message to its destination topic, or to the topic in header {@code scst_targetDestination},
 * with the headers as user properties, then tells the {@link PublishAcknowledgmentCallback} in header
 * {@value #PUBLISH_ACK_CALLBACK_HEADER}. Consumer: a queue named after the binding's group (or, without a group,
 * the binding) subscribed to its destination; each message carries {@code solace_destination},
 * {@code solace_replicationGroupMessageId}, {@code solace_dmqEligible}, its user properties and an
 * {@link AcknowledgmentCallback}: accept removes it, reject moves it aside, requeue redelivers it.
 */
public class SolaceMessageChannelBinder extends AbstractMessageChannelBinder<ConsumerProperties, ProducerProperties,
        ProvisioningProvider<ConsumerProperties, ProducerProperties>> {
    public static final String PUBLISH_ACK_CALLBACK_HEADER = "solace_connector_scst_publishAcknowledgmentCallback";
    private static final Logger log = LoggerFactory.getLogger(SolaceMessageChannelBinder.class);
    private static final int MAX_UNACKED = 256;

    private final FolderBroker broker;

    public SolaceMessageChannelBinder(FolderBroker broker) {
        super(new String[0], new ProvisioningProvider<>() {
            @Override
            public ProducerDestination provisionProducerDestination(String name, ProducerProperties properties) {
                return new ProducerDestination() {
                    @Override
                    public String getName() {
                        return name;
                    }

                    @Override
                    public String getNameForPartition(int partition) {
                        return name;
                    }
                };
            }

            @Override
            public ConsumerDestination provisionConsumerDestination(String name, String group, ConsumerProperties properties) {
                // The real Solace binder gives a consumer without a group an anonymous, temporary
                // queue; this stub instead provisions a queue named after the binding, which stays
                // in the broker folder after the application stops.
                String queue = group != null && !group.isBlank() ? group : properties.getBindingName();
                try {
                    broker.provisionQueue(queue, name);
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot provision queue " + queue, e);
                }
                return () -> queue;
            }
        });
        this.broker = broker;
    }

    @Override
    protected MessageHandler createProducerMessageHandler(ProducerDestination destination, ProducerProperties properties,
            MessageChannel errorChannel) {
        return message -> publish(destination.getName(), message);
    }

    private void publish(String defaultTopic, Message<?> message) {
        Object target = message.getHeaders().get(BinderHeaders.TARGET_DESTINATION);
        String topic = target != null ? target.toString() : defaultTopic;
        Object payload = message.getPayload();
        MessageImpl out;
        // The real binder picks the message type from the payload's Java type, so a byte[] payload
        // always goes out there as a bytes message; this stub also turns a byte[] with a text,
        // JSON or XML content type into a text message, and sends any payload that is not a byte[]
        // as its toString() text.
        if (payload instanceof byte[] && !isText(message.getHeaders().get(MessageHeaders.CONTENT_TYPE))) {
            out = new BytesMessageImpl();
            ((BytesMessageImpl) out).setData((byte[]) payload);
        } else {
            out = new TextMessageImpl();
            ((TextMessageImpl) out).setText(payload instanceof byte[] ? new String((byte[]) payload, StandardCharsets.UTF_8) : payload.toString());
        }
        MapImpl properties = new MapImpl();
        message.getHeaders().forEach((name, value) -> {
            if (!name.startsWith("solace_") && !MessageHeaders.ID.equals(name) && !MessageHeaders.TIMESTAMP.equals(name)) {
                properties.putObject(name, value);
            }
        });
        out.setProperties(properties);
        out.setDeliveryMode(DeliveryMode.PERSISTENT);
        Object correlationId = message.getHeaders().get("solace_correlationId");
        if (correlationId != null) {
            out.setCorrelationId(correlationId.toString());
        }
        Object replyTo = message.getHeaders().get("solace_replyTo");
        if (replyTo != null) {
            out.setReplyTo(replyTo instanceof Destination ? (Destination) replyTo : JCSMPFactory.onlyInstance().createTopic(replyTo.toString()));
        }
        out.setDMQEligible(Boolean.TRUE.equals(message.getHeaders().get("solace_dmqEligible")));
        PublishAcknowledgmentCallback callback = message.getHeaders().get(PUBLISH_ACK_CALLBACK_HEADER, PublishAcknowledgmentCallback.class);
        try {
            broker.publish(out, topic);
        } catch (IOException e) {
            if (callback == null) {
                throw new MessagingException(message, "Publish to " + topic + " failed", e);
            }
            callback.onPublishFailure(e);
            return;
        }
        if (callback != null) {
            callback.onPublishSuccess();
        }
    }

    /** Text, JSON and XML content is published as a text message, so that the broker's files stay readable. */
    private static boolean isText(Object contentType) {
        if (contentType == null) {
            return false;
        }
        MimeType type = MimeType.valueOf(contentType.toString());
        return "text".equals(type.getType()) || type.getSubtype().endsWith("json") || type.getSubtype().endsWith("xml");
    }

    @Override
    protected MessageProducer createConsumerEndpoint(ConsumerDestination destination, String group, ConsumerProperties properties) {
        QueueConsumer consumer = new QueueConsumer(destination.getName());
        consumer.setBeanFactory(getBeanFactory());
        return consumer;
    }

    /** Delivers the messages of a queue in order, at most {@value #MAX_UNACKED} unacknowledged at a time. */
    private final class QueueConsumer extends MessageProducerSupport {
        private final String queue;
        private final Set<Path> unacked = ConcurrentHashMap.newKeySet();
        private volatile Thread thread;

        QueueConsumer(String queue) {
            this.queue = queue;
        }

        @Override
        protected void doStart() {
            thread = new Thread(this::poll, "solace-consumer-" + queue);
            thread.setDaemon(false); // a handler that stops the program from this thread reaches its System.exit
            thread.start();
        }

        @Override
        protected void doStop() {
            Thread running = thread;
            thread = null;
            if (running != null) {
                running.interrupt();
            }
        }

        private void poll() {
            while (thread == Thread.currentThread()) {
                boolean delivered = false;
                try {
                    for (Path file : broker.messageFiles(queue)) {
                        if (thread != Thread.currentThread() || unacked.size() >= MAX_UNACKED) {
                            break;
                        }
                        if (unacked.add(file)) {
                            delivered = true;
                            deliver(file);
                        }
                    }
                    if (!delivered) {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    log.error("Consumer of queue {} failed", queue, e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            }
        }

        private void deliver(Path file) throws IOException {
            MessageImpl in;
            try {
                in = broker.read(file);
            } catch (IOException | RuntimeException e) {
                log.error("Unreadable message {} moved aside", file, e);
                broker.moveAside(file);
                unacked.remove(file);
                return;
            }
            FileAcknowledgment ack = new FileAcknowledgment(file);
            MessageBuilder<?> builder = MessageBuilder.withPayload(in instanceof TextMessageImpl
                    ? (Object) ((TextMessageImpl) in).getText() : ((BytesMessageImpl) in).getData());
            ((MapImpl) in.getProperties()).asMap().forEach((name, value) -> {
                if (!MessageHeaders.ID.equals(name) && !MessageHeaders.TIMESTAMP.equals(name)) {
                    builder.setHeader(name, value);
                }
            });
            builder.setHeader("solace_destination", in.getDestination())
                    .setHeader("solace_replicationGroupMessageId", in.getReplicationGroupMessageId())
                    .setHeader("solace_dmqEligible", in.isDMQEligible())
                    .setHeader("solace_correlationId", in.getCorrelationId())
                    .setHeader("solace_replyTo", in.getReplyTo())
                    .setHeader(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, ack);
            try {
                sendMessage(builder.build());
                if (ack.isAutoAck() && !ack.isAcknowledged()) {
                    ack.acknowledge(AcknowledgmentCallback.Status.ACCEPT);
                }
            } catch (RuntimeException e) {
                log.error("Message {} of queue {} failed and is rejected", file.getFileName(), queue, e);
                if (!ack.isAcknowledged()) {
                    ack.acknowledge(AcknowledgmentCallback.Status.REJECT);
                }
            }
        }

        private final class FileAcknowledgment implements AcknowledgmentCallback {
            private final Path file;
            private volatile boolean acknowledged;
            private volatile boolean autoAck = true;

            FileAcknowledgment(Path file) {
                this.file = file;
            }

            @Override
            public synchronized void acknowledge(Status status) {
                if (acknowledged) {
                    return;
                }
                acknowledged = true;
                try {
                    if (status == Status.ACCEPT) {
                        broker.remove(file);
                    } else if (status == Status.REJECT) {
                        broker.moveAside(file);
                    }
                    log.debug("Message {} of queue {}: {}", file.getFileName(), queue, status);
                } catch (IOException e) {
                    log.error("Cannot {} message {}", status, file, e);
                } finally {
                    unacked.remove(file);
                }
            }

            @Override
            public boolean isAcknowledged() {
                return acknowledged;
            }

            @Override
            public void noAutoAck() {
                autoAck = false;
            }

            @Override
            public boolean isAutoAck() {
                return autoAck;
            }
        }
    }
}
