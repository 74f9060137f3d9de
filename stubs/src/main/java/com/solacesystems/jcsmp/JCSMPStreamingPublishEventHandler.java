/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp;

/** Hears whether each message a producer sent was written. */
public interface JCSMPStreamingPublishEventHandler {
    void responseReceived(String messageID);

    void handleError(String messageID, JCSMPException cause, long timestamp);
}
