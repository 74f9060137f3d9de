/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp;

/** The user properties of a message: names to values. */
public interface SDTMap {
    boolean containsKey(String key);

    Object get(String key);

    String getString(String key);

    void putString(String key, String value);

    void putLong(String key, Long value);

    void putObject(String key, Object value);
}
