/*
 * Starts the connector as a Spring Boot application and registers six beans: two payload mappers,
 * two header mappers, and a consumer and a producer binding capabilities factory. Each bean is
 * declared under a library interface type rather than its concrete class. The beans are
 * independent and share no state.
 */
package com.dalroza.connectors;

import com.jalverex.connector.core.function.MapHeadersFunctions;
import com.jalverex.connector.core.function.MapPayloadsFunctions;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilitiesFactory;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilitiesFactory;
import com.dalroza.connectors.mapper.NatsToSolaceHeaderMapper;
import com.dalroza.connectors.mapper.NatsToSolacePayloadMapper;
import com.dalroza.connectors.mapper.SolaceToNatsHeaderMapper;
import com.dalroza.connectors.mapper.SolaceToNatsPayloadMapper;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class NatsConnector {
	public static void main(String[] args) {
		SpringApplication.run(NatsConnector.class, args);
	}


	/**
	 * Spring names each bean after its factory method, so this bean is solaceToNatsPayloadMapper,
	 * while the next two names keep their capital N.
	 */
	@Bean
	public MapPayloadsFunctions.BinderAwarePayloadMapper solaceToNatsPayloadMapper() {
		return new SolaceToNatsPayloadMapper();
	}

	@Bean
	public MapPayloadsFunctions.BinderAwarePayloadMapper NatsToSolacePayloadMapper() {
		return new NatsToSolacePayloadMapper();
	}

	@Bean
	public MapHeadersFunctions.BinderAwareHeaderMapper NatsToSolaceHeaderMapper() {
		return new NatsToSolaceHeaderMapper();
	}

	@Bean
	public MapHeadersFunctions.BinderAwareHeaderMapper solaceToNatsHeaderMapper() {
		return new SolaceToNatsHeaderMapper();
	}

	/**
	 * Both factory classes sit in this package, so they need no import.
	 */
	@Bean
	public ConsumerBindingCapabilitiesFactory natsConsumerBindingCapabilitiesFactory() {
		return new NatsConsumerBindingCapabilitiesFactory();
	}

	@Bean
	public ProducerBindingCapabilitiesFactory natsProducerBindingCapabilitiesFactory() {
		return new NatsProducerBindingCapabilitiesFactory();
	}
}
