/*
 * Mirrors the consumer factory for the producer side of "opcua" bindings. The create method reads
 * only the binding name from ProducerProperties and returns an immutable object that reports it
 * together with a fixed asynchronous callback-header acknowledgement mode.
 */
package com.dalroza.connectors.opcua;

import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilitiesFactory;

import org.springframework.cloud.stream.binder.ProducerProperties;

public class OPCUAProducerBindingCapabilitiesFactory implements ProducerBindingCapabilitiesFactory {
    @Override
    public String getBinderType() {
        return "opcua";
    }

    @Override
    public ProducerBindingCapabilities create(ProducerProperties producerProperties) {
        // Every other producer setting is ignored, and a null binding name is stored as it is.
        return new OPCUAProducerBindingCapabilities(producerProperties.getBindingName());
    }

    private static class OPCUAProducerBindingCapabilities implements ProducerBindingCapabilities {
        private final String bindingName;

        /**
         * Private, so only code in this file, in practice create, can build instances.
         */
        private OPCUAProducerBindingCapabilities(String bindingName) {
            this.bindingName = bindingName;
        }

        @Override
        public String getBindingName() {
            return bindingName;
        }

        @Override
        public ProducerBindingCapabilities.ProducerAckMode getAcknowledgmentMode() {
            // Fixed for all bindings; no producer property can change the acknowledgement mode.
            return ProducerBindingCapabilities.ProducerAckMode.ASYNC_BY_CALLBACK_HEADER;
        }
    }
}
