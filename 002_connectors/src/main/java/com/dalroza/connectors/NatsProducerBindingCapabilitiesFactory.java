/*
 * Supplies the connector core with the producer-side capabilities of bindings whose binder type is
 * "nats-js". create wraps the binding's name in a fixed record, and that record reports the same
 * asynchronous acknowledgment mode for every binding.
 */
package com.dalroza.connectors;

import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilitiesFactory;

import org.springframework.cloud.stream.binder.ProducerProperties;

public class NatsProducerBindingCapabilitiesFactory implements ProducerBindingCapabilitiesFactory {
    @Override
    public String getBinderType() {
        return "nats-js";
    }

    @Override
    public ProducerBindingCapabilities create(ProducerProperties properties) {
        // Only the binding name is read from the producer properties; no other setting affects the
        // result.
        return new NatsProducerBindingCapabilities(properties.getBindingName());
    }

    /**
     * Immutable holder; instances differ only by binding name.
     */
    private static class NatsProducerBindingCapabilities implements ProducerBindingCapabilities {
        private final String bindingName;

        NatsProducerBindingCapabilities(String bindingName) {
            this.bindingName = bindingName;
        }

        @Override
        public String getBindingName() {
            return bindingName;
        }

        @Override
        public ProducerBindingCapabilities.ProducerAckMode getAcknowledgmentMode() {
            return ProducerBindingCapabilities.ProducerAckMode.ASYNC_BY_CALLBACK_HEADER;
        }
    }
}
