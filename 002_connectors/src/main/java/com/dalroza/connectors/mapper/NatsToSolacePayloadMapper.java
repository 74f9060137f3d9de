/*
 * Keeps the payload mapping inherited from SimpleToSolaceBinderAwarePayloadMapper. It overrides
 * only the supports check, limiting it to nats-js input and solace output binders.
 */
package com.dalroza.connectors.mapper;

import com.jalverex.connector.core.service.SimpleToSolaceBinderAwarePayloadMapper;

import java.util.Set;

public class NatsToSolacePayloadMapper extends SimpleToSolaceBinderAwarePayloadMapper {
    @Override
    public boolean supports(Set<String> inputBinders, Set<String> outputBinders) {
        return inputBinders.contains("nats-js") && outputBinders.contains("solace");
    }
}
