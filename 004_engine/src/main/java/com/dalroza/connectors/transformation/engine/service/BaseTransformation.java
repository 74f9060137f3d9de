/*
 * Holds the state that each transformation shares. init loads a mapping file, from a path or from
 * bytes, through TransformationUtil, keeps any mapper-metadata section and creates new XML and
 * JSON helpers. Subclasses override transform or transformToMap and use that state; close resets
 * the helpers. init must run before any transform call, because the helpers start as null.
 */
package com.dalroza.connectors.transformation.engine.service;

import com.dalroza.connectors.transformation.engine.utils.JSONUtil;
import com.dalroza.connectors.transformation.engine.utils.JSONUtilToMap;
import com.dalroza.connectors.transformation.engine.utils.TransformationUtil;
import com.dalroza.connectors.transformation.engine.utils.XMLUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BaseTransformation {
    private static Logger log = LoggerFactory.getLogger(BaseTransformation.class);
    /**
     * Holds the whole parsed mapping file and stays empty until init runs.
     */
    public LinkedHashMap<String, Object> _mapperConfiguration = new LinkedHashMap<>();
    /**
     * Holds only the mapper-metadata map nested under solace-connector-mapper. It stays empty when
     * either key is missing, so lookups on it simply miss.
     */
    public LinkedHashMap<String, Object> _mapMapperMetaData = new LinkedHashMap<>();
    public XMLUtil xmlUtil;
    public JSONUtil jsonUtil;
    public JSONUtilToMap jsonUtilToMap;

    public void init(String filePath) throws IOException {
        log.info("TransformationEngine - Reading content from file "+filePath);
        _mapperConfiguration = TransformationUtil.readMappingFile(filePath);
        // Both keys are checked first, so a file without metadata keeps the empty map instead of
        // failing on a null cast.
        if (_mapperConfiguration.containsKey("solace-connector-mapper") && ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).containsKey("mapper-metadata")) {
            _mapMapperMetaData = (LinkedHashMap<String, Object>) ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).get("mapper-metadata");
        }
        xmlUtil = new XMLUtil();
        jsonUtil = new JSONUtil();
        jsonUtilToMap = new JSONUtilToMap();
    }

    public void init(byte[] mappingFileByteArray) {
        log.info("TransformationEngine - Reading content from stream, length :: "+mappingFileByteArray.length);
        _mapperConfiguration = TransformationUtil.readMappingFile(mappingFileByteArray);
        if (_mapperConfiguration.containsKey("solace-connector-mapper") && ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).containsKey("mapper-metadata")) {
            _mapMapperMetaData = (LinkedHashMap<String, Object>) ((LinkedHashMap) _mapperConfiguration.get("solace-connector-mapper")).get("mapper-metadata");
        }
        xmlUtil = new XMLUtil();
        jsonUtil = new JSONUtil();
    }

    /**
     * Returns null by default; subclasses supply the real conversion.
     */
    public String transform(Object xmlPayload, String transformationID){
        return null;
    }

    public Map<String, Object> transformToMap(Object xmlPayload, String transformationID){
        return null;
    }

    /**
     * The null checks let close run without error even if init was never called.
     */
    public void close(){
        if(xmlUtil != null) {
            xmlUtil.reset();
        }
        if(jsonUtil != null) {
            jsonUtil.reset();
        }
    }
}
