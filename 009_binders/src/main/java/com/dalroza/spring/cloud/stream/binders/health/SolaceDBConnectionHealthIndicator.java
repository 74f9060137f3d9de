package com.dalroza.spring.cloud.stream.binders.health;

import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBBinderProperties;

import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;

/** Connection indicator of the solace-db binder; the database itself is Spring Boot's "db" indicator, so this reports UP. */
public class SolaceDBConnectionHealthIndicator implements HealthIndicator {
    private final SolaceDBBinderProperties binderProperties;

    public SolaceDBConnectionHealthIndicator(SolaceDBBinderProperties binderProperties) {
        this.binderProperties = binderProperties;
    }

    @Override
    public Health health() {
        return Health.up().build();
    }
}
