/*
 * Resolves Spring Cloud Stream binding names into NATS producer and consumer destinations without
 * contacting the server: each call logs the requested name and wraps it as the subject of a new
 * destination object. The two paths are independent and keep no shared state, so no call order is
 * required.
 */
package com.dalroza.spring.cloud.stream.binders.provisioning;

import com.dalroza.spring.cloud.stream.binders.properties.NatsConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.properties.NatsProducerProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningException;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;

/**
 * Typed to the NATS-specific extended properties, so the binder can hand its consumer and producer
 * settings straight to these methods.
 */
public class NatsProvisioningProvider implements ProvisioningProvider<ExtendedConsumerProperties<NatsConsumerProperties>, ExtendedProducerProperties<NatsProducerProperties>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(NatsProvisioningProvider.class);

    @Override
    public ProducerDestination provisionProducerDestination(String name, ExtendedProducerProperties<NatsProducerProperties> properties) throws ProvisioningException {
        // Logged at info level on every call, giving one line per bound output.
        LOGGER.info("Creating producer destination: '{}'", name);

        // For NATS, destination is just the subject name, no provisioning needed
        return new NatsProducerDestination(name);
    }

    /**
     * The destination is built from the name alone, so bindings that share a name but differ in
     * group get destinations with the same subject.
     */
    @Override
    public ConsumerDestination provisionConsumerDestination(String name, String group, ExtendedConsumerProperties<NatsConsumerProperties> properties) throws ProvisioningException {
        LOGGER.info("Creating consumer destination: '{}'", name);

        // For NATS, destination is just the subject name, no provisioning needed
        return new NatsConsumerDestination(name);
    }
}
