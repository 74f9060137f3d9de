/*
 * Turns batches of messages into database writes: each payload's topic is matched against
 * configured topic patterns to find an entity and an operation, parsed into JPA entities, and
 * written through Spring Data repositories in one transaction per batch. When a batch fails, it
 * either leaves redelivery to the broker, stores messages one at a time and redirects the rest to
 * an error topic, or shuts the application down. Per-binding state lives in a static context map
 * filled by init, and each consuming thread keeps its own reference in a ThreadLocal. The exited
 * flag, set once by exit, stops all later batches, and checkCommit waits on every context's commit
 * flag before shutdown proceeds.
 */
package com.dalroza.spring.cloud.stream.binders.db.push.service;

import com.dalroza.connectors.transformation.engine.service.TransformationEngine;
import com.dalroza.spring.cloud.stream.binders.db.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.db.client.MessageBatch;
import com.dalroza.spring.cloud.stream.binders.db.config.ValueTransferConfig;
import com.dalroza.spring.cloud.stream.binders.db.exception.ConfigurationException;
import com.dalroza.spring.cloud.stream.binders.db.exception.Jpa2DatabaseException;
import com.dalroza.spring.cloud.stream.binders.db.exception.Message2JpaException;
import com.dalroza.spring.cloud.stream.binders.db.exception.UnknownTopicException;
import com.dalroza.spring.cloud.stream.binders.db.jpa.JpaCommand;
import com.dalroza.spring.cloud.stream.binders.db.push.config.PushConfig;
import com.dalroza.spring.cloud.stream.binders.db.push.utility.BeanUtil;
import com.dalroza.spring.cloud.stream.binders.db.push.utility.JsonUtil;
import com.dalroza.spring.cloud.stream.binders.db.push.utility.XmlUtil;
import com.dalroza.spring.cloud.stream.binders.properties.EntityConfig;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBProducerProperties;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.cloud.stream.binder.ExtendedProducerProperties;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

import tools.jackson.core.JacksonException;
import tools.jackson.core.StreamWriteFeature;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * One Spring service bean that keeps mutable per-thread state (localContext, hasJpaDelete) and
 * shared static state (contextMap, exited, ready), so every consuming thread must go through
 * batchConsume or init to get its context set.
 */
@Service
@Slf4j
public class SolaceService {
	/**
	 * Built in the constructor so floats deserialize as BigDecimal and BigDecimals are written in
	 * plain notation, which keeps decimal column values exact when Map payloads are turned back
	 * into JSON.
	 */
	JsonMapper jsonMapper;

	/**
	 * Keyed by binding key; init reads the extension from here, so addProperties must be called
	 * for a binding before init runs for it.
	 */
	Map<String, ExtendedProducerProperties<SolaceDBProducerProperties>> properties = new ConcurrentHashMap<>();
	public static final String SLASH = "/";
	public static final String DOT = ".";
	// default operation update
	public static final String UPDATE = "update";

	/**
	 * A second call with the same key replaces the earlier properties.
	 */
	public void addProperties(String key, ExtendedProducerProperties<SolaceDBProducerProperties> properties) {
		this.properties.put(key, properties);
	}

	// global state map.
	// <BindingName, Integer> map for retry cnt.
	private static Map<String, Integer> retryCount = new ConcurrentHashMap<>();
	// <BindingName, DatabaseSinkContext> map for holding flow status info
	private static Map<String, DatabaseSinkContext> contextMap = new ConcurrentHashMap<>();

	/**
	 * Set once by exit and never cleared; after that, batchConsume returns null for every batch
	 * and consumeMessage is skipped for remaining messages.
	 */
	private static final AtomicBoolean exited = new AtomicBoolean(false);

	/**
	 * Global for all bindings: the last init call decides the value.
	 */
	public static final AtomicBoolean isTest = new AtomicBoolean(false);
	public static final AtomicBoolean ready = new AtomicBoolean(false);

	// sets the initial statistics of the binding's context
	public void setInitialConsumerStatistics(String bindingName, ConsumerStatistics initialConsumerStatistics) {
		// Requires init to have registered a context for bindingName first, or the map lookup
		// returns null.
		contextMap.get(bindingName).setConsumerStatistics(initialConsumerStatistics);
	}

	/**
	 * Each consumer thread holds its own context; batchConsume fills it from contextMap on the
	 * thread's first batch because init may run on a different thread.
	 */
	private ThreadLocal<DatabaseSinkContext> localContext = new ThreadLocal<>();

	@Autowired
	StreamBridge streamBridge;

	@Autowired
	PushConfig pushConfig;

	@Autowired
	ApplicationContext context;

	/**
	 * Used to send redirected and LVQ messages; only set through the constructor.
	 */
	ClientPushService pushService;

	@Value("spring.profiles.active")
	String connectorMode;

	@Value("${spring.config.additional-location}")
	String additionalConfig;


	/**
	 * Reset to false at the start of each batchConsume and set by consumeMessage when any message
	 * maps to a delete; performJpa reads it to decide whether saveAll batching can be used.
	 */
	ThreadLocal<Boolean> hasJpaDelete = new ThreadLocal<>();

	public SolaceService(ApplicationContext context, ClientPushService pushService,
						 String additionalConfig, PushConfig pushConfig) {
		super();
		this.context = context;
		this.pushService = pushService;
		this.additionalConfig = additionalConfig;
		this.pushConfig = pushConfig;

		// deserialization uses BigDecimal for floating point numbers
		jsonMapper = JsonMapper
				.builder()
				.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
				.enable(StreamWriteFeature.WRITE_BIGDECIMAL_AS_PLAIN)
				.build();

	}

	/**
	 * Builds and registers the sink context for one binding and checks that transformation engines
	 * can be created.
	 */
	public void init(String bindingKey) {
		try {
			SolaceDBProducerProperties solaceDBProducerProperties = properties.get(bindingKey).getExtension();
			isTest.set(solaceDBProducerProperties.isTest());
			// In test mode the first call returns here before ready is set, so no context is built
			// until something else marks the service ready.
			if(isTest.get() && !ready.get()) {
				return;
			}

			// The same context object goes into both the thread-local slot and the shared map, so
			// statistics set through either are seen by both.
			localContext.set(new DatabaseSinkContext(bindingKey, solaceDBProducerProperties.getParentChildRelation().getParentChildRelationKey()));
			contextMap.put(bindingKey, localContext.get());
			ValueTransferConfig valueTransferConfig = new ValueTransferConfig();
			localContext.get().setValueTransferConfig(valueTransferConfig);
			valueTransferConfig.setTimeFormat(solaceDBProducerProperties.getDbConnectorTimestampFormat());
			valueTransferConfig.setMsgHeaderTimeFormat(solaceDBProducerProperties.getDbMsgHeaderTimestampFormat());
			valueTransferConfig.setBlobEncoding(solaceDBProducerProperties.getDbConnectorBlobEncoding());
			valueTransferConfig.setEnableTransformEngineParse(solaceDBProducerProperties.isEnableTransformEngineParse());
			TransformationEngine engine = null;
			// engine holds the result for the last entity iterated, and the null check below tests
			// that value.
			if (valueTransferConfig.isEnableTransformEngineParse()) {
				for(var entry :solaceDBProducerProperties.getEntities().entrySet()){
					if (pushConfig.getPayloadFormat().equalsIgnoreCase("json")) {
						engine = JsonUtil.getTransformationEngine(entry.getKey(), valueTransferConfig);
					} else {
						engine = XmlUtil.getTransformationEngine(entry.getKey(), valueTransferConfig);
					}
				}
			}
			if (valueTransferConfig.isEnableTransformEngineParse() && engine == null) {
				throw new ConfigurationException("No valid entity configuration. ");
			}
		}catch (Exception e){
			// Any failure here shuts the application down through exit, yet ready is still set
			// below; batchConsume then returns early because exited is true.
			log.error("Error Loading Config: {} ",e);
			exit();
		}
		ready.set(true);
	}

	/**
	 * Fills the topic-to-entity lookup map once per binding; the containsKey check on the binding
	 * name makes repeated calls do nothing.
	 */
	public void applyProducerProperties(
			ExtendedProducerProperties<SolaceDBProducerProperties> properties) {
		Map<String, String> topicSqlMap = properties.getExtension().getTopicSqlMap();
		if (!topicSqlMap.containsKey(properties.getBindingName())) {
			// output aliases
			topicSqlMap.put(properties.getBindingName(), properties.getBindingName());
			// Example: entity orders with operation insert listing topic orders/> adds orders/> ->
			// orders.insert and orders.insert.sql -> its SQL; a topic listed under two operations
			// keeps the one written last.
			for (String tableKey : properties.getExtension().getEntities().keySet()) {
				EntityConfig ec = properties.getExtension().getEntities().get(tableKey);
				if (ec.getTopicOperations() == null)
					continue;
				for (String operation : ec.getTopicOperations().keySet()) {
					for (String topic : ec.getTopicOperations().get(operation).getTopics()) {
						topicSqlMap.put(topic, tableKey + "." + operation);
					}
					// defined new sql
					topicSqlMap.put(tableKey + "." + operation + ".sql",
							ec.getTopicOperations().get(operation).getSql());
				}
			}
		}
	}

	// simple stopwatch
	long startTime = 0;
	long totalMessageCount = 0;

	@Autowired
    private PlatformTransactionManager platformTransactionManager;

	/**
	 * Returns a message whose payload is the consumer statistics as JSON when the batch is written
	 * or fully handled by redirect; returns null when the service is not ready, has exited, or the
	 * batch fails without redirect.
	 */
	@Bean
	public Message<?> batchConsume(
		Message<?> batchMsg
		, SolaceDBProducerProperties producerProperties
		, String bindingName) {

		// Cleared per batch so a delete seen in an earlier batch on this thread does not disable
		// batch saves for this one.
		hasJpaDelete.set(false);
		
		MessageBatch messageBatch = MessageBatch.extract(batchMsg);
		List<Message<?>> messages = messageBatch.getMessages();

		if (ready.get()){
			if (exited.get()) {
				log.warn("flow blocked. nothing to do. waiting for exit...");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				return null;
			}

			boolean redirectedOrPassed = true;

			try {

				log.info("received: {} {} events", messages.size(), pushConfig.getPayloadFormat());

				List<JpaCommand> jpaCommands = new ArrayList<>();

				// First batch on this thread adopts the context registered by init; later batches
				// reuse it after reset.
				if(localContext.get() == null) {
					localContext.set(contextMap.get(bindingName));
				}else {
					localContext.get().reset();
				}

				DatabaseSinkContext currentContext = localContext.get();

				currentContext.setTranslatorStartTime();
				currentContext.setBatchCommitted(false);

				for (int i = 0; i < messages.size(); i++) {

					Message currentMessage = messages.get(i);

					// retrieve message
					String payload = null;
					// String payloads pass through, Map payloads become JSON text, and anything
					// else is cast to byte[] and decoded as UTF-8; a different type throws
					// ClassCastException and ends in the fatal catch below.
					if (currentMessage.getPayload() instanceof String) {
						payload = (String) currentMessage.getPayload();
					} else if (currentMessage.getPayload() instanceof Map) {
						payload = jsonMapper.writeValueAsString(currentMessage.getPayload());
					} else {
						payload = new String((byte[]) currentMessage.getPayload(), StandardCharsets.UTF_8);
					}
					MessageHeaders headers = currentMessage.getHeaders();

					// Once exit has been triggered mid-batch, the remaining messages are not
					// converted, but the commands built so far are still written below.
					if (!exited.get()) {
						jpaCommands.addAll(consumeMessage(payload, headers, producerProperties));
					}
				}

				currentContext.setDbWriteStartTime();
				currentContext.setBatchOpened(true);

				// All commands for the batch go into one transaction, so one bad row rolls back
				// every message in the batch.
				performJpaWithRetry(jpaCommands);

				localContext.get().setFinishTime();
				totalMessageCount += messages.size();

			} catch (Message2JpaException | JacksonException e) {

				// error in transforming message to jpa
				log.error("Payload transformation Error : {} : ", "DB-SINK-1001", e);
				// Conversion failed before any database work, so the batch is handed to the error
				// policy with no transaction opened.
				redirectedOrPassed = handleBatchConsumeError(messageBatch, producerProperties);

			} catch (Jpa2DatabaseException | ConfigurationException e) {

				// error during JPA execution
				log.error("Consume message Error {} : ", "DB-SINK-2001", e);
				// confirmed the batch is closed and failed. updating context status for exit.
				localContext.get().setBatchCommitted(true);
				// The batch is marked committed before error handling so checkCommit does not wait
				// on a transaction that has already been rolled back.
				redirectedOrPassed = handleBatchConsumeError(messageBatch, producerProperties);

			} catch (UnknownTopicException e) {

				log.error("Consume message Error {} : ", "DB-SINK-3001", e);
				// no redirect for unknown topics.
				if (!pushConfig.isRedirectOnUnknownTopic() || !pushConfig.isRedirectOnFailEnable()) {
					exit();
					localContext.get().setBatchCommitted(true);
					return null;
				}
				redirectedOrPassed = handleBatchConsumeError(messageBatch, producerProperties);

			} catch(Exception e) {

				// Any other exception, such as an unexpected payload type or an unknown operation
				// name, shuts the application down.
				log.error("Fatal consumer Error {} : ", "DB-SINK-9999", e);
				exit();
				localContext.get().setBatchCommitted(true);
				return null;
			}

			if (redirectedOrPassed) {
				// Reached both after a successful write and after a fully redirected batch, so
				// consumed counts include redirected messages.
				ConsumerStatistics stat = localContext.get().getConsumerStatistics();

				stat.addTotalConsumed(messages.size());

				if(localContext.get() != null){
					localContext.get().setFinishTime();
					localContext.get().reportBenchmarkTime(true);

					// Throughput is count divided by elapsed milliseconds times 1000; for example
					// 5000 records over 2500 ms prints 2000.00.
					if (producerProperties.isTest())
						log.info("transfer {} records, total time: {} ms, avg rps: {} ", totalMessageCount,
								(localContext.get().getFinishTime() - startTime),
								String.format("%.2f", (double) (totalMessageCount) / (localContext.get().getFinishTime() - startTime) * 1000));
				}

				return MessageBuilder.withPayload(JsonUtil.object2String(stat)).build();
			}

			// rollback batch
			localContext.get().reportBenchmarkTime(false);

		}else{
			log.warn("flow blocked. nothing to do. waiting for exit...");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		return null;

	}

	//single consumer method
	public boolean singleConsume(String payload, MessageHeaders messageHeaders,
								 SolaceDBProducerProperties producerProperties)
			throws Message2JpaException, UnknownTopicException, ConfigurationException, Jpa2DatabaseException {
		performJpaInTransaction(consumeMessage(payload, messageHeaders, producerProperties));
		return true;
	}

    /**
     * Resolves the message's topic to an entity and an operation, then parses the payload into JPA
     * entities wrapped as commands.
     */
    private List<JpaCommand> consumeMessage(String message, MessageHeaders messageHeaders, SolaceDBProducerProperties producerProperties)
            throws ConfigurationException, UnknownTopicException, Message2JpaException {

        log.trace("payload: {}", message);
        // The solace_destination header must be present, or toString is called on null.
        String topicName = messageHeaders.get("solace_destination").toString();

        List<JpaCommand> jpaCommands = new ArrayList<>();
        String tableName = getMatchedTableName(topicName, producerProperties);
        // entity lookup
        if (tableName == null) {
            throw new UnknownTopicException(
                    String.format("EntityName From Message Topic :%s not found in Config, Connector FAIL ! ", topicName));
        } else {
            // Stores the matched entity key as the context's binding key; when the thread has no
            // context yet, one is created here from the entity key.
            if (localContext.get() == null)
                localContext.set(new DatabaseSinkContext(tableName, producerProperties.getParentChildRelation().getParentChildRelationKey()));
			else
				localContext.get().setBindingKey(tableName);
		}

			// entity transformation
			String op = UPDATE;
			// Example: orders.delete splits to table orders and op delete, which also flags the
			// batch as containing a delete.
			if (tableName.contains(DOT)) {
				String[] tableNameOpt = tableName.split("[.]");
				tableName = tableNameOpt[0];
				op = tableNameOpt[1];
				if (JpaCommand.Operation.delete.toString().equalsIgnoreCase(op)) {
					hasJpaDelete.set(true);
				}
			}

        String jpaEntityClazz = producerProperties.getClassByKey(tableName);
        if (jpaEntityClazz == null) {
            throw new ConfigurationException(
                    String.format("EntityConfig :%s not found in Config ,Connector FAIL !", tableName));
        }
		// valueOf is case-sensitive and runs outside the try below, so an op that is not an exact
		// constant name throws IllegalArgumentException rather than Message2JpaException.
		JpaCommand.Operation operation = JpaCommand.Operation.valueOf(op);

		try {
			List<Object> entities = null;
			// The shared ValueTransferConfig is updated in place for each message before parsing.
			ValueTransferConfig valueTransferConfig = localContext.get().getValueTransferConfig();
			valueTransferConfig.setAdditionalConfig(additionalConfig);
			valueTransferConfig.setParentChildKeys(localContext.get().getParentChildKeys());
			if (pushConfig.getPayloadFormat().equalsIgnoreCase("json")) {
				entities = JsonUtil.parseJpaEntity(tableName, op, producerProperties, message, messageHeaders,
						valueTransferConfig);
			} else if (pushConfig.getPayloadFormat().equalsIgnoreCase("xml")) {
				entities = XmlUtil.parseJpaEntity(tableName, producerProperties, message, messageHeaders,
						valueTransferConfig);
			}

			// building entity
			entities.forEach(o -> {
				// The entity's runtime class name becomes the entity type, which later selects the
				// repository bean and the batch grouping.
				JpaCommand jpaCommand = JpaCommand.builder().entity(o).entityType(o.getClass().getTypeName())
						.op(operation).build();
				log.trace("entity detail: [{}]", jsonMapper.convertValue(o, new TypeReference<Map<String, Object>>() {}));
				jpaCommands.add(jpaCommand);
			});

		}
		catch (Exception e) {
			log.error("Error during Entity building [tableName:{}, jpaEntityClazz:{}, payload : {}]", tableName,
					jpaEntityClazz, message, e);
			throw new Message2JpaException(e);
		}
		return jpaCommands;
	}



	/**
	 * Blocks until every registered binding's current batch is marked committed; the error paths
	 * set that flag before calling exit so this wait can finish.
	 */
	public void checkCommit(){
		log.info("System.exit triggered. checking flow status.");
		for (DatabaseSinkContext sinkContext : contextMap.values()) {
			sinkContext.blockUntilCommitted();
		}
		log.info("Flow status clear.");
	}

	/**
	 * Returns the mapped entity.operation value for the topic, or null. An exact key wins;
	 * otherwise keys are scanned in the map's iteration order and the first match is returned.
	 */
	private String getMatchedTableName(String topicName, SolaceDBProducerProperties producerProperties) {

		AtomicBoolean matched = new AtomicBoolean(true);
		Map<String, String> topicSqlMap = producerProperties.getTopicSqlMap();
		if (producerProperties.getTopicSqlMap().containsKey(topicName))
			return topicSqlMap.get(topicName);

		for (String k : topicSqlMap.keySet()) {

			matched.set(true);
			// A key starting with > matches every topic.
			if (k.startsWith(">")) {
				return topicSqlMap.get(k);
			}
			if (k.contains("*") || k.contains(">")) {
				if(regexMatch(k,topicName)){
					return topicSqlMap.get(k);
				}
				// a kind of sub-string like compare after star or ">". not use regex.
				String[] configKeys = k.split(SLASH);
				String[] topicKeys = topicName.split(SLASH);
				int i = 0;
				// Compares level by level, with * matching any single level and > ending the
				// comparison: orders/> matches orders/eu/created because levels before > agree.
				for (; i < configKeys.length; i++) {
					if (configKeys[i].equals(">")){
						break;
					} else {
						if (i >= topicKeys.length || !(configKeys[i].equals(topicKeys[i]) || configKeys[i].equals("*"))) {
							matched.set(false);
							break;
						}
					}
				}
				// without '>' the topic has as many levels as the key
				if (i == configKeys.length && topicKeys.length != configKeys.length) {
					matched.set(false);
				}

				if (matched.get()) {
					return topicSqlMap.get(k);
				}

			} else {
				// Keys without wildcards were already covered by the exact lookup, so they never
				// match here.
				matched.set(false);
			}
		}

		return null;
	}

	/**
	 * Translates a wildcard pattern into a full-string regex: * cannot cross a / level boundary, ?
	 * matches one character, and regex metacharacters are escaped so they match literally.
	 */
	private static boolean regexMatch(String pattern, String text) {
		// Escape special characters in the pattern to avoid conflicts with regular expression syntax
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*') {
				regex.append("[^/]*");  // `*` matches any sequence of characters within one level
			} else if (c == '?') {
				regex.append(".");   // `?` matches exactly one character
			} else {
				// Escape special regex characters
				if ("\\^$.|+()[]{}".indexOf(c) >= 0) {
					regex.append('\\').append(c);
				} else {
					regex.append(c);
				}
			}
		}

		// Use Pattern.matches to check if the text matches the regex pattern
		return Pattern.matches(regex.toString(), text);
	}

    /**
     * Applies the configured failure policy to a whole batch and returns true only when every
     * message was either stored in single mode or confirmed as redirected.
     */
    private boolean handleBatchConsumeError(MessageBatch messageBatch, SolaceDBProducerProperties producerProperties) {

        List<Message<?>> messages = messageBatch.getMessages();
        MessageHeaderAccessor mha = new MessageHeaderAccessor();
        // These headers go on every redirected message so a consumer of the error topic can
        // regroup messages from the same batch.
        mha.setHeader("redirect_batch_id", messageBatch.getBatchMessageId());
        mha.setHeader("redirect_batch_size", messageBatch.getMessages().size());

        // With DMQ retry the batch is left to broker redelivery; only the first message's
        // solace_dmqEligible header is checked, so the header must be present on it.
        if (pushConfig.isEnableDMQRetry()) {
            // if processing with retry.

            // we need to decide if failed messages are DMQ eligible.
            // if some are and some are not, the non-DMQ messages will be redelivered
            // immediately, and we will need to receive them again and retry.
            // Just check the first one -- we should get all messages in the same batch
            // anyway.
            if (messages.size() > 0) {
                boolean dmqEligible = (Boolean) messages.get(0).getHeaders().get("solace_dmqEligible");
                if (!dmqEligible)
                    log.warn("Message is not DMQ eligible while enableDMQRetry was true. Message will be retried.");
            }

            return false; // false means not redirect / retried

        } else if (pushConfig.isRedirectOnFailEnable()) {
            // we are redirecting the failed messages to some other destination
            int successCount = 0;
            AtomicInteger failCount = new AtomicInteger();
            AtomicInteger redirectCount = new AtomicInteger();
            AtomicBoolean redirectFail = new AtomicBoolean(false);

            DatabaseSinkContext currentContext = localContext.get();
            ConsumerStatistics stats = currentContext.getConsumerStatistics();

            // Each message gets its own attempt: in single mode it is stored in a new transaction,
            // and if that fails or single mode is off it is sent to the redirect topic.
            for (int i = 0; i < messages.size(); ++i) {

                Message<?> message = messages.get(i);
                // return payload
                String payload = null;
                if (message.getPayload() instanceof String) {
                    payload = (String) message.getPayload();
                } else if (message.getPayload() instanceof Map) {
                    payload = jsonMapper.writeValueAsString(message.getPayload());
                } else {
                    payload = new String((byte[]) message.getPayload(), StandardCharsets.UTF_8);
                }
                String topicName = message.getHeaders().get("solace_destination").toString();
                boolean singleMessageSuccess = false;
				if (pushConfig.isEnableDowngradeToSingleMode()) {
					// when error occurs via [e.g. schema mismatch],
					// rather than redirect to error message queue immediately, downgrade to
					// single mode. try again.
					// a separate transaction for single message.

					DefaultTransactionDefinition singleDef = new DefaultTransactionDefinition();
					// REQUIRES_NEW gives each message an independent transaction, so earlier
					// single-mode successes stay committed even if a later message fails.
					singleDef.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW); // creates new transaction propagation
					singleDef.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);

					TransactionStatus singleStatus = platformTransactionManager.getTransaction(singleDef);

					try {
						singleConsume(payload, message.getHeaders(), producerProperties);
						log.debug("singleConsume success , message : {}" , payload);
						platformTransactionManager.commit(singleStatus);
						++successCount;
						singleMessageSuccess = true;
						// don't redirect
					} catch (Exception e) {
						log.error("singleConsume failed on error {}, message : {}", e.getMessage(), payload);
						// The transaction may already be finished if commit itself threw; rolling
						// back a completed status would fail.
						if (!singleStatus.isCompleted()) {
							platformTransactionManager.rollback(singleStatus);
						}
						failCount.incrementAndGet();
					}
				}
				// redirect messages that were not stored in single mode
				try {
					if(!singleMessageSuccess || !pushConfig.isEnableDowngradeToSingleMode()){
						// Example: pattern error/${TOPIC} with topic orders/eu/created sends to
						// error/orders/eu/created. Sending is asynchronous; the callbacks below
						// report the outcome later.
						pushService.sendTextMessageWithHandler(pushConfig.getRedirectTopicPattern().replace("${TOPIC}", topicName),
								payload, mha, new CorrelationCallback(currentContext.getBindingKey(), i,
										o -> {
											//ack callback
											synchronized(stats) {
												redirectCount.incrementAndGet();
												stats.addTotalRedirected(1);
											}
										},
										o -> {
											// The failure callback treats its argument's text as
											// the message index passed to CorrelationCallback and
											// uses it to log that message's payload.
											log.error("redirect #{} message failed. payload detail {}", o,messages.get(Integer.parseInt(o.toString())).getPayload());
											redirectFail.set(true);
										}
								));
					}
				}catch (Exception re){
					log.error("ERROR in redirectMessage", re);

					// not redirected and we don't want to continue, to prevent
					// msgs being redelivered too quickly.

					// confirmed the batch is failed to commit extract.
					currentContext.setBatchCommitted(true);
					exit();
					return false;
				}

			}

			// spin until all messages are either stored or acknowledged as redirected.
			while (successCount + redirectCount.get() != messages.size()) {
				if (redirectFail.get()) {
					log.info("single mode successCount: {}, failCount: {}", successCount, failCount);
					log.info("all success database operations rollback. messages requeue.");
					// confirmed the batch is failed to commit extract.
					currentContext.setBatchCommitted(true);
					exit();
					return false;
				}

				try {
					Thread.sleep(200);
				} catch (Exception e) {
					// ignore interrupted, if exit is needed, check will catch it.
				}
			}

			if (pushConfig.isEnableDowngradeToSingleMode()) {
				log.info("single mode successCount: {}, failCount: {}", successCount, failCount);
			}
			log.error("Message Redirected ! redirectCount: {}", redirectCount);
			// Only single-mode successes count as inserted; redirected messages were already
			// counted by the acknowledgement callback.
			stats.addTotalInserted(successCount);
			currentContext.setBatchCommitted(true);
			return true;

		} else {
			// With neither DMQ retry nor redirect configured, the batch is not acknowledged and
			// the application exits.
			log.error("Message Requeue !");
			localContext.get().setBatchCommitted(true);
			exit();
			return false;
		}
	}

	/**
	 * Writes all commands in one READ_COMMITTED transaction, joining one already open on this
	 * thread; on any failure it rolls back if still open and rethrows as Jpa2DatabaseException.
	 */
	private void performJpaWithRetry(List<JpaCommand> jpaCommands) throws Jpa2DatabaseException {
		TransactionStatus status = null;
		try {
			// execute performJpa in a read_committed transaction
			DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
			transactionDefinition.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED); // in a existing transaction, or creates new transaction if current thread is not under transaction
			transactionDefinition.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);

			status = platformTransactionManager.getTransaction(transactionDefinition);


			// Kept on the context so other code holding the context can see this batch's
			// transaction status.
			localContext.get().setTransactionStatus(status);
			performJpa(jpaCommands);

			platformTransactionManager.commit(status);

			// get data while we have the guarantee we have the latest update from our own thread.
			ConsumerStatistics stats = localContext.get().getConsumerStatistics();
			stats.addTotalInserted(jpaCommands.size());
			localContext.get().setBatchCommitted(true);
		} catch (Exception e) {
			log.error("Error during perform JPA operations", e);
			if (status != null && !status.isCompleted()) {
				platformTransactionManager.rollback(status);
			}
			throw new Jpa2DatabaseException(e);
        }

	}

	/**
	 * Runs the commands in whatever transaction the caller already opened and wraps any failure as
	 * Jpa2DatabaseException.
	 */
	private void performJpaInTransaction(List<JpaCommand> jpaCommands) throws Jpa2DatabaseException {
		try {
			performJpa(jpaCommands);
		}catch(Exception e){
			log.error("Error during perform JPA operations", e);
			throw new Jpa2DatabaseException(e);
		}
	}

	private void performJpa(List<JpaCommand> jpaCommands) throws Exception {
    if (pushConfig.isJpaBatchMode() && !hasJpaDelete.get()) { // batch mode only saves, so it is skipped when a delete is present
        handleBatchJpa(jpaCommands);
    } else {
        for (JpaCommand s : jpaCommands) {
            handleSingleJpa(s);
        }
    }

}

	/**
	 * Does nothing for a null topic; the payload is sent as its toString text and any failure is
	 * rethrown unchecked.
	 */
	public void sendLvqMessage(String topic, Message message) {
		try {
			if (topic != null) {
				pushService.sendTextMessage(topic, message.getPayload().toString(), null);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Locking on exited makes only the first caller run the shutdown; later calls do nothing.
	 */
	public void exit() {
		synchronized (exited) {
			if (!exited.get()) {
				exited.set(true);
				// Releases the current thread's batch so checkCommit, which waits on every
				// context, can finish during shutdown.
				if (localContext.get() != null) {
					localContext.get().setBatchCommitted(true);
				}
				
				// Closes the Spring context and returns an exit code, with the lambda supplying 2.
				int exitCode = SpringApplication.exit(context, () -> 2);

				// System.exit never returns, so it runs on a new thread after one second, letting
				// the calling thread return its result first.
				Thread thread = new Thread(() -> {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					System.exit(exitCode);
				});
				thread.start();
			}
		}
	}

	/**
	 * Groups commands by entity type and saves each group in slices of at most jpaBatchSize
	 * entities; the order between types follows HashMap iteration, while order within a type is
	 * kept.
	 */
	private void handleBatchJpa(List<JpaCommand> inserts) throws Exception {
		Map<String, List<JpaCommand>> map = new HashMap<>();
		inserts.forEach(jpa -> {
			if (!map.containsKey(jpa.getEntityType())) {
				List<JpaCommand> insertParamsList = new ArrayList<>();
				map.put(jpa.getEntityType(), insertParamsList);
				insertParamsList.add(jpa);
			} else {
				List<JpaCommand> insertParamsList = map.get(jpa.getEntityType());
				insertParamsList.add(jpa);
			}
		});

		for (Map.Entry<String, List<JpaCommand>> entry : map.entrySet()) {
			String key = entry.getKey();
			List<JpaCommand> list = entry.getValue();
			List batchList = new ArrayList();
			// Example with batch size 2 and five entities: flushes [e0,e1], then [e2,e3], then
			// [e4]. When k reaches the batch size, j-- revisits the current entity after the flush
			// and k restarts at 0, and the last index always flushes what remains.
			if (list.size() > pushConfig.getJpaBatchSize()) {
				int k = 0;
				for (int j = 0; j < list.size(); j++) {
					if (k < pushConfig.getJpaBatchSize()) {
						batchList.add(list.get(j).getEntity());
					} else if (k == pushConfig.getJpaBatchSize()) {
						handleBatchJpa(key, batchList);
						k = -1; // 0 +1
						j--;
						batchList.clear();
					}
					if (j == list.size() - 1) {
						handleBatchJpa(key, batchList);
					}
					k++;
				}
			} else {
				list.forEach(jpa -> {
					batchList.add(jpa.getEntity());
				});
				handleBatchJpa(key, batchList);
			}
		}
	}

	/**
	 * Looks up the repository bean by entity class name plus Repo, e.g. com.x.Order to
	 * com.x.OrderRepo, then applies one command and flushes so pending writes go to the database
	 * right away.
	 */
	public void handleSingleJpa(JpaCommand command) throws Exception {
		JpaRepository repo = (JpaRepository) context.getBean(Class.forName(command.getEntityType() + "Repo"));
		try {
			Object obj = command.getEntity();
			// With the update flag on, non-delete operations are upserts; with it off, a row whose
			// id already exists is left unchanged.
			if (pushConfig.isDbUpdateFlag()) {
				if (command.getOp().equals(JpaCommand.Operation.delete)) {
					repo.delete(obj);
				} else {
					repo.save(obj);
				}
			} else if (command.getOp().equals(JpaCommand.Operation.delete)) {
				repo.delete(obj);
			} else {
				Object id = BeanUtil.getIdPropertyObj(obj.getClass(), obj);
				if (!repo.existsById(id)) {
					repo.save(obj);
				}
			}
			// should not accumulate too many records
			repo.flush();
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Applies save semantics to every entity in the list whatever its operation, which is why
	 * performJpa avoids this path when a delete is present.
	 */
	public void handleBatchJpa(String jpaType, List entityList) throws Exception {
		JpaRepository repo = (JpaRepository) context.getBean(Class.forName(jpaType + "Repo"));
		try {
			if (pushConfig.isDbUpdateFlag()) {
				// saveAll overwrites existing rows; the else branch inserts only entities whose id
				// is not yet stored.
				repo.saveAll(entityList);
			} else {
				for (Object o : entityList) {
					Object id = BeanUtil.getIdPropertyObj(o.getClass(), o);
					if (!repo.existsById(id)) {
						repo.save(o);
					}
				}
			}
			// should not accumulate too many records
			repo.flush();
			log.info("exec batch size[{}] entity ===> {}", entityList.size(), jpaType);
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	/**
	 * Reads statistics from the named last-value queue through the push service, so a restarted
	 * consumer can resume its counters.
	 */
	public ConsumerStatistics browseLvqForStatistics(
			String lvqName) throws Exception{
		return pushService.browserLvqForSink(lvqName);
	}

}
