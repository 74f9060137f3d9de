/*
 * Stand-in for the connector framework (com.jalverex.connector.core), written from this project's callers only.
 */
package com.jalverex.connector.core.io.provider;

import org.springframework.cloud.stream.binder.ConsumerProperties;

/** A bean that declares the capabilities of the consumer bindings of one binder type. */
public interface ConsumerBindingCapabilitiesFactory {
    String getBinderType();

    ConsumerBindingCapabilities create(ConsumerProperties consumerProperties);
}
