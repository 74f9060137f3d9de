/*
 * Adds a second Solace session, connected on first use, for redirects and for browsing last-value
 * queues. A redirect is a persistent text message whose correlation key is a CorrelationCallback;
 * a shared handler calls back once the broker accepts or rejects it. Browsing reads a queue's
 * first message without consuming it.
 */
package com.dalroza.spring.cloud.stream.binders.db.client;

import com.dalroza.spring.cloud.stream.binders.db.push.service.ConsumerStatistics;
import com.dalroza.spring.cloud.stream.binders.db.push.service.CorrelationCallback;
import com.solacesystems.jcsmp.Browser;
import com.solacesystems.jcsmp.BrowserProperties;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.JCSMPStreamingPublishCorrelatingEventHandler;
import com.solacesystems.jcsmp.SpringJCSMPFactory;
import com.solacesystems.jcsmp.TextMessage;
import com.solacesystems.jcsmp.XMLMessageListener;

import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.support.MessageHeaderAccessor;

import tools.jackson.databind.json.JsonMapper;

/** The GoldenGate binder's publish service, with what the database binder adds: redirects that report back, and its last-value queues. */
@Slf4j
public class ClientPushService extends com.dalroza.spring.cloud.stream.binders.client.ClientPushService {
    private final SpringJCSMPFactory solaceFactory;
    /**
     * Created by session() on first use and reused afterwards; access always goes through that
     * synchronized method.
     */
    private JCSMPSession session;

    /** Tells each redirect's CorrelationCallback whether its message was published. */
    private final JCSMPStreamingPublishCorrelatingEventHandler redirectHandler = new JCSMPStreamingPublishCorrelatingEventHandler() {
        // The cast relies on every message sent through this handler carrying a
        // CorrelationCallback key, as sendTextMessageWithHandler sets; any other key would throw
        // ClassCastException here.
        @Override
        public void responseReceivedEx(Object key) {
            ((CorrelationCallback) key).acknowledged();
        }

        @Override
        public void handleErrorEx(Object key, JCSMPException cause, long timestamp) {
            log.error("Redirect {} failed", key, cause);
            ((CorrelationCallback) key).failed();
        }

        // Only the correlating callbacks are used, so the message-ID variants do nothing.
        @Override
        public void responseReceived(String messageID) {
        }

        @Override
        public void handleError(String messageID, JCSMPException cause, long timestamp) {
        }
    };

    public ClientPushService(SpringJCSMPFactory solaceFactory) {
        super(solaceFactory);
        this.solaceFactory = solaceFactory;
    }

    /**
     * Synchronized so that concurrent first callers share one session instead of each creating and
     * connecting their own.
     */
    private synchronized JCSMPSession session() throws JCSMPException {
        if (session == null) {
            session = solaceFactory.createSession();
            session.connect();
        }
        return session;
    }

    public boolean sendTextMessageWithHandler(String topicName, String message, MessageHeaderAccessor mha, CorrelationCallback callback) throws Exception {
        TextMessage textMessage = JCSMPFactory.onlyInstance().createMessage(TextMessage.class);
        textMessage.setDeliveryMode(DeliveryMode.PERSISTENT);
        textMessage.setText(message);
        textMessage.setCorrelationKey(callback);
        // true means only that send did not throw; whether the broker took the message is reported
        // later through the callback.
        session().getMessageProducer(redirectHandler).send(textMessage, JCSMPFactory.onlyInstance().createTopic(topicName));
        return true;
    }

    /** @return the statistics a sink binding last wrote to its last-value queue, or new ones for an empty queue */
    public ConsumerStatistics browserLvqForSink(String lvqName) throws Exception {
        BytesXMLMessage message = browse(lvqName);
        if (message instanceof TextMessage) {
            log.info("Statistics from {}: {}", lvqName, ((TextMessage) message).getText());
            // A new JsonMapper is built on each call; the text must be JSON that fits
            // ConsumerStatistics, or readValue throws.
            return JsonMapper.builder().build().readValue(((TextMessage) message).getText(), ConsumerStatistics.class);
        }
        // An empty queue, or a message that is not a TextMessage, yields fresh statistics.
        return new ConsumerStatistics();
    }

    /** Hands the message of a source binding's last-value queue, if it holds one, to the listener. @return whether it held one */
    public boolean browserLvqForSource(String lvqName, XMLMessageListener listener) throws Exception {
        BytesXMLMessage message = browse(lvqName);
        if (message != null) {
            // The listener runs on the calling thread before this method returns.
            listener.onReceive(message);
        }
        return message != null;
    }

    private BytesXMLMessage browse(String lvqName) throws JCSMPException {
        BrowserProperties properties = new BrowserProperties();
        properties.setEndpoint(JCSMPFactory.onlyInstance().createQueue(lvqName));
        // getNext waits up to 1000 ms and returns null if no message arrives, which both callers
        // treat as an empty queue.
        properties.setWaitTimeout(1000);
        Browser browser = session().createBrowser(properties);
        try {
            return browser.getNext();
        } finally {
            // Closing in finally frees the browser even when getNext throws.
            browser.close();
        }
    }
}
