/*
 * Opens and holds one NATS connection along with the JetStream publish context, the management
 * context and an optional dispatcher built on it. The constructor turns connection,
 * authentication, TLS and JetStream settings into client options, then connects and creates the
 * contexts. The getters hand those objects out, and close() releases the dispatcher before
 * draining the connection. All instances share the static status and error listeners, which only
 * log.
 */
package com.dalroza.spring.cloud.stream.binders.util;

import com.dalroza.spring.cloud.stream.binders.properties.NatsTLSProperties;

import io.nats.client.AuthHandler;
import io.nats.client.Connection;
import io.nats.client.ConnectionListener;
import io.nats.client.Dispatcher;
import io.nats.client.ErrorListener;
import io.nats.client.JetStream;
import io.nats.client.JetStreamManagement;
import io.nats.client.JetStreamOptions;
import io.nats.client.Nats;
import io.nats.client.Options;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NatsJetStream {
    /**
     * Set only when natsURL has commas; it stays null for a single URL.
     */
    String[] servers;
    private static final Logger LOGGER = LoggerFactory.getLogger(NatsJetStream.class);
    JetStream js = null;
    Dispatcher dispatcher = null;
    Connection conn = null;
    JetStreamManagement jsm = null;

    public NatsJetStream(boolean isTraceEnabled, String connectionName, String natsURL, String username,
                         String password, String authToken, String nkeyFilePath,
                         String credFilePath, int connectionTimeout, int pingInterval,
                         int reconnectWait, int maxReconnects,
                         boolean noEcho, NatsTLSProperties tlsProperties,
                         String jetStreamDomain, String jetStreamPrefix, int jetStreamRequestTimeoutMs,
                         boolean useDispatcher) throws Exception {

        // Timeout, ping and reconnect-wait values are in seconds. The static listeners below are
        // already set, because static fields are initialized before any constructor runs.
        Options.Builder builder = new Options.Builder()
                .connectionTimeout(Duration.ofSeconds(connectionTimeout))
                .pingInterval(Duration.ofSeconds(pingInterval))
                .reconnectWait(Duration.ofSeconds(reconnectWait))
                .maxReconnects(maxReconnects)
                .reconnectBufferSize(0)
                .connectionListener(connectionListener)
                .errorListener(errorListener);

        if (isTraceEnabled) {
            builder.traceConnection();
        }

        // Handle multiple servers or single server
        if (natsURL.contains(",")) {
            servers = natsURL.split(",");
            builder.servers(servers);
        } else {
            builder.server(natsURL);
        }

        if (connectionName != null) {
            builder.connectionName(connectionName);
        }

        // Authentication handling
        if (username != null && password != null) {
            builder.userInfo(username, password);
        } else if (authToken != null) {
            builder.token(authToken.toCharArray());
        } else if (nkeyFilePath != null && !nkeyFilePath.equals("")) {
            AuthHandler handler = null;
            try {
                handler = new NatsAuthHandler(nkeyFilePath);
            } catch (Exception e) {
                // Checked exceptions from reading the nkey file come back out of the constructor
                // unchecked.
                throw new RuntimeException(e);
            }

            builder.authHandler(handler);
        } else if (credFilePath != null && credFilePath.length() > 0) {
            System.out.println("Using Creds File: " + credFilePath);

            builder.authHandler(Nats.credentials(credFilePath));
        } else {
            // With no credentials at all, the constructor fails before any connection is tried.
            throw new Exception("No Authentication params configured for NATS");
        }

        if (noEcho) {
            builder.noEcho();
        }

        // Basic TLS configuration for core NATS
        if (tlsProperties != null && tlsProperties.isEnabled()) {
            LOGGER.info("NatsJetStream: tlsEnabled: {} isOpentls: {}", tlsProperties.isEnabled(), tlsProperties.isOpentls());

            if (tlsProperties.getKeyStore() != null && tlsProperties.getKeyStore().length() > 0) {
                builder.keystorePath(tlsProperties.getKeyStore());
                if (tlsProperties.getKeyStorePassword() != null && tlsProperties.getKeyStorePassword().length() > 0) {
                    builder.keystorePassword(tlsProperties.getKeyStorePassword().toCharArray());
                }

                if (tlsProperties.getTrustStore() != null && tlsProperties.getTrustStore().length() > 0) {
                    builder.truststorePath(tlsProperties.getTrustStore());
                    if (tlsProperties.getTrustStorePassword() != null && tlsProperties.getTrustStorePassword().length() > 0) {
                        builder.truststorePassword(tlsProperties.getTrustStorePassword().toCharArray());
                    }
                }
            } else if (tlsProperties.isOpentls()) {
                builder.opentls();
            } else if (tlsProperties.getTrustStore() != null && tlsProperties.getTrustStore().length() > 0) {
                System.out.println("Adding Trust Store to builder properties");
                builder.truststorePath(tlsProperties.getTrustStore());
                if (tlsProperties.getTrustStorePassword() != null && tlsProperties.getTrustStorePassword().length() > 0) {
                    builder.truststorePassword(tlsProperties.getTrustStorePassword().toCharArray());
                }
            } else {
                builder.secure();
            }

            // The algorithm applies in every TLS branch.
            if (tlsProperties.getAlgorithm() != null) {
                builder.tlsAlgorithm(tlsProperties.getAlgorithm());
            }
        }

        Options options = builder.build();

        System.out.println("NATS Connections Builder options: " + options.toString());

        // conn has to be set before the next line, because getServerInfo and getStatus report
        // placeholders while it is null.
        conn = Nats.connect(options);

        LOGGER.info("NATS Connection established:: ServerInfo: {} Connection Status: {}", getServerInfo(), getStatus());

        // Initialize JetStream context with domain and prefix support
        JetStreamOptions.Builder jsoBuilder = JetStreamOptions.builder();

        // Domain and prefix are set only when they are non-empty.
        if (jetStreamDomain != null && !jetStreamDomain.isEmpty()) {
            jsoBuilder.domain(jetStreamDomain);
            LOGGER.info("Using JetStream domain: {}", jetStreamDomain);
        }

        if (jetStreamPrefix != null && !jetStreamPrefix.isEmpty()) {
            jsoBuilder.prefix(jetStreamPrefix);
            LOGGER.info("Using JetStream prefix: {}", jetStreamPrefix);
        }

        // Fall back to a 5 second request timeout when none is configured
        if (jetStreamRequestTimeoutMs > 0) {
            jsoBuilder.requestTimeout(Duration.ofMillis(jetStreamRequestTimeoutMs));
        } else {
            jsoBuilder.requestTimeout(Duration.ofSeconds(5));
        }

        JetStreamOptions jso = jsoBuilder.build();
        // The publish and management contexts share this one options object, so both use the same
        // domain, prefix and timeout.
        js = conn.jetStream(jso);

        jsm = conn.jetStreamManagement(jso);

        // When useDispatcher is false, a dispatcher can still be created later by getDispatcher.
        if (useDispatcher && conn != null) {
            dispatcher = conn.createDispatcher();
        }
    }

    /**
     * One shared instance for all connections; it only logs the event type.
     */
    public static final ConnectionListener connectionListener = (conn, type) -> {
        LOGGER.info("NATS server Connection Status change: {}", type);
    };

    public static final ErrorListener errorListener = new ErrorListenerLoggerImpl();

    /**
     * Creates the dispatcher on the first call if the constructor did not. Later calls return that
     * same dispatcher until close() clears it.
     */
    public Dispatcher getDispatcher() {
        if (dispatcher == null && conn != null) {
            dispatcher = conn.createDispatcher();
        }

        return dispatcher;
    }

    public JetStream getJetStream() {
        return js;
    }

    /**
     * Without a connection, this returns the text "null" rather than a null reference.
     * getServerInfo does the same.
     */
    public String getConnectedUrl() {
        if (conn != null) {
            return conn.getConnectedUrl();
        } else {
            return "null";
        }
    }

    public String getServerInfo() {
        if (conn != null) {
            return conn.getServerInfo().toString();
        } else {
            return "null";
        }
    }

    public String getStatus() {
        if (conn != null) {
            return conn.getStatus().toString();
        } else {
            return "NOT_CONNECTED";
        }
    }

    /**
     * The management context is handed out only while a connection object exists.
     */
    public JetStreamManagement getJetStreamManagement() throws IOException {
        if (conn != null) {
            return jsm;
        } else {
            return null;
        }
    }

    public void close() throws InterruptedException, ExecutionException, TimeoutException {
        if (conn != null) {
            // The dispatcher is closed and cleared before draining, so the drain covers only the
            // connection's remaining subscriptions and pending data.
            if (dispatcher != null) {
                conn.closeDispatcher(dispatcher);
                dispatcher = null;
            }
            // The drain gets 10 seconds, and get() blocks until the future completes. Failures
            // surface as ExecutionException, and a thread interrupt as InterruptedException.
            CompletableFuture<Boolean> drained = conn.drain(Duration.ofSeconds(10));
            drained.get(); // wait for the drain to complete
        }
    }
}
