/*
 * Stand-in for the connector framework (com.jalverex.connector.core), written from this project's callers only.
 */
package com.jalverex.connector.core.io.health;

import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthContributor;

/** A bean that reads the health of one binding from the health contributor of its binder. */
public interface BindingHealthAccessor {
    Health getBindingHealth(String bindingName, HealthContributor healthContributor);

    String getBinderType();
}
