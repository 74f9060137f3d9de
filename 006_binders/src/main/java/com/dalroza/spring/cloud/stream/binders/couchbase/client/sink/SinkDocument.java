/*
 * Holds a document id and raw byte content for the sink; the id may be null, so callers read it as
 * an Optional.
 */
package com.dalroza.spring.cloud.stream.binders.couchbase.client.sink;

import java.util.Optional;

public class SinkDocument {
    private final String id;

    private final byte[] content;

    public SinkDocument(String id, byte[] content) {
        this.id = id;
        this.content = content;
    }

    public Optional<String> id() {
        return Optional.ofNullable(id);
    }

    public byte[] content() {
        return content;
    }

}
