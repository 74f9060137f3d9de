/*
 * Header mapper that applies only when the input binders include nats-js and the output binders
 * include solace.
 */
package com.dalroza.connectors.mapper;

import com.jalverex.connector.core.function.MapHeadersFunctions;

import java.util.Map;
import java.util.Set;

import org.springframework.messaging.MessageHeaders;

public class NatsToSolaceHeaderMapper implements MapHeadersFunctions.BinderAwareHeaderMapper {
    @Override
    public boolean supports(Set<String> inputBinders, Set<String> outputBinders) {
        return inputBinders.contains("nats-js") && outputBinders.contains("solace");
    }

    @Override
    public Map<String, ?> mapping(MessageHeaders headers) {
        // Returns the incoming MessageHeaders object itself, so no header is added, renamed or
        // dropped.
        return headers;
    }
}
