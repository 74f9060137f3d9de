/*
 * Reports health for bindings of the "solace-db" binder type, using the base class's aggregate
 * logic with the StatusAggregator given at construction.
 */
package com.dalroza.spring.cloud.stream.binders.health;

import com.jalverex.connector.core.io.health.BindingHealthAggregateAccessor;

import org.springframework.boot.health.actuate.endpoint.StatusAggregator;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthContributor;

public class SolaceDBBindingHealthAccessor extends BindingHealthAggregateAccessor {

	public SolaceDBBindingHealthAccessor(StatusAggregator statusAggregator) {
		super(statusAggregator);
	}

	@Override
	public Health getBindingHealth(String bindingName, HealthContributor healthContributor) {

		// The binding name is ignored, so health depends only on the contributor passed in.
		return this.collectAggregateHealthStatus(healthContributor);
	}

	@Override
	public String getBinderType() {
		return "solace-db";
	}
}
