/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp.impl.sdt;

import java.util.LinkedHashMap;
import java.util.Map;

import com.solacesystems.jcsmp.SDTMap;

public class MapImpl implements SDTMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putLong(String key, Long value) {
        values.put(key, value);
    }

    @Override
    public void putObject(String key, Object value) {
        values.put(key, value);
    }

    /** @return the properties as a map, in the order they were put */
    public Map<String, Object> asMap() {
        return values;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
