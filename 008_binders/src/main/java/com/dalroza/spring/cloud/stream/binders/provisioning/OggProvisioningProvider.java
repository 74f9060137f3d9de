/*
 * Gives Spring Cloud Stream destinations for solace-ogg bindings without touching the broker. Each
 * provision call only wraps the binding's destination name and ignores the group and the extended
 * properties.
 */
package com.dalroza.spring.cloud.stream.binders.provisioning;

import com.dalroza.spring.cloud.stream.binders.properties.OggConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.properties.OggProducerProperties;

import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;

/** Nothing to create: a solace-ogg destination is only a name; the stream is the consumer's {@code url}. */
public class OggProvisioningProvider implements ProvisioningProvider<ExtendedConsumerProperties<OggConsumerProperties>, ExtendedProducerProperties<OggProducerProperties>> {

    @Override
    public ProducerDestination provisionProducerDestination(String name, ExtendedProducerProperties<OggProducerProperties> properties) {
        return new ProducerDestination() {
            @Override
            public String getName() {
                return name;
            }

            // Partitioning never changes the target: every index returns the same name.
            @Override
            public String getNameForPartition(int partition) {
                return name;
            }
        };
    }

    @Override
    public ConsumerDestination provisionConsumerDestination(String name, String group, ExtendedConsumerProperties<OggConsumerProperties> properties) {
        // ConsumerDestination is built from a lambda that returns the name. The name is passed
        // through untrimmed, and the group plays no part in it.
        return () -> name;
    }
}
