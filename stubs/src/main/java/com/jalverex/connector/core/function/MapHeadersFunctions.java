/*
 * Stand-in for the connector framework (com.jalverex.connector.core), written from this project's callers only.
 */
package com.jalverex.connector.core.function;

import java.util.Map;
import java.util.Set;

import org.springframework.messaging.MessageHeaders;

/** Header mapping of the workflows. */
public final class MapHeadersFunctions {
    private MapHeadersFunctions() {
    }

    /** A bean that maps the headers of the messages a workflow carries between the binder types it supports. */
    public interface BinderAwareHeaderMapper {
        boolean supports(Set<String> inputBinders, Set<String> outputBinders);

        /** @return the headers of the outgoing message */
        Map<String, ?> mapping(MessageHeaders headers);
    }
}
