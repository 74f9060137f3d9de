package com.dalroza.spring.cloud.stream.binders.provisioning;

import org.springframework.cloud.stream.provisioning.ConsumerDestination;

/** A solace-couchbase consumer destination: only a name; the collections come from the couchbase.* settings. */
public class SolaceCouchbaseConsumerDestination implements ConsumerDestination {
    private final String name;

    public SolaceCouchbaseConsumerDestination(String name) {
        this.name = name.trim();
    }

    @Override
    public String getName() {
        return name;
    }
}
