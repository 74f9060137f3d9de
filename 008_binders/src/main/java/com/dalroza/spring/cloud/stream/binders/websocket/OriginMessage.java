/*
 * Holds one change record on its way to the broker. Topic, text and position are fixed by the
 * constructor, while type, routing, offset, headers and the mapped message are set afterwards.
 * Only failed is volatile, so a failure flag written on one thread is visible on others; the other
 * mutable fields have no such guarantee.
 */
package com.dalroza.spring.cloud.stream.binders.websocket;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.messaging.Message;

/** A change record on its way to the broker: its payload, topic, position, headers and publish state. */
public class OriginMessage {

    /** What kind of GoldenGate record the message carries. */
    public enum MessageType {
        DATA_CHANGE, OBJECT_SCHEMA, DML_SCHEMA
    }

    private final String topic;
    private final String message;
    private final String pos;
    /**
     * Stays null until setMessageType is called, since the constructor never sets it.
     */
    private MessageType messageType;
    private String replyToTopic;
    /**
     * Insertion order is kept, so headers come back in the order addHeader was called; a repeated
     * name keeps its first position but takes the new value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private long offset;
    private String lvqTopic;
    private String incomingBinding;
    private String outgoingBinding;
    private String offsetKey;
    private Message<?> mappedMessage;
    private volatile boolean failed;

    /**
     * None of the three values is checked, so a null is stored as given.
     */
    public OriginMessage(String topic, String message, String pos) {
        this.topic = topic;
        this.message = message;
        this.pos = pos;
    }

    public String getTopic() {
        return topic;
    }

    public String getMessage() {
        return message;
    }

    public String getPos() {
        return pos;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public String getReplyToTopic() {
        return replyToTopic;
    }

    public void setReplyToTopic(String replyToTopic) {
        this.replyToTopic = replyToTopic;
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter this message's headers.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public String getLvqTopic() {
        return lvqTopic;
    }

    public void setLvqTopic(String lvqTopic) {
        this.lvqTopic = lvqTopic;
    }

    public String getIncomingBinding() {
        return incomingBinding;
    }

    public void setIncomingBinding(String incomingBinding) {
        this.incomingBinding = incomingBinding;
    }

    public String getOutgoingBinding() {
        return outgoingBinding;
    }

    public void setOutgoingBinding(String outgoingBinding) {
        this.outgoingBinding = outgoingBinding;
    }

    public String getOffsetKey() {
        return offsetKey;
    }

    public void setOffsetKey(String offsetKey) {
        this.offsetKey = offsetKey;
    }

    public Message<?> getMappedMessage() {
        return mappedMessage;
    }

    public void setMappedMessage(Message<?> mappedMessage) {
        this.mappedMessage = mappedMessage;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }
}
