package com.dalroza.spring.cloud.stream.binders.properties;

/** Health check settings of the binder ({@code solace-ogg-binder.health-check.*}); none is read yet. */
public class HealthCheckProperties {
}
