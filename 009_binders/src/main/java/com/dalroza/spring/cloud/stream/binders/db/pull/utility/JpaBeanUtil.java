package com.dalroza.spring.cloud.stream.binders.db.pull.utility;

import com.dalroza.spring.cloud.stream.binders.db.push.utility.BeanUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Table;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;

import org.apache.commons.lang3.reflect.FieldUtils;

/** The entity reflection of the source: that of the sink's BeanUtil, plus column names and schemas. */
public class JpaBeanUtil extends BeanUtil {

    /** @return the column of a property: its {@code @Column(name)} (on the field or getter), else its name in snake case; null for no property */
    public static String getPropertyColumnName(Class clazz, String property) {
        if (property == null || property.isEmpty()) {
            return null;
        }
        if (clazz != null) {
            Field field = FieldUtils.getField(clazz, property, true);
            Column column = field == null ? null : field.getAnnotation(Column.class);
            if (column == null && field != null) {
                try {
                    column = new PropertyDescriptor(property, clazz).getReadMethod().getAnnotation(Column.class);
                } catch (Exception e) {
                    column = null;
                }
            }
            if (column != null && !column.name().isEmpty()) {
                return column.name();
            }
        }
        return property.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    /** @return the schema of an entity's {@code @Table}, or null */
    public static String getEntitySchema(String className) {
        try {
            Table table = Class.forName(className).getAnnotation(Table.class);
            return table == null || table.schema().isEmpty() ? null : table.schema();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No entity class " + className, e);
        }
    }
}
