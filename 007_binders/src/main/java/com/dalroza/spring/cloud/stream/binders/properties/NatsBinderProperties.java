package com.dalroza.spring.cloud.stream.binders.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Binder-wide settings of nats-js ({@code nats-js-binder.*}); the connection settings are per binding. */
@ConfigurationProperties("nats-js-binder")
public class NatsBinderProperties {
}
