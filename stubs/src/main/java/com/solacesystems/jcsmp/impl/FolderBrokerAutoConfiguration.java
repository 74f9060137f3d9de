/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp.impl;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

import com.solacesystems.jcsmp.SpringJCSMPFactory;

/** Makes the SpringJCSMPFactory bean over the broker folder {@code solace.java.host} (default {@code broker}). */
@AutoConfiguration
public class FolderBrokerAutoConfiguration {

    /**
     * Treats solace.java.host as a folder path, not a broker host.
     */
    @Bean
    @ConditionalOnMissingBean
    public SpringJCSMPFactory springJCSMPFactory(@Value("${solace.java.host:broker}") String host) {
        return new SpringJCSMPFactory(Path.of(host));
    }
}
