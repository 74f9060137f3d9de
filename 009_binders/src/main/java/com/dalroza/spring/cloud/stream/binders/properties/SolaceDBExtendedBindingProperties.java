/*
 * Binds configuration under the solace-db prefix into one SolaceDBBindingProperties per binding,
 * and reads shared defaults from solace-db.default.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.binder.AbstractExtendedBindingProperties;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties("solace-db")
public class SolaceDBExtendedBindingProperties extends AbstractExtendedBindingProperties<SolaceDBConsumerProperties, SolaceDBProducerProperties, SolaceDBBindingProperties> {
    /**
     * Returned as the defaults prefix, so its value must stay under the solace-db prefix.
     */
    protected static final String DEFAULTS_PREFIX = "solace-db.default";


    @Override
    public String getDefaultsPrefix() {
        return DEFAULTS_PREFIX;
    }

    @Override
    public Map<String, SolaceDBBindingProperties> getBindings() {
        // Delegates to the base class, which keeps the binding map keyed by binding name.
        return super.doGetBindings();
    }

    @Override
    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        // Names the entry type the base class creates for each binding's extended properties.
        return SolaceDBBindingProperties.class;
    }
}
