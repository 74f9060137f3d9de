/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString for these package-private
 * fields.
 */
package com.dalroza.spring.cloud.stream.binders.util;

import java.util.List;

import lombok.Data;

@Data
public class MessageIdIndex {
    String topic;
    String lastMessageId;
    List<String> messageIdList;
    String lastCommitOffsetToken;
}
