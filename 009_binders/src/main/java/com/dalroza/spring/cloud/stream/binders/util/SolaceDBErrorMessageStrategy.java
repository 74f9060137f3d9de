/*
 * Builds the ErrorMessage sent to error channels when message handling fails. If an attribute
 * accessor is present, it takes the "inputMessage" attribute and the acknowledgment callback
 * stored under ACKNOWLEDGMENT_CALLBACK_KEY. A found callback becomes the "acknowledgmentCallback"
 * header.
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

public class SolaceDBErrorMessageStrategy implements ErrorMessageStrategy{
	/**
	 * Attribute key under which the acknowledgment callback is read from the accessor; the copied
	 * header uses the shorter name "acknowledgmentCallback".
	 */
	public static final String ACKNOWLEDGMENT_CALLBACK_KEY = "SolaceDB_acknowledgmentCallback";
	private static final Logger LOGGER = LoggerFactory.getLogger(SolaceDBErrorMessageStrategy.class);

	@Override
	public ErrorMessage buildErrorMessage(Throwable throwable, AttributeAccessor attributeAccessor) {
		Map<String, Object> headers = new HashMap<>();
		Object inputMessage;
		if (attributeAccessor == null) {
            LOGGER.debug("No attributeAccessor was found, making empty ErrorMessage with just the throwable");
			inputMessage = null;
		} else {
			inputMessage = attributeAccessor.getAttribute("inputMessage");
			Object acknowledgmentCallback = attributeAccessor.getAttribute(ACKNOWLEDGMENT_CALLBACK_KEY);
			if(acknowledgmentCallback != null) {
				headers.put("acknowledgmentCallback", acknowledgmentCallback);
			}
		}
		// The original message is attached only when the attribute is a Message; a null or
		// non-Message value gives an ErrorMessage holding only the throwable and the headers.
		return inputMessage instanceof Message ? new ErrorMessage(throwable, headers, (Message<?>)inputMessage) : new ErrorMessage(throwable, headers);
	}
}
