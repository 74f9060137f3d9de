/*
 * Exposes the binder's health contributors to Spring Boot as one composite backed by a concurrent
 * map, so an indicator can be added while the health endpoint reads the map.
 */
package com.dalroza.spring.cloud.stream.binders.health;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.springframework.boot.health.contributor.CompositeHealthContributor;
import org.springframework.boot.health.contributor.HealthContributor;
import org.springframework.boot.health.contributor.HealthIndicator;

/** The binder's health: its connection indicator under "connection". */
public class SolaceCouchbaseCompositeHealthContributor implements CompositeHealthContributor {
    private static final String CONNECTION = "connection";
    private final Map<String, HealthContributor> contributors = new ConcurrentHashMap<>();

    /**
     * Always writes under the one fixed key, so a second call replaces the first indicator and the
     * composite never holds more than one entry.
     */
    public void addConnectionComponent(HealthIndicator indicator) {
        contributors.put(CONNECTION, indicator);
    }

    @Override
    public HealthContributor getContributor(String name) {
        // Returns null for any name other than connection, and also before an indicator is added.
        return contributors.get(name);
    }

    @Override
    public Stream<Entry> stream() {
        return contributors.entrySet().stream().map(entry -> new Entry(entry.getKey(), entry.getValue()));
    }
}
