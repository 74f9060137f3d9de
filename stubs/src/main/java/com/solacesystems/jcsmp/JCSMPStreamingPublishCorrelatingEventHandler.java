/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp;

/** Hears whether each message a producer sent was written, by the message's correlation key. */
public interface JCSMPStreamingPublishCorrelatingEventHandler extends JCSMPStreamingPublishEventHandler {
    void responseReceivedEx(Object correlationKey);

    void handleErrorEx(Object correlationKey, JCSMPException cause, long timestamp);
}
