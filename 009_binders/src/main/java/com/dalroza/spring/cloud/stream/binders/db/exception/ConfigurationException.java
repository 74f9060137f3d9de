/*
 * Checked exception with only a message, thrown for example for a malformed parentChildRelationKey
 * or a missing mapper file.
 */
package com.dalroza.spring.cloud.stream.binders.db.exception;

/** The connector's settings are inconsistent. */
public class ConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }
}
