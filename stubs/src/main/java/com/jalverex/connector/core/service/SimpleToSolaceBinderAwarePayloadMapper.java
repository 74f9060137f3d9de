/*
 * Stand-in for the connector framework (com.jalverex.connector.core), written from this project's callers only.
 */
package com.jalverex.connector.core.service;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.springframework.messaging.Message;

import com.jalverex.connector.core.function.MapPayloadsFunctions;

/** Hands a String or byte[] payload to a solace binding as it is; any other payload as the bytes of its text. */
public class SimpleToSolaceBinderAwarePayloadMapper implements MapPayloadsFunctions.BinderAwarePayloadMapper {

    @Override
    public boolean supports(Set<String> inputBinders, Set<String> outputBinders) {
        return outputBinders.contains("solace");
    }

    @Override
    public Object mapping(Message<?> message) {
        Object payload = message.getPayload();
        if (payload instanceof String || payload instanceof byte[]) {
            return payload;
        }
        return payload.toString().getBytes(StandardCharsets.UTF_8);
    }
}
