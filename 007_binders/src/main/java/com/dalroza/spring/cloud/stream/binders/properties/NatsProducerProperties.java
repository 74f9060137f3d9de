/*
 * Carries every setting a NATS JetStream producer binding can be given: connection and
 * authentication, TLS, reconnect behaviour, whether publishing is asynchronous, how long to wait
 * for acknowledgements, JetStream domain or prefix, and logging limits. Spring Boot binds defaults
 * under spring.cloud.stream.nats-js.default.producer and per-binding values through
 * NatsBindingProperties. The connection fields and their defaults match NatsConsumerProperties
 * field for field, yet are held separately, so the two sides can point at different servers or
 * credentials; nothing here validates values.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Resolves to spring.cloud.stream.nats-js.default.producer, so default.producer.async-publish
 * reaches setAsyncPublish.
 */
@ConfigurationProperties(NatsExtendedBindingProperties.DEFAULTS_PREFIX + ".producer")
public class NatsProducerProperties {

    private boolean trace = false;

    /**
     * Same default name as the consumer side.
     */
    private String connectionName = "pubsubplus-connector-nats-js";

    private String natsURL;

    private String nkeyFilePath;

    private String credsFilePath;

    private String username;

    private String password;

    private String authToken;

    /**
     * Unitless names with defaults 10, 20 and 3 mirror the consumer's values; keep both in step
     * when changing them.
     */
    private int connectionTimeout = 10;
    private int pingInterval = 20;
    private int reconnectWait = 3;
    private int maxReconnects = -1;

    private boolean noEcho = false;

    /**
     * Created eagerly so nested tls keys bind into this instance.
     */
    @NestedConfigurationProperty
    private NatsTLSProperties tls = new NatsTLSProperties();

    /**
     * Defaults to true; this field is package-private rather than private, so same-package code
     * can set it without the setter.
     */
    boolean asyncPublish = true;
    /**
     * Both are milliseconds per their names, 5000 for the wait and 1000 for the grace; this class
     * does not combine them.
     */
    private long ackWaitTimeoutMilli = 5000;
    private long ackWaitTimeoutGraceMilli = 1000;
    private String jetStreamDomain;
    private String jetStreamPrefix;
    /**
     * Default 3000 as on the consumer; domain and prefix stay null unless set.
     */
    private int jetStreamRequestTimeoutMs = 3000;

    /**
     * Default 100, accepted as given with no bound.
     */
    private int maxPayloadLogLength = 100;

    // Getters and Setters
    public boolean isTraceEnabled(){return trace;}

    /**
     * Configuration writes the flag as trace through this setter, while readers use
     * isTraceEnabled.
     */
    public void setTrace(boolean trace){this.trace = trace;}

    public String getConnectionName(){
        return connectionName;
    }

    public void setConnectionName(String connectionName){this.connectionName = connectionName;}

    public String getNkeyFilePath(){return nkeyFilePath;}

    public void setNkeyFilePath(String nkeyFilePath){this.nkeyFilePath = nkeyFilePath;}

    public String getCredsFilePath(){return credsFilePath;}

    public void setCredsFilePath(String credsFilePath){this.credsFilePath = credsFilePath;}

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

    public String getNatsURL(){return natsURL;}

    public void setNatsURL(String natsURL){this.natsURL = natsURL;}

    public boolean isAsyncPublish(){return asyncPublish;}

    public void setAsyncPublish(boolean asyncPublish){this.asyncPublish = asyncPublish;}

    public long getAckWaitTimeoutMilli(){return ackWaitTimeoutMilli;}

    public void setAckWaitTimeoutMilli(long ackWaitTimeoutMilli){this.ackWaitTimeoutMilli = ackWaitTimeoutMilli;}

    public long getAckWaitTimeoutGraceMilli(){return ackWaitTimeoutGraceMilli;}

    public void setAckWaitTimeoutGraceMilli(long ackWaitTimeoutGraceMilli){this.ackWaitTimeoutGraceMilli = ackWaitTimeoutGraceMilli;}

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
