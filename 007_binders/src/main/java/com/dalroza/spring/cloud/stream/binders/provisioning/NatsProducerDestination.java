/*
 * Names the subject a producer binding publishes to, keeping the name exactly as given, without
 * trimming.
 */
package com.dalroza.spring.cloud.stream.binders.provisioning;

import org.springframework.cloud.stream.provisioning.ProducerDestination;

/** A nats-js producer destination: the subject published to. */
public class NatsProducerDestination implements ProducerDestination {
    private final String name;

    public NatsProducerDestination(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Every partition index maps to the same name, so partitioning never changes the target
     * subject.
     */
    @Override
    public String getNameForPartition(int partition) {
        return name;
    }
}
