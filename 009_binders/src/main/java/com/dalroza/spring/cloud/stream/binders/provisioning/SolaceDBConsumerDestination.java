/*
 * Spring Cloud Stream destination of a source binding. It keeps the trimmed name, and getName
 * returns only that name; the DataPullingService passed in is stored next to it.
 */
package com.dalroza.spring.cloud.stream.binders.provisioning;

import com.dalroza.spring.cloud.stream.binders.db.pull.service.DataPullingService;

import org.springframework.cloud.stream.provisioning.ConsumerDestination;

/** A source binding's destination: the last-value queue its progress is kept in. */
public class SolaceDBConsumerDestination implements ConsumerDestination {
    private final String name;
    private final DataPullingService service;

    public SolaceDBConsumerDestination(String name, DataPullingService service) {
        // Surrounding spaces are dropped, so " q1 " becomes "q1". A null name throws
        // NullPointerException here.
        this.name = name.trim();
        this.service = service;
    }

    @Override
    public String getName() {
        return name;
    }
}
