/*
 * Spring auto-configuration that builds a database-backed Solace message channel binder. Property
 * conditions decide whether a push service and a pull service are registered, and a provisioning
 * provider is built from whichever of them exist. The binder bean depends on that provider, so
 * Spring creates the pull service, when it is defined, before the binder. The binder then builds
 * its trigger runner from the pullService field. Both database services share a lazily injected
 * ClientPushService that is created from the Solace JCSMP factory.
 */
package com.dalroza.spring.cloud.stream.binders.config;

import com.dalroza.spring.cloud.stream.binders.SolaceDBMessageChannelBinder;
import com.dalroza.spring.cloud.stream.binders.db.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.PullConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.SpringAsync;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.DataPullingService;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.impl.JpaIndicatorPullingService;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.impl.JpaRangePullingService;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.impl.JpaTimestampPullingService;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.impl.SqlIndicatorPullingService;
import com.dalroza.spring.cloud.stream.binders.db.pull.task.SolaceDbPullTriggerRunner;
import com.dalroza.spring.cloud.stream.binders.db.push.config.PushConfig;
import com.dalroza.spring.cloud.stream.binders.db.push.service.SolaceService;
import com.dalroza.spring.cloud.stream.binders.health.SolaceDBCompositeHealthContributor;
import com.dalroza.spring.cloud.stream.binders.health.SolaceDBConnectionHealthIndicator;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBBinderProperties;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBExtendedBindingProperties;
import com.dalroza.spring.cloud.stream.binders.provisioning.SolaceDBProvisioningProvider;
import com.solacesystems.jcsmp.SpringJCSMPFactory;

import jakarta.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.binder.Binder;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

import reactor.util.annotation.Nullable;

/**
 * The whole configuration backs off when the context already holds any Binder bean, and it brings
 * in the async and health configurations alongside its own beans.
 */
@Configuration
@ConditionalOnMissingBean(Binder.class)
@EnableConfigurationProperties({PushConfig.class, PullConfig.class, SolaceDBExtendedBindingProperties.class, SolaceDBBinderProperties.class})
@Import({SpringAsync.class, SolaceDBBinderHealthConfiguration.class})
public class SolaceDBBinderAutoConfiguration {
    private PushConfig pushConfig;
    private PullConfig pullConfig;
    // These fields are filled as side effects of the bean methods below; the binder bean reads
    // dbPullService after the pull bean method has run.
    SolaceService dbPushService;
    DataPullingService dbPullService;
    SolaceDbPullTriggerRunner runner;
    // @Lazy injects a resolving proxy, which lets this field refer to the ClientPushService that
    // this same class declares further down without forcing it to exist while the configuration
    // object is being built.
    @Resource
    @Lazy
    ClientPushService pushService;
    @Resource
    StreamBridge streamBridge;
    @Resource
    private SpringJCSMPFactory solaceFactory;
    ApplicationContext context;
    // Defaults to an empty string when the property is absent; the value is handed unchanged to
    // every push and pull service constructor.
    @Value("${spring.config.additional-location:}")
    String additionalConfig;

    @Bean
    SolaceDBMessageChannelBinder SolaceDBMessageChannelBinder(SolaceDBExtendedBindingProperties extendedBindingProperties, @Nullable SolaceDBCompositeHealthContributor binderHealthContributor,
                                                              SolaceDBBinderProperties binderProperties, SolaceDBProvisioningProvider solaceDBProvisioningProvider) {
        // Health support is optional; when the composite contributor bean exists, a connection
        // indicator built from the binder properties is registered on it.
        if (binderHealthContributor != null) {
            binderHealthContributor.addConnectionComponent(new SolaceDBConnectionHealthIndicator(binderProperties));
        }
        // This overwrites the runner set by the pull bean method and wraps the dbPullService
        // field, which stays null when no pull bean was defined.
        runner = new SolaceDbPullTriggerRunner(dbPullService);
        SolaceDBMessageChannelBinder messageChannelBinder = new SolaceDBMessageChannelBinder(solaceDBProvisioningProvider, runner);
        messageChannelBinder.setExtendedBindingProperties(extendedBindingProperties);
        return messageChannelBinder;
    }

    // Registered only when the sink batch-mode property resolves to a non-empty value, whether
    // that value is true or false.
    @Bean
    @ConditionalOnExpression("'${solace-persistence.sink.jpaBatchMode:}' != ''") // true (batches) or false (row by row)
    public SolaceService dbPushService(ApplicationContext context, PushConfig pushConfig) {
        this.dbPushService = new SolaceService(context, pushService, additionalConfig, pushConfig);
        return this.dbPushService;
    }

    // Created only when the source sendBatchSize property is present.
    @Bean
    @ConditionalOnProperty(prefix = "solace-persistence.source", value = "sendBatchSize")
    public DataPullingService dbPullService(ApplicationContext context, PullConfig pullConfig) {
        // The strategy picks the implementation: timestamp gives the JPA timestamp service.
        // readingIndicator gives the SQL or the JPA indicator service, depending on the query
        // mode. Every other strategy falls through to the JPA range service.
        if (pullConfig.getStrategy() == PullConfig.PullingStrategy.timestamp) {
            this.dbPullService = new JpaTimestampPullingService(context, pushService, additionalConfig, pullConfig, streamBridge);
        } else if (pullConfig.getStrategy() == PullConfig.PullingStrategy.readingIndicator) {
            this.dbPullService = pullConfig.getDbQueryMode() == PullConfig.QueryMode.sql ? new SqlIndicatorPullingService(context, pushService, additionalConfig, pullConfig, streamBridge) : new JpaIndicatorPullingService(context, pushService, additionalConfig, pullConfig, streamBridge);
        } else {
            this.dbPullService = new JpaRangePullingService(context, pushService, additionalConfig, pullConfig, streamBridge);
        }
        this.runner = new SolaceDbPullTriggerRunner(dbPullService);
        return this.dbPullService;
    }

    @Bean
    @ConditionalOnMissingBean
    public SolaceDBProvisioningProvider databaseProvisioningProvider(@Nullable SolaceService dbPushService, @Nullable DataPullingService dbPullService) {
        // Either service argument may be null when its property condition failed, so the provider
        // can receive one, both or neither.
        return new SolaceDBProvisioningProvider(dbPushService, dbPullService, pushService);
    }

    @Bean
    public ClientPushService clientPushService() {
        // Wraps the injected JCSMP factory. This is the bean that the lazy pushService field
        // resolves to.
        return new ClientPushService(solaceFactory);
    }

}
