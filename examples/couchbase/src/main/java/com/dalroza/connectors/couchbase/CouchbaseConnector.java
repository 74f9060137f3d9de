package com.dalroza.connectors.couchbase;

import java.util.function.Consumer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.messaging.Message;

/** Runs the solace-couchbase binder: workflow 0 writes Solace messages to Couchbase; with profile dcp, input-1 streams Couchbase's changes to Solace. */
@SpringBootApplication
public class CouchbaseConnector {

    public static void main(String[] args) {
        SpringApplication.run(CouchbaseConnector.class, args);
    }

    /** Binds input-1 (profile dcp), so that the binder starts streaming; the changes go to the broker, not to this function. */
    @Bean
    public Consumer<Message<?>> couchbaseSource() {
        return message -> {
        };
    }
}
