/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp;

public class BrowserProperties {
    private Queue endpoint;
    private int waitTimeout = 250;

    public Queue getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Queue endpoint) {
        this.endpoint = endpoint;
    }

    /** Accepted for compatibility: the folder broker reads one message at a time. */
    public void setTransportWindowSize(int transportWindowSize) {
    }

    public int getWaitTimeout() {
        return waitTimeout;
    }

    public void setWaitTimeout(int waitTimeout) {
        this.waitTimeout = waitTimeout;
    }
}
