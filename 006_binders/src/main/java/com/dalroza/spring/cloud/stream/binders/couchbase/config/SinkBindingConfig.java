package com.dalroza.spring.cloud.stream.binders.couchbase.config;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/** How one producer binding writes: topic (Solace wildcards) to operation and to [bucket.]scope.collection, and each operation's document. */
@Data
public class SinkBindingConfig {
    /** topic -> UPSERT or DELETE */
    private Map<String, String> topicToOperation = new LinkedHashMap<>();
    /** topic -> "scope.collection" or "bucket.scope.collection" */
    private Map<String, String> topicToCollection = new LinkedHashMap<>();
    private boolean enableJsonSchemaValidation = false;
    /** collection -> JSON schema file */
    private Map<String, String> jsonSchemas = new LinkedHashMap<>();
    private SinkOperationConfig upsert = new SinkOperationConfig();
    private SinkOperationConfig delete = new SinkOperationConfig();
}
