/*
 * Mutable Lombok data holder for a topic's message id tracking and its last commit offset token.
 */
package com.dalroza.spring.cloud.stream.binders.db.client;

import java.util.List;

import lombok.Data;

@Data
public class MessageIdIndex {
    String topic;
    String lastMessageId;
    List<String> messageIdList;
    String lastCommitOffsetToken;
}
