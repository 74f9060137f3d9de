/*
 * Header mapper for flows from a "solace" input to a "nats-js" output; it passes every header
 * through unchanged.
 */
package com.dalroza.connectors.mapper;

import com.jalverex.connector.core.function.MapHeadersFunctions;

import java.util.Map;
import java.util.Set;

import org.springframework.messaging.MessageHeaders;

public class SolaceToNatsHeaderMapper implements MapHeadersFunctions.BinderAwareHeaderMapper {
    @Override
    public boolean supports(Set<String> inputBinders, Set<String> outputBinders) {
        // Both binders must be present; with either one alone, supports returns false.
        return inputBinders.contains("solace") && outputBinders.contains("nats-js");
    }

    @Override
    public Map<String, ?> mapping(MessageHeaders headers) {
        return headers;
    }
}
