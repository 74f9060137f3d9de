/*
 * Turns one parsed OGG JSON record into an OriginMessage that names its destination topic, or
 * returns null when the record fits no route. Records with a qual_table field and a before or
 * after image become DATA_CHANGE messages. Records with a qual_table field and neither image
 * become OBJECT_SCHEMA messages when object bridging is on and op_type is OBJECT_METADATA. Records
 * without qual_table whose id holds the DMLRecord marker become DML_SCHEMA messages. Topic,
 * reply-to and header values are configured patterns whose {…} placeholders are filled from the
 * record and from the schema and table parsed out of qual_table. The input node is edited in place
 * when columns or the before image are removed.
 */
package com.dalroza.spring.cloud.stream.binders.websocket.impl;

import com.dalroza.spring.cloud.stream.binders.exception.InvalidTopicPatternException;
import com.dalroza.spring.cloud.stream.binders.properties.OggConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.websocket.IPayloadFilter;
import com.dalroza.spring.cloud.stream.binders.websocket.OriginMessage;
import com.dalroza.spring.cloud.stream.binders.websocket.OriginMessage.MessageType;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import tools.jackson.core.StreamWriteFeature;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.MissingNode;
import tools.jackson.databind.node.ObjectNode;

/**
 *  Default implementation of message filter and transformer.
 *  Parsing OGG message and produces standard message for sending message to broker.
 * MessageType = {@link MessageType#DATA_CHANGE} : messages contains 'before' or 'after' of the payload changed.
 *
 */
public class DefaultPayloadFilter implements IPayloadFilter {
    public static final String BEFORE_NODE = "before";
    public static final String QUAL_TABLE_NODE = "qual_table";
    public static final String AFTER_NODE = "after";

    public static final String OP_TYPE_NODE = "op_type";
    public static final String OBJECT_METADATA = "OBJECT_METADATA";

    public static final String ID_NODE = "id";
    public static final String COLON = ":";
    public static final String OGG_DATA_STREAM_DMLRECORD = "ogg:dataStream:DMLRecord";
    public static final String POS_NODE = "pos";

    public static final String DOT = ".";

    /**
     * Builds the new body nodes and serializes every JSON-bodied message;
     * WRITE_BIGDECIMAL_AS_PLAIN writes BigDecimal values without exponent notation, so 1E+3 is
     * written as 1000.
     */
    private final JsonMapper jsonMapper = JsonMapper.builder().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).enable(StreamWriteFeature.WRITE_BIGDECIMAL_AS_PLAIN).build();

    /**
     * A null result means the record yields no message, and header processing is skipped for it.
     * For data records the node must be an ObjectNode, because it is cast for removals.
     */
    @Override
    public OriginMessage filter(JsonNode node, OggConsumerProperties consumerProperties) throws Exception {
        OriginMessage ret = null;
        // Tells parseHeaders whether Map-valued (per-table) headers apply; only data change
        // records set it.
        boolean isDataNode = false;
        // parsing data change message
        if (node.has(QUAL_TABLE_NODE)) {
            // object metadata message
            if (!node.has(AFTER_NODE) && !node.has(BEFORE_NODE)) {
                // use object topic.
                if (consumerProperties.isBridgeObjectSchema() && node.has(OP_TYPE_NODE)
                        && OBJECT_METADATA.equals(node.get(OP_TYPE_NODE).asText())) {
                    // The object schema message carries the whole record as its body and has no
                    // pos.
                    String topic = consumerProperties.getObjectTopic();
                    ret = buildMessage(MessageType.OBJECT_SCHEMA, topic, node, null);
                } else {
                    // Metadata records are dropped when bridging is off or when op_type is not
                    // OBJECT_METADATA.
                    return null;
                }
            } else {
                String qualTable = node.get(QUAL_TABLE_NODE).asText();
                // The topic and reply-to patterns are resolved before any column is removed, so
                // their placeholders can still read columns that are later stripped from the
                // payload.
                String topic = getTopicByTable(consumerProperties, qualTable);
                // replace pattern
                topic = replacePattern(topic, node, qualTable, consumerProperties);

                // The reply-to pattern goes straight into replacePattern, which calls contains on
                // it, so this property must be set for data records.
                String replyToTopic = replacePattern(consumerProperties.getReplyToTopic(), node, qualTable, consumerProperties);
                // remove column.
                if(consumerProperties.getRemoveColumnsFromPayload() != null && !consumerProperties.getRemoveColumnsFromPayload().isEmpty()){
                    for (String col : consumerProperties.getRemoveColumnsFromPayload()) {
                        // The "payload." prefix is optional, and paths are relative to the record
                        // root; "payload.after.SALARY" and "after.SALARY" name the same field.
                        if(col.startsWith("payload.")){
                            col = col.substring("payload.".length());
                        }

                        ObjectNode parentNode=  null;
                        String removeKey = null;
                        if(col.contains(".")){
                            // For "after.SALARY" the parent pointer becomes "/after" and the key
                            // becomes "SALARY"; for "a.b.c" the parent is "/a/b" and the key is
                            // "c".
                            String parentKey = col.substring(0, col.lastIndexOf(".")).replace(".", "/");
                            removeKey = col.substring(col.lastIndexOf(".") + 1);
                            // A missing parent is skipped silently; a parent that is present must
                            // be an object for the cast below.
                            if(node.at("/"+parentKey).isMissingNode()){
                                continue;
                            }

                            parentNode = (ObjectNode) node.at("/"+parentKey);
                        }else{
                            // A name without dots removes a top-level field of the record itself.
                            parentNode = (ObjectNode) node;
                            removeKey = col;
                        }

                        if(parentNode.has(removeKey)){
                            parentNode.remove(removeKey);
                        }
                    }
                }

                // Runs after column removal, so the whole before image goes regardless of which
                // columns were listed.
                if (consumerProperties.isRemoveBeforeNodeFromPayload() && node.has(BEFORE_NODE)) {
                    ((ObjectNode) node).remove(BEFORE_NODE);
                }

                // Set here so that parseHeaders below also applies per-table Map headers to this
                // record.
                isDataNode = true;
                // construct destination message.
                if(StringUtils.isNotEmpty(consumerProperties.getDataNodePrefix())){
                    // The configured prefix becomes a JSON Pointer, for example "payload.after"
                    // becomes "/after". Data records must carry a pos field, because its text is
                    // read unconditionally below.
                    JsonNode dataNode = node.at(parsePrefix((consumerProperties.getDataNodePrefix())));
                    // if JsonNode
                    if(dataNode.isObject()) {
                        ret = buildMessage(MessageType.DATA_CHANGE, topic, dataNode, node.get(POS_NODE).asText());
                    } else {
                        // A scalar selection is sent as its text; a missing or JSON null selection
                        // gives a null body.
                        ret = buildMessage(MessageType.DATA_CHANGE, topic, dataNode.isMissingNode() || dataNode.isNull() ? null : dataNode.asString(), node.get(POS_NODE).asText());
                    }

                } else if(!consumerProperties.isIncludeMetadataInPayload()) {
                    // The default body keeps only the after image and, if present, the before
                    // image, and drops qual_table, op_type, pos and the other metadata.
                    ObjectNode dataNode = jsonMapper.createObjectNode();
                    dataNode.set(AFTER_NODE, node.get(AFTER_NODE));
                    if(node.has(BEFORE_NODE)){
                        dataNode.set(BEFORE_NODE, node.get(BEFORE_NODE));
                    }

                    ret = buildMessage(MessageType.DATA_CHANGE, topic, dataNode, node.get(POS_NODE).asText());
                } else {
                    // With metadata included, the body is the whole record after the removals
                    // above.
                    ret = buildMessage(MessageType.DATA_CHANGE, topic, node, node.get(POS_NODE).asText());
                }

                // Only data change messages get a reply-to topic.
                ret.setReplyToTopic(replyToTopic);
            }
        } else {
            // The id is compared through toString, its JSON text form (with quotes for a string),
            // so the marker only has to appear somewhere inside it.
            if (node.has(ID_NODE) && node.get(ID_NODE).toString().contains(OGG_DATA_STREAM_DMLRECORD) && consumerProperties.isBridgeDmlSchema()) {
                // Unlike data records, a DML schema record may lack pos, and the message then has
                // a null pos.
                ret = buildMessage(MessageType.DML_SCHEMA, consumerProperties.getDmlTopic(), node, node.get(POS_NODE) == null? null : node.get(POS_NODE).asText());
            } else {
                return null;
            }
        }

        // set headers
        parseHeaders(node, consumerProperties, ret, node, isDataNode);
        return ret;
    }

    /**
     * Maps a dotted prefix to a JSON Pointer relative to the record: "payload.after" and
     * "/payload/after" give "/after", "after.ID" gives "/after/ID", and "payload" gives "", an
     * empty pointer that selects the whole record.
     */
    private String parsePrefix(String prefix) {
        if(prefix == null || prefix.isEmpty()) {
            return "";
        }

        String normalized = prefix.replace('.', '/');

        // 先去掉前导 /，再处理 payload 前缀
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }

        if (normalized.equals("payload")) {
            normalized = "";
        } else if (normalized.startsWith("payload/")) {
            normalized = normalized.substring("payload/".length());
        }

        return normalized.isEmpty() ? "" : "/" + normalized;
    }

    /**
     * In filter, node and rootNode are the same record. Headers are resolved after column and
     * before-image removal, so their placeholders see the trimmed record. String headers have
     * placeholders filled for data and object schema records and are copied raw for DML schema
     * records. Map headers are used only for data records.
     */
    private static void parseHeaders(JsonNode node, OggConsumerProperties consumerProperties, OriginMessage ret, JsonNode rootNode, boolean isDataNode) throws Exception {
        // 注入header
        Iterator<Map.Entry<String, Object>> headerEntries = consumerProperties.getHeaders().entrySet().iterator();
        while (headerEntries.hasNext()) {
            Map.Entry<String, Object> entry = headerEntries.next();
            if(entry.getValue() instanceof String) {
                String value = (String) entry.getValue();
                if(isDataNode) {
                    value = replacePattern(value, rootNode, node.get(QUAL_TABLE_NODE).asText(), consumerProperties);
                    ret.addHeader(entry.getKey(), value);
                } else {
                    if(node.has(QUAL_TABLE_NODE)) {
                        value = replacePattern(value, rootNode, node.get(QUAL_TABLE_NODE).asText(), consumerProperties);
                        ret.addHeader(entry.getKey(), value);
                    } else {
                        ret.addHeader(entry.getKey(),  (String) entry.getValue());
                    }
                }
            } else if(entry.getValue() instanceof Map && isDataNode) {
                // A Map header chooses its pattern per table, and a table with no match gets no
                // header at all.
                Map<String, Object> map = (Map) entry.getValue();
                String value = getHeaderPatternByTable(map, node.get(QUAL_TABLE_NODE).asText());
                if(value == null) {
                    continue;
                }

                value = replacePattern(value, rootNode, node.get(QUAL_TABLE_NODE).asText(), consumerProperties);
                ret.addHeader(entry.getKey(), value);
            }

        }
    }

    /**
     * @return schema and table of a qualified table name: the last two of its parts ("PDB.HR.EMP" → HR, EMP; "EMP" → "", EMP)
     */
    private static String[] schemaAndTable(String qualTable) {
        int last = qualTable.lastIndexOf(DOT);
        String head = last < 0 ? "" : qualTable.substring(0, last);
        // When the head has no dot, lastIndexOf returns -1, and +1 makes substring(0) return the
        // whole head as the schema.
        return new String[] {head.substring(head.lastIndexOf(DOT) + 1), qualTable.substring(last + 1)};
    }

    /**
     * 从映射配置中，取得映射表。
     */
    private static String getTopicByTable(OggConsumerProperties consumerProperties, String qualTable) throws Exception {
        // <table, topic> mapping
        String[] values = schemaAndTable(qualTable);
        String tableName = values[1]; // <table>
        // The first entry in map iteration order whose key equals the bare table or the full
        // qualified name wins; for "HR.EMP", keys "EMP" and "HR.EMP" match but "HR" does not.
        if (consumerProperties.getTopicMap() != null && !consumerProperties.getTopicMap().isEmpty()) {
            for (Map.Entry<String, String> entry : consumerProperties.getTopicMap().entrySet()) {
                if (entry.getKey().equals(tableName)) {
                    return entry.getValue();
                } else if (entry.getKey().equals(qualTable)) {
                    return entry.getValue();
                }
            }
            // An unmatched table falls back to the default topic and throws only when no default
            // is set.
            if(StringUtils.isNotEmpty(consumerProperties.getTopic())) {
                return consumerProperties.getTopic();
            }
            throw new InvalidTopicPatternException(String.format("table %s not found in topicMap.", qualTable));
        } else {
            // With no map, the default topic is returned as is, even if empty.
            return consumerProperties.getTopic();
        }
    }

    /**
     * 从Header映射列表里面，取得相关映射。
     */
    private static String getHeaderPatternByTable(Map<String, Object> headerPatternMap, String qualTable) throws Exception {
        // <table, topic> mapping
        String[] values = schemaAndTable(qualTable);
        String tableName = values[1]; // <table>
        if (headerPatternMap != null) {
            // A String entry matches by bare or qualified table name; a Map entry is searched
            // depth-first for a String leaf keyed by the bare table name.
            for (Map.Entry<String, Object> entry : headerPatternMap.entrySet()) {
                Map.Entry<String, String> valueConverted = null;
                if(entry.getValue() instanceof String) {
                    valueConverted = new AbstractMap.SimpleEntry<>(entry.getKey(), (String) entry.getValue());
                } else if(entry.getValue() instanceof Map ) {
                    valueConverted = findTableEntry(tableName, entry.getKey(), entry.getValue());
                }

                if (valueConverted != null && valueConverted.getKey().equals(tableName)) {
                    return valueConverted.getValue();
                } else if (valueConverted != null && valueConverted.getKey().equals(qualTable)) {
                    return valueConverted.getValue();
                }
            }
        }  else {
            return null;
        }
        return null;
    }

    /**
     * @param tableName 表名
     * @param key 配置的Key。
     */
    private static Map.Entry findTableEntry(String tableName, String key, Object maybeMap) {
        // ret is set only for a String input; a Map with no matching leaf at any depth yields
        // null.
        Map.Entry ret = null;

        if(maybeMap instanceof String) {
            ret = new AbstractMap.SimpleEntry<>(key,  (String) maybeMap);
        } else if(maybeMap instanceof Map) {
            Map<String, Object> newMap = new LinkedHashMap<>();
            Map<String, Object> curMap = (Map) maybeMap;
            for (Map.Entry entry : curMap.entrySet()) {
                if(entry.getValue() instanceof String) {
                    // A nested String leaf matches only the bare table name, and the recursive
                    // call wraps it as (tableName, value), so header {"HR": {"EMP": "v"}} gives
                    // "v" for table EMP.
                    if(tableName.equals(entry.getKey().toString())) {
                        return findTableEntry(tableName, entry.getKey().toString(), entry.getValue());
                    }
                } else if(entry.getValue() instanceof Map ) {
                    // A child map is stored under a dotted compound key such as "HR.X", and the
                    // loop recurses into just that new entry; the first hit in iteration order is
                    // returned.
                    newMap.put(key+"."+entry.getKey().toString(), entry.getValue());

                    for (Map.Entry mapEntry : newMap.entrySet()) {
                        if (mapEntry.getKey().equals(key+"."+entry.getKey().toString())) {
                            Map.Entry found = findTableEntry(tableName, mapEntry.getKey().toString(), mapEntry.getValue());
                            if (found != null) {
                                return found;
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /**
     * 构建消息，消息体为JsonNode。
     * @param pos            消息唯一值
     */
    private OriginMessage buildMessage(MessageType messageType, String topic, JsonNode node, String pos){
        // The node is serialized with this class's mapper, so decimal values are written in plain
        // notation.
        OriginMessage ret = new OriginMessage(topic, jsonMapper.writeValueAsString(node), pos);
        ret.setMessageType(messageType);
        return ret;
    }

    /**
     * 消息体为String.
     */
    private OriginMessage buildMessage(MessageType messageType, String topic, String nodeValue, String pos){
        // The string body is used unchanged and may be null.
        OriginMessage ret = new OriginMessage(topic, nodeValue, pos);
        ret.setMessageType(messageType);
        return ret;
    }

    /**
     * <pre>
     * replace topicPattern prefix with messagePayload like.
     * topicPattern:
     *      pattern start with { and end with }
     *      {
     *          payload.{property name}
     *          schema_name
     *          table_name
     *      }
     *      or {
     *          payload.{property name}:(regex string)
     *          schema_name:(regex string)
     *          table_name:(regex string)
     *      }
     *      or {
     *          payload.(reqx string)
     *          schema_name:(regex string)
     *          table_name:(regex string)
     *      }
     *
     * messagePayload: json string
     * example: <br>
     * aaaa/{payload.a.b.c}//{payload.d}/tttt <br>
     * aaaa/{payload.a.b.c:(reqex string)}//{payload.d}/tttt
     * </pre>
     * @param qualTable 数据库表名
     * @param consumerProperties 配置
     */
    private static String replacePattern(String topicPattern, JsonNode rootNode, String qualTable, OggConsumerProperties consumerProperties) throws Exception {
        // Brace depth is tracked so that only the outermost braces delimit a placeholder;
        // "{payload.after.CODE:(\\d{3})}" is therefore one placeholder, with its regex braces kept
        // inside it.
        Map<String, String> replacements = new HashMap<>();

        if(topicPattern.contains("{")) {
            int length = topicPattern.length();
            int openBracketCount = 0;
            int startIndex = -1;

            for (int i = 0; i < length; i++) {
                char c = topicPattern.charAt(i);
                if (c == '{') {
                    if (openBracketCount == 0) {
                        startIndex = i;
                    }
                    openBracketCount++;
                } else if (c == '}') {
                    openBracketCount--;
                    // startIndex stays -1 until an opening brace is seen, so a closing brace
                    // before any opening one is ignored.
                    if (openBracketCount == 0 && startIndex != -1) {
                        String fullPlaceholder = topicPattern.substring(startIndex, i + 1);
                        String content = topicPattern.substring(startIndex + 1, i); // 去掉大括号

                        if (content.startsWith("payload.")) {
                            String key = content.substring("payload.".length());
                            String value = parseRegex(key, rootNode, consumerProperties);
                            // An empty resolved value throws. With ignoreMissingJsonNode a missing
                            // field yields the text "null", which passes this check and appears
                            // literally in the result.
                            if(StringUtils.isEmpty(value)) {
                                throw new InvalidTopicPatternException(String.format("%s not found in payload: %s",key , rootNode));
                            }
                            replacements.put(fullPlaceholder, value);
                        } else if (content.startsWith("schema_name")) {
                            String value = parseRegex(content, schemaAndTable(qualTable)[0]); // <schema_name>
                            replacements.put(fullPlaceholder, value);
                        } else if (content.startsWith("table_name")) {
                            // Placeholders with any other content are not added to replacements
                            // and stay in the result unchanged.
                            String value = parseRegex(content, schemaAndTable(qualTable)[1]); // <table_name>
                            replacements.put(fullPlaceholder, value);
                        }
                    }
                }
            }
        }

        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            // String.replace substitutes every occurrence, so a placeholder used twice is resolved
            // once and filled in at both places.
            topicPattern = topicPattern.replace(entry.getKey(), entry.getValue());
        }

        return topicPattern;
    }

    /**
     * Only the part before the first colon is the path: "after.ID:(\\d+)" reads "/after/ID". The
     * full pattern is then passed on so the regex is applied to that field's text.
     */
    private static String parseRegex(String pattern, JsonNode rootNode, OggConsumerProperties consumerProperties) {
        // 将 "a.b.c:(regex string)" 拆分为 "a.b.c" 和 "(regex string)"
        String[] parts = pattern.split(":", 2);

        // 获取第一部分，替换 '.' 为 '/'
        String nodePrefix = parts[0];
        JsonNode node = rootNode.at("/" + nodePrefix.replace(".", "/"));

        if(node instanceof MissingNode && consumerProperties.isIgnoreMissingJsonNode()) {
            return "null";
        }

        return parseRegex(pattern, node.asText());
    }

    /**
     * Splitting on the first colon only lets the regex itself contain colons. find takes the first
     * match anywhere, and group(1) is returned, so the regex needs at least one capturing group.
     * For "table_name:T_(.*)" and table "T_ORDER" the result is "ORDER"; with no match the whole
     * value is returned.
     */
    private static String parseRegex(String pattern, String value) {
        // 将 "xxx:(regex string)" 拆分为 "xxx" 和 "(regex string)"
        String[] parts = pattern.split(":", 2);

        // 如果没有正则表达式部分，则直接返回节点的字符串值
        if (parts.length == 1) {
            return value;
        }

        // 获取正则表达式
        String regex = parts[1];
        Pattern regexPattern = Pattern.compile(regex);
        Matcher matcher = regexPattern.matcher(value);

        // 根据正则表达式匹配结果返回
        if (matcher.find()) {
            return matcher.group(1); // 返回第一个捕获组的内容
        } else {
            return value; // 如果正则不匹配，返回节点的字符串值
        }
    }
}
