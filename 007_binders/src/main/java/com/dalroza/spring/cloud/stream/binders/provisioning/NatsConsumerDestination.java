package com.dalroza.spring.cloud.stream.binders.provisioning;

import org.springframework.cloud.stream.provisioning.ConsumerDestination;

/** A nats-js consumer destination: the name of the stream consumed. */
public class NatsConsumerDestination implements ConsumerDestination {
    private final String name;

    public NatsConsumerDestination(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
