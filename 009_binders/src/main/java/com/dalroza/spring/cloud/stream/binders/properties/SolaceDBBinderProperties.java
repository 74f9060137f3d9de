package com.dalroza.spring.cloud.stream.binders.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Binder-wide settings of solace-db ({@code solace-db-binder.*}); the database is Spring Boot's DataSource. */
@ConfigurationProperties("solace-db-binder")
public class SolaceDBBinderProperties {
}
