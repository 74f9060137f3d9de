/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp.impl;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MimeType;

import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.SDTMap;
import com.solacesystems.jcsmp.impl.sdt.MapImpl;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Stand-in for the Solace broker: a folder. Each queue is a folder {@code queues/<name>} holding
 * {@code subscriptions} (one topic subscription a line, Solace wildcards {@code *} and {@code >}),
 * an optional empty file {@code lvq} (a last-value queue keeps only its newest message),
 * and its messages, one JSON file each, in the order of their names. Rejected messages go to {@code rejected/}.
 */
public final class FolderBroker {
    private static final Logger log = LoggerFactory.getLogger(FolderBroker.class);
    private static final Map<Path, FolderBroker> BROKERS = new ConcurrentHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong();
    static final String SUBSCRIPTIONS = "subscriptions";
    static final String LVQ = "lvq";
    static final String REJECTED = "rejected";

    private final Path root;
    private final JsonMapper json = JsonMapper.builder().build();

    private FolderBroker(Path root) {
        this.root = root;
    }

    /** @return the broker of this folder, one per folder in a JVM */
    public static FolderBroker at(Path root) {
        return BROKERS.computeIfAbsent(root.toAbsolutePath().normalize(), FolderBroker::new);
    }

    public Path getRoot() {
        return root;
    }

    /** @return the folder of a queue; characters other than letters, digits, ".", "_" and "-" become "_" */
    public Path queueDir(String queueName) {
        return root.resolve("queues").resolve(queueName.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /** Creates the queue if it does not exist and adds the subscription if it lacks it. */
    public synchronized void provisionQueue(String queueName, String subscription) throws IOException {
        Path dir = queueDir(queueName);
        Files.createDirectories(dir);
        Path file = dir.resolve(SUBSCRIPTIONS);
        List<String> subscriptions = Files.exists(file) ? Files.readAllLines(file) : new ArrayList<>();
        if (!subscriptions.contains(subscription)) {
            Files.writeString(file, subscription + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            log.info("Queue {} subscribed to {}", queueName, subscription);
        }
    }

    /** Writes the message into every queue with a matching subscription. @return the names of those queues */
    public synchronized List<String> publish(MessageImpl message, String topic) throws IOException {
        List<String> written = new ArrayList<>();
        Path queues = root.resolve("queues");
        if (Files.isDirectory(queues)) {
            try (DirectoryStream<Path> dirs = Files.newDirectoryStream(queues, Files::isDirectory)) {
                for (Path dir : dirs) {
                    if (subscribed(dir, topic)) {
                        write(dir, message, topic);
                        written.add(dir.getFileName().toString());
                    }
                }
            }
        }
        Collections.sort(written);
        log.info("Published to topic {} -> queues {}", topic, written);
        return written;
    }

    private boolean subscribed(Path queueDir, String topic) throws IOException {
        Path file = queueDir.resolve(SUBSCRIPTIONS);
        if (!Files.exists(file)) {
            return false;
        }
        for (String subscription : Files.readAllLines(file)) {
            if (!subscription.isBlank() && matches(subscription.trim(), topic)) {
                return true;
            }
        }
        return false;
    }

    /** Solace topic matching: levels split by "/", "*" matches one level (or the rest of one), ">" as the last level matches one or more levels. */
    static boolean matches(String subscription, String topic) {
        String[] sub = subscription.split("/", -1);
        String[] levels = topic.split("/", -1);
        for (int i = 0; i < sub.length; i++) {
            if (sub[i].equals(">") && i == sub.length - 1) {
                return levels.length > i;
            }
            if (i >= levels.length) {
                return false;
            }
            if (sub[i].endsWith("*")) {
                if (!levels[i].startsWith(sub[i].substring(0, sub[i].length() - 1))) {
                    return false;
                }
            } else if (!sub[i].equals(levels[i])) {
                return false;
            }
        }
        return sub.length == levels.length;
    }

    private void write(Path queueDir, MessageImpl message, String topic) throws IOException {
        if (Files.exists(queueDir.resolve(LVQ))) {
            for (Path old : messageFiles(queueDir)) {
                Files.deleteIfExists(old);
            }
        }
        String name = String.format("%019d.json", SEQUENCE.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() * 1000)));
        Path temp = queueDir.resolve("." + name + ".tmp");
        Files.write(temp, json.writeValueAsBytes(toJson(message, topic)));
        try {
            Files.move(temp, queueDir.resolve(name), StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, queueDir.resolve(name));
        }
    }

    /** @return the message files of a queue in order; NoSuchFileException when the queue does not exist */
    public List<Path> messageFiles(String queueName) throws IOException {
        Path dir = queueDir(queueName);
        if (!Files.isDirectory(dir)) {
            throw new NoSuchFileException(dir.toString(), null, "Unknown Queue " + queueName);
        }
        return messageFiles(dir);
    }

    private static List<Path> messageFiles(Path queueDir) throws IOException {
        List<Path> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(queueDir, "[!.]*.json")) {
            stream.forEach(files::add);
        }
        files.sort(null);
        return files;
    }

    /** Reads a message file; its replication group message id comes from the file name. */
    public MessageImpl read(Path file) throws IOException {
        JsonNode node = json.readTree(Files.readAllBytes(file));
        MessageImpl message;
        if ("bytes".equals(node.path("type").asString()) || (!node.has("type") && node.has("data"))) {
            BytesMessageImpl bytes = new BytesMessageImpl();
            bytes.setData(Base64.getDecoder().decode(node.path("data").asString()));
            message = bytes;
        } else {
            TextMessageImpl text = new TextMessageImpl();
            text.setText(node.path("text").isNull() ? null : node.path("text").asString());
            message = text;
        }
        String destination = node.path("destination").asString(null);
        message.setDestination(new DestinationImpl.TopicImpl(destination != null ? destination : file.getParent().getFileName().toString()));
        message.setCorrelationId(node.path("correlationId").asString(null));
        if (node.hasNonNull("replyTo")) {
            message.setReplyTo(new DestinationImpl.TopicImpl(node.get("replyTo").asString()));
        }
        message.setDeliveryMode(DeliveryMode.valueOf(node.path("deliveryMode").asString("PERSISTENT")));
        message.setDMQEligible(node.path("dmqEligible").asBoolean(false));
        MapImpl properties = new MapImpl();
        node.path("properties").properties().forEach(e -> properties.putObject(e.getKey(), value(e.getValue())));
        message.setProperties(properties);
        String name = file.getFileName().toString();
        message.setReplicationGroupMessageId(new ReplicationGroupMessageIdImpl(name.substring(0, name.length() - ".json".length())));
        return message;
    }

    private static Object value(JsonNode node) {
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        if (node.isNumber()) {
            return node.doubleValue();
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        return node.isNull() ? null : node.asString();
    }

    private ObjectNode toJson(MessageImpl message, String topic) {
        ObjectNode node = json.createObjectNode();
        node.put("destination", topic);
        if (message instanceof BytesMessageImpl) {
            node.put("type", "bytes");
            byte[] data = ((BytesMessageImpl) message).getData();
            node.put("data", Base64.getEncoder().encodeToString(data == null ? new byte[0] : data));
        } else {
            node.put("type", "text");
            node.put("text", ((TextMessageImpl) message).getText());
        }
        if (message.getCorrelationId() != null) {
            node.put("correlationId", message.getCorrelationId());
        }
        if (message.getReplyTo() != null) {
            node.put("replyTo", message.getReplyTo().getName());
        }
        node.put("deliveryMode", message.getDeliveryMode().name());
        node.put("dmqEligible", message.isDMQEligible());
        ObjectNode properties = node.putObject("properties");
        plainProperties(message.getProperties()).forEach((key, value) -> properties.putPOJO(key, value));
        return node;
    }

    /** @return the properties a file can keep: strings, numbers, booleans, and names of destinations, ids, types and enums */
    private static Map<String, Object> plainProperties(SDTMap map) {
        Map<String, Object> plain = new LinkedHashMap<>();
        if (map instanceof MapImpl) {
            ((MapImpl) map).asMap().forEach((key, value) -> {
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    plain.put(key, value);
                } else if (value instanceof Destination || value instanceof UUID || value instanceof MimeType
                        || value instanceof Enum || value instanceof Character) {
                    plain.put(key, value.toString());
                }
            });
        }
        return plain;
    }

    /** Removes an acknowledged message. */
    public void remove(Path file) throws IOException {
        Files.deleteIfExists(file);
    }

    /** Moves a rejected message to the queue's {@code rejected} folder. */
    public void moveAside(Path file) throws IOException {
        Path rejected = Files.createDirectories(file.getParent().resolve(REJECTED));
        if (Files.exists(file)) {
            Files.move(file, rejected.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
