/*
 * Static helpers for ordering Solace replication group message ids. Strings are parsed into ids,
 * pairs of ids are compared into a four-way result, and the id string is read from a Spring
 * message header.
 */
package com.dalroza.spring.cloud.stream.binders.db.client;

import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.ReplicationGroupMessageId;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;

public final class MessageIdHelper {
    private MessageIdHelper() {
        // hide constructor
    }

    public static MessageIdComparisonResult compare(ReplicationGroupMessageId lhs, ReplicationGroupMessageId rhs) {
        try {
            int result = lhs.compare(rhs);
            if(result > 0) { // lhs is newer than rhs
                return MessageIdComparisonResult.NEWER;
            } else if(result < 0) { // lhs is older than rhs
                return MessageIdComparisonResult.OLDER;
            } else { // lhs is identical to rhs
                return MessageIdComparisonResult.EQUAL;
            }
        } catch (Exception ignore) {
            return MessageIdComparisonResult.UNKNOWN;
        }
    }

    public static MessageIdComparisonResult compare(String lhs, String rhs) {
        return compare(parse(lhs), parse(rhs));
    }

    public static ReplicationGroupMessageId parse(String value){
        try {
            return JCSMPFactory.onlyInstance()
                    .createReplicationGroupMessageId(value);
        } catch (Exception ignore) {
            // Unparseable input gives null instead of an exception.
            return null;
        }
    }

    public static String fromMessage(Message<?> message) {
        MessageHeaders headers = message.getHeaders();
        // A missing header gives null rather than the string "null", and any other value is
        // converted with toString.
        return java.util.Objects.toString(headers.get("solace_replicationGroupMessageId"), null);
    }
}
