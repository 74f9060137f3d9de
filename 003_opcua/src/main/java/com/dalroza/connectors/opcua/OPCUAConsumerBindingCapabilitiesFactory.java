/*
 * Supplies consumer-side capabilities for bindings of binder type "opcua". The create method takes
 * only the binding name from Spring Cloud Stream's ConsumerProperties and wraps it in a small
 * immutable object that always reports callback-header client acknowledgement. The factory holds
 * no state, so one instance can serve every binding.
 */
package com.dalroza.connectors.opcua;

import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilitiesFactory;

import org.springframework.cloud.stream.binder.ConsumerProperties;

public class OPCUAConsumerBindingCapabilitiesFactory implements ConsumerBindingCapabilitiesFactory{
    /**
     * Returns the same literal as the producer factory, so both sides report one binder type.
     */
    public String getBinderType() {
        return "opcua";
    }

    @Override
    public ConsumerBindingCapabilities create(ConsumerProperties consumerProperties){
        // Builds a new object on each call and stores the name as given, without a null check.
        return new OPCUAConsumerBindingCapabilities(consumerProperties.getBindingName());
    }

    private static class OPCUAConsumerBindingCapabilities implements ConsumerBindingCapabilities {
        private final String bindingName;

        OPCUAConsumerBindingCapabilities(String bindingName) {
            this.bindingName = bindingName;
        }

        @Override
        public String getBindingName() {
            return bindingName;
        }

        @Override
        public ConsumerBindingCapabilities.ConsumerAckMode getAcknowledgmentMode() {
            // This mode is the same for every binding; only the name differs between instances.
            return ConsumerBindingCapabilities.ConsumerAckMode.CLIENT_ACK_BY_CALLBACK_HEADER;
        }
    }
}
