/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp;

/** Reads the messages of a queue in order without removing them. */
public interface Browser {
    /** @return the next message, or null when none came within the wait timeout */
    BytesXMLMessage getNext() throws JCSMPException;

    void close();
}
