/*
 * Creates nothing on the server. Producer destinations wrap the destination name, consumer
 * destinations return the trimmed name, and neither side reads the extended properties; the
 * consumer side also ignores the group.
 */
package com.dalroza.spring.cloud.stream.binder.opcua.provisioning;

import com.dalroza.spring.cloud.stream.binder.opcua.properties.OPCUAConsumerProperties;
import com.dalroza.spring.cloud.stream.binder.opcua.properties.OPCUAProducerProperties;

import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;

/** Nothing to create on the server: a destination names nodes (or, with a node file, a row range). */
public class OPCUAProvisioningProvider implements ProvisioningProvider<ExtendedConsumerProperties<OPCUAConsumerProperties>, ExtendedProducerProperties<OPCUAProducerProperties>> {

    @Override
    public ProducerDestination provisionProducerDestination(String name, ExtendedProducerProperties<OPCUAProducerProperties> properties) {
        return new OPCUAProducerDestination(name);
    }

    @Override
    public ConsumerDestination provisionConsumerDestination(String name, String group, ExtendedConsumerProperties<OPCUAConsumerProperties> properties) {
        // Trimming means " nodes " and "nodes" name the same destination.
        String trimmed = name.trim();
        // ConsumerDestination has one abstract method, getName, so the lambda returns the trimmed
        // name.
        return () -> trimmed;
    }
}
