/*
 * Records how one pulled message load was acknowledged and reports the outcome to the pulling
 * service. Only the first acknowledge call acts. ACCEPT raises the context's succeeded count, logs
 * benchmark timings in test mode, notifies the service with the load's objects and adds them to
 * the WatchDog count. REJECT and REQUEUE both call the service's send-failure handler.
 */
package com.dalroza.spring.cloud.stream.binders.inbound.acknowledge;

import com.dalroza.spring.cloud.stream.binders.db.pull.service.DataCollectingContext;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.DataPullingService;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.MessageLoad;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.WatchDog;

import java.util.Calendar;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.acks.AcknowledgmentCallback;

@Slf4j
public class SolaceDBAcknowledgmentCallback implements AcknowledgmentCallback {

	private static final Logger LOGGER = LoggerFactory.getLogger(SolaceDBAcknowledgmentCallback.class);
	private final MessageLoad sourceMessage;
	private final DataCollectingContext currentLocalContext;
	private final DataPullingService dataPullingService;
	/**
	 * Starts at sendStartTime and moves forward at each 100th finished message, so each benchmark
	 * line measures one window of 100.
	 */
	private long lastReportTime;
	private final long sendStartTime;

	private boolean acknowledged = false;
	private boolean autoAckEnabled = true;

	public SolaceDBAcknowledgmentCallback(MessageLoad sourceMessage, DataCollectingContext currentLocalContext, DataPullingService dataPullingService, long sendStartTime) {
		this.sourceMessage = sourceMessage;
		this.currentLocalContext = currentLocalContext;
		this.dataPullingService = dataPullingService;
		this.sendStartTime =sendStartTime;
		this.lastReportTime = sendStartTime;
	}

	@Override
	public void acknowledge(Status status) {
		if (this.acknowledged) {
			LOGGER.debug("Message is already acknowledged");
			return;
		}
		switch (status) {
			case ACCEPT:
				LOGGER.info("DB - ack message success");
				doOnSuccess();
				break;
			case REJECT:
				LOGGER.info("DB - reject message");
				doOnFail();
				break;
			case REQUEUE:
				LOGGER.info("DB - requeue message");
				doOnFail();
				break;
		}
		this.acknowledged = true;
	}

	private void doOnSuccess() {
		// Keeps the succeeded count at one past the highest acked index and never lowers it: count
		// 3 with index 5 becomes 6, while count 7 stays 7.
		if (this.currentLocalContext.getSucceededMessageCount() <= sourceMessage.getIndex()) {
			this.currentLocalContext.setSucceededMessageCount(this.sourceMessage.getIndex() + 1);
		}
		List<Object> finishedList = currentLocalContext.getFinishedList();
		List<Object> totalList = currentLocalContext.getTotalList();
		if(DataPullingService.isTest.get()){
			long now = Calendar.getInstance().getTimeInMillis();
			// The +1 counts this message because the finished list is read before
			// doAfterMessageAck below: with 199 finished this is the 200th, so the window time is
			// logged.
			if((finishedList.size() + 1) % 100 == 0){
				log.info("BenchMark: -->  Send {} events ,this 100 events using {} milliseconds "
						, finishedList.size() + 1 , now - lastReportTime);
				lastReportTime = now;
			}
			if((finishedList.size() + 1) == totalList.size()){
				log.info("BenchMark: -->  Finish Sending {} messages using {} milliseconds ，Waiting for database indicator flush "
						, finishedList.size() + 1 , now - sendStartTime);
			}
		}
		// Passing true marks the ack as a success.
		this.dataPullingService.doAfterMessageAck(this.currentLocalContext, this.sourceMessage.getObjectList(), this.sourceMessage.getIndex(), true);
		WatchDog.addFinished(this.sourceMessage.getObjectList().size());
	}

	/**
	 * The service receives only the context here, not this load's index or objects.
	 */
	private void doOnFail() {
		this.dataPullingService.handleMessageSendFail(this.currentLocalContext);
	}

	@Override
	public boolean isAcknowledged() {
		return this.acknowledged;
	}

	@Override
	public void noAutoAck() {
		// This only changes what isAutoAck returns, and acknowledge behaves the same either way.
		this.autoAckEnabled = false;
	}

	@Override
	public boolean isAutoAck() {
		return this.autoAckEnabled;
	}
}
