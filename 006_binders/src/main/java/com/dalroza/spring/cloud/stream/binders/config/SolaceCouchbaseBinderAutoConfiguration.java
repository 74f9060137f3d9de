/*
 * Builds the Solace–Couchbase channel binder and a ClientPushService as beans, and does so only
 * when no other Binder bean exists. It binds the extended binding, binder, Couchbase, source and
 * sink property classes so they can be injected into the binder factory method. The binder is
 * constructed from those settings, a new provisioning provider and the application context. It
 * then gets the push service and the extended binding properties. The imported health
 * configuration may supply a composite contributor, which gets a connection indicator before the
 * binder is built.
 */
package com.dalroza.spring.cloud.stream.binders.config;

import com.dalroza.spring.cloud.stream.binders.SolaceCouchbaseMessageChannelBinder;
import com.dalroza.spring.cloud.stream.binders.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.CouchbaseConfig;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.SinkConfig;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.SourceConfig;
import com.dalroza.spring.cloud.stream.binders.health.SolaceCouchbaseCompositeHealthContributor;
import com.dalroza.spring.cloud.stream.binders.health.SolaceCouchbaseConnectionHealthIndicator;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceCouchbaseBinderProperties;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceCouchbaseExtendedBindingProperties;
import com.dalroza.spring.cloud.stream.binders.provisioning.SolaceCouchbaseProvisioningProvider;
import com.solacesystems.jcsmp.SpringJCSMPFactory;

import jakarta.annotation.Resource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.binder.Binder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;
import org.springframework.lang.Nullable;

@Configuration
@ConditionalOnMissingBean(Binder.class)
@EnableConfigurationProperties({SolaceCouchbaseExtendedBindingProperties.class, SolaceCouchbaseBinderProperties.class,
        CouchbaseConfig.class, SinkConfig.class, SourceConfig.class})
@Import(SolaceCouchbaseBinderHealthConfiguration.class)
public class SolaceCouchbaseBinderAutoConfiguration {

    // @Lazy injects a resolving proxy, so the ClientPushService defined by this same class can be
    // wired in before that bean has been created.
    @Resource
    @Lazy
    ClientPushService pushService;

    @Resource
    @Lazy
    ApplicationContext context;

    // clientPushService() hands this proxy to the service, so the real JCSMP factory bean is
    // looked up only on first use.
    @Resource
    @Lazy
    private SpringJCSMPFactory solaceFactory;

    @Bean
    SolaceCouchbaseMessageChannelBinder SolaceCouchbaseMessageChannelBinder(
            SolaceCouchbaseExtendedBindingProperties extendedBindingProperties,
            @Nullable SolaceCouchbaseCompositeHealthContributor binderHealthContributor,
            SolaceCouchbaseBinderProperties binderProperties,
            CouchbaseConfig couchbaseConfig, SourceConfig sourceConfig,
            SinkConfig sinkConfig) {

        // The contributor is optional: if it is absent from the context, the binder is still
        // built, just without a connection health indicator.
        if (binderHealthContributor != null) {
            binderHealthContributor.addConnectionComponent(new SolaceCouchbaseConnectionHealthIndicator());
        }

        SolaceCouchbaseMessageChannelBinder messageChannelBinder = new SolaceCouchbaseMessageChannelBinder(couchbaseConfig,sourceConfig,sinkConfig,
                new SolaceCouchbaseProvisioningProvider(),context);

        // Set after construction; what is passed is the lazy proxy, which resolves to the bean
        // from clientPushService().
        messageChannelBinder.setPushService(pushService);
        messageChannelBinder
                .setExtendedBindingProperties(extendedBindingProperties);
        return messageChannelBinder;
    }

    @Bean
    public ClientPushService clientPushService() {
        // Each call of this method runs within this configuration, so the binder and the rest of
        // the context share this single instance.
        return new ClientPushService(solaceFactory);
    }
}
