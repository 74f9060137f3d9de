/*
 * Holds one binding's NATS settings as a consumer part and a producer part, which Spring Cloud
 * Stream reads through the BinderSpecificPropertiesProvider getters.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

/**
 * Root class for NATS JetStream binder specific configuration properties.
 */
public class NatsBindingProperties implements BinderSpecificPropertiesProvider {
    /**
     * Both parts start as fresh instances, so binding fills them in place and the getters return
     * non-null unless a setter receives null.
     */
    private NatsConsumerProperties consumer = new NatsConsumerProperties();
    private NatsProducerProperties producer = new NatsProducerProperties();

    @Override
    public NatsConsumerProperties getConsumer() {
        return consumer;
    }

    public void setConsumer(NatsConsumerProperties consumer) {
        this.consumer = consumer;
    }

    @Override
    public NatsProducerProperties getProducer() {
        return producer;
    }

    public void setProducer(NatsProducerProperties producer) {
        this.producer = producer;
    }
}
