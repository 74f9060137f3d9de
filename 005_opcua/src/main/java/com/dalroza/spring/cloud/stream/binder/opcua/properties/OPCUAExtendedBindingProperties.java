/*
 * Maps each binding name under the spring.cloud.stream.opcua prefix to its OPCUABindingProperties,
 * and tells the framework where the shared defaults live. getBindings delegates to the parent's
 * doGetBindings. getExtendedPropertiesEntryClass names the entry type the framework builds for
 * each binding.
 */
package com.dalroza.spring.cloud.stream.binder.opcua.properties;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.binder.AbstractExtendedBindingProperties;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

@ConfigurationProperties("spring.cloud.stream.opcua")
public class OPCUAExtendedBindingProperties extends AbstractExtendedBindingProperties<OPCUAConsumerProperties, OPCUAProducerProperties, OPCUABindingProperties> {
    protected static final String DEFAULTS_PREFIX = "spring.cloud.stream.opcua.default";

    @Override
    public String getDefaultsPrefix() {
        return DEFAULTS_PREFIX;
    }

    @Override
    public Map<String, OPCUABindingProperties> getBindings() {
        return super.doGetBindings();
    }

    @Override
    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        return OPCUABindingProperties.class;
    }
}
