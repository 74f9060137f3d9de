/*
 * Connects Spring Cloud Stream bindings to OPC UA by building an outbound handler for each
 * producer binding and an inbound adapter for each consumer binding, handing both the same
 * OpcUaClient and client future given at construction. Consumer bindings also get per-destination
 * error infrastructure, an error handler from getErrorMessageHandler, and the one shared error
 * strategy. Per-channel extended settings are looked up in a replaceable
 * OPCUAExtendedBindingProperties holder.
 */
package com.dalroza.spring.cloud.stream.binder.opcua;

import com.dalroza.spring.cloud.stream.binder.opcua.inbound.OPCUAInboundChannelAdapter;
import com.dalroza.spring.cloud.stream.binder.opcua.inbound.support.OPCUAErrorMessageHandler;
import com.dalroza.spring.cloud.stream.binder.opcua.outbound.OPCUAOutboundMessageHandler;
import com.dalroza.spring.cloud.stream.binder.opcua.properties.OPCUAConsumerProperties;
import com.dalroza.spring.cloud.stream.binder.opcua.properties.OPCUAExtendedBindingProperties;
import com.dalroza.spring.cloud.stream.binder.opcua.properties.OPCUAProducerProperties;
import com.dalroza.spring.cloud.stream.binder.opcua.util.OPCUAErrorMessageStrategy;

import java.util.concurrent.CompletableFuture;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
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
 * We need to extend {@link AbstractMessageChannelBinder} and override methods to add our custom implementation
 */
public class OPCUAMessageChannelBinder extends AbstractMessageChannelBinder<ExtendedConsumerProperties<OPCUAConsumerProperties>, ExtendedProducerProperties<OPCUAProducerProperties>, ProvisioningProvider<ExtendedConsumerProperties<OPCUAConsumerProperties>,
        ExtendedProducerProperties<OPCUAProducerProperties>>> implements ExtendedPropertiesBinder<MessageChannel, OPCUAConsumerProperties, OPCUAProducerProperties> {
    /**
     * Static, so every binder instance and every consumer adapter shares one strategy object.
     */
    private static final OPCUAErrorMessageStrategy errorMessageStrategy = new OPCUAErrorMessageStrategy();
    /**
     * Starts as a fresh default instance; a later setExtendedBindingProperties call replaces it,
     * and channel lookups read whichever instance is current.
     */
    private OPCUAExtendedBindingProperties extendedBindingProperties = new OPCUAExtendedBindingProperties();

    private OpcUaClient opcUaClient;
    private CompletableFuture<OpcUaClient> future;

    /**
     * Passing null as the superclass's headers-to-embed argument means no headers are embedded
     * into payloads.
     */
    public OPCUAMessageChannelBinder(ProvisioningProvider<ExtendedConsumerProperties<OPCUAConsumerProperties>, ExtendedProducerProperties<OPCUAProducerProperties>> provisioningProvider, OpcUaClient opcUaClient, CompletableFuture<OpcUaClient> future) {
        super(null, provisioningProvider);
        this.opcUaClient = opcUaClient;
        this.future = future;
    }

    /**
     * With this constructor the client and future stay null, and every handler and adapter built
     * later receives those nulls.
     */
    public OPCUAMessageChannelBinder(ProvisioningProvider<ExtendedConsumerProperties<OPCUAConsumerProperties>, ExtendedProducerProperties<OPCUAProducerProperties>> provisioningProvider) {
        super(null, provisioningProvider);
    }

    @Override
    public String getBinderIdentity() {
        // Keeps the framework's identity and prefixes it, so an identity "X" becomes "opcua-X".
        return "opcua-" + super.getBinderIdentity();
    }

    @Override
    protected MessageHandler createProducerMessageHandler(ProducerDestination producerDestination, ExtendedProducerProperties<OPCUAProducerProperties> producerProperties, MessageChannel errorChannel) {
        return new OPCUAOutboundMessageHandler(producerDestination, producerProperties, errorChannel, opcUaClient, future);
    }

    @Override
    protected MessageProducer createConsumerEndpoint(ConsumerDestination consumerDestination, String group, ExtendedConsumerProperties<OPCUAConsumerProperties> properties) {
        // The adapter gets the shared client and future; the steps below configure it before it is
        // returned.
        OPCUAInboundChannelAdapter adapter = new OPCUAInboundChannelAdapter(consumerDestination, properties, opcUaClient, future);
        // Registering here makes the framework create the error channel for this destination and
        // group and subscribe the handler from getErrorMessageHandler to it.
        ErrorInfrastructure errorInfrastructure = registerErrorInfrastructure(consumerDestination, group, properties);
        adapter.setErrorChannel(errorInfrastructure.getErrorChannel());
        adapter.setErrorMessageStrategy(errorMessageStrategy);
        // The bean factory is set before returning so the adapter is ready when the framework
        // initializes it.
        adapter.setBeanFactory(getBeanFactory());
        return adapter;
    }

    @Override
    protected MessageHandler getErrorMessageHandler(ConsumerDestination destination, String group, ExtendedConsumerProperties<OPCUAConsumerProperties> consumerProperties) {
        // A new handler is built for each consumer binding's error infrastructure; the
        // destination, group and properties are not used.
        return new OPCUAErrorMessageHandler();
    }

    /**
     * Returns the same static instance the consumer adapters use, so error messages from both
     * paths are built one way.
     */
    protected ErrorMessageStrategy getErrorMessageStrategy() {
        return errorMessageStrategy;
    }

    @Override
    public OPCUAConsumerProperties getExtendedConsumerProperties(String channelName) {
        // Delegates to the current holder, so its contents at lookup time decide the result.
        return extendedBindingProperties.getExtendedConsumerProperties(channelName);
    }

    @Override
    public OPCUAProducerProperties getExtendedProducerProperties(String channelName) {
        return extendedBindingProperties.getExtendedProducerProperties(channelName);
    }

    public String getDefaultsPrefix() {
        return extendedBindingProperties.getDefaultsPrefix();
    }

    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        return extendedBindingProperties.getExtendedPropertiesEntryClass();
    }

    /**
     * Call this before bindings are created so their property lookups see the new holder.
     */
    public void setExtendedBindingProperties(OPCUAExtendedBindingProperties extendedBindingProperties) {
        this.extendedBindingProperties = extendedBindingProperties;
    }
}
