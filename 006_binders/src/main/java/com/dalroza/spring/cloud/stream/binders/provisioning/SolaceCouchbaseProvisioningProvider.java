/*
 * Provisions this binder's destinations by wrapping the given name in a producer or consumer
 * destination object; the properties argument is not read, and nothing here contacts a broker or
 * store. Each call logs the name and returns a new object, so repeated calls for the same name
 * yield separate instances.
 */
package com.dalroza.spring.cloud.stream.binders.provisioning;

import com.dalroza.spring.cloud.stream.binders.properties.SolaceCouchbaseConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceCouchbaseProducerProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningException;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;

public class SolaceCouchbaseProvisioningProvider implements ProvisioningProvider<ExtendedConsumerProperties<SolaceCouchbaseConsumerProperties>, ExtendedProducerProperties<SolaceCouchbaseProducerProperties>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(SolaceCouchbaseProvisioningProvider.class);


    @Override
    public ProducerDestination provisionProducerDestination(String name, ExtendedProducerProperties<SolaceCouchbaseProducerProperties> properties) throws ProvisioningException {
        LOGGER.info("Creating producer destination: '{}'", name);

        return new SolaceCouchbaseProducerDestination(name);
    }

    @Override
    public ConsumerDestination provisionConsumerDestination(String name, String group, ExtendedConsumerProperties<SolaceCouchbaseConsumerProperties> properties) throws ProvisioningException {
        LOGGER.info("Creating consumer destination: '{}'", name);

        return new SolaceCouchbaseConsumerDestination(name);
    }
}
