/*
 * Plain settings bean for OPC UA consumer bindings. Every field starts with a default and is read
 * and written only through its getter and setter, with no validation. The enums choose the
 * subscription kind, the format of a node list file, and whether a node column is picked by header
 * or by index. The queue size defaults to 10, and both intervals default to 1000.
 */
package com.dalroza.spring.cloud.stream.binder.opcua.properties;

import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * This prefix is the extended properties' DEFAULTS_PREFIX plus ".consumer", so values bound here
 * act as the consumer defaults.
 */
@ConfigurationProperties("spring.cloud.stream.opcua.default.consumer")
public class OPCUAConsumerProperties {
    public enum SubscriptionType {
        DATA_SUBSCRIPTION,
        EVENT_SUBSCRIPTION,
        MANAGED_DATA_SUBSCRIPTION,
        MANAGED_EVENT_SUBSCRIPTION
    }

    public enum NodeFileFormat {
        CSV,
        TEXT
    }

    public enum NodeColumnSelector {
        BY_HEADER,
        BY_INDEX
    }

    /**
     * Both intervals are doubles, so fractional configured values bind as written instead of being
     * rounded.
     */
    private double publishingInterval = 1000;
    private double samplingInterval = 1000;
    private int queueSize = 10;
    /**
     * Zero unless set; the setter stores any int, negative values included.
     */
    private int clientHandle = 0;
    private boolean discardOldest = true;
    private boolean enablePublishingMode = true;
    private SubscriptionType subscriptionType = SubscriptionType.DATA_SUBSCRIPTION;
    /**
     * Both is the OPC UA choice that returns source and server timestamps together.
     */
    private TimestampsToReturn timestampsToReturn = TimestampsToReturn.Both;
    /**
     * Empty by default, as is nodeColumnIdentifier; neither setter rejects blank or null strings.
     */
    private String nodeFilePath = "";
    private NodeFileFormat nodeFileFormat = NodeFileFormat.TEXT;
    private NodeColumnSelector nodeColumnSelector = NodeColumnSelector.BY_HEADER;
    private String nodeColumnIdentifier = "";

    public double getPublishingInterval() {
        return publishingInterval;
    }

    public void setPublishingInterval(double publishingInterval) {
        this.publishingInterval = publishingInterval;
    }

    public double getSamplingInterval() {
        return samplingInterval;
    }

    public void setSamplingInterval(double samplingInterval) {
        this.samplingInterval = samplingInterval;
    }

    public int getQueueSize() {
        return queueSize;
    }

    /**
     * No bounds check, so a zero or negative size is stored as given.
     */
    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public void setDiscardOldest(boolean discardOldest) {
        this.discardOldest = discardOldest;
    }

    public boolean isDiscardOldest(){
        return discardOldest;
    }

    public int getClientHandle() {
        return clientHandle;
    }

    public boolean isEnablePublishingMode() {
        return enablePublishingMode;
    }

    public SubscriptionType getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(SubscriptionType subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public void setClientHandle(int clientHandle) {
        this.clientHandle = clientHandle;
    }

    public void setEnablePublishingMode(boolean enablePublishingMode) {
        this.enablePublishingMode = enablePublishingMode;
    }

    public TimestampsToReturn getTimestampsToReturn() {
        return timestampsToReturn;
    }

    public void setTimestampsToReturn(TimestampsToReturn timestampsToReturn) {
        this.timestampsToReturn = timestampsToReturn;
    }

    public String getNodeFilePath() {
        return nodeFilePath;
    }

    public void setNodeFilePath(String nodeFilePath) {
        this.nodeFilePath = nodeFilePath;
    }

    public NodeFileFormat getNodeFileFormat() {
        return nodeFileFormat;
    }

    public void setNodeFileFormat(NodeFileFormat nodeFileFormat) {
        this.nodeFileFormat = nodeFileFormat;
    }

    public NodeColumnSelector getNodeColumnSelector() {
        return nodeColumnSelector;
    }

    public void setNodeColumnSelector(NodeColumnSelector nodeColumnSelector) {
        this.nodeColumnSelector = nodeColumnSelector;
    }

    public String getNodeColumnIdentifier() {
        return nodeColumnIdentifier;
    }

    public void setNodeColumnIdentifier(String nodeColumnIdentifier) {
        this.nodeColumnIdentifier = nodeColumnIdentifier;
    }
}
