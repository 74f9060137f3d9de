/*
 * Binds Spring Cloud Stream channels to Couchbase endpoints: producer bindings get an outbound
 * handler built from the Couchbase and sink configuration, and consumer bindings get an inbound
 * adapter built from the Couchbase and source configuration plus a push service. Each consumer
 * adapter is wired to the error channel that the base binder registers for its destination and
 * group. One static error-message strategy is shared by those adapters and the base class.
 * Per-channel consumer and producer properties are looked up through a replaceable
 * extended-binding-properties holder. The push service comes by setter rather than constructor, so
 * it must be set before any consumer binding is created.
 */
package com.dalroza.spring.cloud.stream.binders;

import com.dalroza.spring.cloud.stream.binders.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.CouchbaseConfig;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.SinkConfig;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.SourceConfig;
import com.dalroza.spring.cloud.stream.binders.inbound.SolaceCouchbaseInboundChannelAdapter;
import com.dalroza.spring.cloud.stream.binders.inbound.support.SolaceCouchbaseErrorMessageHandler;
import com.dalroza.spring.cloud.stream.binders.outbound.SolaceCouchbaseOutboundMessageHandler;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceCouchbaseConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceCouchbaseExtendedBindingProperties;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceCouchbaseProducerProperties;
import com.dalroza.spring.cloud.stream.binders.util.SolaceCouchbaseErrorMessageStrategy;

import org.springframework.cloud.stream.binder.AbstractMessageChannelBinder;
import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.binder.ExtendedPropertiesBinder;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.cloud.stream.provisioning.ProvisioningProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.integration.core.MessageProducer;
import org.springframework.integration.support.ErrorMessageStrategy;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;

/**
 * 绑定器
 */
public class SolaceCouchbaseMessageChannelBinder extends
        AbstractMessageChannelBinder<ExtendedConsumerProperties<SolaceCouchbaseConsumerProperties>, ExtendedProducerProperties<SolaceCouchbaseProducerProperties>, ProvisioningProvider<ExtendedConsumerProperties<SolaceCouchbaseConsumerProperties>, ExtendedProducerProperties<SolaceCouchbaseProducerProperties>>>
        implements
        ExtendedPropertiesBinder<MessageChannel, SolaceCouchbaseConsumerProperties, SolaceCouchbaseProducerProperties> {

    /**
     * Starts as a default instance, so extended-property lookups work before any setter call;
     * setExtendedBindingProperties replaces it as a whole.
     */
    private SolaceCouchbaseExtendedBindingProperties extendedBindingProperties = new SolaceCouchbaseExtendedBindingProperties();

    /**
     * Static, so one strategy instance is shared by every binder instance, every consumer adapter
     * created here, and the base class through getErrorMessageStrategy.
     */
    private static final SolaceCouchbaseErrorMessageStrategy errorMessageStrategy = new SolaceCouchbaseErrorMessageStrategy();

    /**
     * Not set by the constructor; each consumer adapter receives whatever value this holds at the
     * moment createConsumerEndpoint runs.
     */
    private ClientPushService pushService;

    /**
     * Package-private, and given to both producer handlers and consumer adapters.
     */
    CouchbaseConfig couchbaseConfig;

    /**
     * Used only when building consumer adapters.
     */
    SourceConfig sourceConfig;

    /**
     * Used only when building producer handlers.
     */
    SinkConfig sinkConfig;

    private ApplicationContext context;
    public void setPushService(ClientPushService pushService) {
        this.pushService = pushService;
    }

    public SolaceCouchbaseMessageChannelBinder(CouchbaseConfig couchbaseConfig, SourceConfig sourceConfig, SinkConfig sinkConfig,
                                               ProvisioningProvider<ExtendedConsumerProperties<SolaceCouchbaseConsumerProperties>, ExtendedProducerProperties<SolaceCouchbaseProducerProperties>> provisioningProvider,
                                               ApplicationContext context) {
        // Passes null as the base class's headers-to-embed argument, so no headers are named for
        // embedding.
        super(null, provisioningProvider);
        this.couchbaseConfig = couchbaseConfig;
        this.sourceConfig = sourceConfig;
        this.sinkConfig = sinkConfig;
        this.context = context;

    }

    /**
     * 创建 createProducerMessageHandler.
     */
    @Override
    protected MessageHandler createProducerMessageHandler(ProducerDestination destination, ExtendedProducerProperties<SolaceCouchbaseProducerProperties> properties,
                                                          MessageChannel errorChannel) {

        // The base class supplies errorChannel for this producer binding, and the handler receives
        // it directly along with the application context.
        return new SolaceCouchbaseOutboundMessageHandler(destination,couchbaseConfig, sinkConfig,properties,errorChannel,context);
    }

    @Override
    protected MessageProducer createConsumerEndpoint(ConsumerDestination destination, String group, ExtendedConsumerProperties<SolaceCouchbaseConsumerProperties> properties) {
        SolaceCouchbaseInboundChannelAdapter adapter = new SolaceCouchbaseInboundChannelAdapter(destination,pushService,couchbaseConfig,sourceConfig,context,properties);
        // Registers the error channel for this destination and group; the base class subscribes
        // the handler from getErrorMessageHandler to it, so failures the adapter reports reach
        // that handler.
        ErrorInfrastructure errorInfrastructure = registerErrorInfrastructure(destination, group, properties);
        adapter.setErrorChannel(errorInfrastructure.getErrorChannel());
        // Uses the same static strategy that getErrorMessageStrategy returns, so consumer-side and
        // base-class error messages come from one strategy.
        adapter.setErrorMessageStrategy(errorMessageStrategy);
        // The adapter is created with new rather than by the container, so it is given the
        // binder's bean factory explicitly before it is returned.
        adapter.setBeanFactory(this.getBeanFactory());
        return adapter;
    }

    @Override
    protected MessageHandler getErrorMessageHandler(ConsumerDestination destination, String group, ExtendedConsumerProperties<SolaceCouchbaseConsumerProperties> consumerProperties) {
        // A new handler is made for each consumer binding; it becomes the subscriber on the error
        // channel that createConsumerEndpoint registers.
        return new SolaceCouchbaseErrorMessageHandler();
    }

    protected ErrorMessageStrategy getErrorMessageStrategy() {
        return errorMessageStrategy;
    }

    /**
     * @param channelName the channel name for which to provide the default consumer
     *                    properties.
     * @return solace couchbase consumer properties.
     */
    @Override
    public SolaceCouchbaseConsumerProperties getExtendedConsumerProperties(String channelName) {
        // All four extended-property methods delegate to the current holder, so a later
        // setExtendedBindingProperties call changes what they return.
        return extendedBindingProperties.getExtendedConsumerProperties(channelName);
    }

    @Override
    public SolaceCouchbaseProducerProperties getExtendedProducerProperties(String channelName) {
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

    public void setExtendedBindingProperties(SolaceCouchbaseExtendedBindingProperties extendedBindingProperties) {
        this.extendedBindingProperties = extendedBindingProperties;
    }
}
