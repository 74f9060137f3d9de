/*
 * Runs a real `nats-server` process for the tests. It picks a free loopback port, starts JetStream
 * with a fresh temporary store and fixed user credentials, and returns only once the port accepts
 * connections. `connect` and `createStream` give tests an authenticated client and a stream, and
 * `close` stops the process.
 */
package com.dalroza.spring.cloud.stream.binders;

import io.nats.client.Connection;
import io.nats.client.Nats;
import io.nats.client.Options;
import io.nats.client.api.StreamConfiguration;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/** A nats-server with JetStream on a free loopback port and a temporary store, user nats / password nats. */
public final class NatsServer implements AutoCloseable {
    public static final String USER = "nats";
    public static final String PASSWORD = "nats";
    private final Process process;
    private final int port;

    public NatsServer() throws Exception {
        // Binding to port 0 lets the OS pick a free port. The socket is closed right away so that
        // `nats-server` can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path store = Files.createTempDirectory("nats-js");
        // The server's combined output goes to `server.log` in the store directory, where it can
        // be read when startup fails.
        process = new ProcessBuilder("nats-server", "-a", "127.0.0.1", "-p", String.valueOf(port), "-js", "-sd", store.toString(),
                "--user", USER, "--pass", PASSWORD).redirectErrorStream(true).redirectOutput(store.resolve("server.log").toFile()).start();
        // Polls the port every 100 ms. It gives up after the attempt with i = 101, which is 102
        // attempts and about 10 seconds, or as soon as the process has exited.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (i > 100 || !process.isAlive()) {
                    throw new IllegalStateException("nats-server did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    public String url() {
        return "nats://127.0.0.1:" + port;
    }

    public Connection connect() throws Exception {
        // Every client authenticates with the same user and password the server was started with.
        return Nats.connect(new Options.Builder().server(url()).userInfo(USER, PASSWORD).build());
    }

    public void createStream(String name, String... subjects) throws Exception {
        try (Connection connection = connect()) {
            connection.jetStreamManagement().addStream(StreamConfiguration.builder().name(name).subjects(subjects).build());
        }
    }

    @Override
    public void close() {
        // Only the process is stopped; the temporary store directory is left in place.
        process.destroy();
    }
}
