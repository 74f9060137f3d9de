/*
 * Binds Spring Cloud Stream channels to NATS by building an outbound message handler for each
 * producer binding and an inbound channel adapter for each consumer binding, after the base binder
 * has provisioned the destination. Per-binding NATS settings are read from the extended binding
 * properties object, which the setter replaces after construction. When a composite health
 * contributor is supplied, each handler or adapter is wrapped in a connection health indicator and
 * registered under its binding name. Consumer errors flow through the base class's error
 * infrastructure, using a shared error message strategy and a new error handler for each binding.
 */
package com.dalroza.spring.cloud.stream.binders;

import com.dalroza.spring.cloud.stream.binders.health.NatsCompositeHealthContributor;
import com.dalroza.spring.cloud.stream.binders.health.NatsConnectionHealthIndicator;
import com.dalroza.spring.cloud.stream.binders.inbound.NatsInboundChannelAdapter;
import com.dalroza.spring.cloud.stream.binders.inbound.support.NatsErrorMessageHandler;
import com.dalroza.spring.cloud.stream.binders.outbound.NatsOutboundMessageHandler;
import com.dalroza.spring.cloud.stream.binders.properties.NatsConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.properties.NatsExtendedBindingProperties;
import com.dalroza.spring.cloud.stream.binders.properties.NatsProducerProperties;
import com.dalroza.spring.cloud.stream.binders.util.NatsErrorMessageStrategy;

import org.springframework.cloud.stream.binder.AbstractMessageChannelBinder;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.ExtendedPropertiesBinder;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;
import org.springframework.integration.core.MessageProducer;
import org.springframework.integration.support.ErrorMessageStrategy;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;

/**
 * This class contains producer and consumer capabilities and provide configuration
 * properties at binding level
 */
public class NatsMessageChannelBinder extends
	// <ConsumerProperties, ProducerProperties, ProvisioningProvider>
	AbstractMessageChannelBinder<ExtendedConsumerProperties<NatsConsumerProperties>, ExtendedProducerProperties<NatsProducerProperties>, ProvisioningProvider<ExtendedConsumerProperties<NatsConsumerProperties>, ExtendedProducerProperties<NatsProducerProperties>>>
	implements ExtendedPropertiesBinder<MessageChannel, NatsConsumerProperties, NatsProducerProperties> {

	/**
	 * Starts as an empty instance so the getters below have an object to delegate to even before
	 * the setter is called.
	 */
	private NatsExtendedBindingProperties extendedBindingProperties = new NatsExtendedBindingProperties();
	/**
	 * Static, so one strategy instance is shared by every binder instance and every consumer
	 * adapter they create; it is also what getErrorMessageStrategy returns.
	 */
	private static final NatsErrorMessageStrategy errorMessageStrategy = new NatsErrorMessageStrategy();
	private NatsCompositeHealthContributor binderHealthContributor;

	public NatsMessageChannelBinder(ProvisioningProvider<ExtendedConsumerProperties<NatsConsumerProperties>, ExtendedProducerProperties<NatsProducerProperties>> provisioningProvider, NatsCompositeHealthContributor binderHealthContributor) {
		// Passes null as the base binder's first constructor argument, the headers to embed, so
		// only the provisioning provider is configured here.
		super(null, provisioningProvider);
		this.binderHealthContributor = binderHealthContributor;
	}

	/**
	 * Prefixes the identity computed by the base binder with "nats-js-".
	 */
	@Override
	public String getBinderIdentity() { return "nats-js-" + super.getBinderIdentity();
	}

	@Override
	protected MessageHandler createProducerMessageHandler(ProducerDestination producerDestination, ExtendedProducerProperties<NatsProducerProperties> producerProperties, MessageChannel errorChannel) {
		NatsOutboundMessageHandler messageHandler = new NatsOutboundMessageHandler(producerDestination, producerProperties, errorChannel);
		// The health contributor is optional; without it the handler is still returned, but no
		// health indicator is registered for this binding.
		if(binderHealthContributor != null) {
			binderHealthContributor.getBindingsHealthContributor().addBindingContributor(producerProperties.getBindingName(), new NatsConnectionHealthIndicator(messageHandler));
		}
		return messageHandler;
	}

	@Override
	protected MessageProducer createConsumerEndpoint(ConsumerDestination consumerDestination, String group, ExtendedConsumerProperties<NatsConsumerProperties> properties) {
		NatsInboundChannelAdapter adapter = new NatsInboundChannelAdapter(consumerDestination, properties);
		// Registers the error channel for this destination and group with the base binder, and the
		// adapter is wired to that channel and the shared strategy before it is returned, so
		// inbound failures reach the binding's own error channel.
		ErrorInfrastructure errorInfrastructure = registerErrorInfrastructure(consumerDestination, group, properties);
		adapter.setErrorChannel(errorInfrastructure.getErrorChannel());
		adapter.setErrorMessageStrategy(errorMessageStrategy);
		// The adapter is built with new rather than by the container, so the bean factory is
		// handed over explicitly.
		adapter.setBeanFactory(getBeanFactory());
		if(binderHealthContributor != null) {
			binderHealthContributor.getBindingsHealthContributor().addBindingContributor(properties.getBindingName(), new NatsConnectionHealthIndicator(adapter));
		}
		return adapter;
	}

	/**
	 * Returns a new handler on each call, so every consumer binding's error channel gets its own
	 * handler instance.
	 */
	@Override
	protected MessageHandler getErrorMessageHandler(ConsumerDestination destination, String group, ExtendedConsumerProperties<NatsConsumerProperties> consumerProperties) {
		return new NatsErrorMessageHandler();
	}

	protected ErrorMessageStrategy getErrorMessageStrategy() {
		return errorMessageStrategy;
	}

	@Override
	public NatsConsumerProperties getExtendedConsumerProperties(String channelName) {
		return this.extendedBindingProperties.getExtendedConsumerProperties(channelName);
	}

	@Override
	public NatsProducerProperties getExtendedProducerProperties(String channelName) {
		return this.extendedBindingProperties.getExtendedProducerProperties(channelName);
	}

	@Override
	public String getDefaultsPrefix() {
		return this.extendedBindingProperties.getDefaultsPrefix();
	}

	@Override
	public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
		return this.extendedBindingProperties.getExtendedPropertiesEntryClass();
	}

	/**
	 * Called by the auto-configuration to swap the default instance for the one bound from
	 * application properties; the getters above read whichever instance is current.
	 */
	public void setExtendedBindingProperties(NatsExtendedBindingProperties extendedBindingProperties) {
		this.extendedBindingProperties = extendedBindingProperties;
	}
}
