/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp.impl;

import com.solacesystems.jcsmp.Queue;
import com.solacesystems.jcsmp.Topic;

/** A named topic or queue. */
public abstract class DestinationImpl {
    private final String name;

    DestinationImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((DestinationImpl) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    public static final class TopicImpl extends DestinationImpl implements Topic {
        public TopicImpl(String name) {
            super(name);
        }
    }

    public static final class QueueImpl extends DestinationImpl implements Queue {
        public QueueImpl(String name) {
            super(name);
        }
    }
}
