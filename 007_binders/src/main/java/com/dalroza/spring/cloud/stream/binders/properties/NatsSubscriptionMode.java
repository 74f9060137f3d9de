/*
 * Selects push or pull consumption; consumers default to PUSH.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

public enum NatsSubscriptionMode {
    PUSH,
    PULL
}
