/*
 * Starts the connector as a Spring Boot application and registers three beans: the factories that
 * describe the consumer and producer sides of "opcua" bindings, and a payload mapper exposed
 * through the MapPayloadsFunctions.BinderAwarePayloadMapper interface.
 */
package com.dalroza.connectors.opcua;

import com.dalroza.connectors.opcua.mapper.OPCUAToSolacePayloadMapper;
import com.jalverex.connector.core.function.MapPayloadsFunctions;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilitiesFactory;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilitiesFactory;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class OPCUAConnector {

    public static void main(String[] args) {
        // Boots the context from this class so the bean methods below are registered; args are
        // passed on as Spring command-line arguments.
        SpringApplication.run(OPCUAConnector.class, args);
    }

    @Bean
    public ConsumerBindingCapabilitiesFactory opcuaConsumerBindingCapabilitiesFactory() {
        return new OPCUAConsumerBindingCapabilitiesFactory();
    }

    @Bean
    public ProducerBindingCapabilitiesFactory opcuaProducerBindingCapabilitiesFactory() {
        return new OPCUAProducerBindingCapabilitiesFactory();
    }

    /**
     * Declared by its interface type, so code that injects a BinderAwarePayloadMapper can be given
     * this instance.
     */
    @Bean
    public MapPayloadsFunctions.BinderAwarePayloadMapper opcuaToSolacePayloadMapper() {
        return new OPCUAToSolacePayloadMapper();
    }
}
