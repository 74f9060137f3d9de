/*
 * Supplies capability objects for bindings of the "solace-db" binder type. create keeps only the
 * binding name from the consumer properties and returns an immutable object that reports that name
 * and a fixed acknowledgment mode.
 */
package com.dalroza.spring.cloud.stream.binders.config;

import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilitiesFactory;

import org.springframework.cloud.stream.binder.ConsumerProperties;

public class DbConsumerBindingCapabilitiesFactory implements ConsumerBindingCapabilitiesFactory {
    @Override
    public String getBinderType() {
        return "solace-db";
    }

    @Override
    public ConsumerBindingCapabilities create(ConsumerProperties properties) {
        // Other consumer properties are not read, so two bindings with the same name get equal
        // capabilities.
        return new DbConsumerBindingCapabilities(properties.getBindingName());
    }

    private static final class DbConsumerBindingCapabilities implements ConsumerBindingCapabilities {
        private final String bindingName;

        public DbConsumerBindingCapabilities(String bindingName) {
            this.bindingName = bindingName;
        }

        @Override
        public String getBindingName() {
            return bindingName;
        }

        @Override
        public ConsumerAckMode getAcknowledgmentMode() {
            // The same mode for every binding, whatever properties were passed to create.
            return ConsumerBindingCapabilities.ConsumerAckMode.CLIENT_ACK_BY_CALLBACK_HEADER;
        }
    }
}
