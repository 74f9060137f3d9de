/*
 * Binds the spring.cloud.stream.nats-js tree, giving Spring Cloud Stream the defaults prefix and
 * the entry type used for each binding's extended properties.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.binder.AbstractExtendedBindingProperties;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

@ConfigurationProperties("spring.cloud.stream.nats-js")
public class NatsExtendedBindingProperties extends
        AbstractExtendedBindingProperties<NatsConsumerProperties, NatsProducerProperties, NatsBindingProperties> {
    protected static final String DEFAULTS_PREFIX = "spring.cloud.stream.nats-js.default";

    public String getDefaultsPrefix() {
        return DEFAULTS_PREFIX;
    }

    /**
     * Entries are keyed by binding name, so nats-js.bindings.input.consumer.subscribe-subject sets
     * the consumer subject of the binding named input.
     */
    public Map<String, NatsBindingProperties> getBindings() {
        return super.doGetBindings();
    }

    /**
     * Tells the framework to create a NatsBindingProperties for each binding entry.
     */
    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        return NatsBindingProperties.class;
    }
}
