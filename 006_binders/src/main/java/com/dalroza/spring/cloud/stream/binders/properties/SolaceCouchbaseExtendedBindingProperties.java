/*
 * Gathers binder-specific properties for each binding under the solace-couchbase prefix, with
 * shared defaults taken from the default sub-prefix. The base class creates each binding's entry
 * as the class returned by getExtendedPropertiesEntryClass, and getBindings exposes the resulting
 * map by name.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.binder.AbstractExtendedBindingProperties;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

@ConfigurationProperties("spring.cloud.stream.solace-couchbase")
public class SolaceCouchbaseExtendedBindingProperties
        extends
        AbstractExtendedBindingProperties<SolaceCouchbaseConsumerProperties, SolaceCouchbaseProducerProperties, SolaceCouchbaseBindingProperties> {
    /**
     * Consumer defaults bind under this prefix with ".consumer" appended, matching the prefix on
     * the consumer properties class.
     */
    protected static final String DEFAULTS_PREFIX = "spring.cloud.stream.solace-couchbase.default";
    @Override
    public String getDefaultsPrefix() {
        return DEFAULTS_PREFIX;
    }

    @Override
    public Map<String, SolaceCouchbaseBindingProperties> getBindings() {
        return super.doGetBindings();
    }

    @Override
    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        return SolaceCouchbaseBindingProperties.class;
    }
}
