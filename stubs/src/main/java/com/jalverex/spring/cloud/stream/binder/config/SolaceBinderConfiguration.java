/*
 * Stand-in for the Solace binder's configuration: binder type "solace" over the folder broker
 * that solace.java.host names (default "broker").
 */
package com.jalverex.spring.cloud.stream.binder.config;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import com.jalverex.spring.cloud.stream.binder.SolaceMessageChannelBinder;
import com.solacesystems.jcsmp.impl.FolderBroker;

@Configuration
public class SolaceBinderConfiguration {

    @Bean
    public SolaceMessageChannelBinder solaceMessageChannelBinder(@Value("${solace.java.host:broker}") String host) {
        return new SolaceMessageChannelBinder(FolderBroker.at(Path.of(host)));
    }
}
