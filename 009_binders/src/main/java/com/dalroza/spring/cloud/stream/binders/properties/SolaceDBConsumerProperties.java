/*
 * Binds the consumer-side settings under the prefix solace-db.default.consumer into one mutable
 * bean. Lombok supplies the accessors that Spring Boot binding populates. Properties that are not
 * configured keep the defaults set on their fields.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field.
 */
@Data
@ConfigurationProperties("solace-db.default.consumer")
public class SolaceDBConsumerProperties {
	private String tableKey;
	private String tableClass;
	private String childTableKey;
	private String childTableClass;
	/**
	 * A LinkedHashMap keeps entity entries in insertion order when they are iterated.
	 */
	private Map<String, SourceEntityConfig> entities = new LinkedHashMap<>();
	private String topic;
	private String lvqTopic;
	private String parentChildRelationKey;
	private String dbParentCollection;
	/**
	 * Defaults to one2many when no mode is configured.
	 */
	private ParentChildMode parentChildMode = ParentChildMode.one2many;
	private String dbReadIndicatorColumn;
	private String dbTrackingId;
	private String dbReadTime;
	private String dbReadIndicatorColumnUpdateValueInProgress;
	private String dbReadIndicatorColumnUpdateValueProcessed;
	private String dbReadIndicatorColumnUpdateDefaultValue;
	private String dbReadIndicatorColumnUpdateFailedValue;
	private String dbReadRecordSequentialIndicator;
	private String dbReadRecordTimestampIndicator;
	/**
	 * Defaults to ascending order when unset.
	 */
	private SequentialOrder dbReadRecordSequentialOrder = SequentialOrder.asc;
	private boolean dbReadIndicatorBridgeFailedValue;
	private boolean dbReadIndicatorBridgeInProgressValue;
	private String sql;
	private String enableMessageHeaderTrackId;
	private String messageHeaderTrackId;
	/**
	 * Defaults to "xml" when no format is configured.
	 */
	private String format = "xml";
	private String dbConnectorTimestampFormat;
	private String dbMsgHeaderTimestampFormat;
	private boolean test;
	/**
	 * Both maps start empty, so callers see an empty map rather than null when nothing is
	 * configured.
	 */
	private Map<String, Boolean> propertiesEnabled = new HashMap<>();
	private Map<String, String> customMessageHeaders = new HashMap<>();

	public enum SequentialOrder {
		asc, desc
	}

	public enum ParentChildMode {
		one2many, many2one
	}
}
