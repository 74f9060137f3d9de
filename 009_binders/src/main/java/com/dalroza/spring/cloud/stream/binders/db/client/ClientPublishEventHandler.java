/*
 * Streaming publish callbacks for a JCSMP producer that receive both acknowledgements and publish
 * errors and drop them without logging or any other action.
 */
package com.dalroza.spring.cloud.stream.binders.db.client;

import com.solacesystems.jcsmp.JCSMPException;
import com.solacesystems.jcsmp.JCSMPStreamingPublishEventHandler;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ClientPublishEventHandler implements JCSMPStreamingPublishEventHandler {
    @Override
    public void responseReceived(String messageID) {

    }

    @Override
    public void handleError(String messageID, JCSMPException e, long timestamp) {

    }
}
