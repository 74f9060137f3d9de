package com.dalroza.spring.cloud.stream.binders.couchbase.client.sink;

/**
 * Customizes how the sink handles incoming messages.
 */
public interface SinkHandler {

    /**
     * Invoked once, during initialization. Does nothing by default.
     *
     * @param context the sink handler context.
     */
    default void init(SinkHandlerContext context) {
    }

    /**
     * Invoked per incoming message.
     *
     * @param params the parameters of the incoming message.
     * @return an action for the sink to take.
     */
    SinkAction handle(SinkHandlerParams params);

    /**
     * Returns the id of the message's document. If the document has no id, falls back to
     * {@link #getDocumentIdFromSinkDocument}.
     *
     * @param params the parameters of the incoming message.
     * @return the document id.
     */
    default String getDocumentId(SinkHandlerParams params) {
        return params.document()
                .flatMap(SinkDocument::id)
                .orElseGet(() -> getDocumentIdFromSinkDocument(params.document().get()));
    }

    /**
     * Returns the id of the given document. Subclasses can override this to transform the id.
     *
     * @param document the document.
     * @return the document id.
     */
    default String getDocumentIdFromSinkDocument(SinkDocument document) {
        return document.id().get();
    }
}
