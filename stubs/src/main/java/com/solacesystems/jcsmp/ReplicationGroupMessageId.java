/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp;

/** Identifies a message in its queue; ids of one queue compare by the order of the messages. */
public interface ReplicationGroupMessageId {
    /**
     * @return a positive number when this id is newer than the other, negative when older, 0 when equal
     * @throws IllegalArgumentException when the other id is null
     */
    int compare(ReplicationGroupMessageId other);
}
