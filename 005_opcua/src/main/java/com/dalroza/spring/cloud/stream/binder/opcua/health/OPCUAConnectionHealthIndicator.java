/*
 * Checks the OPC UA endpoint by opening and closing a plain TCP socket to its host and port,
 * without any OPC UA handshake.
 */
package com.dalroza.spring.cloud.stream.binder.opcua.health;

import com.dalroza.spring.cloud.stream.binder.opcua.properties.OPCUABinderProperties;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;

/** UP while the server of {@code opcua.java.endpoint-url} accepts connections, DOWN otherwise. */
public class OPCUAConnectionHealthIndicator implements HealthIndicator {
    private final OPCUABinderProperties properties;

    public OPCUAConnectionHealthIndicator(OPCUABinderProperties properties) {
        this.properties = properties;
    }

    @Override
    public Health health() {
        URI endpoint = URI.create(properties.getEndpointUrl());
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(endpoint.getHost(), endpoint.getPort() < 0 ? 4840 : endpoint.getPort()), properties.getConnectTimeout());
            return Health.up().withDetail("endpoint", properties.getEndpointUrl()).build();
        } catch (Exception e) {
            // Any failure, whether refused, timed out or an unresolved host, reports DOWN with the
            // exception attached.
            return Health.down(e).withDetail("endpoint", properties.getEndpointUrl()).build();
        }
    }
}
