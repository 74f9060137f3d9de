/*
 * Supplies the connector core with the consumer-side capabilities of bindings whose binder type is
 * "nats-js". create wraps the binding's name in a fixed record, and that record reports the same
 * acknowledgment mode for every binding.
 */
package com.dalroza.connectors;

import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilitiesFactory;

import org.springframework.cloud.stream.binder.ConsumerProperties;

public class NatsConsumerBindingCapabilitiesFactory implements ConsumerBindingCapabilitiesFactory {
    @Override
    public String getBinderType() {
        return "nats-js";
    }

    @Override
    public ConsumerBindingCapabilities create(ConsumerProperties properties) {
        // Only the binding name is taken from the properties; no other consumer setting changes
        // the result.
        return new NatsConsumerBindingCapabilities(properties.getBindingName());
    }

    /**
     * Immutable holder; instances differ only by binding name.
     */
    private static class NatsConsumerBindingCapabilities implements ConsumerBindingCapabilities {
        private final String bindingName;

        NatsConsumerBindingCapabilities(String bindingName) {
            this.bindingName = bindingName;
        }

        @Override
        public String getBindingName() {
            return bindingName;
        }

        @Override
        public ConsumerBindingCapabilities.ConsumerAckMode getAcknowledgmentMode() {
            return ConsumerBindingCapabilities.ConsumerAckMode.CLIENT_ACK_BY_CALLBACK_HEADER;
        }
    }
}
