package com.dalroza.spring.cloud.stream.binder.opcua.config;

import com.dalroza.spring.cloud.stream.binder.opcua.health.OPCUACompositeHealthContributor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The binder's health contributor, which the binder gives its connection indicator. */
@Configuration
public class OPCUABinderHealthConfiguration {

    @Bean
    public OPCUACompositeHealthContributor opcuaBinderHealthContributor() {
        // Starts with no indicators; addConnectionComponent adds the connection indicator later.
        return new OPCUACompositeHealthContributor();
    }
}
