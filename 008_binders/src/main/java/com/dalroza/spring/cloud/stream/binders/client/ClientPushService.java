/*
 * Publishes messages to Solace topics over a JCSMP session opened on first use, and restores the
 * last published position from a last-value queue. Each send method creates a persistent text or
 * bytes message and sends it through a producer taken from the session. sendMessageWithHeaders
 * also copies Spring headers into Solace properties and stamps the POS and the publishing time. It
 * then sends either directly or through a batch wrapper that is created once. The retry methods
 * resend cached OriginMessages through sendMessageWithHeaders. browserLvq reads a queue's first
 * message to recover the POS and counters, and exitSpring closes the session and ends the
 * application once.
 */
package com.dalroza.spring.cloud.stream.binders.client;

import com.jalverex.spring.cloud.stream.binder.util.CorrelationData;
import com.dalroza.spring.cloud.stream.binders.exception.InvalidStartPosException;
import com.dalroza.spring.cloud.stream.binders.inbound.OriginMessagePublishHandler;
import com.dalroza.spring.cloud.stream.binders.inbound.StatisticsLvq;
import com.dalroza.spring.cloud.stream.binders.properties.OggConsumerProperties;
import com.dalroza.spring.cloud.stream.binders.websocket.OriginMessage;
import com.solacesystems.jcsmp.Browser;
import com.solacesystems.jcsmp.BrowserProperties;
import com.solacesystems.jcsmp.BytesMessage;
import com.solacesystems.jcsmp.BytesXMLMessage;
import com.solacesystems.jcsmp.DeliveryMode;
import com.solacesystems.jcsmp.JCSMPFactory;
import com.solacesystems.jcsmp.JCSMPSession;
import com.solacesystems.jcsmp.Queue;
import com.solacesystems.jcsmp.SpringJCSMPFactory;
import com.solacesystems.jcsmp.TextMessage;
import com.solacesystems.jcsmp.Topic;
import com.solacesystems.jcsmp.XMLMessageProducer;
import com.solacesystems.jcsmp.impl.sdt.MapImpl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Resource;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageHeaderAccessor;
import org.springframework.stereotype.Service;
import org.springframework.util.SerializationUtils;

@Service
public class ClientPushService {
    private static final Logger log = LoggerFactory.getLogger(ClientPushService.class);

    @Resource
    ConfigurableApplicationContext context;
    @Autowired
    private SpringJCSMPFactory solaceFactory;

    StreamBridge streamBridge;

    /**
     * Maps a queue name to its open browser. browserLvq adds an entry and stopQueueBrowser closes
     * and removes it.
     */
    private ConcurrentHashMap<String, Browser> browserMap = new ConcurrentHashMap<>();

    /**
     * Maps each incoming binding name to the last non-empty POS seen for it. Messages that arrive
     * without a POS reuse the stored value.
     */
    private ConcurrentHashMap<String, String> lastPosMap = new ConcurrentHashMap<>();

	private final ClientPublishEventHandler defaultPubEventHandler = new ClientPublishEventHandler();

    /**
     * Stays null until initSession runs. The send and browse methods call initSession when it is
     * still null.
     */
    private JCSMPSession session;

    private XMLMessageProducer realProducer;

    /**
     * Created on the first batched send, using that call's publish handler and batch size. Later
     * calls reuse it whatever properties they pass.
     */
    private SolaceBatchProducerWrapper batchProducerWrapper;

	@SuppressFBWarnings(value = "EI_EXPOSE_REP2")
    public ClientPushService(SpringJCSMPFactory solaceFactory, StreamBridge streamBridge){
        this.solaceFactory = solaceFactory;
        this.streamBridge = streamBridge;
    }

    public ClientPushService(SpringJCSMPFactory solaceFactory) {
        // Delegates with a null StreamBridge.
        this(solaceFactory, null);
    }

    public void initSession() throws Exception{
        session = solaceFactory.createSession();
        session.connect();
    }

    public void closeSession(){
        log.info("Exiting.");
		// Closes the batch wrapper first, while the session its producer came from is still open.
		if(batchProducerWrapper != null) batchProducerWrapper.close();
        if(session != null) session.closeSession();
    }

	@SuppressFBWarnings(value = "EI_EXPOSE_REP")
	public SolaceBatchProducerWrapper getBatchProducerWrapper() {
		return batchProducerWrapper;
	}

	public void onSuccess(Void result) {
        //result will normally be null
        log.debug("-------------------message send success callback----------------");
    }

    public void onFailure(Throwable ex) {
        log.error("-------------------message send failure callback------------------");
    }

    public boolean sendTextMessage(String topicName, String message, MessageHeaderAccessor mha) throws Exception  {
        if (session == null) {
            initSession();
        }
        final Topic topic = JCSMPFactory.onlyInstance().createTopic(topicName);
		// Uses the default handler, which only logs acknowledgements and errors.
		XMLMessageProducer prod = session.getMessageProducer(defaultPubEventHandler);
		final TextMessage jcsmpMsg = (TextMessage) JCSMPFactory.onlyInstance().createMessage(TextMessage.class);
		jcsmpMsg.setDeliveryMode(DeliveryMode.PERSISTENT);
		jcsmpMsg.setText(message);
		prod.send(jcsmpMsg,topic);
        // Returns true once the send call returns. Send failures reach the caller as exceptions,
        // not as false.
        return true;
    }

    public boolean sendByteMessage(String topicName, Object obj, MessageHeaderAccessor mha) throws Exception {
        if (session == null) {
            initSession();
        }
        final Topic topic = JCSMPFactory.onlyInstance().createTopic(topicName);
		XMLMessageProducer prod = session.getMessageProducer(defaultPubEventHandler);
		// Uses Java serialization, so obj must be Serializable, and receivers get Java-serialized
		// bytes.
		byte[] payload = SerializationUtils.serialize(obj);

		final BytesMessage bytesMessage = (BytesMessage) JCSMPFactory.onlyInstance().createMessage(BytesMessage.class);
		bytesMessage.setData(payload);
		bytesMessage.setDeliveryMode(DeliveryMode.PERSISTENT);

		prod.send(bytesMessage,topic);
        return true;
    }

    public boolean sendMessageWithHeaders(OriginMessage originMessage, Message<?> obj, OggConsumerProperties consumerProperties, ClientPublishEventHandler originMessagePublishHandler) throws Exception {
        if (session == null) {
            initSession();
        }
        final Topic topic = JCSMPFactory.onlyInstance().createTopic(originMessage.getTopic());

		// 创建主消息
        final TextMessage lvqMessage = (TextMessage) JCSMPFactory.onlyInstance().createMessage(TextMessage.class);
        lvqMessage.setText(originMessage.getMessage());
		// Uses the offset key as both the correlation key, which the publish handler receives on
		// acknowledgement or error, and the correlation id carried on the message.
		lvqMessage.setCorrelationKey(originMessage.getOffsetKey());
        lvqMessage.setCorrelationId(originMessage.getOffsetKey());
		lvqMessage.setDeliveryMode(DeliveryMode.PERSISTENT);
		lvqMessage.setDMQEligible(consumerProperties.isDmqEligible());
		// Sets a reply-to topic only when one is given and non-empty.
		if(StringUtils.isNotEmpty(originMessage.getReplyToTopic())) {
			Topic replyToTopic = JCSMPFactory.onlyInstance().createTopic(originMessage.getReplyToTopic());
			lvqMessage.setReplyTo(replyToTopic);
		}
		MapImpl headers = new MapImpl();
		for (Map.Entry<String, Object> entry : obj.getHeaders().entrySet()) {
			// Converts headers by value type. CorrelationData becomes the text "IGNORED", UUIDs
			// become strings, AtomicInteger values are dropped, and every other value is copied
			// with putObject.
			if(entry.getValue() instanceof CorrelationData){
				headers.putString(entry.getKey(), "IGNORED");
			} else if(entry.getValue() instanceof UUID) {
				headers.putString(entry.getKey(), entry.getValue().toString());
			} else if(entry.getValue() instanceof AtomicInteger) {
				continue;
			} else {
				headers.putObject(entry.getKey(), entry.getValue());
			}
		}

		// An empty or null POS leaves the stored position for this binding unchanged.
		if(StringUtils.isNotEmpty(originMessage.getPos())) {
			lastPosMap.put(originMessage.getIncomingBinding(), originMessage.getPos());
		}

		// Example: binding "in-0" sends a message with POS "A", then a message without a POS, and
		// both carry "A". If no POS has ever been seen for the binding, the lookup yields null.
		headers.putString("POS", lastPosMap.get(originMessage.getIncomingBinding()));

		// binder 侧的时间戳，即为发送时间戳
        long microsFromEpoch = ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now());
		// Microseconds since the epoch, so an instant one second after the epoch gives 1000000.
		headers.putLong("ogg_publishing_time", microsFromEpoch);
		// Copies the Spring "id" header, which the UUID branch stored as a string, into "mid".
		headers.putString("mid", headers.getString("id"));

		lvqMessage.setProperties(headers);
		log.trace("=== outgoing message [{}] topic [{}] UUID [{}] payload === {}", originMessage.getOffsetKey(), originMessage.getTopic(), headers.get("id").toString(), lvqMessage.getText());
		// Without batching, each call fetches a producer bound to the caller's handler and sends
		// right away.
		if(!consumerProperties.isEnableBatchSend()) {
			XMLMessageProducer direct = session.getMessageProducer(originMessagePublishHandler);
			direct.send(lvqMessage, topic);
			return true;
		}

		// Only the first batched send builds the wrapper. Later batch sizes and handlers are
		// ignored.
		if(batchProducerWrapper == null) {
			realProducer = session.getMessageProducer(originMessagePublishHandler);
			batchProducerWrapper = new SolaceBatchProducerWrapper(realProducer);
			batchProducerWrapper.setBatchSize(consumerProperties.getSendBatchSize());
		}

		batchProducerWrapper.send(lvqMessage, topic);
        return true;
    }

    public void sendCachedMessages(OriginMessagePublishHandler originMessagePublishHandler, Map<String, OriginMessage> map, OggConsumerProperties consumerProperties) throws Exception {
		// Resends every entry in the map's iteration order. An exception from one send ends the
		// loop for the rest.
		log.info("Retry to push {} failed messages", map.size());
        for (Map.Entry<String, OriginMessage> entry: map.entrySet()) {
            OriginMessage originMessage = entry.getValue();
            this.sendMessageWithHeaders(originMessage, originMessage.getMappedMessage(), consumerProperties, originMessagePublishHandler);
        }
    }
    public void sendFirstFailedMessage(OriginMessagePublishHandler originMessagePublishHandler,
									   LinkedHashMap<String, OriginMessage> map,
									   OggConsumerProperties consumerProperties) throws Exception {
		// Looks only at the first entry in insertion order. An empty map makes next() throw
		// NoSuchElementException.
		OriginMessage m = map.entrySet().iterator().next().getValue();
        if(m.isFailed()){
			log.info("Retry to push no. {} failed message", m.getOffsetKey());
			this.sendMessageWithHeaders(m, m.getMappedMessage(), consumerProperties, originMessagePublishHandler);
        }else{
			log.info("continue next loop for no. {} failed message", m.getOffsetKey());
        }
    }
	public void sendFailedMessage(OriginMessagePublishHandler originMessagePublishHandler,
								  OriginMessage m,
								  OggConsumerProperties consumerProperties) throws Exception {
		// Resends only messages still marked failed and just logs the others.
		if(m.isFailed()){
			log.info("Retry to push no. {} failed message", m.getOffsetKey());
			this.sendMessageWithHeaders(m, m.getMappedMessage(), consumerProperties, originMessagePublishHandler);
		}else{
			log.info("Continue next loop for no. {} failed message", m.getOffsetKey());
		}
	}


    public StatisticsLvq browserLvq(String queueName) throws Exception  {
        if (session == null) {
            initSession();
        }
            // browse the last-value-queue (LVQ) to retrieve the last published POS and statistics
            final Queue queue = JCSMPFactory.onlyInstance().createQueue(queueName);
			BrowserProperties browserProperties = new BrowserProperties();
			browserProperties.setEndpoint(queue);
			// A window of one message and a 1000 ms wait, so getNext returns null if nothing
			// arrives within a second.
			browserProperties.setTransportWindowSize(1);
			browserProperties.setWaitTimeout(1000);

            final Browser browser = session.createBrowser(browserProperties);
			// Registered so stopQueueBrowser can look it up by queue name and close it.
			browserMap.put(queueName, browser);

            log.info("Start message browsing on queue {}", queue);
            BytesXMLMessage received = browser.getNext();
            if (received != null) {  // null if the queue was empty
                log.info("Found message on queue {}, processing...", queue);
				// Closes the browser after the first message, since only one message is read on
				// this path.
				stopQueueBrowser(queueName);
                // A message without a POS stops startup with InvalidStartPosException rather than
                // guessing a position.
                if (!received.getProperties().containsKey("POS")) {
                    throw new InvalidStartPosException("POS header is not found on message, clear lvq before start.");
                }
                String pos = received.getProperties().getString("POS");
                log.info("POS from lvq: {}", pos);

                // A missing counter defaults to 0. A present counter must parse as a long, or
                // NumberFormatException propagates.
                long totalCount = received.getProperties().containsKey("statistics_total_count") ? Long.parseLong(received.getProperties().getString("statistics_total_count")) : 0;
                long dataChangeCount = received.getProperties().containsKey("statistics_data_change_count") ? Long.parseLong(received.getProperties().getString("statistics_data_change_count")) : 0;
                long objectSchemaCount = received.getProperties().containsKey("statistics_object_schema_count") ? Long.parseLong(received.getProperties().getString("statistics_object_schema_count")) : 0;
                long dmlSchemaCount = received.getProperties().containsKey("statistics_dml_schema_count") ? Long.parseLong(received.getProperties().getString("statistics_dml_schema_count")) : 0;
                // A POS key with a null value falls through to the "earliest" default below.
                if (pos != null) {
                    return new StatisticsLvq(pos, totalCount,dataChangeCount,objectSchemaCount,dmlSchemaCount);
                }
            } else {
                stopQueueBrowser(queueName);
            }
        log.info("No message on queue {}", queue);
        // An empty queue or a null POS yields "earliest" with all four counters at zero.
        return new StatisticsLvq("earliest", 0,0,0,0);
    }

	public void stopQueueBrowser(final String queue) {
        final Browser browser = browserMap.get(queue);
        // Throws NullPointerException if no browser is registered under this queue name.
        browser.close();
		browserMap.remove(queue);
	}

	/**
	 * Set once, so exitSpring shuts down at most once.
	 */
	final AtomicBoolean exited = new AtomicBoolean(false);

	public void exitSpring(final boolean exitImmediately) {
		// Only the first call with exitImmediately true acts. A call with false does nothing.
		if(notExited() && exitImmediately) {
			log.info("Exiting Spring Application.");
			exited.set(true);
			closeSession();
			// Exits the parent context when there is one, otherwise this context, with exit code
			// 1.
			SpringApplication.exit(context.getParent()==null?context:context.getParent(), () -> 1);
		}
	}

	public boolean notExited() {
		return !exited.get();
	}
}
