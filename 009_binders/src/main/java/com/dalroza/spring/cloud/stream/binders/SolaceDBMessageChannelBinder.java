/*
 * Connects Spring Cloud Stream bindings to the DB-side inbound and outbound components. The
 * superclass calls the two create methods after provisioning has produced a destination, and this
 * class builds and wires the endpoint objects. Consumer endpoints are inbound adapters that share
 * one error message strategy and the single pull trigger runner held here. Producer endpoints are
 * outbound handlers. Per-channel extended settings and the defaults prefix are read from the
 * extended binding properties object, which the setter can replace.
 */
package com.dalroza.spring.cloud.stream.binders;

import com.dalroza.spring.cloud.stream.binders.db.pull.task.SolaceDbPullTriggerRunner;
import com.dalroza.spring.cloud.stream.binders.inbound.SolaceDBInboundChannelAdapter;
import com.dalroza.spring.cloud.stream.binders.outbound.SolaceDBOutboundMessageHandler;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBExtendedBindingProperties;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBProducerProperties;
import com.dalroza.spring.cloud.stream.binders.util.SolaceDBErrorMessageStrategy;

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

public class SolaceDBMessageChannelBinder extends AbstractMessageChannelBinder<ExtendedConsumerProperties<SolaceDBConsumerProperties>,
    ExtendedProducerProperties<SolaceDBProducerProperties>, ProvisioningProvider<ExtendedConsumerProperties<SolaceDBConsumerProperties>, ExtendedProducerProperties<SolaceDBProducerProperties>>>
    implements ExtendedPropertiesBinder<MessageChannel, SolaceDBConsumerProperties, SolaceDBProducerProperties> {

    /**
     * Starts as an empty default so the lookup methods work even if the setter is never called;
     * after a replacement, every later lookup reads the new object.
     */
    private SolaceDBExtendedBindingProperties extendedBindingProperties = new SolaceDBExtendedBindingProperties();

    /**
     * Static, so every binder instance and every consumer adapter share one instance.
     * getErrorMessageStrategy returns this same object, so error messages built by the superclass
     * and by the adapters are consistent.
     */
    private static final SolaceDBErrorMessageStrategy errorMessageStrategy = new SolaceDBErrorMessageStrategy();

    /**
     * Taken from the constructor and handed to each consumer adapter, so all consumer bindings of
     * this binder use one runner.
     */
    SolaceDbPullTriggerRunner runner;

    public SolaceDBMessageChannelBinder(ProvisioningProvider<ExtendedConsumerProperties<SolaceDBConsumerProperties>, ExtendedProducerProperties<SolaceDBProducerProperties>> provisioningProvider, SolaceDbPullTriggerRunner runner) {
        super(null, provisioningProvider);
        this.runner = runner;
    }

    @Override
    protected MessageHandler createProducerMessageHandler(ProducerDestination producerDestination, ExtendedProducerProperties<SolaceDBProducerProperties> producerProperties, MessageChannel errorChannel) {
        // The superclass supplies the error channel for each producer binding.
        return new SolaceDBOutboundMessageHandler(producerDestination, producerProperties, errorChannel);
    }

    @Override
    protected MessageProducer createConsumerEndpoint(ConsumerDestination consumerDestination, String group, ExtendedConsumerProperties<SolaceDBConsumerProperties> properties) {
        SolaceDBInboundChannelAdapter adapter = new SolaceDBInboundChannelAdapter(consumerDestination, properties);
        // Registers the error channel infrastructure for this destination and group through the
        // superclass, so failures raised by the adapter reach that binding's error channel.
        ErrorInfrastructure errorInfrastructure = registerErrorInfrastructure(consumerDestination, group, properties);
        adapter.setErrorChannel(errorInfrastructure.getErrorChannel());
        adapter.setErrorMessageStrategy(errorMessageStrategy);
        adapter.setBeanFactory(getBeanFactory());
        // All setters run before the adapter is returned, so it is fully wired when the superclass
        // takes it.
        adapter.setRunner(runner);
        return adapter;
    }

    @Override
    protected ErrorMessageStrategy getErrorMessageStrategy() {
        return errorMessageStrategy;
    }

    @Override
    public SolaceDBConsumerProperties getExtendedConsumerProperties(String channelName) {
        // Delegates to the current extended binding properties, as do getDefaultsPrefix and
        // getExtendedPropertiesEntryClass below.
        return extendedBindingProperties.getExtendedConsumerProperties(channelName);
    }

    @Override
    public SolaceDBProducerProperties getExtendedProducerProperties(String channelName) {
        return extendedBindingProperties.getExtendedProducerProperties(channelName);
    }

    @Override
    public String getDefaultsPrefix() {
        return this.extendedBindingProperties.getDefaultsPrefix();
    }

    @Override
    public Class<? extends BinderSpecificPropertiesProvider> getExtendedPropertiesEntryClass() {
        return this.extendedBindingProperties.getExtendedPropertiesEntryClass();
    }

    public void setExtendedBindingProperties(SolaceDBExtendedBindingProperties extendedBindingProperties) {
        this.extendedBindingProperties = extendedBindingProperties;
    }
}
