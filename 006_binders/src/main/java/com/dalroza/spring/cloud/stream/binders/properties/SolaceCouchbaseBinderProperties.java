package com.dalroza.spring.cloud.stream.binders.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Binder-wide settings of solace-couchbase ({@code solace-couchbase-binder.*}); the cluster is {@code couchbase.*}. */
@ConfigurationProperties("solace-couchbase-binder")
public class SolaceCouchbaseBinderProperties {
}
