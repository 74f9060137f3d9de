/*
 * Connects one producer binding to a shared SolaceService, which does all the work. The
 * destination keeps the binding's extended producer properties and passes them to the service on
 * every message. handleMessage gives each incoming message to the service's batchConsume; when
 * that returns a message, it is sent to the configured lvq topic. The other methods pass commit
 * checks, shutdown and statistics calls straight to the service.
 */
package com.dalroza.spring.cloud.stream.binders.provisioning;

import com.dalroza.spring.cloud.stream.binders.db.push.service.ConsumerStatistics;
import com.dalroza.spring.cloud.stream.binders.db.push.service.SolaceService;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBProducerProperties;

import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.provisioning.ProducerDestination;
import org.springframework.messaging.Message;

public class SolaceDBProducerDestination implements ProducerDestination{
	private final String destinationName;

	private final ExtendedProducerProperties<SolaceDBProducerProperties> properties;

	private SolaceService service;

	public SolaceDBProducerDestination(String destinationName, SolaceService service,
									   ExtendedProducerProperties<SolaceDBProducerProperties> properties) {
		// A null name throws NullPointerException here, so the destination name is never null and
		// has no surrounding whitespace.
		this.destinationName = destinationName.trim();
		this.service = service;
		this.properties = properties;
	}

	@Override
	public String getName() {
		return this.destinationName;
	}

	/**
	 * Returns true only when batchConsume returned a message, which was then sent to the lvq
	 * topic; false means nothing was published for this call.
	 */
	public boolean handleMessage(Message m) {
		// The service instance can be shared by several bindings, so this binding's properties are
		// applied again before each batchConsume call.
		service.applyProducerProperties(properties);
		Message<?> lvqMessage = service.batchConsume(m, properties.getExtension(), properties.getBindingName());
		if(lvqMessage != null) {
			service.sendLvqMessage(properties.getExtension().getLvqTopic(), lvqMessage);
			
			return true;
		}
		return false;
	}

	public void checkCommit() {
		service.checkCommit();
	}

	public void stopService() {
		service.exit();
	}

	/**
	 * Every partition maps to the same name; for example, partitions 0 and 3 both return the
	 * trimmed destination name.
	 */
	public String getNameForPartition(int partition) {
		return this.destinationName;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer("SolaceDBProducerDestination{");
		sb.append("destinationName='").append(destinationName).append('\'');
		sb.append('}');
		return sb.toString();
	}

	public ConsumerStatistics browseLvqForStatistics(String lvqName) throws Exception {
		return service.browseLvqForStatistics(lvqName);
	}
	
	public void setInitialConsumerStatistics(String bindingName, ConsumerStatistics consumerStatistics) {
		service.setInitialConsumerStatistics(bindingName, consumerStatistics);
	}
}
