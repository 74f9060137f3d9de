package com.dalroza.spring.cloud.stream.binders.db.client;

public enum MessageIdComparisonResult {
    /**
     * Compare result when invalid message ids are involved
     */
    UNKNOWN,
    /**
     * lhs message id is older than rhs message id
     */
    OLDER,
    /**
     * lhs message id is the same with rhs message id
     */
    EQUAL,
    /**
     * lhs message id is newer than rhs message id.
     */
    NEWER
}
