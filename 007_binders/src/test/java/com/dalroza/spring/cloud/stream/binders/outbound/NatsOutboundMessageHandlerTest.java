/*
 * Checks the synchronous publish failure path of `NatsOutboundMessageHandler` against a live
 * `NatsServer` that has no stream. Publishing to "no.stream.here" with async publish off must
 * throw a `MessagingException` from `handleMessage`. The `PublishAcknowledgmentCallback` passed
 * under the header `solace_connector_scst_publishAcknowledgmentCallback` must record exactly one
 * failure, and it must not be a `NullPointerException`. It must record no success, and the handler
 * must report not running after `stop`.
 */
package com.dalroza.spring.cloud.stream.binders.outbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.messaging.MessagingException;
import org.springframework.messaging.support.MessageBuilder;

import com.dalroza.spring.cloud.stream.binders.NatsServer;
import com.dalroza.spring.cloud.stream.binders.properties.NatsProducerProperties;
import com.dalroza.spring.cloud.stream.binders.provisioning.NatsProducerDestination;
import com.jalverex.connector.core.io.outbound.PublishAcknowledgmentCallback;

class NatsOutboundMessageHandlerTest {

    @Test
    void syncPublishFailureReachesTheCallbackOnceWithTheRealError() throws Exception {
        try (NatsServer server = new NatsServer()) {
            NatsProducerProperties extension = new NatsProducerProperties();
            extension.setNatsURL(server.url());
            extension.setUsername(NatsServer.USER);
            extension.setPassword(NatsServer.PASSWORD);
            // Synchronous mode makes the publish failure surface inside `handleMessage` instead of
            // on a later completion.
            extension.setAsyncPublish(false);
            // No stream is created on this server, so JetStream cannot accept a publish to this
            // subject.
            NatsOutboundMessageHandler handler = new NatsOutboundMessageHandler(new NatsProducerDestination("no.stream.here"),
                    new ExtendedProducerProperties<>(extension), null);
            handler.start();
            List<Throwable> failures = new ArrayList<>();
            List<String> successes = new ArrayList<>();
            PublishAcknowledgmentCallback callback = new PublishAcknowledgmentCallback() {
                @Override
                public void onPublishSuccess() {
                    successes.add("ok");
                }

                @Override
                public void onPublishFailure(Throwable cause) {
                    failures.add(cause);
                }
            };
            // The callback travels in the message header named here; the handler reports the
            // publish outcome through it.
            assertThrows(MessagingException.class, () -> handler.handleMessage(MessageBuilder.withPayload("x")
                    .setHeader("solace_connector_scst_publishAcknowledgmentCallback", callback).build()));
            assertEquals(1, failures.size());
            // The assertion message prints the recorded cause, so a failure shows which error
            // reached the callback.
            assertFalse(failures.get(0) instanceof NullPointerException, failures.get(0).toString());
            assertEquals(0, successes.size());
            handler.stop();
            assertFalse(handler.isRunning());
        }
    }
}
