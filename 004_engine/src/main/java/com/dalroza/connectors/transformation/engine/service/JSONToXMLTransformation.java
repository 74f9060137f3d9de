/*
 * Builds XML from a JSON payload in one of two ways, chosen by whether the mapper configuration
 * has a non-empty payload-mapper. The payload text is parsed as a JSON object and optionally
 * checked against a JSON source schema. With no mapping rules it goes through org.json's generic
 * XML.toString; otherwise it becomes a map that xmlUtil.convertToXML lays out with the configured
 * root node attributes. The XML is then checked against the optional XSD target schema and, if a
 * SOAP template path is set, placed into that template; failures are logged and rethrown as
 * RuntimeException.
 */
package com.dalroza.connectors.transformation.engine.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.dalroza.connectors.transformation.engine.utils.TransformationUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class transforms the JSON message payload to XML document structure
 */
public class JSONToXMLTransformation extends BaseTransformation {
    static Logger log = LoggerFactory.getLogger(JSONToXMLTransformation.class);

    @Override
    public String transform(Object jsonPayload, String transformationID) {
        return parseAndApplyTransformation(jsonPayload, transformationID);
    }

    /**
     * Reached only when payload-mapper rules exist. Exceptions are wrapped here and then wrapped
     * again by the catch in parseAndApplyTransformation.
     */
    private String applyTransformation(Map<String, Object> jsonPayload, String transformationID, String rootNodeAttributes) {
        String transformedXML = "";
        try {
            boolean escapeSpecialCharacters = ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).containsKey("mapper-metadata")
                    && ((LinkedHashMap) ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).get("mapper-metadata")).containsKey("escape-special-characters")
                    && Boolean.parseBoolean(((LinkedHashMap) ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).get("mapper-metadata")).get("escape-special-characters").toString());

            log.info("JSONToXMLTransformation - Escape special characters :: " + escapeSpecialCharacters);
            transformedXML = xmlUtil.convertToXML(_mapperConfiguration, jsonPayload, transformationID, rootNodeAttributes, escapeSpecialCharacters, "", "");
        } catch (Exception e) {
            log.info("JSONToXMLTransformation - Exception occurred when transforming payload", e);
            throw new RuntimeException(e);
        }
        return transformedXML;
    }

    private String parseAndApplyTransformation(Object jsonPayload, String transformationID) {
        String transformedXML = "";
        try {
            // Parsing through JSONObject means the payload text must be a JSON object; a top-level
            // array or malformed text throws here.
            JSONObject jsonObject = new JSONObject(jsonPayload.toString());
            String sourceSchemaFilePath = _mapMapperMetaData.containsKey("source-schema-name") && _mapMapperMetaData.get("source-schema-name") != null ? _mapMapperMetaData.get("source-schema-name").toString() : "";
            // Unlike the JSON-output modes, validation runs for any payload type and uses the
            // JSONObject form of it.
            if (!sourceSchemaFilePath.isEmpty()) {
                log.info("JSONToXMLTransformation - Source schema file :: {}", sourceSchemaFilePath);
                File initialFile = new File(sourceSchemaFilePath);
                try (InputStream targetStream = new FileInputStream(initialFile)) {
                    jsonUtil.validateJsonSchema(new ObjectMapper().readTree(jsonObject.toString()), targetStream);
                }
                log.info("JSONToXMLTransformation - Source schema validation successful");
            }
            // A missing root-node-attributes entry gives "", meaning no extra attributes on the
            // root element.
            String rootNodeAttributes = _mapMapperMetaData.containsKey("root-node-attributes") ? _mapMapperMetaData.get("root-node-attributes").toString() : "";

            LinkedHashMap<String, Object> _mapPayloadMapper = ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).containsKey("payload-mapper") ?
                    (LinkedHashMap<String, Object>) ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).get("payload-mapper") : new LinkedHashMap<>();
            // With no mapping rules, each top-level key becomes an element and no root is added,
            // so {"a":1} gives <a>1</a>.
            if (_mapPayloadMapper.isEmpty()) {
                transformedXML = XML.toString(jsonObject);
            } else {
                GsonBuilder gsonBuilder = new GsonBuilder();
                // LONG_OR_DOUBLE reads 5 as Long 5 rather than Double 5.0 before the map is laid
                // out as XML.
                Gson gson = gsonBuilder.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
                Map<String, Object> _jsonToMap = gson.fromJson(jsonObject.toString(), Map.class);
                transformedXML = applyTransformation(_jsonToMap, transformationID, rootNodeAttributes);
            }
            String targetSchemaFilePath = _mapMapperMetaData.containsKey("target-schema-name") && _mapMapperMetaData.get("target-schema-name") != null ? _mapMapperMetaData.get("target-schema-name").toString() : "";
            if (!targetSchemaFilePath.isEmpty()) {
                log.info("JSONToXMLTransformation - Target schema file :: {}", targetSchemaFilePath);
                File initialFile = new File(targetSchemaFilePath);
                try (InputStream targetStream = new FileInputStream(initialFile)) {
                    // The XML is checked as UTF-8 bytes against the XSD before any SOAP wrapping,
                    // so the schema sees only the body and not the envelope.
                    xmlUtil.validateXmlSchema(new ByteArrayInputStream(transformedXML.getBytes(StandardCharsets.UTF_8)), targetStream);
                }
                log.info("JSONToXMLTransformation - Target schema validation successful");
            }
            // The template file is used as a format string with the XML as its only argument. A %s
            // in it marks where the body goes, and any literal percent sign must be written as %%.
            if(_mapMapperMetaData.containsKey("soap-template-path")) {
                String content = TransformationUtil.readFile(_mapMapperMetaData.get("soap-template-path").toString());
                transformedXML =  String.format(content, transformedXML);
            }
        } catch (Exception e) {
            log.info("JSONToXMLTransformation - Exception occurred when transforming payload", e);
            throw new RuntimeException(e);
        }

        return transformedXML;
    }
}
