/*
 * Turns a JSON payload into entity objects. parseJpaEntity parses the text either with Jackson or
 * with the entity's transformation engine, then follows a slash-separated prefix down to the rows.
 * toEntities then builds one entity per map through BeanUtil.loadEntity. Engines sit in a shared
 * concurrent map keyed by mode and entity, so after one successful load a mapper file is not read
 * again for that mode. XmlUtil reuses engine, requiredEngine and toEntities with the XML_TO_MAP
 * mode.
 */
package com.dalroza.spring.cloud.stream.binders.db.push.utility;

import com.dalroza.connectors.transformation.engine.constants.TransformationMode;
import com.dalroza.connectors.transformation.engine.service.TransformationEngine;
import com.dalroza.spring.cloud.stream.binders.db.config.ValueTransferConfig;
import com.dalroza.spring.cloud.stream.binders.db.exception.ConfigurationException;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBProducerProperties;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.MessageHeaders;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * Builds JPA entities from JSON payloads. With {@code enableTransformEngineParse} the payload first goes through the
 * transformation engine (JSON_TO_MAP) with the mapper file {@code mapper/<entityKey>_mapper.yml}, looked up on the
 * classpath, then in {@code spring.config.additional-location}, {@code config/} and the working directory.
 */
@Slf4j
public final class JsonUtil {
    /**
     * Floats are read as BigDecimal, so a payload value such as 0.1 keeps exactly its written
     * digits instead of becoming a double approximation.
     */
    static final JsonMapper JSON = JsonMapper.builder().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).build();
    /**
     * Keys join mode and entity, e.g. "JSON_TO_MAP:order", so the JSON and XML engines of one
     * entity are cached separately.
     */
    private static final Map<String, TransformationEngine> ENGINES = new ConcurrentHashMap<>();

    private JsonUtil() {
    }

    public static TransformationEngine getTransformationEngine(String entityKey, ValueTransferConfig valueTransferConfig) {
        return engine(entityKey, valueTransferConfig, TransformationMode.JSON_TO_MAP);
    }

    /** @return the engine of an entity in a mode, or null when the entity has no mapper file */
    static TransformationEngine engine(String entityKey, ValueTransferConfig valueTransferConfig, TransformationMode mode) {
        String source = "mapper/" + entityKey + "_mapper.yml";
        TransformationEngine engine = ENGINES.get(mode + ":" + entityKey);
        // On a cache miss the file is loaded. A missing file is never cached, so every later call
        // for that entity looks for it again.
        if (engine == null) {
            try (InputStream in = ConnectorUtilities.getSourceInputStream(valueTransferConfig.getAdditionalConfig(), source, System.getProperty("user.dir"))) {
                engine = new TransformationEngine();
                engine.initialize(in.readAllBytes(), mode);
                ENGINES.put(mode + ":" + entityKey, engine);
            } catch (FileNotFoundException e) {
                log.error("No mapper file {} for entity {}", source, entityKey);
                return null;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read mapper file " + source, e);
            }
        }
        return engine;
    }

    /** @return the engine of an entity in a mode; throws when the entity has no mapper file */
    static TransformationEngine requiredEngine(String entityKey, ValueTransferConfig valueTransferConfig, TransformationMode mode) throws ConfigurationException {
        TransformationEngine engine = engine(entityKey, valueTransferConfig, mode);
        // Converts the null of a missing mapper file into a checked ConfigurationException, for
        // callers that cannot go on without an engine.
        if (engine == null) {
            throw new ConfigurationException("No mapper file for entity " + entityKey);
        }
        return engine;
    }

    public static List<Object> parseJpaEntity(String tableName, String operation, SolaceDBProducerProperties producerProperties,
                                              String message, MessageHeaders headers, ValueTransferConfig valueTransferConfig) throws Exception {
        Object root;
        if (valueTransferConfig.isEnableTransformEngineParse()) {
            root = requiredEngine(tableName, valueTransferConfig, TransformationMode.JSON_TO_MAP).transformToMap(message);
        } else {
            root = JSON.readValue(message, Object.class);
        }
        Object rows = root;
        // Example: the prefix "/order/items" splits into "", "order" and "items". The empty step
        // is skipped, so rows becomes root.get("order").get("items"). A prefix of "/" splits into
        // no steps and keeps the whole root. Once a step meets a non-map, rows is null and stays
        // null.
        for (String step : producerProperties.getJsonPrefixByKey(tableName, operation).split("/")) {
            if (!step.isEmpty()) {
                rows = rows instanceof Map ? ((Map<?, ?>) rows).get(step) : null;
            }
        }
        // getClassByKey supplies the entity class name that BeanUtil.loadEntity instantiates.
        return toEntities(producerProperties.getClassByKey(tableName), rows, valueTransferConfig);
    }

    /** @return one entity for a map of values, one for each map of a list */
    @SuppressWarnings("unchecked")
    static List<Object> toEntities(String entityClass, Object rows, ValueTransferConfig valueTransferConfig) throws Exception {
        List<Object> entities = new ArrayList<>();
        // A list gives one entity per element, and any other value is treated as a single row. A
        // null rows value is replaced by an empty map, so a prefix that matched nothing still
        // produces one loadEntity call, with no values.
        for (Object row : rows instanceof List ? (List<Object>) rows : List.of(rows == null ? Map.of() : rows)) {
            if (!(row instanceof Map)) {
                // A list element that is not a map stops the whole conversion, so no entities at
                // all are returned for that payload.
                throw new ConfigurationException("Not a row of values: " + row);
            }
            entities.add(BeanUtil.loadEntity(entityClass, (Map<String, Object>) row, valueTransferConfig));
        }
        return entities;
    }

    public static String object2String(Object value) {
        return JSON.writeValueAsString(value);
    }
}
