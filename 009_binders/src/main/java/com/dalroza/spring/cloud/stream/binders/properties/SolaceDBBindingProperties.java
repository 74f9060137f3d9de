/*
 * Holds one binding's consumer and producer settings and exposes them to Spring Cloud Stream
 * through BinderSpecificPropertiesProvider.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

public class SolaceDBBindingProperties implements BinderSpecificPropertiesProvider {
    /**
     * Both sides start as fresh default instances, so the getters return non-null unless a setter
     * is given null.
     */
    private SolaceDBConsumerProperties consumer = new SolaceDBConsumerProperties();
    private SolaceDBProducerProperties producer = new SolaceDBProducerProperties();


    @Override
    public SolaceDBConsumerProperties getConsumer() {
        return consumer;
    }

    public void setConsumer(SolaceDBConsumerProperties consumer) {
        this.consumer = consumer;
    }

    @Override
    public SolaceDBProducerProperties getProducer() {
        return producer;
    }

    public void setProducer(SolaceDBProducerProperties producer) {
        this.producer = producer;
    }
}
