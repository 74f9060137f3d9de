/*
 * Polls in the background on the "watchDogPool" executor, calling the service's
 * checkBufferedEvents about once a second while DataPullingService.ready is true. It also keeps a
 * static running total of finished events.
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.service;

import jakarta.annotation.Resource;

import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class WatchDog {

	@Resource @Lazy
	DataPullingService service;

	public static final AtomicLong allFinished = new AtomicLong(0);

	private boolean active = false;

	public boolean isActive() {
		return active;
	}

	@Async(value = "watchDogPool")
	public void checkBufferedEvents() {
		active = true;
		// The loop stops when ready is null or false. ready is checked again after each sleep so
		// that no check starts once shutdown has begun.
		while (DataPullingService.ready != null && DataPullingService.ready.get()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				log.error("WatchDog checkBufferedEvents interrupted", e);
				Thread.currentThread().interrupt();
				return;
			}
			if (DataPullingService.ready.get()) {
				service.checkBufferedEvents();
			}
		}
	}

	public static void addFinished(long num) {
		allFinished.addAndGet(num);
	}

}
