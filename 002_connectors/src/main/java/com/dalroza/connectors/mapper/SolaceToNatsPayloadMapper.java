package com.dalroza.connectors.mapper;

import com.jalverex.connector.core.function.MapPayloadsFunctions;

import java.util.Set;

import org.springframework.messaging.Message;

/** Hands the nats-js producer a String or byte[] payload, the two it can publish. */
public class SolaceToNatsPayloadMapper implements MapPayloadsFunctions.BinderAwarePayloadMapper {
    @Override
    public boolean supports(Set<String> inputBinders, Set<String> outputBinders) {
        return inputBinders.contains("solace") && outputBinders.contains("nats-js");
    }

    @Override
    public Object mapping(Message<?> message) {
        Object payload = message.getPayload();
        return payload instanceof String || payload instanceof byte[] ? payload : payload.toString();
    }
}
