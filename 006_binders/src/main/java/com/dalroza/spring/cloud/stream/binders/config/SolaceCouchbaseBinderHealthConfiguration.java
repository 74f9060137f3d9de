package com.dalroza.spring.cloud.stream.binders.config;

import com.dalroza.spring.cloud.stream.binders.health.SolaceCouchbaseCompositeHealthContributor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The binder's health contributor, which the binder gives its connection indicator. */
@Configuration
public class SolaceCouchbaseBinderHealthConfiguration {

    /**
     * Created empty. It reports nothing until the binder hands it its connection indicator.
     */
    @Bean
    public SolaceCouchbaseCompositeHealthContributor solaceCouchbaseBinderHealthContributor() {
        return new SolaceCouchbaseCompositeHealthContributor();
    }
}
