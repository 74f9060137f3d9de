/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp;

public class JCSMPException extends Exception {
    private static final long serialVersionUID = 1L;

    public JCSMPException(String message) {
        super(message);
    }

    public JCSMPException(String message, Throwable cause) {
        super(message, cause);
    }
}
