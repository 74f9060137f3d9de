package com.dalroza.spring.cloud.stream.binders.couchbase.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** The Couchbase cluster both sides use ({@code couchbase.*}); timeouts and intervals in seconds. */
@Data
@ConfigurationProperties("couchbase")
public class CouchbaseConfig {
    /** Seed nodes, joined into the connection string (e.g. "127.0.0.1:8091=manager" for CouchbaseMock). */
    private List<String> dcpSeedNodes = new ArrayList<>(List.of("127.0.0.1"));
    private boolean enableTls = false;
    private boolean enableHostnameVerification = true;
    private String trustStorePath;
    private String trustStorePassword;
    private String trustCertificatePath;
    private int numKvConnections = 1;
    private long bootstrapTimeout = 30;
    private long kvTimeout = 10;
    private int retryInterval = 1;
    private int maxRetries = 3;
    private String clientCertificatePath;
    private String clientCertificatePassword;
    private String couchbaseUsername;
    private String couchbasePassword;
    private String bucket = "default";
}
