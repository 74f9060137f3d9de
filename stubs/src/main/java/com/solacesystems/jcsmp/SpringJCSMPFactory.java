/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp;

import java.nio.file.Path;

import com.solacesystems.jcsmp.impl.FolderBroker;
import com.solacesystems.jcsmp.impl.SessionImpl;

/** Makes sessions on the broker whose folder {@code solace.java.host} names (see impl.FolderBrokerAutoConfiguration). */
public class SpringJCSMPFactory {
    private final FolderBroker broker;

    public SpringJCSMPFactory(Path brokerFolder) {
        this.broker = FolderBroker.at(brokerFolder);
    }

    public JCSMPSession createSession() {
        return new SessionImpl(broker);
    }
}
