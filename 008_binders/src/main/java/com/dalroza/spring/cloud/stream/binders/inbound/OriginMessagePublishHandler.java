package com.dalroza.spring.cloud.stream.binders.inbound;

import com.dalroza.spring.cloud.stream.binders.client.ClientPublishEventHandler;
import com.solacesystems.jcsmp.JCSMPException;

/** Tells the adapter which records the broker took (by correlation key, the record's offset key) and which failed. */
public class OriginMessagePublishHandler extends ClientPublishEventHandler {
    private final OggInboundChannelAdapter adapter;

    public OriginMessagePublishHandler(OggInboundChannelAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void responseReceivedEx(Object correlationKey) {
        super.responseReceivedEx(correlationKey);
        adapter.published(String.valueOf(correlationKey));
    }

    @Override
    public void handleErrorEx(Object correlationKey, JCSMPException cause, long timestamp) {
        super.handleErrorEx(correlationKey, cause, timestamp);
        adapter.publishFailed(String.valueOf(correlationKey));
    }

    /** Stops the connector when records can no longer be read or sent. */
    public void exitService() {
        adapter.setExitImmediately(true);
        adapter.exitService();
    }
}
