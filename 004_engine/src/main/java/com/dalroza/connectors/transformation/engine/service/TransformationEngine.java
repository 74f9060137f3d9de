/*
 * Builds one transformation implementation for a chosen mode, prepares it from either a file path
 * or raw bytes, and then hands each payload to it for conversion to a string or a map. The
 * initialize methods set the shared baseTransformation field, and transform, transformToMap and
 * close all call through that field. So initialize must run before any of them, or they throw a
 * NullPointerException. The transformationID is passed along with every conversion, and
 * setTransformationID only affects calls made after it.
 */
package com.dalroza.connectors.transformation.engine.service;

import com.dalroza.connectors.transformation.engine.constants.TransformationMode;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransformationEngine {
    private static Logger log = LoggerFactory.getLogger(TransformationEngine.class);
    /**
     * Holds the implementation picked by the most recent initialize call. Each successful
     * initialize replaces it.
     */
    BaseTransformation baseTransformation;
    /**
     * Starts as an empty string, so conversions run before setTransformationID receive "" rather
     * than null.
     */
    private String transformationID = "";

    /**
     * Uses a constructor and then init(filePath) for each mode. A null mode fails at toString()
     * inside the try, so it also surfaces as a RuntimeException.
     */
    public void initialize(String filePath, TransformationMode transformationMode) {
        try {
            log.info("TransformationEngine - Initialising with mode " + transformationMode.toString());
            switch (transformationMode) {
                case JSON_TO_XML:
                    baseTransformation = new JSONToXMLTransformation();
                    baseTransformation.init(filePath);
                    break;
                case JSON_TO_JSON:
                    baseTransformation = new JSONToJSONTransformation();
                    baseTransformation.init(filePath);
                    break;
                case XML_TO_JSON:
                    baseTransformation = new XMLToJSONTransformation();
                    baseTransformation.init(filePath);
                    break;
                case XML_TO_XML:
                    baseTransformation = new XMLToXMLTransformation();
                    baseTransformation.init(filePath);
                    break;
                case CUSTOMENTITY_TO_XML:
                    baseTransformation = new CustomEntityToXMLTransformation();
                    baseTransformation.init(filePath);
                    break;
                case XML_TO_MAP:
                    baseTransformation = new XMLToMapTransformation();
                    baseTransformation.init(filePath);
                    break;
                case JSON_TO_MAP:
                    baseTransformation = new JSONToMapTransformation();
                    baseTransformation.init(filePath);
                    break;
                case PLAIN_TEXT_TO_XML:
                    baseTransformation = new PlainTextToXMLTransformation();
                    baseTransformation.init(filePath);
                    break;
                // A mode with no case here leaves baseTransformation as it was, which is null on a
                // fresh instance.
                default:
                    break;
            }
        } catch (Exception e) {
            // Wraps every failure, checked or not, so callers need no throws clause. The field is
            // assigned before init runs, so a failed init leaves it pointing at the new,
            // unprepared instance.
            throw new RuntimeException(e);
        }
    }

    /**
     * Same mode mapping as the path variant, but the implementation is prepared from in-memory
     * bytes through init(byte[]).
     */
    public void initialize(byte[] inputFileBytes, TransformationMode transformationMode) {
        try {
            log.info("TransformationEngine - Initialising with mode " + transformationMode.toString());
            switch (transformationMode) {
                case JSON_TO_XML:
                    baseTransformation = new JSONToXMLTransformation();
                    baseTransformation.init(inputFileBytes);
                    break;
                case JSON_TO_JSON:
                    baseTransformation = new JSONToJSONTransformation();
                    baseTransformation.init(inputFileBytes);
                    break;
                case XML_TO_JSON:
                    baseTransformation = new XMLToJSONTransformation();
                    baseTransformation.init(inputFileBytes);
                    break;
                case XML_TO_XML:
                    baseTransformation = new XMLToXMLTransformation();
                    baseTransformation.init(inputFileBytes);
                    break;
                case CUSTOMENTITY_TO_XML:
                    baseTransformation = new CustomEntityToXMLTransformation();
                    baseTransformation.init(inputFileBytes);
                    break;
                case XML_TO_MAP:
                    baseTransformation = new XMLToMapTransformation();
                    baseTransformation.init(inputFileBytes);
                    break;
                case JSON_TO_MAP:
                    baseTransformation = new JSONToMapTransformation();
                    baseTransformation.init(inputFileBytes);
                    break;
                case PLAIN_TEXT_TO_XML:
                    baseTransformation = new PlainTextToXMLTransformation();
                    baseTransformation.init(inputFileBytes);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String transform(Object messagePayload) {
        log.info("TransformationEngine - Starting transformation");
        // Byte arrays are decoded as UTF-8 before delegation; for example, the UTF-8 bytes of "{}"
        // become the string "{}". Strings, other objects and null are passed through unchanged.
        if (messagePayload != null && messagePayload instanceof byte[]) {
            messagePayload = new String((byte[]) messagePayload, StandardCharsets.UTF_8);
        }
        return baseTransformation.transform(messagePayload, transformationID);
    }

    /**
     * Same decoding as transform, but returns the implementation's map result instead of a string.
     */
    public Map<String, Object> transformToMap(Object messagePayload) {
        log.info("TransformationEngine - Starting transformation");
        if (messagePayload != null && messagePayload instanceof byte[]) {
            messagePayload = new String((byte[]) messagePayload, StandardCharsets.UTF_8);
        }
        return baseTransformation.transformToMap(messagePayload, transformationID);
    }

    /**
     * Delegates cleanup to the current implementation and throws a NullPointerException if
     * initialize never set one.
     */
    public void close() {
        log.info("TransformationEngine - Closing transformation engine instance");
        baseTransformation.close();
    }

    /**
     * The ID is only stored here; it is read on each later transform or transformToMap call.
     */
    public void setTransformationID(String transformationID) {
        log.info("TransformationEngine - Setting transformation ID :: " + transformationID);
        this.transformationID = transformationID;
    }
}
