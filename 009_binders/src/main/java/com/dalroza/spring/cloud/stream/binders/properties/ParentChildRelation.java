/*
 * Lombok bean of three relation strings, each starting empty rather than null.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import lombok.Data;

@Data
public class ParentChildRelation {
    private String childNode = "";
    private String childKey = "";
    private String parentChildRelationKey = "";
}
