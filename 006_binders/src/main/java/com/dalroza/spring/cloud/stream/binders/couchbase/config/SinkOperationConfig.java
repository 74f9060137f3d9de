package com.dalroza.spring.cloud.stream.binders.couchbase.config;

import lombok.Data;

/** Where an operation finds its document and the document's id. */
@Data
public class SinkOperationConfig {
    /** JSON pointer of the document in the payload, "/" for all of it */
    private String payloadNode = "/";
    /** JSON pointer of the id, e.g. "/id" */
    private String documentId = "/id";
    /** Pattern of a built id, e.g. "order::${/id}"; empty for a random one */
    private String documentIdPattern;
    private boolean skipNullNode = false;
    /** Take the id at documentId; false builds it from documentIdPattern (with defaultDocumentId on) */
    private boolean useOriginalDocumentId = true;
    /**
     * With useOriginalDocumentId false and this true, pattern "ticket::${/id}" and payload
     * {"id":9} give the id "ticket::9".
     */
    private boolean defaultDocumentId = false;
    private boolean removeBeforeNodeFromPayload = false;
}
