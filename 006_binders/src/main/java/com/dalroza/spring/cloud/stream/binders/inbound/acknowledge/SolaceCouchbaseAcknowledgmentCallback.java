/*
 * Records the outcome of one inbound message and routes it to one of two callbacks. ACCEPT runs
 * the success consumer. REJECT and REQUEUE log the source message, then run the failure consumer.
 * Once acknowledge has run, the flag stays set, so later calls only log and return. The auto-ack
 * flag is a separate switch: it starts true and is turned off only by noAutoAck.
 */
package com.dalroza.spring.cloud.stream.binders.inbound.acknowledge;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.acks.AcknowledgmentCallback;

public class SolaceCouchbaseAcknowledgmentCallback implements AcknowledgmentCallback {
    private final Object sourceMessage;
    private boolean acknowledged = false;
    private boolean autoAckEnabled = true;
    private static final Logger LOGGER = LoggerFactory.getLogger(SolaceCouchbaseAcknowledgmentCallback.class);
    Consumer<Status> doOnSuccess = null;
    Consumer<Status> doOnFail = null;
    public SolaceCouchbaseAcknowledgmentCallback(Object sourceMessage, Consumer<Status> doOnSuccess, Consumer<Status> doOnFail) {
        this.sourceMessage = sourceMessage;
        this.doOnSuccess = doOnSuccess;
        this.doOnFail = doOnFail;
    }

    @Override
    public void acknowledge(Status status) {
        // A second acknowledge, such as REQUEUE after ACCEPT, is ignored, so neither callback runs
        // twice for one message.
        if (this.acknowledged) {
            LOGGER.debug("Message is already acknowledged");
            return;
        }

        switch (status) {
            case ACCEPT: {
                this.doOnSuccess.accept(status);
                break;
            }
            case REJECT:
            case REQUEUE:{
                // 处理失败的回调
                LOGGER.debug("Failed on message payload {}", sourceMessage);
                this.doOnFail.accept(status);
                break;
            }
            default: {
                break;
            }
        }

        // This is set even for a status that falls to the default branch, so that status still
        // ends any further acknowledgment.
        this.acknowledged = true;
    }

    @Override
    public boolean isAcknowledged() {
        return this.acknowledged;
    }

    @Override
    public void noAutoAck() {
        this.autoAckEnabled = false;
    }

    @Override
    public boolean isAutoAck() {
        return this.autoAckEnabled;
    }
}
