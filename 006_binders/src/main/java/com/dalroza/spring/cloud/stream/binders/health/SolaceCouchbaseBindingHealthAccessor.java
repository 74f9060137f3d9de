package com.dalroza.spring.cloud.stream.binders.health;

import com.jalverex.connector.core.io.health.BindingHealthAggregateAccessor;

import org.springframework.boot.health.actuate.endpoint.StatusAggregator;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthContributor;

/**
 * Binding health accessor for the solace-couchbase binder; aggregates the health of the binder's health contributor.
 */
public class SolaceCouchbaseBindingHealthAccessor extends BindingHealthAggregateAccessor {

    public SolaceCouchbaseBindingHealthAccessor(StatusAggregator statusAggregator) {
        super(statusAggregator);
    }

    @Override
    public Health getBindingHealth(String bindingName, HealthContributor binderHealthContributor) {
        return collectAggregateHealthStatus(binderHealthContributor);
    }

    @Override
    public String getBinderType() {
        //TODO: move it to a constant
        return "solace-couchbase";
    }
}
