/*
 * Stand-in for the connector framework (com.jalverex.connector.core), written from this project's callers only.
 */
package com.jalverex.connector.core.io.provider;

/** What a consumer binding can do. */
public interface ConsumerBindingCapabilities {
    String getBindingName();

    ConsumerAckMode getAcknowledgmentMode();

    enum ConsumerAckMode {
        /** The message carries an AcknowledgmentCallback that the workflow may defer. */
        CLIENT_ACK_BY_CALLBACK_HEADER
    }
}
