package com.dalroza.spring.cloud.stream.binders.websocket;

import com.dalroza.spring.cloud.stream.binders.properties.OggConsumerProperties;

import tools.jackson.databind.JsonNode;

/** Turns a GoldenGate change record into the message to publish, or null to drop it. */
public interface IPayloadFilter {
    OriginMessage filter(JsonNode node, OggConsumerProperties consumerProperties) throws Exception;
}
