package com.dalroza.spring.cloud.stream.binders.util;

import org.springframework.integration.support.DefaultErrorMessageStrategy;

/** Error messages of the solace-ogg consumer carry the failed message; a GoldenGate record has nothing to acknowledge. */
public class OggErrorMessageStrategy extends DefaultErrorMessageStrategy {
}
