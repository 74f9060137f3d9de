/*
 * Builds the Spring Integration error message for a failed NATS delivery. It puts the original
 * message and any acknowledgment callback it finds in the attribute accessor into that message.
 * The callback must be stored under ACKNOWLEDGMENT_CALLBACK_KEY to be carried over.
 */
package com.dalroza.spring.cloud.stream.binders.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.AttributeAccessor;
import org.springframework.integration.support.ErrorMessageStrategy;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.ErrorMessage;

public class NatsErrorMessageStrategy implements ErrorMessageStrategy {
    /**
     * The attribute name under which the callback is read. It is copied into the error headers
     * under the plain name "acknowledgmentCallback".
     */
    public static final String ACKNOWLEDGMENT_CALLBACK_KEY = "Nats_acknowledgmentCallback";
    private static final Logger LOGGER = LoggerFactory.getLogger(NatsErrorMessageStrategy.class);

    public NatsErrorMessageStrategy() {
    }

    public ErrorMessage buildErrorMessage(Throwable throwable, AttributeAccessor attributes) {
        Map<String, Object> headers = new HashMap<>();
        Object inputMessage;
        // With no accessor, the error message has only the throwable and an empty header map.
        if (attributes == null) {
            LOGGER.debug("No attributeAccessor was found, making empty ErrorMessage with just the throwable");
            inputMessage = null;
        } else {
            inputMessage = attributes.getAttribute("inputMessage");
            Object acknowledgmentCallback = attributes.getAttribute(ACKNOWLEDGMENT_CALLBACK_KEY);
            if (acknowledgmentCallback != null) {
                headers.put("acknowledgmentCallback", acknowledgmentCallback);
            }
        }

        // The original message is attached only when the "inputMessage" attribute is really a
        // Message. Any other value, or a missing one, gives an error message without it.
        return inputMessage instanceof Message ? new ErrorMessage(throwable, headers, (Message)inputMessage) : new ErrorMessage(throwable, headers);
    }
}
