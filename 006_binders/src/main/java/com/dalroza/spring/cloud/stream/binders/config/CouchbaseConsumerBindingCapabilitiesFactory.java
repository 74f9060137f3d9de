/*
 * Serves the binder type "solace-couchbase" and gives each consumer binding a capabilities object
 * that holds its binding name and reports acknowledgment through a callback header.
 */
package com.dalroza.spring.cloud.stream.binders.config;

import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilitiesFactory;

import org.springframework.cloud.stream.binder.ConsumerProperties;

public class CouchbaseConsumerBindingCapabilitiesFactory implements ConsumerBindingCapabilitiesFactory {
    @Override
    public String getBinderType() {
        return "solace-couchbase";
    }

    @Override
    public ConsumerBindingCapabilities create(final ConsumerProperties consumerProperties) {
        // A new capabilities object is made on every call, and only the binding name is taken from
        // the properties, so no other consumer setting changes what is reported.
        return new CouchbaseConsumerBindingCapabilities(consumerProperties.getBindingName());
    }

    private static final class CouchbaseConsumerBindingCapabilities implements ConsumerBindingCapabilities {

        private final String bindingName;

        public CouchbaseConsumerBindingCapabilities(final String bindingName) {
            this.bindingName = bindingName;
        }

        @Override
        public String getBindingName() {
            return this.bindingName;
        }

        @Override
        public ConsumerAckMode getAcknowledgmentMode() {
            // Fixed for every binding, whatever the consumer properties contain.
            return ConsumerAckMode.CLIENT_ACK_BY_CALLBACK_HEADER;
        }
    }
}
