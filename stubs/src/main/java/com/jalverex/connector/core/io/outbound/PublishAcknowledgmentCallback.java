/*
 * Stand-in for the connector framework (com.jalverex.connector.core), written from this project's callers only.
 */
package com.jalverex.connector.core.io.outbound;

/**
 * Told by an output binder whether a message was published. A workflow puts it in header
 * {@code solace_connector_scst_publishAcknowledgmentCallback} of each message it sends.
 */
public interface PublishAcknowledgmentCallback {
    void onPublishSuccess();

    void onPublishFailure(Throwable cause);
}
