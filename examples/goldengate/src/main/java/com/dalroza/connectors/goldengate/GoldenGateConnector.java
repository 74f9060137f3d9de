package com.dalroza.connectors.goldengate;

import java.util.function.Consumer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.messaging.Message;

/** Runs the solace-ogg binder: binding input-0 reads the GoldenGate Data Stream and publishes each record itself. */
@SpringBootApplication
public class GoldenGateConnector {

    public static void main(String[] args) {
        SpringApplication.run(GoldenGateConnector.class, args);
    }

    /** Binds input-0, so that the binder starts; the records go to the broker, not to this function. */
    @Bean
    public Consumer<Message<?>> goldenGate() {
        return message -> {
        };
    }
}
