/*
 * Holds one binding's binder-specific consumer and producer settings, which Spring Cloud Stream
 * reads through the provider interface's getters. Both fields start as fresh empty property
 * objects, so the getters return non-null values until a setter replaces them.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

/**
 * A bean to hold properties for producers and consumers for a binding
 */
public class SolaceCouchbaseBindingProperties implements BinderSpecificPropertiesProvider {
    private SolaceCouchbaseConsumerProperties consumer = new SolaceCouchbaseConsumerProperties();
    private SolaceCouchbaseProducerProperties producer = new SolaceCouchbaseProducerProperties();

    @Override
    public SolaceCouchbaseConsumerProperties getConsumer() {
        return this.consumer;
    }

    /**
     * Stores whatever is passed, including null, which getConsumer would then return as is.
     */
    public void setConsumer(SolaceCouchbaseConsumerProperties consumer) {
        this.consumer = consumer;
    }

    @Override
    public SolaceCouchbaseProducerProperties getProducer() {
        return this.producer;
    }

    public void setProducer(SolaceCouchbaseProducerProperties producer) {
        this.producer = producer;
    }
}
