/*
 * Stand-in for the connector framework (com.jalverex.connector.core): its workflows, written from this project's callers.
 */
package com.jalverex.connector.core.workflow;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.binder.ProducerProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;

import com.jalverex.connector.core.function.MapHeadersFunctions.BinderAwareHeaderMapper;
import com.jalverex.connector.core.function.MapPayloadsFunctions.BinderAwarePayloadMapper;
import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ConsumerBindingCapabilitiesFactory;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilities;
import com.jalverex.connector.core.io.provider.ProducerBindingCapabilitiesFactory;

/**
 * Workflow N: maps each message of binding input-N with the header and payload mappers that support the two
 * binder types, and returns it for output-N. When the input binding acknowledges by callback header and the
 * output binding reports by callback header, the input message is accepted once the output published it and
 * rejected when it could not.
 */
public class Workflow implements Function<Message<?>, Message<?>> {
    public static final String PUBLISH_ACK_CALLBACK_HEADER = "solace_connector_scst_publishAcknowledgmentCallback";
    private static final Logger log = LoggerFactory.getLogger(Workflow.class);

    private final String input;
    private final String output;
    private final BeanFactory beanFactory;
    private volatile Plan plan;

    public Workflow(int number, BeanFactory beanFactory) {
        this.input = "input-" + number;
        this.output = "output-" + number;
        this.beanFactory = beanFactory;
    }

    /** What the workflow does, worked out at its first message, once every bean exists. */
    private record Plan(List<BinderAwareHeaderMapper> headerMappers, BinderAwarePayloadMapper payloadMapper, boolean deferAck) {
    }

    private Plan plan() {
        if (plan == null) {
            BindingServiceProperties bindings = beanFactory.getBean(BindingServiceProperties.class);
            Set<String> inputTypes = Set.of(binderType(bindings, input));
            Set<String> outputTypes = Set.of(binderType(bindings, output));
            List<BinderAwareHeaderMapper> headerMappers = beanFactory.getBeanProvider(BinderAwareHeaderMapper.class).orderedStream()
                    .filter(m -> m.supports(inputTypes, outputTypes)).toList();
            BinderAwarePayloadMapper payloadMapper = beanFactory.getBeanProvider(BinderAwarePayloadMapper.class).orderedStream()
                    .filter(m -> m.supports(inputTypes, outputTypes)).findFirst().orElse(null);
            ConsumerProperties consumer = bindings.getConsumerProperties(input);
            consumer.populateBindingName(input);
            ProducerProperties producer = bindings.getProducerProperties(output);
            producer.populateBindingName(output);
            boolean clientAck = beanFactory.getBeanProvider(ConsumerBindingCapabilitiesFactory.class).orderedStream()
                    .filter(f -> inputTypes.contains(f.getBinderType()))
                    .anyMatch(f -> f.create(consumer).getAcknowledgmentMode() == ConsumerBindingCapabilities.ConsumerAckMode.CLIENT_ACK_BY_CALLBACK_HEADER);
            boolean asyncPublish = beanFactory.getBeanProvider(ProducerBindingCapabilitiesFactory.class).orderedStream()
                    .filter(f -> outputTypes.contains(f.getBinderType()))
                    .anyMatch(f -> f.create(producer).getAcknowledgmentMode() == ProducerBindingCapabilities.ProducerAckMode.ASYNC_BY_CALLBACK_HEADER);
            plan = new Plan(headerMappers, payloadMapper, clientAck && asyncPublish);
            log.info("Workflow {} ({}) -> {} ({}): header mappers {}, payload mapper {}, acknowledged after publish: {}",
                    input, inputTypes, output, outputTypes, headerMappers, payloadMapper, plan.deferAck());
        }
        return plan;
    }

    /** @return the type of the binder of a binding: its binder's configured type, or the binder's name */
    static String binderType(BindingServiceProperties bindings, String binding) {
        String binder = bindings.getBinder(binding);
        if (binder == null) {
            binder = bindings.getDefaultBinder();
        }
        if (binder != null && bindings.getBinders().containsKey(binder) && bindings.getBinders().get(binder).getType() != null) {
            return bindings.getBinders().get(binder).getType();
        }
        return binder;
    }

    @Override
    public Message<?> apply(Message<?> message) {
        Plan plan = plan();
        Object payload = plan.payloadMapper() == null ? message.getPayload() : plan.payloadMapper().mapping(message);
        MessageBuilder<?> out = MessageBuilder.withPayload(payload);
        if (plan.headerMappers().isEmpty()) {
            out.copyHeaders(message.getHeaders());
        } else {
            for (BinderAwareHeaderMapper mapper : plan.headerMappers()) {
                out.copyHeaders(mapper.mapping(message.getHeaders()));
            }
        }
        out.removeHeaders(MessageHeaders.ID, MessageHeaders.TIMESTAMP, IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK);
        AcknowledgmentCallback ack = message.getHeaders().get(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, AcknowledgmentCallback.class);
        if (plan.deferAck() && ack != null) {
            ack.noAutoAck();
            out.setHeader(PUBLISH_ACK_CALLBACK_HEADER, new PublishAcknowledgmentCallback() {
                @Override
                public void onPublishSuccess() {
                    ack.acknowledge(AcknowledgmentCallback.Status.ACCEPT);
                }

                @Override
                public void onPublishFailure(Throwable cause) {
                    log.warn("Workflow {} -> {}: publish failed, input message rejected: {}", input, output, cause.toString());
                    ack.acknowledge(AcknowledgmentCallback.Status.REJECT);
                }
            });
        }
        return out.build();
    }
}
