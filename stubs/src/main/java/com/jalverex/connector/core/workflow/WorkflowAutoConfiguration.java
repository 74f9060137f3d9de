/*
 * Stand-in for the connector framework (com.jalverex.connector.core): its workflows, written from this project's callers.
 */
package com.jalverex.connector.core.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.health.contributor.CompositeHealthContributor;
import org.springframework.boot.health.contributor.HealthContributor;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;

import com.jalverex.connector.core.io.health.BindingHealthAccessor;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilitiesFactory;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilitiesFactory;

/** Registers workflow N for each binding input-N, the capabilities of the solace binder, and the health of the bindings. */
@AutoConfiguration
public class WorkflowAutoConfiguration {

    @Bean
    static BeanDefinitionRegistryPostProcessor connectorWorkflowRegistrar() {
        return new WorkflowRegistrar();
    }

    static class WorkflowRegistrar implements BeanDefinitionRegistryPostProcessor, EnvironmentAware {
        private ConfigurableEnvironment environment;

        @Override
        public void setEnvironment(Environment environment) {
            this.environment = (ConfigurableEnvironment) environment;
        }

        @Override
        public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
            for (Integer n : WorkflowEnvironmentPostProcessor.workflows(environment)) {
                RootBeanDefinition definition = new RootBeanDefinition(Workflow.class);
                definition.setInstanceSupplier(() -> new Workflow(n, (BeanFactory) registry));
                registry.registerBeanDefinition("workflow" + n, definition);
            }
        }
    }

    @Bean
    ConsumerBindingCapabilitiesFactory solaceConsumerBindingCapabilitiesFactory() {
        return new ConsumerBindingCapabilitiesFactory() {
            @Override
            public String getBinderType() {
                return "solace";
            }

            @Override
            public ConsumerBindingCapabilities create(ConsumerProperties properties) {
                return new ConsumerBindingCapabilities() {
                    @Override
                    public String getBindingName() {
                        return properties.getBindingName();
                    }

                    @Override
                    public ConsumerAckMode getAcknowledgmentMode() {
                        return ConsumerAckMode.CLIENT_ACK_BY_CALLBACK_HEADER;
                    }
                };
            }
        };
    }

    @Bean
    ProducerBindingCapabilitiesFactory solaceProducerBindingCapabilitiesFactory() {
        return new ProducerBindingCapabilitiesFactory() {
            @Override
            public String getBinderType() {
                return "solace";
            }

            @Override
            public ProducerBindingCapabilities create(ProducerProperties properties) {
                return new ProducerBindingCapabilities() {
                    @Override
                    public String getBindingName() {
                        return properties.getBindingName();
                    }

                    @Override
                    public ProducerAckMode getAcknowledgmentMode() {
                        return ProducerAckMode.ASYNC_BY_CALLBACK_HEADER;
                    }
                };
            }
        };
    }

    /** Health of each binding whose binder type has a BindingHealthAccessor, read from the binder's contributor under "binders". */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(name = "org.springframework.boot.health.actuate.endpoint.HealthEndpoint")
    static class WorkflowHealthConfiguration {

        @Bean
        CompositeHealthContributor workflowBindingsHealthContributor(ObjectProvider<BindingHealthAccessor> accessors,
                BindingServiceProperties bindings, BeanFactory beanFactory) {
            return new CompositeHealthContributor() {
                private Map<String, HealthContributor> contributors() {
                    Map<String, HealthContributor> contributors = new LinkedHashMap<>();
                    CompositeHealthContributor binders = beanFactory.getBean("bindersHealthContributor", CompositeHealthContributor.class);
                    for (String binding : bindings.getBindings().keySet()) {
                        String type = Workflow.binderType(bindings, binding);
                        String binder = bindings.getBinder(binding) != null ? bindings.getBinder(binding) : bindings.getDefaultBinder();
                        accessors.orderedStream().filter(a -> a.getBinderType().equals(type)).findFirst().ifPresent(accessor -> {
                            HealthContributor binderHealth = binder == null ? null : binders.getContributor(binder);
                            if (binderHealth != null) {
                                contributors.put(binding, (org.springframework.boot.health.contributor.HealthIndicator)
                                        () -> accessor.getBindingHealth(binding, binderHealth));
                            }
                        });
                    }
                    return contributors;
                }

                @Override
                public HealthContributor getContributor(String name) {
                    return contributors().get(name);
                }

                @Override
                public java.util.stream.Stream<Entry> stream() {
                    return contributors().entrySet().stream().map(e -> new Entry(e.getKey(), e.getValue()));
                }
            };
        }
    }
}
