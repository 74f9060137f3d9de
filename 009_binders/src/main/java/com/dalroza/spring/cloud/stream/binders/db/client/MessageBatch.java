/*
 * Wraps an inbound Spring message as a list of single messages plus the acknowledgment callback
 * read from its headers. extract splits a batched message by pairing each entry of the
 * batch-headers list with the payload at the same index; a plain message becomes a one-element
 * list. The batch id is the id of the last message. toIndex gathers that id, the topic, the last
 * processed id and every message id into a MessageIdIndex, while onPublishSuccess and
 * onPublishFailure forward to the callback.
 */
package com.dalroza.spring.cloud.stream.binders.db.client;

import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;

import java.util.ArrayList;
import java.util.List;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;

public final class MessageBatch {

    private String matchedTopic;

    private int currentIndex;

    private long receiveTime;

    public String getMatchedTopic() {
        return matchedTopic;
    }

    public void setMatchedTopic(String matchedTopic) {
        this.matchedTopic = matchedTopic;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    private List<Message<?>> messages;
    private String lastProcessedMessageId;
    private PublishAcknowledgmentCallback batchAckCallback;
    /**
     * Reached only through extract; lastProcessedMessageId stays null until
     * setLastProcessedMessageId is called.
     */
    private MessageBatch(List<Message<?>> messages, PublishAcknowledgmentCallback batchAckCallback) {
        this.messages = messages;
        this.lastProcessedMessageId = null;
        this.batchAckCallback = batchAckCallback;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static MessageBatch extract(Message<?> singleOrBatchMessage) {
        MessageHeaders headers = singleOrBatchMessage.getHeaders();
        // The first header name takes precedence, and the second is read only when the first is
        // absent.
        Object batchHeadersValue = headers.get("scst_batchHeaders");
        if(batchHeadersValue == null) {
            batchHeadersValue = headers.get("solace_scst_batchHeaders");
        }
        // Read once for the whole batch, so every extracted message shares this single callback.
        Object publishAckCallback = headers.get("solace_connector_scst_publishAcknowledgmentCallback");

        List<Message<?>> messages = new ArrayList<>();
        if(batchHeadersValue == null) {
            messages.add(singleOrBatchMessage);
        } else {
            List<MessageHeaders> batchedHeaders = (List<MessageHeaders>) batchHeadersValue;
            // The payload is cast to a List and indexed by header position, so it needs at least
            // as many entries as there are headers; for example 3 headers and payloads [a, b, c]
            // give three messages, header i paired with payload i.
            List<Object> batchedPayloads = (List<Object>) singleOrBatchMessage.getPayload();

            for(int i = 0; i < batchedHeaders.size(); i++) {
                messages.add(new ExtractedMessage(batchedHeaders.get(i),batchedPayloads.get(i)));
            }
        }

        return new MessageBatch(messages, (PublishAcknowledgmentCallback)publishAckCallback);
    }

    public List<Message<?>> getMessages(){
        return messages;
    }

    public void setLastProcessedMessageId(String messageId) {
        lastProcessedMessageId = messageId;
    }
    public String getLastProcessedMessageId(){
        return lastProcessedMessageId;
    }
    public String getBatchMessageId(){
        // Takes the last message, so with messages [m1, m2, m3] the batch id is the id of m3; an
        // empty list throws IndexOutOfBoundsException here.
        Message<?> lastMessage = messages.get(messages.size() - 1);
        return MessageIdHelper.fromMessage(lastMessage);
    }
    public void onPublishSuccess() {
        batchAckCallback.onPublishSuccess();
    }

    public void onPublishFailure(Throwable e) {
        batchAckCallback.onPublishFailure(e);
    }

    /**
     * Holds one header set and one payload taken from a split batch, returned as given.
     */
    private static class ExtractedMessage<T> implements Message<T> {
        private MessageHeaders headers;
        private T payload;

        public ExtractedMessage(MessageHeaders headers, T payload) {
            this.payload = payload;
            this.headers = headers;
        }

        @Override
        public T getPayload() {
            return this.payload;
        }

        @Override
        public MessageHeaders getHeaders() {
            return this.headers;
        }
    }

    private String lvqTopic;
    public String getLvqTopic() {
        return lvqTopic;
    }

    public void setLvqTopic(String lvqTopic) {
        this.lvqTopic = lvqTopic;
    }

    public MessageIdIndex toIndex(){
        MessageIdIndex ret = new MessageIdIndex();
        ret.setLastMessageId(this.getBatchMessageId());
        ret.setTopic(this.matchedTopic);
        // The last processed id becomes the commit offset token and is null if it was never set.
        ret.setLastCommitOffsetToken(this.lastProcessedMessageId);
        List<String> ids = new ArrayList<>();
        // Ids are collected in batch order, one per message, with duplicates kept.
        for (Message<?> m : this.messages) {
            ids.add(MessageIdHelper.fromMessage(m));
        }
        ret.setMessageIdList(ids);
        return ret;
    }
}
