package com.dalroza.spring.cloud.stream.binders.couchbase.client.util;

/** What the sink does with a document. */
public enum SinkOperation {
    UPSERT, DELETE;

    public static SinkOperation from(String name) {
        return valueOf(name.trim().toUpperCase());
    }
}
