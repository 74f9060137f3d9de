/*
 * Converts an XML payload into a Map<String, Object> by way of an org.json JSONObject, using the
 * same inherited mapper metadata and configuration as the other XML transformations. With no
 * payload-mapper entries, the XML converts straight to JSON. Otherwise the DOM is flattened by
 * this class's own createMap, reshaped through xmlUtil.convertToXML, parsed back to JSON and
 * checked against an optional JSON schema. Both paths leave through JSONObject.toMap, and any
 * exception is rethrown as a RuntimeException. createMap is a public static helper that turns a
 * DOM subtree into nested maps, lists and strings.
 */
package com.dalroza.connectors.transformation.engine.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLToMapTransformation extends BaseTransformation{
    static Logger log = LoggerFactory.getLogger(XMLToMapTransformation.class);

    @Override
    public Map<String, Object> transformToMap(Object messagePayload, String transformationID) {
        // Implements the map-returning entry point, and the payload is read only through its
        // toString text.
        return applyTransformation(messagePayload.toString(), transformationID);
    }

    private Map<String, Object> applyTransformation(String xmlPayload, String transformationID) {
        try {
            // An empty path, from a missing key or a null value, skips source validation; when it
            // runs, validation sees the raw payload before trimming.
            String sourceSchemaFilePath = _mapMapperMetaData.containsKey("source-schema-name") && _mapMapperMetaData.get("source-schema-name") != null ? _mapMapperMetaData.get("source-schema-name").toString() : "";
            if (sourceSchemaFilePath.length() > 0) {
                log.info("XMLToMapTransformation - Source schema file :: " + sourceSchemaFilePath);
                File initialFile = new File(sourceSchemaFilePath);
                try (InputStream targetStream = new FileInputStream(initialFile)) {
                    xmlUtil.validateXmlSchema(new ByteArrayInputStream(xmlPayload.getBytes(StandardCharsets.UTF_8)), targetStream);
                }
                log.info("XMLToMapTransformation - Source schema validation successful");
            }

            // Both an absent and an empty payload-mapper entry lead to the direct conversion
            // branch.
            LinkedHashMap<String, Object> _mapPayloadMapper = ((LinkedHashMap<String, Object>) _mapperConfiguration.get("solace-connector-mapper")).containsKey("payload-mapper") ? (LinkedHashMap<String, Object>) ((LinkedHashMap<String, Object>) _mapperConfiguration.get("solace-connector-mapper")).get("payload-mapper") : new LinkedHashMap<>();
            JSONObject transformedJSON;
            if (_mapPayloadMapper.size() == 0) {
                // If payload mapper config is not provided simply convert to JSON
                transformedJSON = XML.toJSONObject(xmlPayload);
            } else {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Namespace awareness lets the loop further down read prefixes and local names of
                // the root's xmlns declarations.
                factory.setNamespaceAware(true);
                // Do not resolve external entities or DTDs from the payload
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

                DocumentBuilder builder = factory.newDocumentBuilder();

                BufferedReader reader = new BufferedReader(new StringReader(xmlPayload));
                StringBuffer result = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Trimming every line strips indentation, so whitespace between elements
                    // becomes short newline text nodes that createMap skips as blank.
                    result.append(line.trim()).append('\n');
                }

                InputSource is = new InputSource(new StringReader(result.toString()));
                Document doc = builder.parse(is);

                // The local createMap is used here rather than xmlUtil's, so the map shape follows
                // the rules on createMap below.
                Map<String, Object> documentToMap = (Map<String, Object>) createMap(doc);
                // Escaping is on only when mapper-metadata holds escape-special-characters and its
                // text parses as true ignoring case; any other text turns it off.
                boolean escapeSpecialCharacters = ((LinkedHashMap<String, Object>) _mapperConfiguration.get("solace-connector-mapper")).containsKey("mapper-metadata") && ((LinkedHashMap<String, Object>) ((LinkedHashMap<String, Object>) _mapperConfiguration.get("solace-connector-mapper")).get("mapper-metadata")).containsKey("escape-special-characters") && Boolean.parseBoolean(((LinkedHashMap<String, Object>) ((LinkedHashMap<String, Object>) _mapperConfiguration.get("solace-connector-mapper")).get("mapper-metadata")).get("escape-special-characters").toString());

                String rootNodeAttributes = _mapMapperMetaData.containsKey("root-node-attributes") ? _mapMapperMetaData.get("root-node-attributes").toString() : "";
                String attrName = "";
                String namespaceURI = "";
                NamedNodeMap namedNodeMap = doc.getDocumentElement().getAttributes();
                // Only prefixed declarations such as xmlns:ns1 match, and if the root carries
                // several, the last one visited sets attrName and namespaceURI.
                for (int i = 0; i < namedNodeMap.getLength(); i++) {
                    Attr attr = (Attr) namedNodeMap.item(i);
                    if ("xmlns".equals(attr.getPrefix())) {
                        attrName = attr.getLocalName();
                        namespaceURI = attr.getValue();
                    }
                }

                String transformedXML = xmlUtil.convertToXML(_mapperConfiguration, documentToMap, transformationID, rootNodeAttributes, escapeSpecialCharacters, attrName, namespaceURI);
                // With keepStrings set to false, org.json turns text like 42 or true into numbers
                // and booleans.
                transformedJSON = XML.toJSONObject(transformedXML,false);

                // Target validation sits inside the mapper branch, so the direct conversion path
                // returns without any JSON schema check.
                String targetSchemaFilePath = _mapMapperMetaData.containsKey("target-schema-name") && _mapMapperMetaData.get("target-schema-name") != null ? _mapMapperMetaData.get("target-schema-name").toString() : "";
                if (!targetSchemaFilePath.isEmpty()) {
                    log.info("XMLToMapTransformation - Target schema file :: {}", targetSchemaFilePath);
                    File initialFile = new File(targetSchemaFilePath);
                    try (InputStream targetStream = new FileInputStream(initialFile)) {
                        jsonUtil.validateJsonSchema(new ObjectMapper().readTree(transformedJSON.toString()), targetStream);
                    }
                    log.info("XMLToMapTransformation - Target schema validation successful");
                }
            }

            // toMap turns nested JSONObject and JSONArray values into Map and List instances, so
            // callers receive plain Java collections.
            return transformedJSON.toMap();
        } catch (Exception e) {
            // Parse, IO and validation failures all reach the caller as a RuntimeException, here
            // without logging.
            throw new RuntimeException(e);
        }
    }

    /**
     * Recursively maps each child's node name to its value. Element children recurse, repeated
     * names are gathered into a LinkedList in document order, and a text child ends the walk by
     * returning its text instead of a map. For <a><b>1</b><b>2</b><c/></a> passed as the Document,
     * the result is {a={b=[1, 2], c={}}}: b's single text child gives "1", and the childless c
     * gives an empty map.
     */
    public static Object createMap(Node node) {
        // A HashMap returns sibling names in no fixed order; only repeated names keep document
        // order, inside their list.
        Map<String, Object> map = new HashMap<>();
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node currentNode = nodeList.item(i);
            String name = currentNode.getNodeName();
            // Nodes that are neither elements nor text, such as comments or CDATA sections, keep
            // this null and are stored under names like #comment.
            Object value = null;
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                value = createMap(currentNode);
            } else if (currentNode.getNodeType() == Node.TEXT_NODE) {
                // Whitespace-only text is skipped only when it has siblings, so a lone text node
                // is returned even when blank: <x> </x> gives a single space.
                if (nodeList.getLength() > 1 && currentNode.getTextContent().isBlank()) {
                    continue;
                }
                // The first text that is not skipped returns at once, discarding the map built so
                // far and any later siblings, so <p>hi<b>x</b></p> yields just "hi".
                return currentNode.getTextContent();
            }
            // A second occurrence replaces the single value with a two-element list, and a third
            // or later one is appended to that list.
            if (map.containsKey(name)) {
                Object os = map.get(name);
                if (os instanceof List) {
                    ((List<Object>) os).add(value);
                } else {
                    List<Object> objs = new LinkedList<>();
                    objs.add(os);
                    objs.add(value);
                    map.put(name, objs);
                }
            } else {
                map.put(name, value);
            }
        }
        return map;
    }
}
