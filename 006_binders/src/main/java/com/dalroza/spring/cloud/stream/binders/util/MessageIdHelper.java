package com.dalroza.spring.cloud.stream.binders.util;

import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.ReplicationGroupMessageId;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;

/**
 * Static helpers for replication group message ids; the private constructor prevents instances.
 */
public final class MessageIdHelper {

    private MessageIdHelper() {
    }

    /**
     * Utility method to compare two message ids.
     *
     * @param lhs Message id to be compared as the left operand.
     * @param rhs Message id to be compared as the right operand.
     * @return <code>OLDER</code> if <code>lhs</code> is older than <code>rhs</code>,
     * <code>NEWER</code> if <code>lhs</code> is newer than <code>rhs</code>,
     * <code>EQUAL</code> if <code>lhs</code> is equal to <code>rhs</code>,
     * or <code>UNKNOWN</code> if either of the provided message ids is invalid.
     */
    public static MessageIdComparisonResult compare(
            ReplicationGroupMessageId lhs,
            ReplicationGroupMessageId rhs) {
        // Any exception, such as one from a null lhs, yields UNKNOWN instead of propagating.
        try {
            int result = lhs.compare(rhs);
            // A positive result from the id's own compare means lhs is newer.
            if (result > 0) {
                return MessageIdComparisonResult.NEWER;
            }

            if (result < 0) {
                return MessageIdComparisonResult.OLDER;
            }

            return MessageIdComparisonResult.EQUAL;
        } catch (Exception ignore) {
            return MessageIdComparisonResult.UNKNOWN;
        }
    }

    /**
     * Parse a string into a ReplicationGroupMessageId
     * @param value string form of the message id
     * @return Parsed message id, or <code>null</code> if the string is not a valid message id.
     */
    public static ReplicationGroupMessageId parse(String value) {
        try {
            // Any parse failure returns null, so callers must check for null.
            return JCSMPFactory.onlyInstance().createReplicationGroupMessageId(value);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * fetch message id from headers
     * @param message spring message
     * @return the embedded replication group message id, or <code>null</code> if not found.
     */
    public static ReplicationGroupMessageId fromMessage(Message<?> message) {
        MessageHeaders headers = message.getHeaders();
        // A missing header gives null; a value of any other type throws ClassCastException.
        return (ReplicationGroupMessageId) headers.get("solace_replicationGroupMessageId");
    }
}
