package com.dalroza.spring.cloud.stream.binders.health;

import com.dalroza.spring.cloud.stream.binders.inbound.NatsInboundChannelAdapter;
import com.dalroza.spring.cloud.stream.binders.outbound.NatsOutboundMessageHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;

/**
 * This class is used to check the connection status of the JetStream client and provides it to
 * Spring Boot Actuator endpoint for health indicator check
 */
public class NatsConnectionHealthIndicator implements HealthIndicator {

    private final static Logger LOGGER = LoggerFactory.getLogger(NatsConnectionHealthIndicator.class);
    /**
     * Shared immutable results, reused on every check instead of being built per call.
     */
    private final static Health UP = new Health.Builder().up().build();
    private final static Health DOWN = new Health.Builder().down().build();
    private final static Health UNKNOWN = new Health.Builder().unknown().build();

    private final NatsOutboundMessageHandler messageHandler;
    private final NatsInboundChannelAdapter natsInboundChannelAdapter;

    /**
     * Exactly one of the two targets is non-null; this constructor serves producer bindings.
     */
    public NatsConnectionHealthIndicator(NatsOutboundMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
        this.natsInboundChannelAdapter = null;
    }

    /**
     * Consumer bindings use this constructor; the outbound handler stays null.
     */
    public NatsConnectionHealthIndicator(NatsInboundChannelAdapter natsInboundChannelAdapter) {
        this.natsInboundChannelAdapter = natsInboundChannelAdapter;
        this.messageHandler = null;
    }

    /**
     * Entry point to check binding component health status
     */
    @Override
    public Health health() {
        LOGGER.debug("Performing health check");
        // A null inbound adapter means the producer constructor was used, so the outbound path is
        // taken.
        return (this.natsInboundChannelAdapter != null) ? doInboundHealthCheck() : doOutboundHealthCheck();
    }

    /**
     * Check for health of consumer
     * @return Health check status
     */
    protected Health doInboundHealthCheck() {
        // A stopped adapter reports UNKNOWN rather than DOWN, so a binding that is not running is
        // not reported as a failed connection.
        if(! this.natsInboundChannelAdapter.isRunning()) {
            return UNKNOWN;
        }
        Health health = this.natsInboundChannelAdapter.getNatsConnectionStatus() == "CONNECTED" ? UP : DOWN;
        LOGGER.debug("Performed nats-js binder health check: current health: {}", health.getStatus());
        return health;
    }

    /**
     * Check for health of producer
     * @return Health check status
     */
    protected Health doOutboundHealthCheck(){
        // Mirrors the inbound check: a handler that is not running reports UNKNOWN.
        if(! this.messageHandler.isRunning()){
            return UNKNOWN;
        }
        Health health = this.messageHandler.getNatsConnectionStatus() == "CONNECTED" ? UP : DOWN;
        LOGGER.debug("Performed nats-js binder health check: current health: {}", health.getStatus());
        return health;
    }
}
