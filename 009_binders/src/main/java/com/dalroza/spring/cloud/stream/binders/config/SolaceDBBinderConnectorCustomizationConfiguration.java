/*
 * Registers the capability factories for consumer and producer bindings as beans. It also
 * registers a binding health accessor, but only when the named health indicator class is on the
 * classpath.
 */
package com.dalroza.spring.cloud.stream.binders.config;

import com.jalverex.connector.core.io.health.BindingHealthAccessor;
import com.dalroza.spring.cloud.stream.binders.health.SolaceDBBindingHealthAccessor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.health.actuate.endpoint.StatusAggregator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SolaceDBBinderConnectorCustomizationConfiguration {
    /**
     * The condition is checked by class name, so this nested configuration is skipped without
     * loading health classes when they are absent.
     */
    @Configuration
    @ConditionalOnClass(name = "org.springframework.boot.health.contributor.HealthIndicator")
    public static class SolaceDBBinderConnectorHealthCustomizationConfiguration {
        /**
         * Built from the StatusAggregator bean in the context, which must be present whenever this
         * nested configuration is active.
         */
        @Bean
        public BindingHealthAccessor SolaceDBBindingHealthAccessor(StatusAggregator statusAggregator) {
            return new SolaceDBBindingHealthAccessor(statusAggregator);
        }
    }

    @Bean
    DbConsumerBindingCapabilitiesFactory dbConsumerBindingCapabilitiesFactory() {
        return new DbConsumerBindingCapabilitiesFactory();
    }

    @Bean
    DbProducerBindingCapabilitiesFactory dbProducerBindingCapabilitiesFactory() {
        return new DbProducerBindingCapabilitiesFactory();
    }
}
