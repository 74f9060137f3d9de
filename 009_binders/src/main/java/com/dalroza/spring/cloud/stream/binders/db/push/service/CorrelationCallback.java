package com.dalroza.spring.cloud.stream.binders.db.push.service;

import java.util.function.Consumer;

/** Hears whether one redirected message of a batch was published; both consumers get the message's index. */
public class CorrelationCallback {
    private final String bindingKey;
    private final int index;
    private final Consumer<Object> onAck;
    private final Consumer<Object> onFail;

    public CorrelationCallback(String bindingKey, int index, Consumer<Object> onAck, Consumer<Object> onFail) {
        this.bindingKey = bindingKey;
        this.index = index;
        this.onAck = onAck;
        this.onFail = onFail;
    }

    public void acknowledged() {
        onAck.accept(index);
    }

    public void failed() {
        onFail.accept(index);
    }

    @Override
    public String toString() {
        return bindingKey + "#" + index;
    }
}
