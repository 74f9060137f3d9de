/*
 * Builds the ErrorMessage sent when handling a change fails. It moves the acknowledgment callback
 * from the error-context attributes into the standard header, where
 * SolaceCouchbaseErrorMessageHandler looks for it.
 */
package com.dalroza.spring.cloud.stream.binders.util;

import java.util.Map;

import org.springframework.core.AttributeAccessor;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.support.ErrorMessageStrategy;
import org.springframework.integration.support.ErrorMessageUtils;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.ErrorMessage;

/** Error messages carry the failed message and, as header acknowledgmentCallback, its SolaceCouchbaseAcknowledgmentCallback. */
public class SolaceCouchbaseErrorMessageStrategy implements ErrorMessageStrategy {
    /**
     * Only a callback stored as an attribute under this key reaches the error's header.
     */
    public static final String ACKNOWLEDGMENT_CALLBACK_KEY = "SolaceCouchbase_acknowledgmentCallback";

    @Override
    public ErrorMessage buildErrorMessage(Throwable throwable, AttributeAccessor attributes) {
        Object input = attributes == null ? null : attributes.getAttribute(ErrorMessageUtils.INPUT_MESSAGE_CONTEXT_KEY);
        Object callback = attributes == null ? null : attributes.getAttribute(ACKNOWLEDGMENT_CALLBACK_KEY);
        // Map.of rejects null values, so an empty map is used when no callback was found.
        Map<String, Object> headers = callback == null ? Map.of() : Map.of(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, callback);
        // Without an input message, the error carries only the throwable and the headers.
        return input instanceof Message ? new ErrorMessage(throwable, headers, (Message<?>) input) : new ErrorMessage(throwable, headers);
    }
}
