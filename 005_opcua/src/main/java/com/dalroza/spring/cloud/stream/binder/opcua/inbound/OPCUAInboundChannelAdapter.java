/*
 * Turns notifications from an OPC UA server into Spring messages for a Spring Cloud Stream
 * consumer binding. Starting connects the client, takes node ids from a slice of a text or CSV
 * file chosen by the destination name, or else from the comma-separated destination name, and
 * subscribes to them in one of four modes: raw data, raw event, managed data or managed event.
 * Each value or event becomes a byte-array message carrying node id, monitored item id, optional
 * timestamps, event headers and an acknowledgment callback, and is sent downstream; failures are
 * sent to the error channel or acked, rejected or requeued. Pausing only sets a flag that makes
 * the callbacks drop notifications, and an adapter started paused subscribes when resumed.
 * Stopping deletes the managed items and every subscription the client holds, then completes the
 * shared future with the client.
 */
package com.dalroza.spring.cloud.stream.binder.opcua.inbound;

import com.dalroza.spring.cloud.stream.binder.opcua.inbound.acknowledge.OPCUAAcknowledgmentCallback;
import com.dalroza.spring.cloud.stream.binder.opcua.inbound.support.OPCUASubscriptionListener;
import com.dalroza.spring.cloud.stream.binder.opcua.properties.OPCUAConsumerProperties;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaMonitoredItem;
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription;
import org.eclipse.milo.opcua.sdk.client.subscriptions.EventFilterBuilder;
import org.eclipse.milo.opcua.sdk.client.subscriptions.ManagedDataItem;
import org.eclipse.milo.opcua.sdk.client.subscriptions.ManagedEventItem;
import org.eclipse.milo.opcua.sdk.client.subscriptions.ManagedSubscription;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.ContentFilter;
import org.eclipse.milo.opcua.stack.core.types.structured.EventFilter;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoredItemCreateRequest;
import org.eclipse.milo.opcua.stack.core.types.structured.MonitoringParameters;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.SimpleAttributeOperand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ExtendedConsumerProperties;
import org.springframework.cloud.stream.binder.RequeueCurrentMessageException;
import org.springframework.cloud.stream.provisioning.ConsumerDestination;
import org.springframework.core.AttributeAccessor;
import org.springframework.integration.IntegrationMessageHeaderAccessor;
import org.springframework.integration.acks.AckUtils;
import org.springframework.integration.acks.AcknowledgmentCallback;
import org.springframework.integration.context.OrderlyShutdownCapable;
import org.springframework.integration.core.Pausable;
import org.springframework.integration.endpoint.MessageProducerSupport;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessagingException;

/**
 * Message producer for one consumer destination; lifecycle calls (doStart, doStop, pause, resume)
 * run on the caller's thread, while the value and event callbacks run on threads driven by the OPC
 * UA client.
 */
public class OPCUAInboundChannelAdapter extends MessageProducerSupport implements OrderlyShutdownCapable, Pausable {
    private static final Logger LOGGER = LoggerFactory.getLogger(OPCUAInboundChannelAdapter.class);

    /**
     * Error-message attributes for the notification currently being handled on this thread; set
     * inside buildMessage, read by getErrorMessageAttributes and removed in its finally block.
     */
    private static final ThreadLocal<AttributeAccessor> errorMessageAttributesHolder = new ThreadLocal<>();
    /**
     * Random per-instance id, used only to tell adapters apart in log lines.
     */
    private final String id = UUID.randomUUID().toString();
    private final ConsumerDestination consumerDestination;
    private final ExtendedConsumerProperties<OPCUAConsumerProperties> consumerProperties;
    /**
     * Atomic because pause and resume run on lifecycle threads while subscription callbacks read
     * the flag on client threads.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);
    private OpcUaClient opcUaClient;
    /**
     * Completed with the client in doStop, so whoever holds this future receives the client once
     * all subscriptions are gone.
     */
    private CompletableFuture<OpcUaClient> future;
    /**
     * Set by doStop and cleared by doStart; only the raw data and event callbacks check it, while
     * the managed listeners check just the paused flag.
     */
    private boolean shutdownInitiated = false;
    /**
     * True once receive has run; cleared by doStop, and resume subscribes only while this is
     * false.
     */
    private boolean subscribed = false;
    /**
     * Managed items created by this adapter, kept so doStop can delete them one by one before it
     * drops the subscriptions.
     */
    private final List<ManagedDataItem> managedDataItemList = new ArrayList<>();
    private final List<ManagedEventItem> managedEventItemList = new ArrayList<>();
    /**
     * Captured once from the properties; decides whether source and server timestamps are copied
     * into message headers.
     */
    private final TimestampsToReturn timestampsToReturn;
    /**
     * Node ids read from the node file; when this stays empty, the destination name itself is
     * split on commas instead.
     */
    private final List<String> tags = new ArrayList<>();
    /**
     * Full constructor: the client must be able to connect in doStart, and the future is completed
     * with that client when the adapter stops.
     */
    public OPCUAInboundChannelAdapter(ConsumerDestination consumerDestination, ExtendedConsumerProperties<OPCUAConsumerProperties> consumerProperties, OpcUaClient opcUaClient, CompletableFuture<OpcUaClient> future) {
        this.consumerDestination = consumerDestination;
        this.consumerProperties = consumerProperties;
        this.opcUaClient = opcUaClient;
        this.future = future;
        this.timestampsToReturn = consumerProperties.getExtension().getTimestampsToReturn();
    }
    /**
     * Leaves the client and the future null; only the destination and properties are taken.
     */
    public OPCUAInboundChannelAdapter(ConsumerDestination consumerDestination, ExtendedConsumerProperties<OPCUAConsumerProperties> consumerProperties) {
        this.consumerDestination = consumerDestination;
        this.consumerProperties = consumerProperties;
        this.timestampsToReturn = consumerProperties.getExtension().getTimestampsToReturn();
    }

    @Override
    protected void doStart() {
        LOGGER.info("Starting inbound adapter {}", this.id);
        // A second start on a running adapter does nothing, so it never connects or subscribes
        // twice.
        if (isRunning()) {
            LOGGER.warn("Nothing to do. Inbound message channel adapter {} is already running", this.id);
            return;
        }

        try {
            // Blocks until the connection finishes; an interrupt or a failed connect is wrapped
            // and thrown, which aborts the start.
            opcUaClient.connect().get();
        } catch (InterruptedException | ExecutionException e) {
            LOGGER.error("OPCUA Client exception when connecting to OPCUA server", e);
            throw new RuntimeException(e);
        }

        // Clearing this before any subscription exists lets the raw callbacks deliver again after
        // an earlier stop.
        shutdownInitiated = false;
        // A paused adapter connects but does not subscribe; resume later loads the tags and calls
        // receive.
        if (this.paused.get()) {
            LOGGER.info("Inbound adapter {} is starting in a paused state", this.id);
        } else {
            // Tags must be loaded before receive, because createSubscriptionAndMonitor reads the
            // tags list to pick node ids.
            loadTagsFromFile();
            receive();
        }
    }

    /**
     * Fills tags from the configured node file, using the destination name "start-end" as a
     * zero-based, end-exclusive range; for example "10-13" takes lines or data rows 10, 11 and 12.
     */
    private void loadTagsFromFile() {
        // Cleared first so that a restart or resume does not append the same ids twice.
        tags.clear();
        // With no file path no tags are loaded, and node ids come from the destination name
        // instead.
        if(!consumerProperties.getExtension().getNodeFilePath().isEmpty()) {
            // The destination name must start with two integers joined by '-'; otherwise parseInt
            // or the array index throws and start or resume fails.
            String[] indexes = consumerDestination.getName().split("-");
            // Formats are compared by their string form; a format that is neither TEXT nor CSV
            // loads nothing.
            if(consumerProperties.getExtension().getNodeFileFormat().toString().equals(OPCUAConsumerProperties.NodeFileFormat.TEXT.toString())) {
                try {
                    List<String> lines = Files.readAllLines(Paths.get(consumerProperties.getExtension().getNodeFilePath()));
                    // Every line counts, blank ones included; an end index past the file's last
                    // line throws IndexOutOfBoundsException from lines.get.
                    for (int i = Integer.parseInt(indexes[0]); i < Integer.parseInt(indexes[1]); i++) {
                        tags.add(lines.get(i));
                    }
                } catch (IOException e) {
                    // Read failures are wrapped, so the start or resume fails.
                    throw new RuntimeException(e);
                }
            } else if(consumerProperties.getExtension().getNodeFileFormat().toString().equals(OPCUAConsumerProperties.NodeFileFormat.CSV.toString())) {
                readCSV(indexes);
            }
        }
    }


    /**
     * Reads node ids from one column of the CSV rows in the given range; the first record is the
     * header and is skipped, so index 0 is the first data row.
     */
    private void readCSV(String[] indexes) {
        int startIndex = Integer.parseInt(indexes[0]);
        int endIndex = Integer.parseInt(indexes[1]);
        try(Reader reader = new FileReader(consumerProperties.getExtension().getNodeFilePath(), StandardCharsets.UTF_8)) {
            // BY_HEADER treats the column identifier as a header name; any other selector treats
            // it as a zero-based column number.
            boolean readByHeader = consumerProperties.getExtension().getNodeColumnSelector().equals(OPCUAConsumerProperties.NodeColumnSelector.BY_HEADER);
            // Header names are taken from the first record and matched without regard to case, and
            // values are trimmed of surrounding whitespace.
            CSVFormat format = CSVFormat.Builder.create(CSVFormat.DEFAULT).setHeader().setSkipHeaderRecord(true)
                    .setIgnoreHeaderCase(true).setTrim(true).get();
            CSVParser parser = format.parse(reader);
            if(readByHeader) {
                // Get list of available headers for better error messages
                List<String> availableHeaders = parser.getHeaderNames();
                // Checked once, before any rows are read, so a wrong column name fails with the
                // list of headers actually present.
                if(!availableHeaders.contains(consumerProperties.getExtension().getNodeColumnIdentifier())) {
                    throw new IllegalArgumentException(
                            "Column header '" + consumerProperties.getExtension().getNodeColumnIdentifier() +
                                    "' not found in CSV. Available headers: " + availableHeaders
                    );
                }
            }
            // Loads every record into memory; a range end beyond the number of data rows throws
            // from records.get.
            List<CSVRecord> records = parser.getRecords();
            for(int i = startIndex; i < endIndex; i++) {
                CSVRecord record = records.get(i);
                if(readByHeader) {
                    tags.add(record.get(consumerProperties.getExtension().getNodeColumnIdentifier()));
                } else {
                    // The identifier is parsed on every row, so a non-numeric value fails with
                    // NumberFormatException on the first row read.
                    int index = Integer.parseInt(consumerProperties.getExtension().getNodeColumnIdentifier());
                    // Checked per record, since CSV rows may have different numbers of fields; for
                    // example index 3 on a row with 3 fields fails.
                    if (index < 0 || index >= record.size()) {
                        throw new IllegalArgumentException(
                                "Index " + index + " is out of bounds. Record has " +
                                        record.size() + " columns (0 to " + (record.size() - 1) + ")."
                        );
                    }
                    tags.add(record.get(index));
                }
            }
        } catch (IOException e) {
            // The reader is closed by try-with-resources before this wrapped exception leaves the
            // method.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void doStop() {
        // Stopping an adapter that is not running does nothing, which also guards the repeated
        // stop that beforeShutdown can cause.
        if (!isRunning()) {
            return;
        }
        // Deletes each managed item on the server; the first failure is logged and rethrown, which
        // leaves the remaining items and the lists untouched.
        managedDataItemList.forEach(managedDataItem -> {
            try {
                managedDataItem.delete();
            } catch (UaException e) {
                LOGGER.error("Exception while deleting managed data items ", e);
                throw new RuntimeException(e);
            }
        });
        managedEventItemList.forEach(managedEventItem -> {
            try {
                managedEventItem.delete();
            } catch (UaException e) {
                LOGGER.error("Exception while deleting managed data items ", e);
                throw new RuntimeException(e);
            }
        });
        // Cleared only after all deletions succeeded, so a failed stop still knows which items
        // exist.
        managedDataItemList.clear();
        managedEventItemList.clear();
        // shutdownInitiated makes the raw callbacks drop late notifications; subscribed=false lets
        // resume subscribe again.
        shutdownInitiated = true;
        subscribed = false;
        // Deletes every subscription known to the client's subscription manager, raw and managed
        // alike, waiting on each deletion in turn.
        List<UaSubscription> subscriptions = opcUaClient.getSubscriptionManager().getSubscriptions();
        subscriptions.forEach(uaSubscription -> {
            try {
                opcUaClient.getSubscriptionManager().deleteSubscription(uaSubscription.getSubscriptionId()).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new RuntimeException(e);
            }
        });
        LOGGER.info("Cleared all OPCUA subscriptions. Shutting down OPCUA client");
        // Hands the client to whoever waits on the shared future; the client is not disconnected
        // here.
        future.complete(opcUaClient);
    }

    @Override
    public int beforeShutdown() {
        stop();
        return 0;
    }

    @Override
    public int afterShutdown() {
        return 0;
    }

    @Override
    public void pause() {
        LOGGER.info("Pausing inbound adapter {}", this.id);
        this.paused.set(true);
    }

    @Override
    public void resume() {
        LOGGER.info("Resuming inbound adapter {}", this.id);

        try {
            // Cleared first so callbacks deliver again as soon as the subscriptions below exist.
            this.paused.set(false);
            // An adapter that started paused subscribes now
            if (isRunning() && !subscribed) {
                loadTagsFromFile();
                receive();
            }
        } catch (Exception e) {
            // pause() is called again only if the flag reads true at this point; any failure of
            // that call is kept as a suppressed exception on the one thrown.
            RuntimeException toThrow = new RuntimeException(String.format("Failed to resume inbound adapter %s", this.id), e);
            if (this.paused.get()) {
                LOGGER.error("Inbound adapter {} failed to be resumed. Re-pausing...", this.id, e);
                try {
                    pause();
                } catch (Exception suppressed) {
                    toThrow.addSuppressed(suppressed);
                }
            }
            throw toThrow;
        }
    }

    @Override
    public boolean isPaused() {
        return this.paused.get();
    }

    @Override
    protected AttributeAccessor getErrorMessageAttributes(@Nullable Message<?> message) {
        AttributeAccessor attributes = errorMessageAttributesHolder.get();
        return attributes == null ? super.getErrorMessageAttributes(message) : attributes;
    }

    private void receive() {
        // Marked before subscribing, so a concurrent resume does not subscribe a second time.
        subscribed = true;
        createSubscriptionAndMonitor();
        // Registers a listener that calls createSubscriptionAndMonitor again whenever it reports a
        // status code, so subscriptions are rebuilt with the same node ids.
        opcUaClient.getSubscriptionManager().addSubscriptionListener(new OPCUASubscriptionListener(statusCode -> {
            createSubscriptionAndMonitor();
        }));
    }

    /**
     * Creates the subscription for the configured type and registers a monitored item per node id;
     * any failure, including a bad item status, is logged and rethrown wrapped in a
     * RuntimeException.
     */
    private void createSubscriptionAndMonitor() {
        try {
            // For example, a destination "ns=2;s=A,ns=2;s=B" with no tags gives two node ids.
            List<String> nodeIds = !tags.isEmpty() ? tags : Arrays.stream(consumerDestination.getName().split(",")).toList();
            // This raw subscription is created before the type is examined; the managed cases
            // build their own ManagedSubscription instead.
            UaSubscription subscription = opcUaClient.getSubscriptionManager()
                    .createSubscription(this.consumerProperties.getExtension().getPublishingInterval()).get();
            List<MonitoredItemCreateRequest> requests = new ArrayList<>();
            switch (this.consumerProperties.getExtension().getSubscriptionType()) {
                // Raw data mode monitors the Value attribute of each node with no filter, using
                // the configured sampling interval, queue size and discard policy.
                case DATA_SUBSCRIPTION -> {
                    subscription.setPublishingMode(this.consumerProperties.getExtension().isEnablePublishingMode());
                    for (String node : nodeIds) {
                        NodeId nodeId = NodeId.parse(node);
                        MonitoringParameters parameters = new MonitoringParameters(subscription.nextClientHandle(), this.consumerProperties.getExtension().getSamplingInterval(), null, Unsigned.uint(this.consumerProperties.getExtension().getQueueSize()), this.consumerProperties.getExtension().isDiscardOldest());
                        ReadValueId readValueId = new ReadValueId(nodeId, AttributeId.Value.uid(), null, QualifiedName.NULL_VALUE);
                        MonitoredItemCreateRequest request = new MonitoredItemCreateRequest(readValueId, MonitoringMode.Reporting, parameters);
                        requests.add(request);
                    }

                    // The consumer is attached as each item is created, so values are routed to
                    // onDataSubscriptionValue from the first notification.
                    UaSubscription.ItemCreationCallback onItemCreated =
                            (item, id) -> item.setValueConsumer(this::onDataSubscriptionValue);


                    // Blocks until the server has answered for every requested item.
                    List<UaMonitoredItem> items = subscription.createMonitoredItems(
                            this.consumerProperties.getExtension().getTimestampsToReturn(),
                            requests,
                            onItemCreated
                    ).get();

                    // Any item with a bad status throws, which fails the whole subscribe even when
                    // other items were created.
                    for (UaMonitoredItem item : items) {
                        checkStatus(item.getStatusCode(), item.getReadValueId().getNodeId());
                    }
                }

                // Raw event mode monitors the EventNotifier attribute with an event filter
                // selecting the five fields from getEventFilterCriteria and an empty where clause.
                case EVENT_SUBSCRIPTION -> {
                    subscription.setPublishingMode(this.consumerProperties.getExtension().isEnablePublishingMode());
                    for (String node : nodeIds) {
                        NodeId nodeId = NodeId.parse(node);
                        EventFilter eventFilter = new EventFilter(getEventFilterCriteria(), new ContentFilter(null));
                        // The filter is encoded with the client's serialization context because
                        // monitoring parameters carry it as an ExtensionObject.
                        MonitoringParameters parameters = new MonitoringParameters(subscription.nextClientHandle(), this.consumerProperties.getExtension().getSamplingInterval(), ExtensionObject.encode(opcUaClient.getStaticSerializationContext(), eventFilter), Unsigned.uint(this.consumerProperties.getExtension().getQueueSize()), this.consumerProperties.getExtension().isDiscardOldest());
                        ReadValueId readValueId = new ReadValueId(nodeId, AttributeId.EventNotifier.uid(), null, QualifiedName.NULL_VALUE);
                        MonitoredItemCreateRequest request = new MonitoredItemCreateRequest(readValueId, MonitoringMode.Reporting, parameters);
                        requests.add(request);
                    }

                    // Routes each event's field values to onEventSubscriptionValue.
                    UaSubscription.ItemCreationCallback onEventCreated =
                            (item, id) -> item.setEventConsumer(this::onEventSubscriptionValue);


                    List<UaMonitoredItem> items = subscription.createMonitoredItems(
                            this.consumerProperties.getExtension().getTimestampsToReturn(),
                            requests,
                            onEventCreated
                    ).get();

                    for (UaMonitoredItem item : items) {
                        checkStatus(item.getStatusCode(), item.getReadValueId().getNodeId());
                    }
                }

                // Managed data mode: the defaults set here apply to each data item created
                // afterwards, so they must come before createDataItem.
                case MANAGED_DATA_SUBSCRIPTION -> {
                    ManagedSubscription managedDataSubscription = ManagedSubscription.create(opcUaClient);
                    managedDataSubscription.setPublishingEnabled(this.consumerProperties.getExtension().isEnablePublishingMode());
                    managedDataSubscription.setPublishingInterval(this.consumerProperties.getExtension().getPublishingInterval());
                    managedDataSubscription.setDefaultQueueSize(Unsigned.uint(this.consumerProperties.getExtension().getQueueSize()));
                    managedDataSubscription.setDefaultDiscardOldest(this.consumerProperties.getExtension().isDiscardOldest());
                    managedDataSubscription.setDefaultSamplingInterval(this.consumerProperties.getExtension().getSamplingInterval());
                    managedDataSubscription.setDefaultTimestamps(this.consumerProperties.getExtension().getTimestampsToReturn());
                    // The listener gets index-aligned lists: item i produced value i.
                    managedDataSubscription.addDataChangeListener((managedDataItems, values) -> {
                        if (this.paused.get()) {
                            return;
                        }
                        for (int i = 0; i < managedDataItems.size(); i++) {
                            LOGGER.info("subscription value received: item={}, value={}", managedDataItems.get(i).getNodeId(), values.get(i).getValue());
                            String sourceTime = null;
                            String serverTime = null;
                            DataValue dataValue = values.get(i);
                            // Timestamps are copied only when the configured mode asks for them
                            // and the value actually carries them.
                            if(!this.timestampsToReturn.equals(TimestampsToReturn.Invalid) && !this.timestampsToReturn.equals(TimestampsToReturn.Neither)) {
                                if(dataValue.getSourceTime() != null) {
                                    sourceTime = dataValue.getSourceTime().getJavaInstant().toString();
                                }
                                if(dataValue.getServerTime() != null) {
                                    serverTime = dataValue.getServerTime().getJavaInstant().toString();
                                }
                            }
                            // Header order matters: map reads index 0 as the node identifier and
                            // index 2 as the monitored item id.
                            buildMessage(dataValue.getValue().getValue(), sourceTime, serverTime,
                                    managedDataItems.get(i).getReadValueId().getNodeId().getIdentifier().toString(),
                                    managedDataItems.get(i).getMonitoredItem().getClientHandle(),
                                    managedDataItems.get(i).getMonitoredItem().getMonitoredItemId());
                        }
                    });

                    // Each item's status is checked before it is recorded, so a failing node
                    // throws while earlier items stay in the list for doStop.
                    for (String node : nodeIds) {
                        NodeId nodeId = NodeId.parse(node);
                        ManagedDataItem dataItem = managedDataSubscription.createDataItem(nodeId);
                        checkStatus(dataItem.getStatusCode(), dataItem.getNodeId());
                        this.managedDataItemList.add(dataItem);
                    }
                }

                // Managed event mode, configured the same way as managed data mode but delivering
                // event field arrays.
                case MANAGED_EVENT_SUBSCRIPTION -> {
                    ManagedSubscription managedEventSubscription = ManagedSubscription.create(opcUaClient);
                    managedEventSubscription.setPublishingEnabled(this.consumerProperties.getExtension().isEnablePublishingMode());
                    managedEventSubscription.setPublishingInterval(this.consumerProperties.getExtension().getPublishingInterval());
                    managedEventSubscription.setDefaultQueueSize(Unsigned.uint(this.consumerProperties.getExtension().getQueueSize()));
                    managedEventSubscription.setDefaultDiscardOldest(this.consumerProperties.getExtension().isDiscardOldest());
                    managedEventSubscription.setDefaultSamplingInterval(this.consumerProperties.getExtension().getSamplingInterval());
                    managedEventSubscription.setDefaultTimestamps(this.consumerProperties.getExtension().getTimestampsToReturn());
                    // variants.get(i) holds the selected field values for eventItems.get(i), in
                    // the order of the filter's select clauses.
                    managedEventSubscription.addEventChangeListener((eventItems, variants) -> {
                        if (this.paused.get()) {
                            return;
                        }
                        for (int i = 0; i < eventItems.size(); i++) {
                            final var eventItem = eventItems.get(i);
                            final var eventFieldValues = variants.get(i);
                            LOGGER.info("Event Received from {}", eventItem.getNodeId());
                            publishEvent(eventItem.getMonitoredItem(), eventFieldValues);
                        }
                    });

                    for (String node : nodeIds) {
                        NodeId nodeId = NodeId.parse(node);
                        // Selects the five criteria in index order, so publishEvent finds EventId
                        // at 0 through Message at 4; each call builds a fresh array.
                        EventFilter managedEventFilter = new EventFilterBuilder()
                                .select(getEventFilterCriteria()[0])
                                .select(getEventFilterCriteria()[1])
                                .select(getEventFilterCriteria()[2])
                                .select(getEventFilterCriteria()[3])
                                .select(getEventFilterCriteria()[4])
                                .build();
                        ManagedEventItem eventItem = managedEventSubscription.createEventItem(nodeId, managedEventFilter);
                        checkStatus(eventItem.getStatusCode(), eventItem.getNodeId());
                        this.managedEventItemList.add(eventItem);
                    }
                }
                default -> {
                    // Logs the valid types and stops the adapter instead of subscribing.
                    LOGGER.info("Invalid Subscription type selected. Please choose from one of the following " + Arrays.asList(OPCUAConsumerProperties.SubscriptionType.values()));
                    this.doStop();
                }
            }
        } catch (Exception e) {
            LOGGER.error("Unhandled exception when subscribing to OPCUA", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the five BaseEventType fields selected by the event filters, in the fixed order
     * EventId, EventType, Severity, Time, Message; publishEvent reads the event values by these
     * positions.
     */
    private SimpleAttributeOperand[] getEventFilterCriteria() {
        return new SimpleAttributeOperand[]{
                new SimpleAttributeOperand(
                        Identifiers.BaseEventType,
                        new QualifiedName[]{new QualifiedName(0, "EventId")},
                        AttributeId.Value.uid(),
                        null
                ),
                new SimpleAttributeOperand(
                        Identifiers.BaseEventType,
                        new QualifiedName[]{new QualifiedName(0, "EventType")},
                        AttributeId.Value.uid(),
                        null
                ),
                new SimpleAttributeOperand(
                        Identifiers.BaseEventType,
                        new QualifiedName[]{new QualifiedName(0, "Severity")},
                        AttributeId.Value.uid(),
                        null
                ),
                new SimpleAttributeOperand(
                        Identifiers.BaseEventType,
                        new QualifiedName[]{new QualifiedName(0, "Time")},
                        AttributeId.Value.uid(),
                        null
                ),
                new SimpleAttributeOperand(
                        Identifiers.BaseEventType,
                        new QualifiedName[]{new QualifiedName(0, "Message")},
                        AttributeId.Value.uid(),
                        null
                )
        };
    }

    /**
     * Handles one raw data change; values arriving after doStop or while paused are dropped.
     */
    private void onDataSubscriptionValue(UaMonitoredItem item, DataValue value) {
        if (!this.shutdownInitiated && !this.paused.get()) {
            LOGGER.info("subscription value received: item={}, value={}",
                    item.getReadValueId().getNodeId(), value.getValue());
            String sourceTime = null;
            String serverTime = null;
            // Same timestamp rule as the managed listener: timestamps are skipped for Invalid or
            // Neither and for values that carry none.
            if(!this.timestampsToReturn.equals(TimestampsToReturn.Invalid) && !this.timestampsToReturn.equals(TimestampsToReturn.Neither)) {
                if(value.getSourceTime() != null) {
                    sourceTime = value.getSourceTime().getJavaInstant().toString();
                }
                if(value.getServerTime() != null) {
                    serverTime = value.getServerTime().getJavaInstant().toString();
                }
            }
            // Passes node identifier, client handle and monitored item id as the three headers.
            buildMessage(value.getValue().getValue(), sourceTime, serverTime,
                    item.getReadValueId().getNodeId().getIdentifier().toString(),
                    item.getClientHandle(), item.getMonitoredItemId());
        }
    }

    /**
     * Handles one raw event notification, dropped after doStop or while paused.
     */
    private void onEventSubscriptionValue(UaMonitoredItem item, Variant[] variants) {
        if (!this.shutdownInitiated && !this.paused.get()) {
            LOGGER.info("Event Received from {}", item.getReadValueId().getNodeId());
            publishEvent(item, variants);
        }
    }

    /**
     * Publishes one event with the Message field (index 4) as payload and EventId, EventType,
     * Severity and Time as four extra headers, making seven in all, which is what makes map add
     * the event headers.
     */
    public void publishEvent(UaMonitoredItem eventItem, Variant[] eventFieldValues) {
        // Logs the last field value; the array must hold at least the five selected fields, or the
        // indexing below throws.
        LOGGER.info("\tvariant[{}]: {}", eventFieldValues.length - 1, eventFieldValues[eventFieldValues.length - 1].getValue());
        buildMessage(
                eventFieldValues[4].getValue(),null, null,
                eventItem.getReadValueId().getNodeId().getIdentifier().toString(),
                eventItem.getClientHandle(),
                eventItem.getMonitoredItemId(),
                eventFieldValues[0].getValue(),
                eventFieldValues[1].getValue(),
                eventFieldValues[2].getValue(),
                eventFieldValues[3].getValue()
                );
    }

    /**
     * Logs a good status; any other status throws MessagingException naming the node and status.
     */
    public void checkStatus(StatusCode statusCode, NodeId nodeId) {
        if (statusCode.isGood()) {
            LOGGER.info("Subscription created for nodeId={}", nodeId);
        } else {
            LOGGER.error("failed to create subscription item for nodeId={} (status={})", nodeId, statusCode);
            throw new MessagingException("Failed to create subscription item for nodeId=%s (status=%s)".formatted(nodeId, statusCode));
        }
    }

    /**
     * Maps one notification to a message and sends it, settling the acknowledgment callback
     * whenever mapping or sending fails.
     */
    private void buildMessage(Object opcUAMessage, String sourceTime, String serverTime, Object ... headers) {
        // The callback wraps the raw value and travels with the message as the acknowledgment
        // header.
        OPCUAAcknowledgmentCallback acknowledgmentCallback = new OPCUAAcknowledgmentCallback(opcUAMessage);

        try {
            Message<?> message;
            try {
                // Stored before mapping so that an error message for a mapping failure carries the
                // acknowledgment callback.
                setErrorMessageAttributes(acknowledgmentCallback);

                message = map(opcUAMessage, acknowledgmentCallback, sourceTime, serverTime, headers);

                // After a successful mapping, the stored attributes are replaced with those built
                // for the mapped message.
                setErrorMessageAttributes(message);
            } catch (RuntimeException e) {
                // A mapping failure is offered to the error channel with no message; it is
                // auto-acked if handled and rejected otherwise, and nothing is sent.
                boolean processedByErrorHandler = sendErrorMessageIfNecessary(null, e);

                if (processedByErrorHandler) {
                    AckUtils.autoAck(acknowledgmentCallback);
                } else {
                    LOGGER.warn("Failed to map a OPCUA message to a Spring Message and no error channel was configured. Message will be rejected.", e);
                    AckUtils.reject(acknowledgmentCallback);
                }

                return;
            }

            // Notifications arriving after the adapter stopped are mapped but not sent.
            if (isRunning()) {
                sendMessage(message);
            }
        } catch (Exception e) {
            try {
                // A RequeueCurrentMessageException anywhere in the cause chain requeues; any other
                // failure rejects.
                if (ExceptionUtils.indexOfType(e, RequeueCurrentMessageException.class) > -1) {
                    LOGGER.debug("Exception thrown while processing message. Message will be requeued.", e);
                    AckUtils.requeue(acknowledgmentCallback);
                } else {
                    LOGGER.warn("Exception thrown while processing message. Message will be rejected.", e);
                    AckUtils.reject(acknowledgmentCallback);
                }
            } catch (Throwable t) {
                // If settling the callback fails too, that failure is thrown with the original
                // attached as suppressed.
                t.addSuppressed(e);

                throw t;
            }
        } finally {
            // Always cleared so the next notification on this thread starts without stale
            // attributes.
            errorMessageAttributesHolder.remove();
        }
    }

    /**
     * Converts the raw value into a UTF-8 byte payload and builds the headers, taking node id from
     * headers[0], monitored item id from headers[2] and, when seven headers are given, event
     * fields from headers[3] to headers[6].
     */
    private Message<?> map(Object vendorMessage, AcknowledgmentCallback acknowledgmentCallback, String sourceTime, String serverTime, Object... headers) {
        boolean isNullPayload = vendorMessage == null;
        byte[] emptyPayload = new byte[0];
        // LocalizedText contributes only its text; for example text "Overheat" becomes those
        // bytes, and null text yields an empty payload marked as null.
        if(!isNullPayload && vendorMessage instanceof LocalizedText) {
            String text = ((LocalizedText) vendorMessage).getText();
            if (text != null) {
                vendorMessage = ((LocalizedText) vendorMessage).getText().getBytes(StandardCharsets.UTF_8);
            } else {
                isNullPayload = true;
            }
        } else if(vendorMessage != null) {
            // Any other non-null value is sent as its string form, for example an Integer 42
            // becomes the bytes of "42".
            vendorMessage = vendorMessage.toString().getBytes(StandardCharsets.UTF_8);
        }
        // The monitored item id is printed, parsed as an int and re-parsed from its unsigned
        // string; for example 17 stays 17, while ids above 2147483647 make parseInt throw.
        MessageBuilder<?> messageBuilder = MessageBuilder.withPayload(isNullPayload ? emptyPayload : vendorMessage)
                .setHeader(IntegrationMessageHeaderAccessor.ACKNOWLEDGMENT_CALLBACK, acknowledgmentCallback)
                .setHeader("opcua_scst_node_id", headers[0])
                .setHeader("opcua_scst_monitored_item_id", Integer.parseInt(Integer.toUnsignedString(Integer.parseInt(headers[2].toString()))));

        if(sourceTime != null) {
            messageBuilder.setHeader("opcua_scst_source_time", sourceTime);
        }

        if(serverTime != null) {
            messageBuilder.setHeader("opcua_scst_server_time", serverTime);
        }

        // Seven headers appear only for events built by publishEvent; data messages pass three.
        if(headers.length == 7) {
            // The EventId bytes are decoded as UTF-8 text.
            if(headers[3] != null && headers[3] instanceof ByteString) {
                messageBuilder.setHeader("opcua_scst_event_id", new String(((ByteString) headers[3]).bytes(), StandardCharsets.UTF_8));
            }
            if(headers[4] != null) {
                messageBuilder.setHeader("opcua_scst_event_type", headers[4].toString());
            }
            if(headers[5] != null) {
                // Severity is parsed from its string form as a short and widened as unsigned; for
                // example 500 gives 500.
                messageBuilder.setHeader("opcua_scst_event_severity", Short.toUnsignedInt(Short.parseShort(headers[5].toString())));
            }
            if(headers[6] != null) {
                // Time is expected to be an OPC UA DateTime and is stored in its Java millisecond
                // form.
                DateTime dateTime = (DateTime) headers[6];
                messageBuilder.setHeader("opcua_scst_event_time", dateTime.getJavaTime());
            }
        }

        // Marks messages whose empty payload stands for a null value, so consumers can tell them
        // from a real empty string.
        if (isNullPayload) {
            LOGGER.debug("Null payload detected, setting Spring header {}", "opcua_scst_nullPayload");
            messageBuilder.setHeader("opcua_scst_nullPayload", isNullPayload);
        }

        return messageBuilder.build();
    }

    /**
     * Removing first makes getErrorMessageAttributes fall back to the superclass and return a new
     * accessor rather than the previous one; the callback is added after storing, on the same
     * object.
     */
    private void setErrorMessageAttributes(AcknowledgmentCallback acknowledgmentCallback) {
        errorMessageAttributesHolder.remove();

        AttributeAccessor attributes = getErrorMessageAttributes(null);

        errorMessageAttributesHolder.set(attributes);

        attributes.setAttribute("OPCUA_acknowledgmentCallback", acknowledgmentCallback);
    }

    /**
     * Replaces the stored attributes with ones built for the mapped message, used if sending it
     * fails.
     */
    private void setErrorMessageAttributes(Message<?> message) {
        errorMessageAttributesHolder.remove();

        errorMessageAttributesHolder.set(getErrorMessageAttributes(message));
    }

}
