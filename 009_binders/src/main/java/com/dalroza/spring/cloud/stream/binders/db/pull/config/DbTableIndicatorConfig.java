package com.dalroza.spring.cloud.stream.binders.db.pull.config;

import com.dalroza.spring.cloud.stream.binders.db.exception.ConfigurationException;
import com.dalroza.spring.cloud.stream.binders.db.pull.utility.JpaBeanUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * The table a source binding reads and how: its indicator column and values, order, read-time and tracking columns,
 * and its child table. In JPA mode names are entity properties, in SQL mode column names.
 */
@Data
public class DbTableIndicatorConfig {
    private String tableKey;
    private String tableName;
    private String childTableKey;
    private String childTableName;
    /** "parentKey:childKey", pairs separated by commas */
    private String parentChildRelationKey;
    private String parentKeyName;
    private String childKeyName;
    private String tableKeyColumn;
    private String childKeyColumn;
    private String parentCollectionName;
    private String parentChildMode;
    private String flagIndicator;
    private String flagIndicatorDefaultValue;
    private String flagIndicatorProcessingValue;
    private String flagIndicatorProcessedValue;
    private String flagIndicatorFailedValue;
    private String readIndicatorOrder = "asc";
    private String readIndicatorOrderBy;
    private String readIndicatorOrderByColumn;
    private String[] readIndicatorOrderByColumns;
    private String[] orderPropertyNames;
    private String readTimeIndicator;
    private String trackingIdIndicator;
    /** table key -> COLUMN (upper case) -> property */
    private Map<String, Map<String, String>> entityPropertyColumnMap = new HashMap<>();

    public boolean isWriteReadTimeIndicator() {
        return StringUtils.isNotEmpty(readTimeIndicator);
    }

    public boolean multipleTables() {
        return tableKey != null && tableKey.contains(",");
    }

    /** SQL mode: the parent and child key columns of {@code parentChildRelationKey}. */
    public void parseKey2Column() throws ConfigurationException {
        if (StringUtils.isEmpty(childTableKey)) {
            return;
        }
        String[] keys = split(parentChildRelationKey);
        parentKeyName = keys[0];
        childKeyName = keys[1];
    }

    /** JPA mode: the key properties of {@code parentChildRelationKey}, their columns, and the child's columns -> properties. */
    public void parseKey2Column(Class parent, Class child) throws ConfigurationException {
        String[] keys = split(parentChildRelationKey);
        parentKeyName = keys[0];
        childKeyName = keys[1];
        tableKeyColumn = columns(parent, parentKeyName);
        childKeyColumn = columns(child, childKeyName);
        Map<String, String> childColumns = new HashMap<>();
        for (Field field : FieldUtils.getAllFields(child)) {
            childColumns.put(JpaBeanUtil.getPropertyColumnName(child, field.getName()).toUpperCase(), field.getName());
        }
        entityPropertyColumnMap.put(childTableKey, childColumns);
    }

    private static String columns(Class clazz, String properties) {
        StringBuilder columns = new StringBuilder();
        for (String property : properties.split(",")) {
            columns.append(columns.length() == 0 ? "" : ",").append(JpaBeanUtil.getPropertyColumnName(clazz, property.trim()));
        }
        return columns.toString();
    }

    /** @return the parent keys and the child keys of "p1:c1,p2:c2", each comma-separated */
    private static String[] split(String relation) throws ConfigurationException {
        StringBuilder parent = new StringBuilder();
        StringBuilder child = new StringBuilder();
        for (String pair : StringUtils.defaultString(relation).split(",")) {
            String[] keys = pair.split(":");
            if (keys.length != 2 || keys[0].isBlank() || keys[1].isBlank()) {
                throw new ConfigurationException("parentChildRelationKey must be parentKey:childKey[,...]: " + relation);
            }
            parent.append(parent.length() == 0 ? "" : ",").append(keys[0].trim());
            child.append(child.length() == 0 ? "" : ",").append(keys[1].trim());
        }
        return new String[] {parent.toString(), child.toString()};
    }
}
