/*
 * Resolves entity properties and their mapped column names through JpaBeanUtil, and builds
 * composite string keys for parent entities and child row maps. Parent keys come from getter
 * values and child keys from upper-cased map lookups, so both share one form.
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.service.impl;

import com.dalroza.spring.cloud.stream.binders.db.exception.InvalidPropertyException;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.DbTableIndicatorConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.IPropertyColumnResolver;
import com.dalroza.spring.cloud.stream.binders.db.pull.utility.JpaBeanUtil;

import java.util.Map;

public class EntityResolver implements IPropertyColumnResolver {


    @Override
    public String getColumnName(Class obj, String property) {
        return JpaBeanUtil.getPropertyColumnName(obj, property);
    }

    @Override
    public Object getPropertyValue(Object obj, String property) throws InvalidPropertyException {
        return JpaBeanUtil.invokeGetter(obj, property);
    }

    @Override
    public void setPropertyValue(Object obj, String fieldName, Object value) throws InvalidPropertyException {
        JpaBeanUtil.invokeSetter(obj, fieldName, value);
    }

    public static String buildParentEntityKey(DbTableIndicatorConfig config, Object obj) throws InvalidPropertyException {
        // Names are split on commas without trimming, so spaces become part of a name; for
        // example, "id,code" with id 5 and code A yields "__5__A".
        String[] parentKeys = config.getParentKeyName().split(",");
        StringBuilder sb = new StringBuilder();
        for(String key  : parentKeys)
            sb.append("__").append(JpaBeanUtil.invokeGetter(obj, key));
        return sb.toString();
    }

    public static String buildChildEntityKey(DbTableIndicatorConfig config, Map<String, Object> child) throws InvalidPropertyException {
        String[] childKeys = config.getChildKeyColumn().split(",");
        StringBuilder sb = new StringBuilder();
        for(String key  : childKeys)
            sb.append("__").append(child.get(key.toUpperCase()));
        return sb.toString();
    }
}
