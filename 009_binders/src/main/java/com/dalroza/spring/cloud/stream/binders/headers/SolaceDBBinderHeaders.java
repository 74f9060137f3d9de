/*
 * Holds binder header name constants, each built by joining one shared prefix with a short key
 * name.
 */
package com.dalroza.spring.cloud.stream.binders.headers;

public class SolaceDBBinderHeaders {

	private static final String PREFIX = "solace-db_scst_";

	public static final String NULL_PAYLOAD = PREFIX + "nullPayload";
}
