/*
 * Turns a custom entity held as a map into an XML string. transform casts its argument to a map
 * and passes it to applyTransformation. That method reads the escape flag and optional root-node
 * attributes from the metadata loaded by init. It then lets XMLUtil build the XML and, when a
 * template is configured, wraps the result in a SOAP template file. Any failure is logged and
 * rethrown as an unchecked exception.
 */
package com.dalroza.connectors.transformation.engine.service;

import com.dalroza.connectors.transformation.engine.utils.TransformationUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class transforms a custom entity, given as a map, to XML document structure
 */
class CustomEntityToXMLTransformation extends BaseTransformation {
    static Logger log = LoggerFactory.getLogger(CustomEntityToXMLTransformation.class);
    /**
     * The factory is set to be namespace-aware once in the constructor, and the builder it yields
     * is kept for each instance.
     */
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder;
    public CustomEntityToXMLTransformation() throws ParserConfigurationException {
        factory.setNamespaceAware(true);
        builder = factory.newDocumentBuilder();
        log.info("CustomEntityToXMLTransformation - Initialized new XML document builder instance");
    }

    private String applyTransformation(Map<String, Object> _customEntityToMap, String transformationID) {
        String transformedXML = "";
        try {
            // True only when the metadata holds escape-special-characters and its text parses as
            // true, ignoring case. For example, "TRUE" gives true and "yes" gives false. A
            // configuration without the solace-connector-mapper key throws here and surfaces as a
            // RuntimeException.
            boolean escapeSpecialCharacters = ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).containsKey("mapper-metadata")
                    && ((LinkedHashMap) ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).get("mapper-metadata")).containsKey("escape-special-characters")
                    && Boolean.parseBoolean(((LinkedHashMap) ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).get("mapper-metadata")).get("escape-special-characters").toString());
            log.info("CustomEntityToXMLTransformation - Escape special characters :: {}", escapeSpecialCharacters);

            // A missing root-node-attributes entry falls back to an empty string.
            String rootNodeAttributes = _mapMapperMetaData.containsKey("root-node-attributes") ? _mapMapperMetaData.get("root-node-attributes").toString() : "";
            transformedXML = xmlUtil.convertToXML(_mapperConfiguration, _customEntityToMap, transformationID, rootNodeAttributes, escapeSpecialCharacters, "", "");

            if(_mapMapperMetaData.containsKey("soap-template-path")) {
                String content = TransformationUtil.readFile(_mapMapperMetaData.get("soap-template-path").toString());
                // The XML fills the template's format specifier. For example, a template
                // "<Body>%s</Body>" wraps it, so any literal percent sign in the template must be
                // written as %%.
                transformedXML =  String.format(content, transformedXML);
            }
        } catch (Exception e) {
            log.error("CustomEntityToXMLTransformation - Exception occurred when transforming payload", e);
            throw new RuntimeException(e);
        }
        return transformedXML;
    }

    @Override
    public String transform(Object _customEntityToMap, String transformationID) {
        // Throws ClassCastException if the payload is not a Map.
        return applyTransformation((Map<String, Object>) _customEntityToMap, transformationID);
    }
}
