package com.dalroza.spring.cloud.stream.binders.provisioning;

import org.springframework.cloud.stream.provisioning.ProducerDestination;

/** A solace-couchbase producer destination: only a name; the collections come from the couchbase.* settings. */
public class SolaceCouchbaseProducerDestination implements ProducerDestination {
    private final String name;

    public SolaceCouchbaseProducerDestination(String name) {
        this.name = name.trim();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNameForPartition(int partition) {
        return name;
    }
}
