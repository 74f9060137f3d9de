/*
 * Maps an object's property names to column names and reads or writes property values by name,
 * signalling bad properties with InvalidPropertyException.
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.service;

import com.dalroza.spring.cloud.stream.binders.db.exception.InvalidPropertyException;

public interface IPropertyColumnResolver {
    String getColumnName(Class clazz, String propertyName);

    Object getPropertyValue(Object object, String propertyName) throws InvalidPropertyException;

    void setPropertyValue(Object object, String propertyName, Object value) throws InvalidPropertyException;
}
