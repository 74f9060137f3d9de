/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.ReplicationGroupMessageId;
import com.solacesystems.jcsmp.SDTMap;

/** What text and bytes messages share: the attributes a message file keeps. */
public abstract class MessageImpl implements BytesXMLMessage {
    private DeliveryMode deliveryMode = DeliveryMode.DIRECT;
    private Object correlationKey;
    private String correlationId;
    private boolean dmqEligible;
    private Destination replyTo;
    private SDTMap properties;
    private Destination destination;
    private ReplicationGroupMessageId replicationGroupMessageId;

    @Override
    public void setDeliveryMode(DeliveryMode mode) {
        this.deliveryMode = mode;
    }

    @Override
    public DeliveryMode getDeliveryMode() {
        return deliveryMode;
    }

    @Override
    public void setCorrelationKey(Object key) {
        this.correlationKey = key;
    }

    @Override
    public Object getCorrelationKey() {
        return correlationKey;
    }

    @Override
    public void setCorrelationId(String id) {
        this.correlationId = id;
    }

    @Override
    public String getCorrelationId() {
        return correlationId;
    }

    @Override
    public void setDMQEligible(boolean dmqEligible) {
        this.dmqEligible = dmqEligible;
    }

    @Override
    public boolean isDMQEligible() {
        return dmqEligible;
    }

    @Override
    public void setReplyTo(Destination replyTo) {
        this.replyTo = replyTo;
    }

    @Override
    public Destination getReplyTo() {
        return replyTo;
    }

    @Override
    public void setProperties(SDTMap properties) {
        this.properties = properties;
    }

    @Override
    public SDTMap getProperties() {
        return properties;
    }

    @Override
    public Destination getDestination() {
        return destination;
    }

    void setDestination(Destination destination) {
        this.destination = destination;
    }

    @Override
    public ReplicationGroupMessageId getReplicationGroupMessageId() {
        return replicationGroupMessageId;
    }

    void setReplicationGroupMessageId(ReplicationGroupMessageId replicationGroupMessageId) {
        this.replicationGroupMessageId = replicationGroupMessageId;
    }
}
