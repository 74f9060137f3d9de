/*
 * Adds retry and backoff settings to Spring Boot's data source properties, with Lombok generating
 * the accessors that property binding uses to set them.
 */
package com.dalroza.spring.cloud.stream.binders.db.config;

import lombok.Data;

import org.springframework.boot.jdbc.autoconfigure.DataSourceProperties;

@Data
public class DataSourcePropertiesWithRetry extends DataSourceProperties {

	private int maxDbRetry = 10;
	private long dbRetryWaitMilliseconds = 3000;
	private int incrementalRetryCycle = 3;
	private long incrementalTime = 3000;
	private int numberOfIncrementalTime = 5;

}
