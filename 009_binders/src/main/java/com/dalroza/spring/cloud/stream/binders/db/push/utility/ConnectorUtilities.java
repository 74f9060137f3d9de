/*
 * Loads key-value mappings from properties files found on the classpath or under the working
 * directory, and validates at startup that configured entity classes and mapped properties exist.
 * initJpaMappingMap loads one mapper file per entity name through getJpaClazz, caches it in the
 * shared static jpaMappingMap, and optionally checks each entity and property;
 * getPropertiesMapping and getSourceInputStream locate and read the files. Validation failures go
 * through leaveExitMessage, which clears SolaceService.ready before throwing.
 */
package com.dalroza.spring.cloud.stream.binders.db.push.utility;

import com.dalroza.spring.cloud.stream.binders.db.exception.InvalidPropertyException;
import com.dalroza.spring.cloud.stream.binders.db.push.service.SolaceService;

import jakarta.persistence.EmbeddedId;
import jakarta.validation.constraints.NotNull;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.springframework.beans.FatalBeanException;
import org.springframework.lang.Nullable;

@Slf4j
public class ConnectorUtilities {
    public static final String SLASH = "/";
    /**
     * Maps an entity name to its mapper properties; getJpaClazz fills an entry only when absent,
     * so the first load of each name is kept for later calls.
     */
    public static final Map<String, Map<String, String>> jpaMappingMap = new HashMap<>();
    /**
     * Remembered across calls: once a non-null path is given, later calls passing null still use
     * it when building projectPath.
     */
    private static String additionalConfigPath = null;

    /**
     * Keys containing ".." are moved after all other keys in the returned LinkedHashMap; order
     * within each group follows Properties iteration and is not guaranteed to match file order.
     * The search uses the parameter as passed, possibly null, while projectPath uses the
     * remembered value. Load failures are logged and rethrown.
     */
    public static Map<String, String> getPropertiesMapping(String source, @Nullable String additionalConfigPath) throws Exception {
        Properties prop = new Properties();
        Map<String, String> map = new LinkedHashMap<>();
        if (additionalConfigPath != null) {
            ConnectorUtilities.additionalConfigPath = additionalConfigPath;
        }
        String projectPath = System.getProperty("user.dir") + File.separator + (ConnectorUtilities.additionalConfigPath == null? "" : ConnectorUtilities.additionalConfigPath);
        try {
            try (InputStream is = getSourceInputStream(additionalConfigPath, source, projectPath)) {
                // try-with-resources closes the located stream, whichever source it came from.
                prop.load(is);
            }
        } catch (Exception e) {
            log.error("init mapping properties failed : {}", source);
            throw e;
        }
        // Put map with special character at last
        Map<String, String> mapWithDoubleDot = new LinkedHashMap<>();
        prop.entrySet().forEach(p -> {
            if (p.getKey().toString().contains("..")){ mapWithDoubleDot.put(p.getKey().toString(), p.getValue().toString()); }
            else { map.put(p.getKey().toString(), p.getValue().toString()); }
        });
        map.putAll(mapWithDoubleDot);
        return map;
    }

    @NotNull
    protected static InputStream getSourceInputStream(String additionalConfigPath, String source, String projectPath) throws FileNotFoundException {
        // Classpath candidates are tried first through the context class loader, as source,
        // "/"+source, "/config/"+source and "config/"+source; then files under projectPath joined
        // with additionalConfigPath, "config" or nothing. The first that resolves is returned and
        // the caller must close it; if none does, FileNotFoundException is thrown.
        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(source);
        // Also try with '/' as starting string
        if (is == null){
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream(SLASH+source);
        }
        if (is == null){
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream( SLASH+"config"+SLASH+source);
        }
        if (is == null){
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream("config"+SLASH+source);
        }

        if (is == null) {
            log.debug("projectPath : {}", projectPath);
            // additionalConfigPath is concatenated directly before source, so it only matches a
            // file when it ends with a separator.
            if(new File(projectPath + SLASH + additionalConfigPath + source).isFile()) {
                is = new FileInputStream( projectPath + SLASH + additionalConfigPath + source );
            } else if (new File(projectPath + SLASH + "config" + SLASH + source).isFile()) {
                is = new FileInputStream( projectPath + SLASH +"config" + SLASH + source );
            } else if (new File(projectPath + SLASH + source).isFile()) {
                is = new FileInputStream( projectPath + SLASH + source );
            }
        }
        if (is == null) {
            throw new FileNotFoundException("Source file :" + source + " not found");
        }
        return is;
    }

    /**
     * A config key counts as an entity name only when it also occurs as some value in the same
     * map. Checking, when enabled, covers every cached entry, including ones loaded by earlier
     * calls, and looks each name up in the current connectorConfig.
     */
    public static void initJpaMappingMap(Map<String, String> connectorConfig,boolean checkEntityProperty) throws Exception {
        for (String key : connectorConfig.keySet()) {
            if (connectorConfig.containsValue(key)) {
                getJpaClazz(key, connectorConfig);
            }
        }
        if (!checkEntityProperty){
            return;
        }

        for (String tableKey : jpaMappingMap.keySet()) {
            Map<String, String> jpaMapping = jpaMappingMap.get(tableKey);
            String jpaEntityClazz = connectorConfig.get(tableKey);
            checkEntity(jpaEntityClazz);
            for (String value: jpaMapping.values()) {
                // Values starting with '[' are not checked as entity properties
                if (value.startsWith("[")) {
                    continue;
                }
                checkProperty(jpaEntityClazz, value);
            }
        }
    }

    /**
     * Both an unloadable or non-instantiable class and a null or empty name end in
     * leaveExitMessage, which always throws.
     */
    private static void checkEntity(String entityName) throws InvalidPropertyException {
        if(!StringUtils.isEmpty(entityName)) {
            try {
                Class.forName(entityName).newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                log.error("\n============\n"
                        + "EXIT REASON:  EntityName {} Defined in connectorConfig.properties ClassNotFound , Check the configuration !"
                        +"\n============",entityName);
                leaveExitMessage("CheckIndicatorsFailed ! Connector Quited before Launch !");
            }
        }else{
            log.error("\n============\n"
                            + "EXIT REASON:  EntityName {} Defined in connectorConfig.properties is Empty ,Check the configuration !"
                            +"\n============",entityName);
            leaveExitMessage("CheckIndicatorsFailed ! Connector Quited before Launch !");
        }
    }

    /**
     * With an embedded id, a property passes if declared on the entity or on the id's class;
     * otherwise it must be declared directly on the entity. Inherited fields are not found by
     * these lookups.
     */
    private static void checkProperty(String entityClassName, String property) throws ClassNotFoundException, InvalidPropertyException, IntrospectionException {
        Class entityClass = Class.forName(entityClassName);
        if(hasEmbeddedId(entityClassName)){
            Class idClass = FieldUtils.getDeclaredField(entityClass, "id", true).getType();
            if (FieldUtils.getDeclaredField(entityClass, property, true) == null) {
                if (FieldUtils.getDeclaredField(entityClass, "id", true) != null) {
                    if (FieldUtils.getDeclaredField(idClass, property, true) == null) {
                        log.error("\n============\n"
                                +"EXIT REASON:  ERROR in checkProperties, [{}] NOT in entity or embedded id {}!"
                                 +"\n============",property, entityClass.getName());
                        leaveExitMessage(property + " of " + idClass.getName());
                    }
                } else {
                    log.error("\n============\n"
                                +"EXIT REASON:  ERROR in checkProperties, [{}] NOT in entity {}!"
                             +"\n============",property, entityClass.getName());
                    leaveExitMessage(property + " of " + entityClass.getName());
                }
            }
        }else {
            if (FieldUtils.getDeclaredField(entityClass, property, true) == null) {
                log.error("\n============\n"
                            +"EXIT REASON:  ERROR in checkProperties, [{}] NOT in entity {}!"
                         +"\n============",property, entityClass.getName());
                leaveExitMessage(property + " of " + entityClass.getName());
            }
        }
    }

    private static boolean hasEmbeddedId(String entityClassName) throws ClassNotFoundException, IntrospectionException {
        Class entityClass = Class.forName(entityClassName);
        Field field = FieldUtils.getDeclaredField(entityClass, "id", true);
        if (field != null){
            PropertyDescriptor pd = new PropertyDescriptor("id", entityClass);
            return pd.getReadMethod().getAnnotation(EmbeddedId.class) != null ||
                    field.getAnnotation(EmbeddedId.class) != null;
        }
        return false;
    }

    /**
     * Always throws; the readiness flag is cleared first so it is false whenever this path has
     * run.
     */
    public static void leaveExitMessage(String message) throws InvalidPropertyException {
        SolaceService.ready.set(false);
        throw new InvalidPropertyException(message);
    }

    /**
     * The mapper file is "event_<name>_mapper.properties": for name orders,
     * "event_orders_mapper.properties" at the classpath root if present, otherwise
     * "/mapper/event_orders_mapper.properties" through the broader search. The mapping is cached
     * before the config check, so it stays stored even when FatalBeanException is then thrown for
     * a missing entity class name.
     */
    public static String getJpaClazz(String entityName, Map<String, String> connectorConfig) throws Exception {
        String mapperPath = "/event_"+entityName+"_mapper.properties";
        Map map = null;
        if (!jpaMappingMap.containsKey(entityName)) {
            // ClassLoader resource names take no leading slash, hence substring(1).
            if(ConnectorUtilities.class.getClassLoader().getResource(mapperPath.substring(1)) != null){
                map = getPropertiesMapping(mapperPath.substring(1), null);
            } else {
                map = getPropertiesMapping("/mapper"+mapperPath, null);
            }
            jpaMappingMap.put(entityName, map);
        }
        String jpaEntityClazz = connectorConfig.get(entityName);
        if (jpaEntityClazz == null) {
            log.error("EntityConfig :{} not found in Config ,Connector FAIL !",entityName);
            throw new FatalBeanException(entityName+" Mapping properties NOT FOUND");
        }
        return jpaEntityClazz;
    }
}
