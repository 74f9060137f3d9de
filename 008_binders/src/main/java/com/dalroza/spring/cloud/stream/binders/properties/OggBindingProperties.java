/*
 * Holds one consumer and one producer settings object for a binding and returns them through the
 * BinderSpecificPropertiesProvider getters. Both fields start with fresh defaults, but the setters
 * store whatever they are given, null included.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.springframework.cloud.stream.binder.BinderSpecificPropertiesProvider;

public class OggBindingProperties implements BinderSpecificPropertiesProvider {
	/**
	 * Each instance builds its own defaults, so changing one binding's settings leaves other
	 * bindings untouched.
	 */
	private OggConsumerProperties consumer = new OggConsumerProperties();
	private OggProducerProperties producer = new OggProducerProperties();

	@Override
	@SuppressFBWarnings("EI_EXPOSE_REP") // getter exposes internal mutable object — intentional in DTO/properties class
	public OggConsumerProperties getConsumer() {
		return this.consumer;
	}

	@SuppressFBWarnings("EI_EXPOSE_REP2") // setter stores external mutable object — intentional in DTO/properties class
	public void setConsumer(OggConsumerProperties consumer) {
		this.consumer = consumer;
	}

	@Override
	public OggProducerProperties getProducer() {
		return this.producer;
	}

	public void setProducer(OggProducerProperties producer) {
		this.producer = producer;
	}
}
