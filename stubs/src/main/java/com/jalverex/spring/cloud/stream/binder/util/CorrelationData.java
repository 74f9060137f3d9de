/*
 * Stand-in for the Solace binder's correlation data (com.jalverex.spring.cloud.stream.binder.util).
 * This project only tests a header value against this type, so it carries nothing.
 */
package com.jalverex.spring.cloud.stream.binder.util;

public class CorrelationData {
}
