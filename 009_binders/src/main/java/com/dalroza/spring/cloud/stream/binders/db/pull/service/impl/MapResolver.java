/*
 * Resolves properties of rows held as Maps: a property's column name is the property itself, and
 * values are read and written by map key. The static helpers build join keys by appending "__" and
 * each configured key's value, e.g. parent keys "id,region" with values 7 and EU give "__7__EU".
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.service.impl;

import com.dalroza.spring.cloud.stream.binders.db.exception.InvalidPropertyException;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.DbTableIndicatorConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.IPropertyColumnResolver;

import java.util.Map;

public class MapResolver implements IPropertyColumnResolver{
    private static final MapResolver _defaultResolver = new MapResolver();
    @Override
    public String getColumnName(Class obj, String property) {
        return property;
    }

    @Override
    public Object getPropertyValue(Object obj, String property) {
        return ((Map)obj).get(property);
    }

    @Override
    public void setPropertyValue(Object obj, String fieldName, Object value) throws InvalidPropertyException {
        ((Map)obj).put(fieldName, value);
    }


    public static String buildParentEntityKey(DbTableIndicatorConfig config, Object obj ) throws InvalidPropertyException {
        String[] parentKeys = config.getParentKeyName().split(",");
        StringBuilder sb = new StringBuilder();
        for(String key: parentKeys){
            sb.append("__").append(_defaultResolver.getPropertyValue(obj,key));
        }
        return sb.toString();
    }

    /**
     * Child key column names are upper-cased before lookup, so the child row must carry upper-case
     * keys; a missing key contributes "null" to the join key.
     */
    public static String buildChildEntityKey(DbTableIndicatorConfig config, Map<String, Object> child) throws InvalidPropertyException {
        String[] childKeys = config.getChildKeyColumn().split(",");
        StringBuilder sb = new StringBuilder();
        for(String key: childKeys){
            sb.append("__").append(child.get(key.toUpperCase()));
        }
        return sb.toString();
    }
}
