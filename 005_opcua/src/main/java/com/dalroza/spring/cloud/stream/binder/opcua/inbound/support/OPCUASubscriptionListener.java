package com.dalroza.spring.cloud.stream.binder.opcua.inbound.support;

import java.util.function.Consumer;

import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscriptionManager;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands the status to the adapter when a subscription could not be transferred to a new session, so that it subscribes again. */
public class OPCUASubscriptionListener implements UaSubscriptionManager.SubscriptionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(OPCUASubscriptionListener.class);
    private final Consumer<StatusCode> onTransferFailed;

    public OPCUASubscriptionListener(Consumer<StatusCode> onTransferFailed) {
        this.onTransferFailed = onTransferFailed;
    }

    @Override
    public void onSubscriptionTransferFailed(UaSubscription subscription, StatusCode statusCode) {
        LOGGER.warn("Subscription {} could not be transferred ({}), subscribing again", subscription.getSubscriptionId(), statusCode);
        onTransferFailed.accept(statusCode);
    }
}
