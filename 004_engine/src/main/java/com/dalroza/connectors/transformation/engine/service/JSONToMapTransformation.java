/*
 * Applies the configured JSON mapping to a payload and returns the result as a Java map instead of
 * text. The path follows the JSON-to-JSON flow: an optional source schema check for text payloads,
 * parsing into a map, jsonUtil.convertToJSON with the escape flag, and an optional target schema
 * check. The mapped JSON is then read back by a Jackson mapper whose custom Object deserializer
 * picks the value types. Text arrays become String[], other arrays become Lists, and scalars are
 * typed through convertJsonNode; errors are rethrown as RuntimeException.
 */
package com.dalroza.connectors.transformation.engine.service;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class transforms the JSON message payload to map structure
 */
class JSONToMapTransformation extends BaseTransformation {
    static Logger log = LoggerFactory.getLogger(JSONToMapTransformation.class);

    @Override
    public Map<String, Object> transformToMap(Object jsonPayload, String transformationID) {
        return applyTransformation(jsonPayload, transformationID);
    }

    private Map<String, Object> applyTransformation(Object jsonPayload, String transformationID) {
        try {
            // A missing or null entry gives "", which skips source validation.
            String sourceSchemaFilePath = _mapMapperMetaData.containsKey("source-schema-name") && _mapMapperMetaData.get("source-schema-name") != null ? _mapMapperMetaData.get("source-schema-name").toString() : "";
            if (sourceSchemaFilePath.length() > 0 && !(jsonPayload instanceof Map)) {
                log.info("JSONToMapTransformation - Source schema path :: {}", sourceSchemaFilePath);
                File initialFile = new File(sourceSchemaFilePath);
                try (InputStream targetStream = new FileInputStream(initialFile)) {
                    jsonUtil.validateJsonSchema(new ObjectMapper().readTree(jsonPayload.toString()), targetStream);
                }
                log.info("JSONToMapTransformation - Source schema validation successful");
            }

            Map<String, Object> _JSONToMap;
            if (jsonPayload instanceof Map) {
                _JSONToMap = (Map<String, Object>) jsonPayload;
            } else {
                // LONG_OR_DOUBLE reads 12 as Long 12 and 1.5 as Double 1.5, unlike the BigDecimal
                // policy used for JSON output.
                Gson gsonBuilder = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
                _JSONToMap = gsonBuilder.fromJson(jsonPayload.toString(), Map.class);
            }

            // Reads as true only when mapper-metadata holds escape-special-characters set to
            // "true", ignoring case; otherwise it is false.
            boolean escapeSpecialCharacters = ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).containsKey("mapper-metadata")
                    && ((LinkedHashMap) ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).get("mapper-metadata")).containsKey("escape-special-characters")
                    && Boolean.parseBoolean(((LinkedHashMap) ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).get("mapper-metadata")).get("escape-special-characters").toString());
            log.info("JSONToJSONTransformation - Escape special characters :: {} ", escapeSpecialCharacters);
            // The map is turned back into text here so the target schema can check it and Jackson
            // can rebuild it with the typing rules below.
            String transformedJSON = jsonUtil.convertToJSON(_mapperConfiguration, _JSONToMap, transformationID, escapeSpecialCharacters);
            String targetSchemaFilePath = _mapMapperMetaData.containsKey("target-schema-name") && _mapMapperMetaData.get("target-schema-name") != null ? _mapMapperMetaData.get("target-schema-name").toString() : "";
            if (!targetSchemaFilePath.isEmpty()) {
                log.info("JSONToMapTransformation - Target schema path :: {}", targetSchemaFilePath);
                File initialFile = new File(targetSchemaFilePath);
                try (InputStream targetStream = new FileInputStream(initialFile)) {
                    jsonUtil.validateJsonSchema(new ObjectMapper().readTree(transformedJSON), targetStream);
                }
                log.info("JSONToMapTransformation - Target schema validation successful");
            }

            // The deserializer below captures this mapper and uses it for its convertValue calls.
            ObjectMapper mapper = new ObjectMapper();
            TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {};
            SimpleModule module = new SimpleModule();
            // Registered for Object.class, so it decides the Java type of each value that the
            // HashMap target declares as Object.
            module.addDeserializer(Object.class, new JsonDeserializer<Object>() {
                @Override
                public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JacksonException {
                    JsonToken token = p.getCurrentToken();
                    // The array type depends on the first element only: ["a", 1] goes to the
                    // String[] conversion, while [1, "a"] becomes a List.
                    if (token == JsonToken.START_ARRAY) {
                        ArrayNode node = (ArrayNode) p.getCodec().readTree(p);
                        if (!node.isEmpty()) {
                            JsonNode firstElement = node.get(0); // Assuming homogeneous data types
                            if (firstElement.isTextual()) {
                                return mapper.convertValue(node, String[].class);
                            } else {
                                return mapper.convertValue(node, List.class);
                            }
                        }
                        // An empty array becomes an empty List, not an empty String[].
                        return mapper.convertValue(node, List.class);
                    } else if (token.isStructStart()) {
                        // Nested objects are converted whole into a Map through the same mapper.
                        return mapper.convertValue(p.readValueAsTree(), Map.class);
                    } else {
                        // Any other token is a scalar, which is read as a tree node and typed by
                        // convertJsonNode.
                        JsonNode node = p.readValueAsTree();
                        return convertJsonNode(node, mapper);
                    }
                }
            });
            mapper.registerModule(module);
            // The module must be registered before this read takes place. The result is a HashMap,
            // so the key order of the JSON is not kept.
            return mapper.readValue(transformedJSON, typeRef);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps a JSON node to a plain Java value, recursing through objects into a HashMap. Arrays
     * become String[], text becomes a String, booleans become a Boolean and JSON null becomes a
     * Java null. Numbers keep the narrowest type Jackson parsed: 7 gives an Integer, 3000000000
     * gives a Long and 2.5 gives a Double, while a larger integer falls through to numberValue.
     */
    private Object convertJsonNode(JsonNode node, ObjectMapper mapper) {
        if (node.isObject()) {
            Map<String, Object> map = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                map.put(field.getKey(), convertJsonNode(field.getValue(), mapper));
            }
            return map;
        } else if (node.isArray()) {
            // Any array reached here is converted to String[], whatever its elements hold.
            return mapper.convertValue(node, String[].class);
        } else if (node.isTextual()) {
            return node.asText();
        } else if (node.isNumber()) {
            if (node.isInt()) {
                return node.asInt();
            } else if (node.isLong()) {
                return node.asLong();
            } else if (node.isDouble()) {
                return node.asDouble();
            } else {
                return node.numberValue(); // Fallback for other numeric types, kept whole
            }
        } else if (node.isBoolean()) {
            return node.asBoolean();
        } else if (node.isNull()) {
            return null;
        } else {
            return node.toString(); // Fallback for any other types
        }
    }
}
