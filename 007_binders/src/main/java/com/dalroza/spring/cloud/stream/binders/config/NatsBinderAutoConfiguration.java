/*
 * Registers the NATS binder as a bean only when the context holds no other Binder bean, pulls in
 * the health configuration, and enables binding of the extended binding and binder property
 * classes. The binder is given a new provisioning provider and the optional health contributor,
 * and its extended properties are then replaced with the bound instance.
 */
package com.dalroza.spring.cloud.stream.binders.config;

import com.dalroza.spring.cloud.stream.binders.NatsMessageChannelBinder;
import com.dalroza.spring.cloud.stream.binders.health.NatsCompositeHealthContributor;
import com.dalroza.spring.cloud.stream.binders.properties.NatsBinderProperties;
import com.dalroza.spring.cloud.stream.binders.properties.NatsExtendedBindingProperties;
import com.dalroza.spring.cloud.stream.binders.provisioning.NatsProvisioningProvider;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.binder.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.lang.Nullable;

/**
 * This class is used by Spring Cloud stream to activate Nats binder auto configurations
 */
@Configuration
@ConditionalOnMissingBean(Binder.class)
@Import(NatsBinderHealthConfiguration.class)
@EnableConfigurationProperties({ NatsExtendedBindingProperties.class, NatsBinderProperties.class })
public class NatsBinderAutoConfiguration {

    // The health contributor is marked nullable so the binder bean is still created when no such
    // bean exists; the binder then skips health registration.
    @Bean
    NatsMessageChannelBinder NatsMessageChannelBinder(NatsExtendedBindingProperties extendedBindingProperties, @Nullable NatsCompositeHealthContributor binderHealthContributor, NatsBinderProperties binderProperties) {
        NatsMessageChannelBinder messageChannelBinder = new NatsMessageChannelBinder(new NatsProvisioningProvider(), binderHealthContributor);
        // Must run after construction because the binder constructor takes no properties; without
        // it the binder keeps its own empty property instance.
        messageChannelBinder.setExtendedBindingProperties(extendedBindingProperties);
        return messageChannelBinder;
    }
}
