/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp;

import com.solacesystems.jcsmp.impl.BytesMessageImpl;
import com.solacesystems.jcsmp.impl.DestinationImpl;
import com.solacesystems.jcsmp.impl.ReplicationGroupMessageIdImpl;
import com.solacesystems.jcsmp.impl.TextMessageImpl;

public final class JCSMPFactory {
    private static final JCSMPFactory INSTANCE = new JCSMPFactory();

    private JCSMPFactory() {
    }

    public static JCSMPFactory onlyInstance() {
        return INSTANCE;
    }

    public Topic createTopic(String name) {
        return new DestinationImpl.TopicImpl(name);
    }

    public Queue createQueue(String name) {
        return new DestinationImpl.QueueImpl(name);
    }

    @SuppressWarnings("unchecked")
    public <T extends XMLMessage> T createMessage(Class<T> type) {
        if (type == TextMessage.class) {
            return (T) new TextMessageImpl();
        }
        if (type == BytesMessage.class) {
            return (T) new BytesMessageImpl();
        }
        throw new IllegalArgumentException("Unsupported message type " + type);
    }

    /** @throws IllegalArgumentException for a string that is no replication group message id */
    public ReplicationGroupMessageId createReplicationGroupMessageId(String id) {
        return ReplicationGroupMessageIdImpl.parse(id);
    }
}
