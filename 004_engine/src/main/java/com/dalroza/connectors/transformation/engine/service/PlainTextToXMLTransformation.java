/*
 * Passes a text payload through as XML. It optionally checks the text against an XSD named by
 * source-schema-name, then returns it unchanged or placed into the SOAP template. There is no
 * mapping step and no target schema check here, and transformationID is not used. Errors are
 * logged and rethrown as RuntimeException.
 */
package com.dalroza.connectors.transformation.engine.service;

import com.dalroza.connectors.transformation.engine.utils.TransformationUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class transforms the Plain Text message payload to XML document structure
 */
public class PlainTextToXMLTransformation extends BaseTransformation {
    static Logger log = LoggerFactory.getLogger(PlainTextToXMLTransformation.class);

    @Override
    public String transform(Object messagePayload, String transformationID) {
        return parseAndApplyTransformation(messagePayload);
    }

    private String parseAndApplyTransformation(Object plainTextPayload) {
        String transformedXML = "";
        try {
            String sourceSchemaFilePath = _mapMapperMetaData.containsKey("source-schema-name") && _mapMapperMetaData.get("source-schema-name") != null ? _mapMapperMetaData.get("source-schema-name").toString() : "";
            // When a schema is set, the text itself must be well-formed XML that meets it, read as
            // UTF-8 bytes.
            if (sourceSchemaFilePath.length() > 0) {
                File initialFile = new File(sourceSchemaFilePath);
                try (InputStream targetStream = new FileInputStream(initialFile)) {
                    xmlUtil.validateXmlSchema(new ByteArrayInputStream(plainTextPayload.toString().getBytes(StandardCharsets.UTF_8)), targetStream);
                }
            }

            transformedXML = plainTextPayload.toString();
            // As in JSON-to-XML, the template is a format string whose %s receives the payload, so
            // literal percent signs in it need %%.
            if(_mapMapperMetaData.containsKey("soap-template-path")) {
                String content = TransformationUtil.readFile(_mapMapperMetaData.get("soap-template-path").toString());
                transformedXML =  String.format(content, transformedXML);
            }
        } catch (Exception e) {
            log.info("PlainTextToXMLTransformation - Exception occurred when transforming payload", e);
            throw new RuntimeException(e);
        }
        return transformedXML;
    }
}
