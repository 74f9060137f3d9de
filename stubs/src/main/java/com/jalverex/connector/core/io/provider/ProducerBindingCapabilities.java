/*
 * Stand-in for the connector framework (com.jalverex.connector.core), written from this project's callers only.
 */
package com.jalverex.connector.core.io.provider;

/** What a producer binding can do. */
public interface ProducerBindingCapabilities {
    String getBindingName();

    ProducerAckMode getAcknowledgmentMode();

    enum ProducerAckMode {
        /** The binder tells the PublishAcknowledgmentCallback of the message once it was published. */
        ASYNC_BY_CALLBACK_HEADER
    }
}
