/*
 * Listens on a Solace JCSMP consumer, turns each incoming message into a SynLock and passes it to
 * the handler function given at construction. Text messages are parsed as JSON, and byte messages
 * are Java-deserialized through an allowlist filter. After each message, and on a consumer
 * exception, the one-shot latch is counted down so a thread waiting on getLatch can go on.
 */
package com.dalroza.spring.cloud.stream.binders.db.client;

import com.dalroza.spring.cloud.stream.binders.db.pull.lock.SynLock;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.DataPullingService;
import com.solacesystems.jcsmp.BytesMessage;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.TextMessage;
import com.solacesystems.jcsmp.XMLMessageListener;
import com.solacesystems.jcsmp.impl.BytesMessageImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;


import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

@Slf4j
public class ClientMessageConsumer implements XMLMessageListener {
    /**
     * With a count of one, the latch opens on the first message or exception and stays open, so
     * later countDown calls have no further effect.
     */
    private CountDownLatch latch = new CountDownLatch(1);

    private Function handler;
    public ClientMessageConsumer(Function handler){
        this.handler = handler;
    }
    JsonMapper mapper = new JsonMapper();
    @Override
    public void onReceive(BytesXMLMessage msg) {
        if (msg instanceof TextMessage) {
           log.info("============= TextMessage received: "+ ((TextMessage) msg).getText());

           SynLock remoteSynLock = null;
           try {
               remoteSynLock = mapper.readValue(((TextMessage) msg).getText(), SynLock.class);
               handler.apply(remoteSynLock);
           } catch (JacksonException e) {
                log.error("Error parse Lvq Data ",e);
               // A JSON parse failure ends processing through DataPullingService.exit with code 2,
               // and the handler is not called for that message.
               DataPullingService.exit(2);
           }

        } else if(msg instanceof BytesMessage) {
            BytesMessageImpl bm = (BytesMessageImpl)msg;
            // A null payload makes deserialize return null, so the handler then receives a null
            // lock.
            SynLock synLock = (SynLock)deserialize(bm.getData());
            log.info("============= Message received. {}", synLock);
            handler.apply(synLock);
        }
        latch.countDown();
    }

    @Override
    public void onException(JCSMPException e) {
        log.info("Consumer received exception:", e);
        latch.countDown();
    }

    public CountDownLatch getLatch() {
        return latch;
    }

    private static Object deserialize(byte[] data) {
        if (data == null) {
            return null;
        }
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // Only classes from the SynLock package, java.lang, java.util and java.time pass,
            // because the trailing !* rejects everything else. A rejected class fails readObject
            // with an IOException, which is rethrown below as IllegalArgumentException.
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    SynLock.class.getPackageName() + ".*;java.lang.*;java.util.*;java.time.*;!*"));
            return ois.readObject();
        } catch (IOException ex) {
            throw new IllegalArgumentException("Failed to deserialize object", ex);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("Failed to deserialize object type", ex);
        }
    }

}
