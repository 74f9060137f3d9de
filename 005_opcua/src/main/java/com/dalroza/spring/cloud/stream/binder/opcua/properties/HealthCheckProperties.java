package com.dalroza.spring.cloud.stream.binder.opcua.properties;

/** Health check settings of the binder ({@code opcua.java.health-check.*}); none is read yet. */
public class HealthCheckProperties {
}
