package com.dalroza.spring.cloud.stream.binders.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Solace/Couchbase specific producer properties.
 */
@ConfigurationProperties("spring.cloud.stream.solace-couchbase.default.producer")
public class SolaceCouchbaseProducerProperties {
}
