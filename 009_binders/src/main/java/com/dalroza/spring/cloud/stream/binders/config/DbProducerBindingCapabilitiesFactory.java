/*
 * Describes what a producer binding of the solace-db binder type can do. Each capabilities object
 * it creates reports the binding's name and says that messages are acknowledged asynchronously
 * through a callback header.
 */
package com.dalroza.spring.cloud.stream.binders.config;

import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilitiesFactory;

import org.springframework.cloud.stream.binder.ProducerProperties;

public class DbProducerBindingCapabilitiesFactory implements ProducerBindingCapabilitiesFactory {
    @Override
    public String getBinderType() {
        return "solace-db";
    }

    @Override
    public ProducerBindingCapabilities create(final ProducerProperties producerProperties) {
        // Only the binding name is taken from the producer properties.
        return new DbProducerBindingCapabilities(producerProperties.getBindingName());
    }

    private static final class DbProducerBindingCapabilities implements ProducerBindingCapabilities {

        private final String bindingName;

        private DbProducerBindingCapabilities(final String bindingName) {
            this.bindingName = bindingName;
        }

        @Override
        public String getBindingName() {
            return this.bindingName;
        }

        @Override
        public ProducerAckMode getAcknowledgmentMode() {
            // The mode is fixed, so every solace-db producer binding reports it whatever its
            // properties say.
            return ProducerAckMode.ASYNC_BY_CALLBACK_HEADER;
        }
    }
}
