/*
 * Binds settings under spring.cloud.stream.solace-ogg into per-binding Ogg consumer and producer
 * properties, plus a top-level start position string. The base class keeps the bindings map, and
 * this class supplies the defaults prefix and the entry type it uses.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.stream.binder.AbstractExtendedBindingProperties;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

@ConfigurationProperties("spring.cloud.stream.solace-ogg")
public class OggExtendedBindingProperties
	extends AbstractExtendedBindingProperties<OggConsumerProperties, OggProducerProperties, OggBindingProperties> {
	protected static final String DEFAULTS_PREFIX = "spring.cloud.stream.solace-ogg.default";
	String startPos;

	public String getStartPos() {
		return this.startPos;
	}

	public void setStartPos(String startPos) {
		this.startPos = startPos;
	}

	@Override
	public String getDefaultsPrefix() {
		return DEFAULTS_PREFIX;
	}

	/**
	 * Makes the base class's bindings map public, keyed by binding name.
	 */
	public Map<String, OggBindingProperties> getBindings() {
		return super.doGetBindings();
	}

	/**
	 * Tells the base class which type to create for each bindings entry.
	 */
	@Override
	public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
		return OggBindingProperties.class;
	}
}
