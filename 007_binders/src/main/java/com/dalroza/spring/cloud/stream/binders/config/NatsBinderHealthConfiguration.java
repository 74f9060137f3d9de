/*
 * Registers the binder's health contributor as a bean. It wraps a BindingsHealthContributor that
 * starts empty and has no entries until addBindingContributor is called on it.
 */
package com.dalroza.spring.cloud.stream.binders.config;

import com.dalroza.spring.cloud.stream.binders.health.BindingsHealthContributor;
import com.dalroza.spring.cloud.stream.binders.health.NatsCompositeHealthContributor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The binder's health contributor: one connection indicator per binding, under "bindings". */
@Configuration
public class NatsBinderHealthConfiguration {

    @Bean
    public NatsCompositeHealthContributor natsBinderHealthContributor() {
        return new NatsCompositeHealthContributor(new BindingsHealthContributor());
    }
}
