package com.dalroza.spring.cloud.stream.binders.couchbase.client.sink;

import java.util.Optional;

/** The incoming message a SinkHandler handles: its document, if it has one. */
public class SinkHandlerParams {
    private final SinkDocument document;

    public SinkHandlerParams(SinkDocument document) {
        this.document = document;
    }

    public Optional<SinkDocument> document() {
        return Optional.ofNullable(document);
    }
}
