/*
 * Lombok bean naming a source entity's key, class name and read-sequence indicator.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import lombok.Data;

@Data
public class SourceEntityConfig {
    private String entityKey;
    private String clazz;
    private String dbReadRecordSequentialIndicator;
}
