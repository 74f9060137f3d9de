/*
 * Stand-in for the connector framework (com.jalverex.connector.core), written from this project's callers only.
 */
package com.jalverex.connector.core.io.provider;

import org.springframework.cloud.stream.binder.ProducerProperties;

/** A bean that declares the capabilities of the producer bindings of one binder type. */
public interface ProducerBindingCapabilitiesFactory {
    String getBinderType();

    ProducerBindingCapabilities create(ProducerProperties producerProperties);
}
