/*
 * Turns a parsed JSON message into a TopicRecord for the sink. buildUpsertRecord picks the payload
 * node, checks or injects the document id, and may drop the "before" node. buildDeleteRecord
 * derives only a document id. Both then call buildTopicRecord, which serializes the node to a
 * string, sets the operation and destination, copies the bucket name when the scope carries one,
 * and stores a non-null id as the delete id.
 */
package com.dalroza.spring.cloud.stream.binders.outbound;

import com.dalroza.spring.cloud.stream.binders.couchbase.client.TopicRecord;
import com.dalroza.spring.cloud.stream.binders.couchbase.client.util.ScopeAndCollection;
import com.dalroza.spring.cloud.stream.binders.couchbase.client.util.ScopeAndCollectionWithBucket;
import com.dalroza.spring.cloud.stream.binders.couchbase.client.util.SinkOperation;
import com.dalroza.spring.cloud.stream.binders.couchbase.config.SinkOperationConfig;
import com.dalroza.spring.cloud.stream.binders.util.DocumentIdBuilder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.messaging.MessagingException;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.node.NullNode;
import tools.jackson.databind.node.ObjectNode;

public class MessageTransformer {
    public static final String BEFORE_NODE = "before";
    public static TopicRecord buildTopicRecord(SinkOperation op,
                                               String topic,
                                               String id,
                                               JsonNode node,
                                               ScopeAndCollection sc) {
        // A null or JSON-null node yields a record with a null payload, which is what every delete
        // record gets.
        TopicRecord record = new TopicRecord(topic, (node != null && !node.isNull()) ? node.toString() : null);
        record.setOperation(op);
        record.setDestCollectionSpec(sc);
        // The cast needs sc to be a ScopeAndCollectionWithBucket whenever hasBucketSpec returns
        // true.
        if(sc.hasBucketSpec())
            record.setBucketName(((ScopeAndCollectionWithBucket) sc).getBucket());
        if(id != null) {
            record.setDeleteId(id);
        }
        return record;
    }

    public static TopicRecord buildUpsertRecord(ScopeAndCollection sc,
                                                SinkOperationConfig operationConfig,
                                                String topic,
                                                JsonNode root) {
        String jsonRootPath = operationConfig.getPayloadNode();
        // Example: a configured id of "/id" becomes "id". That name is the field written when ids
        // are generated, and, re-prefixed with "/", the pointer checked when original ids are
        // kept.
        String documentIdPath = operationConfig.getDocumentId().substring(1); // Strip the leading "/"
        JsonNode node;
        // A root path of "/" makes the whole message the payload; any other value is resolved as a
        // JSON pointer with at().
        if("/".equals(jsonRootPath)) {
            node = root;
        }
        else
            node = root.at(jsonRootPath);
        // Check JSON node
        if(node.isMissingNode()||node instanceof NullNode){
            // With skipNullNode set, a missing or null payload returns null instead of a record,
            // so callers must handle a null result.
            if(operationConfig.isSkipNullNode())
                return null;
            else
                throw new MessagingException("Json node at " + jsonRootPath + " is null");
        }
        // check for documentId in json node if specified
        if(operationConfig.isUseOriginalDocumentId() && node.at("/"+documentIdPath).isMissingNode()) {
            throw new MessagingException("No value at json node " + documentIdPath + ", payload[" + node + "]");
        } else if (!operationConfig.isUseOriginalDocumentId() && !operationConfig.isDefaultDocumentId()) {
            throw new MessagingException("documentId should not be configured if useOriginalDocumentId set to false ");
        }

        if(!operationConfig.isUseOriginalDocumentId()) {
            ((ObjectNode) node).put(documentIdPath, DocumentIdBuilder.buildDocumentId(root,operationConfig.getDocumentIdPattern() ));
        }
        if(operationConfig.isRemoveBeforeNodeFromPayload() && node.has(BEFORE_NODE)) {
            ((ObjectNode) node).remove(BEFORE_NODE);
        }
        return buildTopicRecord(SinkOperation.UPSERT, topic, null, node, sc);
    }
    public static TopicRecord buildDeleteRecord(ScopeAndCollection sc,
                                                SinkOperationConfig operationConfig,
                                                String topic,
                                                JsonNode root ) {
        String id;
        if(StringUtils.isEmpty(operationConfig.getDocumentIdPattern())){
            // Without a pattern, the id is read at the documentId pointer: a number is converted
            // with toString, so 42 gives "42", and any other node supplies its textValue.
            id = root.at(operationConfig.getDocumentId()).isNumber() ?
                    root.at(operationConfig.getDocumentId()).toString() :  root.at(operationConfig.getDocumentId()).textValue();
        }else{
            id= DocumentIdBuilder.buildDocumentId(root,operationConfig.getDocumentIdPattern());
        }
        // The node passed is null, so the delete record carries no payload and only the id
        // identifies the document.
        return buildTopicRecord(SinkOperation.DELETE, topic, id, null, sc);
    }
}
