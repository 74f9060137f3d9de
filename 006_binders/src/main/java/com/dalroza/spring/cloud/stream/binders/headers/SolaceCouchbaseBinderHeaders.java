package com.dalroza.spring.cloud.stream.binders.headers;

/**
 * Headers used on messages by the Solace Couchbase binder.
 */
public class SolaceCouchbaseBinderHeaders {
    private static final String PREFIX = "solace-couchbase_scst_";

    /**
     * Header indicating if the payload was originally null.
     */
    public static final String NULL_PAYLOAD = PREFIX + "nullPayload";

}
