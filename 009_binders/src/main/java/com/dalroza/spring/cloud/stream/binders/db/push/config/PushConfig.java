package com.dalroza.spring.cloud.stream.binders.db.push.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** How the sink writes messages to the database ({@code solace-persistence.sink.*}). */
@Data
@ConfigurationProperties("solace-persistence.sink")
public class PushConfig {
    /** Save the entities of a batch with saveAll, in chunks of jpaBatchSize (a batch holding a delete is written one by one). */
    private boolean jpaBatchMode = true;
    private int jpaBatchSize = 100;
    /** json or xml */
    private String payloadFormat = "json";
    /** Topic a failed message is redirected to; ${TOPIC} stands for its topic. */
    private String redirectTopicPattern = "error/${TOPIC}";
    /** Save (insert or update) each entity; false inserts only entities whose id is not there yet. */
    private boolean dbUpdateFlag = true;
    /** Leave failed messages to the broker's redelivery and dead message queue. */
    private boolean enableDMQRetry = false;
    /** Before redirecting a failed batch, try its messages one by one. */
    private boolean enableDowngradeToSingleMode = false;
    private boolean redirectOnFailEnable = false;
    private boolean redirectOnUnknownTopic = false;
}
