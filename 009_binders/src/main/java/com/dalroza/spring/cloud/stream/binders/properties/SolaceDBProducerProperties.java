/*
 * Binds producer settings under the "solace-db.default.producer" prefix, with Lombok generating
 * accessors, and resolves per-entity values from the entities map: an entity's class name, or its
 * JSON node prefix for one operation.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("solace-db.default.producer")
public class SolaceDBProducerProperties {
    /**
     * Keyed by entity name; both lookups below read this map and return null for an absent key.
     */
    private Map<String, EntityConfig> entities = new HashMap<>();
    private boolean test = false;
    private String dbConnectorBlobEncoding = "BASE64";
    private String dbConnectorTimestampFormat = "yyyy/MM/dd HH:mm:ss.SSS";
    private String dbMsgHeaderTimestampFormat = "yyyy/MM/dd HH:mm:ss.SSS";
    private boolean enableTransformEngineParse = true;
    private String messageHeaderTrackId = "";
    private Map<String, String> topicSqlMap = new HashMap<>();
    private ParentChildRelation parentChildRelation = new ParentChildRelation();

    private String lvqName;
    private String lvqTopic;
    private boolean resetStatistics = false;

    public String getClassByKey(String key) {
        if(this.entities.get(key) == null) {
            return null;
        }
        return this.entities.get(key).getClazz();
    }

    public String getJsonPrefixByKey(String key, String operation) {
        if(this.entities.get(key) == null) {
            return null;
        }
        // A known entity without this operation also yields null.
        if(this.entities.get(key).getTopicOperations().get(operation) == null) {
            return null;
        }
        String prefix = this.entities.get(key).getTopicOperations().get(operation).getJsonNodePrefix();
        // Strips one leading slash only, so "/order/items" becomes "order/items" and "//x" becomes
        // "/x".
        if(prefix.startsWith("/")) {
            prefix = prefix.substring(1);
        }
        return prefix;
    }
}
