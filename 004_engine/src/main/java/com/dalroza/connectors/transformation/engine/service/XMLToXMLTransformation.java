/*
 * Reshapes an XML payload into another XML document, between optional source and target XML schema
 * checks whose file paths come from the inherited mapper metadata. With no payload-mapper entries,
 * the payload passes through unchanged. Otherwise it is line-trimmed, parsed into a
 * namespace-aware DOM, flattened by xmlUtil.createMap and rebuilt by xmlUtil.convertToXML, which
 * also receives the root's prefixed namespace and the escaping flag. After target validation, the
 * result may be wrapped in a SOAP template read from disk. Every exception reaches the caller as a
 * RuntimeException.
 */
package com.dalroza.connectors.transformation.engine.service;

import com.dalroza.connectors.transformation.engine.utils.TransformationUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;

class XMLToXMLTransformation extends BaseTransformation {
    static Logger log = LoggerFactory.getLogger(XMLToXMLTransformation.class);

    @Override
    public String transform(Object messagePayload, String transformationID) {
        // The payload is used only through its toString text, and a null payload fails here before
        // the try block.
        return applyTransformation(messagePayload.toString(), transformationID);
    }

    private String applyTransformation(String xmlPayload, String transformationID) {
        try {
            // A missing key or a null value yields an empty path and no source validation.
            String sourceSchemaFilePath = _mapMapperMetaData.containsKey("source-schema-name") && _mapMapperMetaData.get("source-schema-name") != null ? _mapMapperMetaData.get("source-schema-name").toString() : "";
            if (sourceSchemaFilePath.length() > 0) {
                log.info("XMLToXMLTransformation - Source schema file :: " + sourceSchemaFilePath);
                File initialFile = new File(sourceSchemaFilePath);
                try (InputStream targetStream = new FileInputStream(initialFile)) {
                    // The schema check reads the original payload as UTF-8 bytes, before trimming,
                    // and the try block closes the schema file stream afterwards.
                    xmlUtil.validateXmlSchema(new ByteArrayInputStream(xmlPayload.getBytes(StandardCharsets.UTF_8)), targetStream);
                }
                log.info("XMLToXMLTransformation - Source schema validation successful");
            }
            String transformedXML;
            LinkedHashMap<String, Object> _mapPayloadMapper = ((LinkedHashMap<String, Object>) _mapperConfiguration.get("solace-connector-mapper")).containsKey("payload-mapper") ? (LinkedHashMap<String, Object>) ((LinkedHashMap<String, Object>) _mapperConfiguration.get("solace-connector-mapper")).get("payload-mapper") : new LinkedHashMap<>();
            // An absent or empty payload-mapper sends the original text, indentation included,
            // straight on to target validation and template wrapping.
            if(_mapPayloadMapper.size() == 0) {
                // If payload mapper config is not provided simply return the incoming payload
                transformedXML = xmlPayload;
            } else {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Namespace awareness is required so root attributes expose the xmlns prefix and
                // local name read below.
                factory.setNamespaceAware(true);
                // Do not resolve external entities or DTDs from the payload
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder builder = factory.newDocumentBuilder();

                BufferedReader reader = new BufferedReader(new StringReader(xmlPayload));
                StringBuffer result = new StringBuffer();
                String line;
                // Lines are trimmed and rejoined with newlines, so indentation disappears from the
                // parsed document, and so do leading or trailing spaces on lines inside multi-line
                // text.
                while ((line = reader.readLine()) != null) {
                    result.append(line.trim()).append('\n');
                }

                InputSource is = new InputSource(new StringReader(result.toString()));
                Document doc = builder.parse(is);

                String rootNodeAttributes = _mapMapperMetaData.containsKey("root-node-attributes") ? _mapMapperMetaData.get("root-node-attributes").toString() : "";
                String attrName = "";
                String namespaceURI = "";
                NamedNodeMap namedNodeMap = doc.getDocumentElement().getAttributes();
                // Only prefixed declarations match, since a default xmlns attribute has no prefix;
                // <ns1:Order xmlns:ns1="urn:example"> yields ns1 and urn:example, and the last
                // match visited wins.
                for (int i = 0; i < namedNodeMap.getLength(); i++) {
                    Attr attr = (Attr) namedNodeMap.item(i);
                    if ("xmlns".equals(attr.getPrefix())) {
                        attrName = attr.getLocalName();
                        namespaceURI = attr.getValue();
                    }
                }
                Map<String, Object> documentToMap = (Map<String, Object>) xmlUtil.createMap(doc);
                // Escaping is enabled only when mapper-metadata has escape-special-characters
                // whose text parses as true ignoring case.
                boolean escapeSpecialCharacters = ((LinkedHashMap<String, Object>) _mapperConfiguration.get("solace-connector-mapper")).containsKey("mapper-metadata") && ((LinkedHashMap<String, Object>) ((LinkedHashMap<String, Object>) _mapperConfiguration.get("solace-connector-mapper")).get("mapper-metadata")).containsKey("escape-special-characters") && Boolean.parseBoolean(((LinkedHashMap<String, Object>) ((LinkedHashMap<String, Object>) _mapperConfiguration.get("solace-connector-mapper")).get("mapper-metadata")).get("escape-special-characters").toString());
                log.info("XMLToXMLTransformation - Escape special characters :: " + escapeSpecialCharacters);
                transformedXML = xmlUtil.convertToXML(_mapperConfiguration, documentToMap, transformationID, rootNodeAttributes, escapeSpecialCharacters, attrName, namespaceURI);
            }

            String targetSchemaFilePath = _mapMapperMetaData.containsKey("target-schema-name") && _mapMapperMetaData.get("target-schema-name") != null ? _mapMapperMetaData.get("target-schema-name").toString() : "";
            if (targetSchemaFilePath.length() > 0) {
                log.info("XMLToXMLTransformation - Target schema file :: " + targetSchemaFilePath);
                File initialFile = new File(targetSchemaFilePath);
                try (InputStream targetStream = new FileInputStream(initialFile)) {
                    // Target validation checks the reshaped XML, UTF-8 encoded, before any SOAP
                    // wrapping, so the schema must describe the bare document rather than an
                    // envelope.
                    xmlUtil.validateXmlSchema(new ByteArrayInputStream(transformedXML.getBytes(StandardCharsets.UTF_8)), targetStream);
                }
                log.info("XMLToXMLTransformation - Target schema validation successful");
            }

            // Only key presence is tested. The template file's text is used as a String.format
            // pattern whose %s receives the XML, so a template like
            // <Envelope><Body>%s</Body></Envelope> wraps the result, and any literal percent sign
            // in it must be written as %%.
            if (_mapMapperMetaData.containsKey("soap-template-path")) {
                String content = TransformationUtil.readFile(_mapMapperMetaData.get("soap-template-path").toString());
                transformedXML = String.format(content, transformedXML);
            }

            return transformedXML;
        } catch (Exception e) {
            // Schema, parse, file and format failures alike are rethrown unchecked, without
            // logging here.
            throw new RuntimeException(e);
        }
    }
}
