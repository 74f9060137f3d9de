/*
 * Creates Spring Cloud Stream producer and consumer destinations backed by services that are given
 * once at construction. For a producer binding, the push service first stores the binding's
 * properties under the binding name and then runs init for that binding name. The same push
 * service instance is then wrapped in the returned SolaceDBProducerDestination. For a consumer
 * binding, the pull service records the destination name against the binding name, and that pull
 * service is wrapped in a SolaceDBConsumerDestination.
 */
package com.dalroza.spring.cloud.stream.binders.provisioning;

import com.dalroza.spring.cloud.stream.binders.db.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.DataPullingService;
import com.dalroza.spring.cloud.stream.binders.db.push.service.SolaceService;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBProducerProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningException;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;

public class SolaceDBProvisioningProvider implements ProvisioningProvider<ExtendedConsumerProperties<SolaceDBConsumerProperties>, ExtendedProducerProperties<SolaceDBProducerProperties>> {

	private final static Logger LOGGER = LoggerFactory.getLogger(SolaceDBProvisioningProvider.class);
	/**
	 * These three fields are package-private and are set only by the constructor; they are not
	 * final, so code in the same package could replace them.
	 */
	SolaceService dbPushService;
	DataPullingService dbPullService;
	ClientPushService pushService;

	public SolaceDBProvisioningProvider(SolaceService dbPushService, DataPullingService dbPullService, ClientPushService pushService) {
		this.dbPushService = dbPushService;
		this.dbPullService = dbPullService;
		this.pushService = pushService;
	}

	@Override
	public ProducerDestination provisionProducerDestination(String name, ExtendedProducerProperties<SolaceDBProducerProperties> properties) throws ProvisioningException {
        LOGGER.info("Creating producer destination: '{}'", name);
		// addProperties runs before init, so by the time init runs the properties are already
		// stored under the same binding name.
		dbPushService.addProperties(properties.getBindingName(), properties);
		dbPushService.init(properties.getBindingName());
		// The destination gets the same push service and the same properties object, so its later
		// handleMessage calls use this binding's settings.
		return new SolaceDBProducerDestination(name, dbPushService, properties);
	}

	@Override
	public ConsumerDestination provisionConsumerDestination(String name, String group, ExtendedConsumerProperties<SolaceDBConsumerProperties> properties) throws ProvisioningException {
		LOGGER.info("Creating consumer destination: '{}'", name);
		// The binding name comes from the properties, and the destination name is the name Spring
		// Cloud Stream passed in.
		dbPullService.acceptLvqDestination(properties.getBindingName(), name);
		return new SolaceDBConsumerDestination(name, dbPullService);
	}
}
