/*
 * Holds a prefixed header-name constant that flags null message payloads.
 */
package com.dalroza.spring.cloud.stream.binders.headers;

public class NatsBinderHeaders {
    private static final String PREFIX = "nats-js_scst_";

    /**
     * Resolves to "nats-js_scst_nullPayload".
     */
    public static final String NULL_PAYLOAD = PREFIX + "nullPayload";
}
