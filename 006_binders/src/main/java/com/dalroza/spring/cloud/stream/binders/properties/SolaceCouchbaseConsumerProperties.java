/*
 * Binds keys under the default consumer prefix; having no fields, it carries no settings yet.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.cloud.stream.solace-couchbase.default.consumer")
public class SolaceCouchbaseConsumerProperties {
}
