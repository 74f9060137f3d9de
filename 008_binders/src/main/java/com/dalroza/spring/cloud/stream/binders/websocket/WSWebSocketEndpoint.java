/*
 * A WebSocket endpoint that keeps the session when it opens, sets the session's maximum text
 * message size, and registers the handler given to its constructor, so incoming frames go to that
 * handler. Close and error events are only logged. close() closes the stored session if one has
 * opened.
 */
package com.dalroza.spring.cloud.stream.binders.websocket;

import com.dalroza.spring.cloud.stream.binders.inbound.OggInboundChannelAdapter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.websocket.CloseReason;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WSWebSocketEndpoint extends Endpoint {

    private static final Logger log = LoggerFactory.getLogger(WSWebSocketEndpoint.class);

    private Session session;

    OggInboundChannelAdapter adapter;
    private String serviceBackend;
    private int bufferSize;

    private MessageHandler handler;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public void setAdapter(OggInboundChannelAdapter adapter) {
        this.adapter = adapter;
    }

    public WSWebSocketEndpoint(String serviceBackend, int bufferSize, MessageHandler handler) {
        this.serviceBackend = serviceBackend;
        this.bufferSize = bufferSize;
        this.handler = handler;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    @Override
    public void onOpen(Session session, EndpointConfig config) {
        this.session = session;
        // Text messages are accepted up to bufferSize characters; the limit is set before the
        // handler is registered.
        this.session.setMaxTextMessageBufferSize(bufferSize);

        log.info("start streaming data from the service [{}]", serviceBackend);
        session.addMessageHandler(this.handler);
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        // Every close is logged at error level, including one the client itself requested.
        log.error("Session closed because of {}", closeReason);
    }

    @Override
    public void onError(Session session, Throwable thr) {
        // Use SLF4J logger to log the received error
        log.error("WebSocket Error", thr);
    }

    public void close() throws IOException {
        // The session is null until onOpen runs, so calling close before the connection opens does
        // nothing.
        if(this.session != null)
            this.session.close();
    }
}
