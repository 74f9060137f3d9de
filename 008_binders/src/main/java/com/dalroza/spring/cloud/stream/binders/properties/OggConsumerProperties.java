package com.dalroza.spring.cloud.stream.binders.properties;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("spring.cloud.stream.solace-ogg.default.consumer")
@Data
public class OggConsumerProperties {
	private String username;
	private String password;
	private String url;
	private String lvq;
	private String lvqTopic;
	private String replyToTopic = "";
	private int bufferSize = 1024 * 1024;
	private String topic;
	@SuppressFBWarnings("EI_EXPOSE_REP") // getter exposes internal mutable object — intentional in DTO/properties class
	private Map<String, String> topicMap = new HashMap<>();
	private String dmlTopic;
	private String objectTopic;
	private boolean includeMetadataInPayload = false;
	private boolean removeBeforeNodeFromPayload = false;
	private boolean bridgeDmlSchema = false;
	private boolean bridgeObjectSchema = false;
	@SuppressFBWarnings("EI_EXPOSE_REP") // getter exposes internal mutable object — intentional in DTO/properties class
	private List<String> removeColumnsFromPayload = new ArrayList<>();
	private String dataNodePrefix = null;
	private boolean dmqEligible = false;
	@SuppressFBWarnings("EI_EXPOSE_REP") // getter exposes internal mutable object — intentional in DTO/properties class
	private Map<String, Object> headers = new LinkedHashMap<>();
	boolean useSSL = false;
	String userKeyStorePath = null;
	String userKeyStorePassword = null;
	String trustStorePath = null;
	String trustStorePassword = null;
	int maxRetry = 3;
	long retryInterval = 1000;
	boolean resetStatistics = false;

	boolean enableBatchSend = false;
	int sendBatchSize = 20;
	boolean alwaysShowSummaryLog = false;
	boolean ignoreMissingJsonNode = false;
	// backpressure settings:
	// maxInFlight           - total acks outstanding before sleeping
	// backpressureThreshold - pending acks that trigger a sleep
	// backpressureSleepMs   - sleep duration in ms when threshold is reached
	private int maxInFlight             = 5000;
	private int backpressureThreshold    = 3000;  // sleep at 3000 pending acks
	private long backpressureSleepMs     = 100;   // 100ms sleep at threshold
}
