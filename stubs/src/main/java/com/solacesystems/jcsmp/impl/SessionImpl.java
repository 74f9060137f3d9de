/*
 * Stand-in for the Solace JCSMP API (com.solacesystems.jcsmp), written from this project's callers only.
 * It works over the folder-backed broker of impl.FolderBroker, not over a Solace broker.
 */
package com.solacesystems.jcsmp.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.solacesystems.jcsmp.Browser;
import com.solacesystems.jcsmp.BrowserProperties;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.Destination;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.JCSMPStreamingPublishCorrelatingEventHandler;
import com.solacesystems.jcsmp.JCSMPStreamingPublishEventHandler;
import com.solacesystems.jcsmp.Topic;
import com.solacesystems.jcsmp.XMLMessage;
import com.solacesystems.jcsmp.XMLMessageProducer;

/** A session on the folder broker. Publish outcomes reach the producer's handler on the session's own thread, after send returns. */
public class SessionImpl implements JCSMPSession {
    private final FolderBroker broker;
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "JCSMP-publish-events");
        thread.setDaemon(true);
        return thread;
    });

    public SessionImpl(FolderBroker broker) {
        this.broker = broker;
    }

    @Override
    public void connect() throws JCSMPException {
        try {
            Files.createDirectories(broker.getRoot().resolve("queues"));
        } catch (IOException e) {
            throw new JCSMPException("Cannot open broker folder " + broker.getRoot(), e);
        }
    }

    @Override
    public XMLMessageProducer getMessageProducer(JCSMPStreamingPublishEventHandler handler) {
        return (message, destination) -> send(message, destination, handler);
    }

    private void send(XMLMessage message, Destination destination, JCSMPStreamingPublishEventHandler handler) throws JCSMPException {
        // Real JCSMP producers can also send to a queue destination; this stub accepts only topics
        // and throws for anything else.
        if (!(destination instanceof Topic)) {
            throw new JCSMPException("Only topics can be published to: " + destination);
        }
        if (events.isShutdown()) {
            throw new JCSMPException("Session is closed");
        }
        try {
            broker.publish((MessageImpl) message, destination.getName());
            // Every successful send schedules an acknowledgement event here, whatever the
            // message's delivery mode, whereas real JCSMP reports publish outcomes only for
            // guaranteed (persistent or non-persistent) messages and not for direct ones.
            events.execute(() -> {
                if (handler instanceof JCSMPStreamingPublishCorrelatingEventHandler) {
                    ((JCSMPStreamingPublishCorrelatingEventHandler) handler).responseReceivedEx(message.getCorrelationKey());
                } else {
                    handler.responseReceived(message.getCorrelationId());
                }
            });
        } catch (IOException e) {
            JCSMPException cause = new JCSMPException("Publish to " + destination + " failed: " + e, e);
            long now = System.currentTimeMillis();
            events.execute(() -> {
                if (handler instanceof JCSMPStreamingPublishCorrelatingEventHandler) {
                    ((JCSMPStreamingPublishCorrelatingEventHandler) handler).handleErrorEx(message.getCorrelationKey(), cause, now);
                } else {
                    handler.handleError(message.getCorrelationId(), cause, now);
                }
            });
        }
    }

    @Override
    public Browser createBrowser(BrowserProperties properties) throws JCSMPException {
        String queue = properties.getEndpoint().getName();
        try {
            broker.messageFiles(queue);
        } catch (NoSuchFileException e) {
            throw new JCSMPException("Unknown Queue " + queue + " (create folder " + broker.queueDir(queue) + ")", e);
        } catch (IOException e) {
            throw new JCSMPException("Cannot browse " + queue, e);
        }
        return new Browser() {
            private String last = "";
            private boolean closed;

            @Override
            public BytesXMLMessage getNext() throws JCSMPException {
                long deadline = System.currentTimeMillis() + properties.getWaitTimeout();
                try {
                    while (!closed) {
                        List<Path> files = broker.messageFiles(queue);
                        for (Path file : files) {
                            if (file.getFileName().toString().compareTo(last) > 0) {
                                last = file.getFileName().toString();
                                return broker.read(file);
                            }
                        }
                        if (System.currentTimeMillis() >= deadline) {
                            return null;
                        }
                        Thread.sleep(50);
                    }
                    return null;
                } catch (IOException e) {
                    throw new JCSMPException("Cannot browse " + queue, e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }

    @Override
    public void closeSession() {
        events.shutdown();
    }
}
