/*
 * Lombok data holder for one record bound for Couchbase: the sink operation, target bucket and
 * scope/collection, JSON payload or delete id, headers and source topic.
 */
package com.dalroza.spring.cloud.stream.binders.couchbase.client;

import com.dalroza.spring.cloud.stream.binders.couchbase.client.util.ScopeAndCollection;
import com.dalroza.spring.cloud.stream.binders.couchbase.client.util.SinkOperation;

import java.util.Map;

import lombok.Data;

@Data
public class TopicRecord {
    SinkOperation operation;
    ScopeAndCollection destCollectionSpec;
    String bucketName;
    String topic;
    String jsonPayload;
    String deleteId;
    Map<String, String> headers;

    public TopicRecord() {

    }

    /**
     * Leaves operation, destination, bucket, deleteId and headers null until set through the
     * generated setters.
     */
    public TopicRecord(String topic, String jsonPayload) {
        this.topic = topic;
        this.jsonPayload = jsonPayload;
    }
}
