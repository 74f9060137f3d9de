package com.dalroza.spring.cloud.stream.binders.db.push.utility;

import com.dalroza.connectors.transformation.engine.constants.TransformationMode;
import com.dalroza.connectors.transformation.engine.service.TransformationEngine;
import com.dalroza.spring.cloud.stream.binders.db.config.ValueTransferConfig;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBProducerProperties;

import java.util.List;
import java.util.Map;

import org.json.XML;
import org.springframework.messaging.MessageHeaders;

/**
 * Builds JPA entities from XML payloads, directly or through the transformation engine (XML_TO_MAP, mapper file as
 * for JSON). The rows are the first node below the root elements that is not a single element: a repeated element
 * gives one entity each, an element with several children gives one.
 */
public final class XmlUtil {
    private XmlUtil() {
    }

    public static TransformationEngine getTransformationEngine(String entityKey, ValueTransferConfig valueTransferConfig) {
        return JsonUtil.engine(entityKey, valueTransferConfig, TransformationMode.XML_TO_MAP);
    }

    public static List<Object> parseJpaEntity(String tableName, SolaceDBProducerProperties producerProperties, String message,
                                              MessageHeaders headers, ValueTransferConfig valueTransferConfig) throws Exception {
        Object rows;
        if (valueTransferConfig.isEnableTransformEngineParse()) {
            rows = JsonUtil.requiredEngine(tableName, valueTransferConfig, TransformationMode.XML_TO_MAP).transformToMap(message);
        } else {
            rows = XML.toJSONObject(message).toMap();
        }
        while (rows instanceof Map && ((Map<?, ?>) rows).size() == 1) {
            Object only = ((Map<?, ?>) rows).values().iterator().next();
            if (!(only instanceof Map || only instanceof List)) {
                break;
            }
            rows = only;
        }
        return JsonUtil.toEntities(producerProperties.getClassByKey(tableName), rows, valueTransferConfig);
    }
}
