/*
 * Contributes the binder's connector beans: consumer and producer binding-capabilities factories
 * are always registered, and a binding health accessor is registered only when the HealthIndicator
 * class is on the classpath.
 */
package com.dalroza.spring.cloud.stream.binders.config;

import com.jalverex.connector.core.io.health.BindingHealthAccessor;
import com.dalroza.spring.cloud.stream.binders.health.SolaceCouchbaseBindingHealthAccessor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.health.actuate.endpoint.StatusAggregator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SolaceCouchbaseBinderConnectorCustomizationConfiguration {

	/**
	 * When the HealthIndicator class is absent, this nested configuration is skipped as a whole,
	 * so a StatusAggregator bean is needed only when health support is present.
	 */
	@Configuration
	@ConditionalOnClass(name = "org.springframework.boot.health.contributor.HealthIndicator")
	public static class SolaceCouchbaseBinderConnectorHealthCustomizationConfiguration {

		/**
		 * The bean name is taken from the method name, which starts with a capital letter, so
		 * renaming the method renames the bean.
		 */
		@Bean
		public BindingHealthAccessor SolaceCouchbaseBindingHealthAccessor(StatusAggregator statusAggregator) {
			return new SolaceCouchbaseBindingHealthAccessor(statusAggregator);
		}
	}
	
	@Bean
	CouchbaseConsumerBindingCapabilitiesFactory couchbaseConsumerBindingCapabilitiesFactory() {
		return new CouchbaseConsumerBindingCapabilitiesFactory();
	}

	@Bean
	CouchbaseProducerBindingCapabilitiesFactory couchbaseProducerBindingCapabilitiesFactory() {
		return new CouchbaseProducerBindingCapabilitiesFactory();
	}
}
