/*
 * Builds a Spring Cloud Stream binder that turns producer bindings into OggOutboundMessageHandler
 * instances and consumer bindings into OggInboundChannelAdapter instances. Each consumer endpoint
 * gets the shared error strategy, an error channel registered for its destination and group, the
 * injected ClientPushService and the binder-wide start position. setPushService and
 * setExtendedBindingProperties therefore have to run before any binding is created, or endpoints
 * get null or default values. Lookups of extended consumer and producer properties, the defaults
 * prefix and the entry class are all passed to the extended binding properties holder.
 */
package com.dalroza.spring.cloud.stream.binders;

import com.dalroza.spring.cloud.stream.binders.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.inbound.OggInboundChannelAdapter;
import com.dalroza.spring.cloud.stream.binders.outbound.OggOutboundMessageHandler;
import com.dalroza.spring.cloud.stream.binders.properties.OggConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.properties.OggExtendedBindingProperties;
import com.dalroza.spring.cloud.stream.binders.properties.OggProducerProperties;
import com.dalroza.spring.cloud.stream.binders.util.OggErrorMessageStrategy;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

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

public class OggMessageChannelBinder extends
		AbstractMessageChannelBinder<ExtendedConsumerProperties<OggConsumerProperties>, ExtendedProducerProperties<OggProducerProperties>, ProvisioningProvider<ExtendedConsumerProperties<OggConsumerProperties>, ExtendedProducerProperties<OggProducerProperties>>>
		implements
		ExtendedPropertiesBinder<MessageChannel, OggConsumerProperties, OggProducerProperties> {

	/**
	 * Starts as an empty holder so the property getters work before setExtendedBindingProperties
	 * replaces it. A replacement affects only endpoints created after it.
	 */
	private OggExtendedBindingProperties extendedBindingProperties = new OggExtendedBindingProperties();

	/**
	 * Static, so every binder instance and every consumer endpoint share this one strategy.
	 * getErrorMessageStrategy returns the same object.
	 */
	private static final OggErrorMessageStrategy errorMessageStrategy = new OggErrorMessageStrategy();

	private ClientPushService pushService;

	/**
	 * Holds only the most recently created consumer endpoint, because each createConsumerEndpoint
	 * call overwrites it.
	 */
	private OggInboundChannelAdapter inboundChannelAdapter;

	public void setPushService(ClientPushService pushService) {
		this.pushService = pushService;
	}

	public OggMessageChannelBinder(ProvisioningProvider<ExtendedConsumerProperties<OggConsumerProperties>, ExtendedProducerProperties<OggProducerProperties>> provisioningProvider) {
		// Passes null as the base class's first argument and leaves destination provisioning to
		// the given provider.
		super(null, provisioningProvider);
	}

	@Override
	public String getBinderIdentity() {
		// Prefixes the base identity with "Ogg-", so "x" becomes "Ogg-x".
		return "Ogg-" + super.getBinderIdentity();
	}

	@Override
	protected MessageHandler createProducerMessageHandler(ProducerDestination producerDestination, ExtendedProducerProperties<OggProducerProperties> producerProperties, MessageChannel errorChannel) {
		// Only the destination and error channel reach the handler. The producer properties are
		// not used here.
		return new OggOutboundMessageHandler(producerDestination, errorChannel);
	}

	@Override
	protected MessageProducer createConsumerEndpoint(ConsumerDestination consumerDestination, String group, ExtendedConsumerProperties<OggConsumerProperties> properties) {
		OggInboundChannelAdapter adapter = new OggInboundChannelAdapter(properties);
		// Registers error infrastructure for this destination and group before the adapter is
		// returned, so the adapter has an error channel from its first message.
		ErrorInfrastructure errorInfrastructure = registerErrorInfrastructure(consumerDestination, group, properties);
		adapter.setErrorChannel(errorInfrastructure.getErrorChannel());
		adapter.setErrorMessageStrategy(errorMessageStrategy);
		adapter.setPushService(pushService);
		// The start position comes from the binder-wide extended properties rather than from this
		// binding's properties. Every consumer binding therefore receives the same value.
		adapter.setStartPos(extendedBindingProperties.getStartPos());
		inboundChannelAdapter = adapter;
		// Gives the adapter the binder's bean factory, because the adapter is built with new here
		// and not by the container.
		adapter.setBeanFactory(getBeanFactory());
		return adapter;
	}

	public boolean isRunning(){
		// Reports the last created consumer endpoint. Before any consumer binding exists, the
		// field is null and this throws NullPointerException.
		return inboundChannelAdapter.isRunning();
	}

	@Override
	protected ErrorMessageStrategy getErrorMessageStrategy() {
		return errorMessageStrategy;
	}

	@Override
	public OggConsumerProperties getExtendedConsumerProperties(String channelName) {
		return extendedBindingProperties.getExtendedConsumerProperties(channelName);
	}

	@Override
	public OggProducerProperties getExtendedProducerProperties(String channelName) {
		return extendedBindingProperties.getExtendedProducerProperties(channelName);
	}

	@Override
	public String getDefaultsPrefix() {
		return extendedBindingProperties.getDefaultsPrefix();
	}

	@Override
	public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
		return extendedBindingProperties.getExtendedPropertiesEntryClass();
	}

	@SuppressFBWarnings(value = "EI_EXPOSE_REP2")
	public void setExtendedBindingProperties(OggExtendedBindingProperties extendedBindingProperties) {
		this.extendedBindingProperties = extendedBindingProperties;
	}
}
