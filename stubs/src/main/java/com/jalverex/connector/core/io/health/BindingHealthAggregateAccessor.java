/*
 * Stand-in for the connector framework (com.jalverex.connector.core), written from this project's callers only.
 */
package com.jalverex.connector.core.io.health;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.boot.health.actuate.endpoint.StatusAggregator;
import org.springframework.boot.health.contributor.CompositeHealthContributor;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthContributor;
import org.springframework.boot.health.contributor.HealthIndicator;

/** A BindingHealthAccessor that aggregates every indicator under a contributor. */
public abstract class BindingHealthAggregateAccessor implements BindingHealthAccessor {
    private final StatusAggregator statusAggregator;

    protected BindingHealthAggregateAccessor(StatusAggregator statusAggregator) {
        this.statusAggregator = statusAggregator;
    }

    /** @return the health of an indicator, or the aggregate status of a composite with each member as a detail */
    protected Health collectAggregateHealthStatus(HealthContributor healthContributor) {
        if (healthContributor instanceof HealthIndicator) {
            return ((HealthIndicator) healthContributor).health(true);
        }
        if (healthContributor instanceof CompositeHealthContributor) {
            Map<String, Health> members = new LinkedHashMap<>();
            ((CompositeHealthContributor) healthContributor).stream()
                    .forEach(entry -> members.put(entry.name(), collectAggregateHealthStatus(entry.contributor())));
            return Health.status(statusAggregator.getAggregateStatus(members.values().stream()
                    .map(Health::getStatus).collect(java.util.stream.Collectors.toSet())))
                    .withDetails(members).build();
        }
        return Health.unknown().build();
    }
}
