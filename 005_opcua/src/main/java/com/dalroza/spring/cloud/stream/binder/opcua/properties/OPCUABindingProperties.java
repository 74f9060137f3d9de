/*
 * Holds one binding's OPC UA consumer and producer settings, and hands them to the Spring Cloud
 * Stream binder framework through its provider interface. Both start as fresh default instances,
 * so the getters return null only if a setter was given null.
 */
package com.dalroza.spring.cloud.stream.binder.opcua.properties;

import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

public class OPCUABindingProperties implements BinderSpecificPropertiesProvider {
    private OPCUAConsumerProperties consumer = new OPCUAConsumerProperties();

    private OPCUAProducerProperties producer = new OPCUAProducerProperties();

    @Override
    public OPCUAConsumerProperties getConsumer() {
        return this.consumer;
    }

    public void setConsumer(OPCUAConsumerProperties consumer) {
        this.consumer = consumer;
    }
    @Override
    public OPCUAProducerProperties getProducer() {
        return this.producer;
    }

    public void setProducer(OPCUAProducerProperties producer) {
        this.producer = producer;
    }
}
