/*
 * Carries every setting a NATS JetStream consumer binding can be given: connection and
 * authentication, TLS, the subject and consumer to subscribe with, push or pull mode with their
 * option groups, where delivery starts, reconnect behaviour and logging limits. Spring Boot binds
 * the defaults under spring.cloud.stream.nats-js.default.consumer and per-binding values through
 * NatsBindingProperties, writing each key through the matching setter. The class only stores
 * values: it checks no ranges and applies no cross-field rules, so whatever combination is
 * configured reaches the code that reads it.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import io.nats.client.api.DeliverPolicy;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * The prefix is built from DEFAULTS_PREFIX, so spring.cloud.stream.nats-js.default plus .consumer
 * gives spring.cloud.stream.nats-js.default.consumer, and a key such as
 * default.consumer.max-ack-pending lands in setMaxAckPending.
 */
@ConfigurationProperties(NatsExtendedBindingProperties.DEFAULTS_PREFIX + ".consumer")
public class NatsConsumerProperties {

    private boolean trace = false;

    /**
     * Same default as the producer side, so consumer and producer connections share one name
     * unless either is overridden.
     */
    private String connectionName = "pubsubplus-connector-nats-js";

    private String natsURL;

    private String nkeyFilePath;

    private String credsFilePath;

    private String username;

    private String password;

    private String authToken;

    /**
     * Created eagerly so nested tls keys bind into this instance without a setter call first.
     */
    @NestedConfigurationProperty
    private NatsTLSProperties tls = new NatsTLSProperties();

    private String consumerName;

    private boolean deleteExistingConsumer =  false;

    /**
     * '>' is the NATS full wildcard, so by default the subscription covers every subject.
     */
    private String subscribeSubject = ">";

    private String queueGroupName;

    private long maxAckPending = 1000;

    private NatsSubscriptionMode subscriptionMode = NatsSubscriptionMode.PUSH;

    /**
     * DeliverPolicy.New from the NATS client starts delivery with messages published after the
     * consumer is created, so by default nothing already stored is replayed.
     */
    private DeliverPolicy deliverPolicy = DeliverPolicy.New;

    /**
     * Zero for both start fields and a null timezone are the unset defaults; the timezone is a
     * plain string, not parsed or checked here.
     */
    private long startSequence = 0;

    private long startTimeEpochMilli = 0;

    private String startTimeTimezone = null;

    /**
     * Both option groups exist from construction regardless of subscriptionMode, so switching mode
     * needs no other change to this object.
     */
    @NestedConfigurationProperty
    private NatsPullSubscriptionOptions pullOptions = new NatsPullSubscriptionOptions();

    @NestedConfigurationProperty
    private NatsPushSubscriptionOptions pushOptions = new NatsPushSubscriptionOptions();

    /**
     * These four carry no unit in their names, unlike jetStreamRequestTimeoutMs and the Milli
     * fields, so check the reader before changing the defaults of 10, 20 and 3.
     */
    private int connectionTimeout = 10;
    private int pingInterval = 20;
    private int reconnectWait = 3;
    private int maxReconnects = -1;

    private boolean noEcho = false;

    /**
     * Off by default; the producer class has no counterpart, so dead-lettering is configured only
     * on the consumer side.
     */
    private boolean dlqEnabled = false;
    private String jetStreamDomain;
    private String jetStreamPrefix;
    /**
     * Default 3000, in milliseconds per the name; domain and prefix stay null unless set.
     */
    private int jetStreamRequestTimeoutMs = 3000;
    /**
     * Default 100; as an int, zero or negative values are accepted here as they are.
     */
    private int maxPayloadLogLength = 100;

    public boolean isDlqEnabled() {
        return dlqEnabled;
    }

    public void setDlqEnabled(boolean dlqEnabled) {
        this.dlqEnabled = dlqEnabled;
    }

    /**
     * The getter is isTraceEnabled while the setter is setTrace, so code reads the flag through
     * isTraceEnabled but configuration writes it as trace.
     */
    public boolean isTraceEnabled(){return trace;}

    public void setTrace(boolean trace){this.trace = trace;}

    public String getConnectionName(){
        return connectionName;
    }

    public void setConnectionName(String connectionName){this.connectionName = connectionName;}

    public String getUsername(){return username;}

    public void setUsername(String username){this.username = username;}

    public String getPassword(){return password;}

    public void setPassword(String password){this.password = password;}

    public String getAuthToken(){return authToken;}

    public void setAuthToken(String authToken){this.authToken = authToken;}

    public int getConnectionTimeout(){return connectionTimeout;}

    public void setConnectionTimeout(int connectionTimeout){this.connectionTimeout = connectionTimeout;}

    public int getPingInterval(){return pingInterval;}

    public void setPingInterval(int pingInterval){this.pingInterval = pingInterval;}

    public int getReconnectWait(){return reconnectWait;}

    public void setReconnectWait(int reconnectWait){this.reconnectWait = reconnectWait;}

    public int getMaxReconnects(){return maxReconnects;}

    public void setMaxReconnects(int maxReconnects){this.maxReconnects = maxReconnects;}

    public boolean isNoEcho(){return noEcho;}

    public void setNoEcho(boolean noEcho){this.noEcho = noEcho;}

    public String getQueueGroupName(){return queueGroupName;}

    public void setQueueGroupName(String queueGroupName){this.queueGroupName = queueGroupName;}

    public NatsSubscriptionMode getSubscriptionMode(){return subscriptionMode;}

    public void setSubscriptionMode(NatsSubscriptionMode subscriptionMode){this.subscriptionMode = subscriptionMode;}

    public DeliverPolicy getDeliverPolicy(){return deliverPolicy;}

    public void setDeliverPolicy(DeliverPolicy deliverPolicy){this.deliverPolicy = deliverPolicy;}

    public long getStartSequence(){return startSequence;}

    public void setStartSequence(long startSequence){this.startSequence = startSequence;}

    public long getStartTimeEpochMilli(){return startTimeEpochMilli;}

    public void setStartTimeEpochMilli(long startTimeEpochMilli){this.startTimeEpochMilli = startTimeEpochMilli;}

    public String getStartTimeTimezone(){return startTimeTimezone;}

    public void setStartTimeTimezone(String startTimeTimezone){this.startTimeTimezone = startTimeTimezone;}

    public NatsPullSubscriptionOptions getPullOptions(){return pullOptions;}

    public void setPullOptions(NatsPullSubscriptionOptions pullOptions){this.pullOptions = pullOptions;}

    public NatsPushSubscriptionOptions getPushOptions(){return pushOptions;}

    public void setPushOptions(NatsPushSubscriptionOptions pushOptions){this.pushOptions = pushOptions;}

    public long getMaxAckPending(){return maxAckPending;}

    public void setMaxAckPending(long maxAckPending){this.maxAckPending = maxAckPending;}

    public String getNatsURL(){return natsURL;}

    public void setNatsURL(String natsURL){this.natsURL = natsURL;}

    public String getConsumerName(){return consumerName;}

    public void setConsumerName(String consumerName){this.consumerName = consumerName;}

    public boolean isDeleteExistingConsumer(){return deleteExistingConsumer;}

    public void setDeleteExistingConsumer(boolean deleteExistingConsumer){this.deleteExistingConsumer = deleteExistingConsumer;}

    public String getNkeyFilePath(){return nkeyFilePath;}

    public void setNkeyFilePath(String nkeyFilePath){this.nkeyFilePath = nkeyFilePath;}

    public String getCredsFilePath(){return credsFilePath;}

    public void setCredsFilePath(String credsFilePath){this.credsFilePath = credsFilePath;}

    public String getSubscribeSubject(){return subscribeSubject;}

    public void setSubscribeSubject(String subscribeSubject){this.subscribeSubject = subscribeSubject;}

    public NatsTLSProperties getTls(){return tls;}

    public void setTls(NatsTLSProperties tls){this.tls = tls;}

    public String getJetStreamDomain(){return jetStreamDomain;}

    public void setJetStreamDomain(String jetStreamDomain){this.jetStreamDomain = jetStreamDomain;}

    public String getJetStreamPrefix(){return jetStreamPrefix;}

    public void setJetStreamPrefix(String jetStreamPrefix){this.jetStreamPrefix = jetStreamPrefix;}

    public int getJetStreamRequestTimeoutMs(){return jetStreamRequestTimeoutMs;}

    public void setJetStreamRequestTimeoutMs(int jetStreamRequestTimeoutMs){this.jetStreamRequestTimeoutMs = jetStreamRequestTimeoutMs;}

    public int getMaxPayloadLogLength(){return maxPayloadLogLength;}

    public void setMaxPayloadLogLength(int maxPayloadLogLength){this.maxPayloadLogLength = maxPayloadLogLength;}
}
