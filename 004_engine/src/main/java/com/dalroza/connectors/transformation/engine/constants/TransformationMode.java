package com.dalroza.connectors.transformation.engine.constants;

/**
 *
 * The list of supported transformation modes.
 */
public enum TransformationMode {
    JSON_TO_XML,
    XML_TO_XML,
    CUSTOMENTITY_TO_XML,
    XML_TO_JSON,
    JSON_TO_JSON,
    JSON_TO_MAP,
    XML_TO_MAP,
    PLAIN_TEXT_TO_XML
}
