/*
 * Sink side of the Couchbase binder for one producer binding. start copies the binding's
 * topic-to-operation map, parses its collection specs, loads its JSON schemas and opens the
 * client. doPut then writes each record to the collection the client resolves for it. The topic
 * maps are exposed for lookup with getMatchedTableName. start must run before doPut, and stop
 * closes the client.
 */
package com.dalroza.spring.cloud.stream.binders.couchbase.task;

import com.couchbase.client.core.error.DocumentNotFoundException;
import com.couchbase.client.java.Collection;
import com.couchbase.client.java.json.JsonObject;
import com.dalroza.spring.cloud.stream.binders.couchbase.client.SolaceCouchbaseClient;
import com.dalroza.spring.cloud.stream.binders.couchbase.client.TopicRecord;
import com.dalroza.spring.cloud.stream.binders.couchbase.client.util.ScopeAndCollection;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.CouchbaseConfig;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.SinkBindingConfig;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.SinkConfig;
import com.dalroza.spring.cloud.stream.binders.exception.ConfigException;
import com.dalroza.spring.cloud.stream.binders.exception.JsonValidationException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.ValidationMessage;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Writes the records of a producer binding to Couchbase: upserts documents (id at the binding's upsert documentId)
 * and removes them (a document already gone counts as removed), each in its [bucket.]scope.collection.
 */
@Slf4j
public class CouchbaseSinkTask {
    private final Map<String, String> topicToOperation = new LinkedHashMap<>();
    private final Map<String, ScopeAndCollection> topicToCollection = new LinkedHashMap<>();
    /**
     * Maps a collection name to its compiled schema; a collection without an entry is not
     * validated.
     */
    private final Map<String, JsonSchema> schemas = new LinkedHashMap<>();
    private final ObjectMapper json = new ObjectMapper();
    private SinkBindingConfig bindingConfig;
    private SolaceCouchbaseClient client;
    /**
     * Start of the stopwatch in epoch milliseconds, reset by startLoop and getBenchmarkGap.
     */
    private long mark;

    public void start(Map<String, String> clusterEnvProps, CouchbaseConfig couchbaseConfig, SinkConfig sinkConfig, SinkBindingConfig bindingConfig) {
        // Checked first, so a missing binding entry fails before any state is filled.
        if (bindingConfig == null) {
            throw new ConfigException("No couchbase.sink.bindings entry for this binding");
        }
        this.bindingConfig = bindingConfig;
        topicToOperation.putAll(bindingConfig.getTopicToOperation());
        // Each spec is parsed here, so a malformed one fails start with IllegalArgumentException.
        bindingConfig.getTopicToCollection().forEach((topic, spec) -> topicToCollection.put(topic, ScopeAndCollection.parse(spec)));
        // Schemas are read as JSON Schema draft 7.
        JsonSchemaFactory factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7);
        bindingConfig.getJsonSchemas().forEach((collection, file) -> {
            try (InputStream in = Files.newInputStream(Path.of(file))) {
                schemas.put(collection, factory.getSchema(in));
            } catch (Exception e) {
                // Any schema file that cannot be read or parsed stops start with ConfigException,
                // before the client is opened.
                throw new ConfigException("Cannot read JSON schema " + file + ": " + e.getMessage());
            }
        });
        client = new SolaceCouchbaseClient(couchbaseConfig, clusterEnvProps);
        startLoop();
    }

    public void stop() {
        // Clearing the field makes a second call to stop a no-op.
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /** Starts the stopwatch of getBenchmarkGap. */
    public void startLoop() {
        mark = System.currentTimeMillis();
    }

    /** @return the milliseconds since the stopwatch last started, which it restarts */
    public long getBenchmarkGap() {
        // Example: with mark at 1000 and now at 1250, this returns 250 and moves mark to 1250.
        long now = System.currentTimeMillis();
        long gap = now - mark;
        mark = now;
        return gap;
    }

    public Map<String, String> getTopicToOperation() {
        return topicToOperation;
    }

    public Map<String, ScopeAndCollection> getTopicToCollection() {
        return topicToCollection;
    }

    /** @return the value of the first key that matches the topic: the topic itself, or a subscription with * (one level) and > (the rest) */
    public Object getMatchedTableName(String topic, Map<String, ?> map) {
        // An exact key wins over any wildcard key; otherwise keys are tried in map order, and the
        // first match is returned.
        if (map.containsKey(topic)) {
            return map.get(topic);
        }
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            if (matches(entry.getKey().split("/"), topic.split("/"))) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static boolean matches(String[] pattern, String[] levels) {
        for (int i = 0; i < pattern.length; i++) {
            // A trailing > needs at least one more level: "a/>" matches "a/b" and "a/b/c" but not
            // "a". A > anywhere else is compared as plain text.
            if (">".equals(pattern[i]) && i == pattern.length - 1) {
                return levels.length > i;
            }
            if (i >= levels.length || !("*".equals(pattern[i]) || pattern[i].equals(levels[i]))) {
                return false;
            }
        }
        // Without a trailing >, the topic may not have extra levels.
        return pattern.length == levels.length;
    }

    /** Checks a payload against the JSON schema of its collection, if it has one. */
    public void validateJson(String payload, String collection) throws Exception {
        JsonSchema schema = schemas.get(collection);
        if (schema != null) {
            // Invalid JSON throws from readTree only when the collection has a schema.
            Set<ValidationMessage> errors = schema.validate(json.readTree(payload));
            if (!errors.isEmpty()) {
                throw new JsonValidationException("Payload does not match the schema of " + collection + ": " + errors);
            }
        }
    }

    public void doPut(List<TopicRecord> records) throws Exception {
        // A failure on one record stops the loop; records written before it stay written.
        for (TopicRecord record : records) {
            if (record == null) {
                continue;
            }
            Collection collection = client.collection(record.getDestCollectionSpec());
            if (collection == null) {
                // When no collection is found for the record's spec, the batch stops with a
                // ConfigException naming the topic.
                throw new ConfigException("No bucket for " + record.getTopic());
            }
            switch (record.getOperation()) {
                case UPSERT -> {
                    // documentId is a JSON Pointer: with "/orderId" and payload {"orderId":42},
                    // the id is "42".
                    String id = json.readTree(record.getJsonPayload()).at(bindingConfig.getUpsert().getDocumentId()).asText();
                    // Upsert creates or replaces the whole document under that id.
                    collection.upsert(id, JsonObject.fromJson(record.getJsonPayload()));
                }
                case DELETE -> {
                    try {
                        // A missing document is logged and counted as removed, so deleting it
                        // twice does not fail the batch.
                        collection.remove(record.getDeleteId());
                    } catch (DocumentNotFoundException e) {
                        log.debug("Document {} was already gone", record.getDeleteId());
                    }
                }
            }
        }
    }
}
