/*
 * Lombok-generated bean grouping an entity's key, class name, child key and named topic
 * operations.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import java.util.Map;

import lombok.Data;

@Data
public class EntityConfig {
    private String entityKey;
    private String clazz;
    private String childKey;
    private Map<String, TopicOperation> topicOperations;

}
