/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp;

public interface XMLMessage {
    void setDeliveryMode(DeliveryMode mode);

    DeliveryMode getDeliveryMode();

    void setCorrelationKey(Object key);

    Object getCorrelationKey();

    void setCorrelationId(String id);

    String getCorrelationId();

    void setDMQEligible(boolean dmqEligible);

    boolean isDMQEligible();

    void setReplyTo(Destination replyTo);

    Destination getReplyTo();

    void setProperties(SDTMap properties);

    SDTMap getProperties();

    Destination getDestination();

    ReplicationGroupMessageId getReplicationGroupMessageId();
}
