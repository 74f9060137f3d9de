/*
 * Empty holder for producer settings bound under the default producer prefix.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.cloud.stream.solace-ogg.default.producer")
public class OggProducerProperties {
}
