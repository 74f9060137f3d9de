package com.dalroza.spring.cloud.stream.binders.properties;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.validation.Valid;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Binds keys under this prefix, e.g. solace-ogg-binder.health-check.*.
 */
@ConfigurationProperties("solace-ogg-binder")
public class OggBinderProperties {
	@NestedConfigurationProperty
	@Valid
	private HealthCheckProperties healthCheck = new HealthCheckProperties();

	@SuppressFBWarnings("EI_EXPOSE_REP") // getter exposes internal mutable object — intentional in DTO/properties class
	public HealthCheckProperties getHealthCheck() {
		return healthCheck;
	}

	@SuppressFBWarnings("EI_EXPOSE_REP2") // setter stores external mutable object — intentional in DTO/properties class
	public void setHealthCheck(HealthCheckProperties healthCheck) {
		this.healthCheck = healthCheck;
	}
}
