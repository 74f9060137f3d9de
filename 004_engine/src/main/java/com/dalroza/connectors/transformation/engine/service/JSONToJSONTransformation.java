/*
 * Turns a JSON payload into another JSON shape using the mapping rules in the inherited mapper
 * configuration. A string payload is first checked against the optional source schema and then
 * parsed into a map. A payload that is already a Map is used as it is and skips that check. The
 * map goes to jsonUtil.convertToJSON with the escape flag, and the result is checked against the
 * optional target schema before it is returned; any failure is logged and rethrown as a
 * RuntimeException.
 */
package com.dalroza.connectors.transformation.engine.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class transforms the JSON message payload to another JSON document structure
 */
class JSONToJSONTransformation extends BaseTransformation {
    static Logger log = LoggerFactory.getLogger(JSONToJSONTransformation.class);

    @Override
    public String transform(Object jsonPayload, String transformationID) {
        return applyTransformation(jsonPayload, transformationID);
    }

    /**
     * This method transforms JSON to JSON
     */
    private String applyTransformation(Object jsonPayload, String transformationID) {
        String transformedJSON;
        try {
            // An absent or null source-schema-name gives "", which turns source validation off.
            String sourceSchemaFilePath = _mapMapperMetaData.containsKey("source-schema-name") && _mapMapperMetaData.get("source-schema-name") != null ? _mapMapperMetaData.get("source-schema-name").toString() : "";
            // Only text payloads are validated, since a Map payload has no JSON text here to read
            // into a tree.
            if (sourceSchemaFilePath.length() > 0 && !(jsonPayload instanceof Map)) {
                log.info("JSONToJSONTransformation - Source schema file :: " + sourceSchemaFilePath);
                File initialFile = new File(sourceSchemaFilePath);
                try (InputStream targetStream = new FileInputStream(initialFile)) {
                    jsonUtil.validateJsonSchema(new ObjectMapper().readTree(jsonPayload.toString()), targetStream);
                }
                log.info("JSONToJSONTransformation - Source schema validation successful");
            }

            Map<String, Object> _JSONToMap;
            if (jsonPayload instanceof Map) {
                _JSONToMap = (Map<String, Object>) jsonPayload;
            } else {
                // BIG_DECIMAL makes every untyped number a BigDecimal, so 0.1 stays exactly 0.1
                // and 12 is not read as the double 12.0.
                Gson gsonBuilder = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.BIG_DECIMAL).create();
                _JSONToMap = gsonBuilder.fromJson(jsonPayload.toString(), Map.class);
            }
            // True only when solace-connector-mapper has a mapper-metadata entry whose
            // escape-special-characters value reads as "true" in any letter case. A missing key or
            // other text such as "yes" gives false. The configuration is expected to hold a
            // solace-connector-mapper map.
            boolean escapeSpecialCharacters = ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).containsKey("mapper-metadata")
                    && ((LinkedHashMap) ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).get("mapper-metadata")).containsKey("escape-special-characters")
                    && Boolean.parseBoolean(((LinkedHashMap) ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).get("mapper-metadata")).get("escape-special-characters").toString());

            log.info("JSONToJSONTransformation - Escape special characters :: " + escapeSpecialCharacters);
            transformedJSON = jsonUtil.convertToJSON(_mapperConfiguration, _JSONToMap, transformationID, escapeSpecialCharacters);

            String targetSchemaFilePath = _mapMapperMetaData.containsKey("target-schema-name") && _mapMapperMetaData.get("target-schema-name") != null ? _mapMapperMetaData.get("target-schema-name").toString() : "";
            // The output is validated after conversion, so a mapping that builds a shape the
            // target schema rejects fails here instead of being returned.
            if (targetSchemaFilePath.length() > 0) {
                log.info("JSONToJSONTransformation - Target schema file :: " + targetSchemaFilePath);
                File initialFile = new File(targetSchemaFilePath);
                try (InputStream targetStream = new FileInputStream(initialFile)) {
                    jsonUtil.validateJsonSchema(new ObjectMapper().readTree(transformedJSON), targetStream);
                }
                log.info("JSONToJSONTransformation - Target schema validation successful");
            }
        } catch (Exception e) {
            // The cause is kept inside the RuntimeException, so callers still see the schema or
            // parsing error.
            log.info("JSONToJSONTransformation - Exception occurred when transforming payload", e);
            throw new RuntimeException(e);
        }

        return transformedJSON;
    }
}
