/*
 * Stand-in for the connector framework (com.jalverex.connector.core), written from this project's callers only.
 */
package com.jalverex.connector.core.function;

import java.util.Set;

import org.springframework.messaging.Message;

/** Payload mapping of the workflows. */
public final class MapPayloadsFunctions {
    private MapPayloadsFunctions() {
    }

    /** A bean that maps the payload of the messages a workflow carries between the binder types it supports. */
    public interface BinderAwarePayloadMapper {
        boolean supports(Set<String> inputBinders, Set<String> outputBinders);

        /** @return the payload of the outgoing message */
        Object mapping(Message<?> message);
    }
}
