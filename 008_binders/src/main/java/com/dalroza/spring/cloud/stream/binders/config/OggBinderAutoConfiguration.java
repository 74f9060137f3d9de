/*
 * Wires the solace-ogg binder. It enables its binding and binder properties, builds the push
 * service from the Solace session factory, and passes the extended binding properties and that
 * service to the binder.
 */
package com.dalroza.spring.cloud.stream.binders.config;

import com.dalroza.spring.cloud.stream.binders.OggMessageChannelBinder;
import com.dalroza.spring.cloud.stream.binders.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.properties.OggBinderProperties;
import com.dalroza.spring.cloud.stream.binders.properties.OggExtendedBindingProperties;
import com.dalroza.spring.cloud.stream.binders.provisioning.OggProvisioningProvider;
import com.solacesystems.jcsmp.SpringJCSMPFactory;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The solace-ogg binder (META-INF/spring.binders). */
@Configuration
@EnableConfigurationProperties({OggExtendedBindingProperties.class, OggBinderProperties.class})
public class OggBinderAutoConfiguration {

    @Bean
    public ClientPushService clientPushService(SpringJCSMPFactory solaceFactory) {
        return new ClientPushService(solaceFactory);
    }

    @Bean
    public OggMessageChannelBinder oggMessageChannelBinder(OggExtendedBindingProperties extendedBindingProperties,
            ClientPushService clientPushService) {
        // The provisioning provider creates nothing on the broker; it only wraps destination
        // names.
        OggMessageChannelBinder binder = new OggMessageChannelBinder(new OggProvisioningProvider());
        binder.setExtendedBindingProperties(extendedBindingProperties);
        // The binder gets the same ClientPushService bean this configuration exposes, so beans
        // that inject it share one instance.
        binder.setPushService(clientPushService);
        return binder;
    }
}
