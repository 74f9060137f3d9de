package com.dalroza.spring.cloud.stream.binders.couchbase.config;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** The sink settings of each producer binding ({@code couchbase.sink.bindings.<binding>.*}). */
@Data
@ConfigurationProperties("couchbase.sink")
public class SinkConfig {
    private Map<String, SinkBindingConfig> bindings = new HashMap<>();
}
