package com.dalroza.spring.cloud.stream.binders.health;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;

/**
 * Health indicator for the solace-couchbase binder; it always reports UP.
 */
public class SolaceCouchbaseConnectionHealthIndicator implements HealthIndicator {

    private static final Logger LOGGER = LoggerFactory.getLogger(SolaceCouchbaseConnectionHealthIndicator.class);

    @Override
    public Health health() {
        LOGGER.debug("Performing health check");
        return this.doHealthCheck();
    }

    /**
     * doHealthCheck performs the actual health check
     * @return Health health check that can be run by the Spring Boot Actuator health mechanism.
     */
    protected Health doHealthCheck() {
        Health.Builder health = new Health.Builder().up();

        Health finalHealth = health.build();
        LOGGER.debug("Performed solace-couchbase binder health check: current health: {}", finalHealth.getStatus());
        return finalHealth;
    }

}
