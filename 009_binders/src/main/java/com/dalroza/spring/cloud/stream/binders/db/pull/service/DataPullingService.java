package com.dalroza.spring.cloud.stream.binders.db.pull.service;

import com.dalroza.spring.cloud.stream.binders.db.client.ClientMessageConsumer;
import com.dalroza.spring.cloud.stream.binders.db.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.db.exception.InvalidPropertyException;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.DbTableIndicatorConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.PullConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.lock.SynLock;
import com.dalroza.spring.cloud.stream.binders.db.pull.utility.DatabaseUtil;
import com.dalroza.spring.cloud.stream.binders.db.pull.utility.Ranges;
import com.dalroza.spring.cloud.stream.binders.inbound.SolaceDBInboundChannelAdapter;
import com.dalroza.spring.cloud.stream.binders.inbound.acknowledge.SolaceDBAcknowledgmentCallback;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBConsumerProperties;

import jakarta.persistence.Table;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.json.XML;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import tools.jackson.databind.json.JsonMapper;

/**
 * Reads changed rows of a source binding's table and sends each as a message (JSON or XML, by {@code format}) to its
 * {@code topic}; its progress (SynLock) goes to {@code lvqTopic} and is read back from the last-value queue that the
 * binding's destination names. The subclasses decide which rows are changed and how they are marked.
 */
@Slf4j
public abstract class DataPullingService {
    /**
     * Shared by every binding: open sets it, exit clears it once, and a false value stops sending
     * and waiting.
     */
    public static final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Static, so the last binding opened decides for all.
     */
    public static final AtomicBoolean isTest = new AtomicBoolean(false);
    private static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * The context of the last service built; exit closes it.
     */
    private static ApplicationContext exitContext;

    protected final AtomicBoolean globalShutdown = new AtomicBoolean(false);
    protected final ApplicationContext context;
    protected final ClientPushService pushService;
    protected final PullConfig config;
    protected IPropertyColumnResolver resolver;
    protected final DatabaseUtil databaseUtil;
    protected DbTableIndicatorConfig localTableConfig;
    /**
     * Each binding's reader thread holds its own context; on a thread that did not call open it is
     * null.
     */
    protected final ThreadLocal<DataCollectingContext> localContext = new ThreadLocal<>();
    /**
     * Every binding's context, for the WatchDog's write-back.
     */
    protected final Map<String, DataCollectingContext> contextMap = new ConcurrentHashMap<>();
    private final Map<String, String> lvqNames = new ConcurrentHashMap<>();

    public DataPullingService(ApplicationContext context, ClientPushService pushService, String additionalConfig,
                              PullConfig pullConfig, StreamBridge streamBridge) {
        this.context = context;
        this.pushService = pushService;
        this.config = pullConfig;
        this.databaseUtil = new DatabaseUtil(context);
        exitContext = context;
    }

    protected abstract List<Object> queryChanges(String tableName, Date dbReadDate);

    protected abstract void setSchema();

    public abstract void doAfterMessageAck(DataCollectingContext localContext, List<Object> objects, int index, boolean checkBuffer);

    /** Settles the rows of a read that did not all go out: @return whether it wrote anything back */
    protected abstract boolean forceFlushEvents(DataCollectingContext localContext);

    public abstract void performLastList();

    /** @return the wait between two reads that found no rows */
    public Duration pollInterval() {
        return config.getPollInterval();
    }

    public DataCollectingContext getLocalContext() {
        return localContext.get();
    }

    public DbTableIndicatorConfig getLocalTableConfig() {
        return localContext.get().getTableConfig();
    }

    /** The last-value queue of a source binding is its destination. */
    public void acceptLvqDestination(String bindingName, String lvqName) {
        lvqNames.put(bindingName, lvqName);
    }

    public String getTableClass(String tableKey) {
        return tableClass(localContext.get().getConsumerProperties(), tableKey);
    }

    private static String tableClass(SolaceDBConsumerProperties properties, String tableKey) {
        // The binding's own table uses tableClass when it is set; other keys come from entities,
        // and an unknown key gives null.
        if (tableKey.equals(properties.getTableKey()) && StringUtils.isNotEmpty(properties.getTableClass())) {
            return properties.getTableClass();
        }
        return properties.getEntities().containsKey(tableKey) ? properties.getEntities().get(tableKey).getClazz() : null;
    }

    /** @return the entity class of a binding's table with JPA, null with SQL */
    protected Class<?> entityClass(DataCollectingContext context) throws ClassNotFoundException {
        return config.getDbQueryMode() == PullConfig.QueryMode.jpa
                ? Class.forName(tableClass(context.getConsumerProperties(), context.getTableConfig().getTableKey())) : null;
    }

    /** @return the database table: the entity's {@code @Table} name, or the configured name with SQL */
    protected static String dbTable(Class<?> entityClass, DbTableIndicatorConfig table) {
        // A JPA entity must carry @Table.
        return entityClass == null ? table.getTableName() : entityClass.getAnnotation(Table.class).name();
    }

    /** @return the property that an entry of {@code readIndicatorOrderBy} names, without its optional "table." */
    protected static String orderProperty(String orderBy) {
        // Only the part after the first dot is kept: "t.created_at" gives "created_at".
        return orderBy.contains(".") ? orderBy.substring(orderBy.indexOf('.') + 1) : orderBy;
    }

    public String getChildTableClass(String tableKey) {
        return localContext.get().getConsumerProperties().getChildTableClass();
    }

    /** Prepares a binding on the calling thread (the binding's reader): its table, and its progress read back from its last-value queue. */
    public void open(String bindingName, SolaceDBConsumerProperties properties) throws Exception {
        DataCollectingContext ctx = new DataCollectingContext(bindingName, properties);
        ctx.setTableConfig(tableConfig(properties));
        contextMap.put(bindingName, ctx);
        localContext.set(ctx);
        // Overwritten by every open, so it holds the last binding's table.
        localTableConfig = ctx.getTableConfig();
        isTest.set(properties.isTest());
        String lvq = lvqNames.get(bindingName);
        if (StringUtils.isNotEmpty(lvq)) {
            // The progress read from the queue replaces the fresh SynLock; without a queue name
            // the binding starts with the fresh one.
            pushService.browserLvqForSource(lvq, new ClientMessageConsumer(lock -> {
                ctx.setSynLock((SynLock) lock);
                return lock;
            }));
        }
        SynLock lock = ctx.getSynLock();
        if (lock.getPhase() != SynLock.Phase.FINISHED && lock.getPhase() != SynLock.Phase.READING
                && config.getStrategy() == PullConfig.PullingStrategy.timestamp) {
            // the window in progress was recorded before it went out: read it again
            lock.getFinishedRange().setMax(lock.getFinishedRange().getMin() == null ? null : lock.getFinishedRange().getMin().toString());
        }
        log.info("Binding {} reads table {} from {}", bindingName, properties.getTableKey(), lock);
        setSchema();
        // Only from here can exit act and pullOnce send.
        ready.set(true);
        if (config.isEnableBufferedJpaBatch()) {
            context.getBean(WatchDog.class).checkBufferedEvents();
        }
    }

    private DbTableIndicatorConfig tableConfig(SolaceDBConsumerProperties properties) {
        DbTableIndicatorConfig table = new DbTableIndicatorConfig();
        table.setTableKey(properties.getTableKey());
        table.setChildTableKey(properties.getChildTableKey());
        table.setParentChildRelationKey(properties.getParentChildRelationKey());
        table.setParentCollectionName(properties.getDbParentCollection());
        table.setParentChildMode(properties.getParentChildMode().name());
        table.setFlagIndicator(properties.getDbReadIndicatorColumn());
        table.setFlagIndicatorDefaultValue(properties.getDbReadIndicatorColumnUpdateDefaultValue());
        table.setFlagIndicatorProcessingValue(properties.getDbReadIndicatorColumnUpdateValueInProgress());
        table.setFlagIndicatorProcessedValue(properties.getDbReadIndicatorColumnUpdateValueProcessed());
        table.setFlagIndicatorFailedValue(properties.getDbReadIndicatorColumnUpdateFailedValue());
        table.setReadIndicatorOrder(properties.getDbReadRecordSequentialOrder().name());
        // The order column follows the strategy: the timestamp indicator or the sequential one.
        table.setReadIndicatorOrderBy(config.getStrategy() == PullConfig.PullingStrategy.timestamp
                ? properties.getDbReadRecordTimestampIndicator() : properties.getDbReadRecordSequentialIndicator());
        table.setReadTimeIndicator(properties.getDbReadTime());
        table.setTrackingIdIndicator(properties.getDbTrackingId());
        // With SQL queries the table key is the table name.
        table.setTableName(properties.getTableKey());
        return table;
    }

    /**
     * Reads the changed rows once and sends them, one message each, then waits until they are all acknowledged (or one
     * is rejected) and records the progress. @return whether there were rows
     */
    public boolean pullOnce(SolaceDBInboundChannelAdapter adapter) {
        DataCollectingContext ctx = localContext.get();
        List<Object> rows = queryChanges(ctx.getTableConfig().getTableKey(), new Date());
        // While stopping, rows already read are not sent.
        if (rows.isEmpty() || !ready.get()) {
            return false;
        }
        SolaceDBConsumerProperties properties = ctx.getConsumerProperties();
        long start = System.currentTimeMillis();
        ctx.setStartSendingTime(start);
        // SENDING is published before the first message goes out.
        sendLVQ(ctx, SynLock.Phase.SENDING);
        // Sending stops at the first rejection or a stop; the rows not sent are left for
        // forceFlushEvents.
        for (int i = 0; i < rows.size() && !ctx.isFailed() && ready.get(); i++) {
            // One row per message; its index is the row's place in the read.
            MessageLoad load = new MessageLoad(new ArrayList<>(List.of(rows.get(i))));
            load.setIndex(i);
            load.setTopic(properties.getTopic());
            load.setXml(payload(properties, rows.get(i)));
            load.setHeaderMap(properties.getCustomMessageHeaders());
            adapter.send(load, new SolaceDBAcknowledgmentCallback(load, ctx, this, start));
        }
        // Polls every 10 ms until a rejection, a finished buffered write-back, all acknowledgments
        // or a stop.
        while (!ctx.isFailed() && !ctx.getDone().get() && ctx.getSucceededMessageCount() < rows.size() && ready.get()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // When interrupted, the flag is kept and the read ends without its progress
                // recorded.
                Thread.currentThread().interrupt();
                return true;
            }
        }
        if (ctx.isFailed()) {
            forceFlushEvents(ctx);
        }
        if (ctx.getDone().get()) { // the buffered write-back finished every row of the read and reset it
            // totalList and the count are refilled so that syncFinishedRange records every row as
            // finished.
            ctx.getTotalList().addAll(rows);
            ctx.setSucceededMessageCount(rows.size());
        }
        try {
            syncFinishedRange(ctx, ctx.getSynLock(), ctx.getTableConfig().getReadIndicatorOrderBy());
        } catch (InvalidPropertyException e) {
            exitWithError(e);
        }
        // After a failure the error stays in the lock published with FORCE_FLUSH.
        if (!ctx.isFailed()) {
            ctx.getSynLock().tryResetError();
        }
        sendLVQ(ctx, ctx.isFailed() ? SynLock.Phase.FORCE_FLUSH : SynLock.Phase.FINISHED);
        ctx.setFlushStartTime();
        ctx.reportBenchmarkTime(config.isEnableBenchmarkInfo());
        return true;
    }

    private String payload(SolaceDBConsumerProperties properties, Object row) {
        String json = JSON.writeValueAsString(row);
        // Any format but json (case ignored) gives XML, with its root named by the table key.
        return "json".equalsIgnoreCase(properties.getFormat()) ? json : XML.toString(new JSONObject(json), properties.getTableKey());
    }

    /** Records in the SynLock the rows of the read that were acknowledged: their count and first and last order values. */
    protected void syncFinishedRange(DataCollectingContext context, SynLock synLock, String readIndicatorOrderBy) throws InvalidPropertyException {
        // Acknowledged rows are a prefix of totalList, and the count is capped at its size. With
        // none, min and max keep their earlier values.
        List<Object> finished = new ArrayList<>(context.getTotalList().subList(0, Math.min(context.getSucceededMessageCount(), context.getTotalList().size())));
        synLock.getFinishedRange().setCount(finished.size());
        if (!finished.isEmpty()) {
            synLock.getFinishedRange().setMin(orderValues(context, finished.get(0)));
            synLock.getFinishedRange().setMax(orderValues(context, finished.get(finished.size() - 1)));
        }
    }

    /** @return the order values of a row of a binding, joined by "_" */
    private String orderValues(DataCollectingContext context, Object row) throws InvalidPropertyException {
        List<String> values = new ArrayList<>();
        // Ordering by "t.id,seq", a row with id 42 and seq 7 gives "42_7".
        for (String orderBy : context.getTableConfig().getReadIndicatorOrderBy().split(",")) {
            values.add(Ranges.text(resolver.getPropertyValue(row, orderProperty(orderBy))));
        }
        return String.join("_", values);
    }

    /** Records in the SynLock the rows about to be written: their count and first and last order values. */
    protected void cacheDdl(DataCollectingContext context, List<?> objects) {
        try {
            // No rows leaves the recorded range as it was.
            if (!objects.isEmpty()) {
                context.getSynLock().getTotalRange().setCount(objects.size());
                context.getSynLock().getTotalRange().setMin(orderValues(context, objects.get(0)));
                context.getSynLock().getTotalRange().setMax(orderValues(context, objects.get(objects.size() - 1)));
            }
        } catch (InvalidPropertyException e) {
            exitWithError(e);
        }
    }

    /** Records when the rows were written. */
    protected void clearCacheDdl(DataCollectingContext context) {
        context.getSynLock().setFinishTime(System.currentTimeMillis());
    }

    /** Publishes the binding's progress, in a phase, to its {@code lvqTopic}. */
    protected void sendLVQ(DataCollectingContext context, SynLock.Phase phase) {
        SynLock lock = context.getSynLock();
        // The lock is updated even without an lvqTopic, so the phase held in memory stays current.
        lock.setPhase(phase);
        lock.setTableKey(context.getTableConfig().getTableKey());
        lock.setLvqTime(System.currentTimeMillis());
        String lvqTopic = context.getConsumerProperties().getLvqTopic();
        if (StringUtils.isEmpty(lvqTopic)) {
            return;
        }
        try {
            pushService.sendTextMessage(lvqTopic, JSON.writeValueAsString(lock), null);
        } catch (Exception e) {
            log.error("Cannot record the progress of {}", context.getBindingName(), e);
        }
    }

    /** A message of the read was rejected: the read stops sending, and its rows are settled. */
    public void handleMessageSendFail(DataCollectingContext context) {
        // The error is set before the volatile flag the reader polls, so the reader sees it once
        // it sees the flag.
        context.getSynLock().setError(SynLock.KnownError.SOLACE_ACK_FAIL);
        context.setFailed(true);
    }

    /** Writes back the acknowledgments gathered by the range strategies ({@code enableBufferedJpaBatch}); run by the WatchDog. */
    public void checkBufferedEvents() {
        for (DataCollectingContext context : contextMap.values()) {
            List<Map<String, Object>> buffered;
            // Copied and cleared under the list's lock, so an acknowledgment added meanwhile waits
            // for the next pass and none is written twice.
            synchronized (context.getBatchParams()) {
                buffered = new ArrayList<>(context.getBatchParams());
                context.getBatchParams().clear();
            }
            if (buffered.isEmpty()) {
                continue;
            }
            DbTableIndicatorConfig table = context.getTableConfig();
            try {
                Class<?> entityClass = entityClass(context);
                for (Map<String, Object> params : buffered) {
                    // The batch update reads orderValue; buffered entries carry orderValue_0, the
                    // first order column's value.
                    params.put("orderValue", params.get("orderValue_0"));
                }
                databaseUtil.batchUpdateSingleIndicator(table, dbTable(entityClass, table), null,
                        resolver.getColumnName(entityClass, orderProperty(table.getReadIndicatorOrderBy().split(",")[0])),
                        resolver.getColumnName(entityClass, table.getTrackingIdIndicator()), null, buffered.toArray(new Map[0]));
                log.info("Wrote back {} buffered acknowledgments of {}", buffered.size(), context.getBindingName());
            } catch (ClassNotFoundException e) {
                exitWithError(e);
            }
        }
    }

    protected void reportThreadTaskDone(DbTableIndicatorConfig tableConfig) {
        log.info("All rows of the read of {} acknowledged", tableConfig.getTableKey());
    }

    protected void exit(DataCollectingContext context) {
        // An error already set is kept; FATAL only replaces NONE.
        if (context.getSynLock().getError() == SynLock.KnownError.NONE) {
            context.getSynLock().setError(SynLock.KnownError.FATAL);
        }
        // Republished in the phase it had, now carrying the error.
        sendLVQ(context, context.getSynLock().getPhase());
        exit(2);
    }

    public void exitWithError(Exception e) {
        log.error("The source stops", e);
        exit(2);
    }

    /** Stops the connector with an exit code (the JVM stays up when the binding's {@code test} is on). */
    public static void exit(int code) {
        // Only the first call after open acts; later calls, and calls before open, do nothing.
        if (!ready.getAndSet(false)) {
            return;
        }
        log.error("The database source stops the connector, exit code {}", code);
        // Runs on its own thread, so the caller returns at once and the lines after exit still
        // run.
        Thread thread = new Thread(() -> {
            // a context already closed (the sink stopped the program) is not asked again: it would answer 1
            int exitCode = exitContext instanceof ConfigurableApplicationContext open && open.isActive()
                    ? SpringApplication.exit(exitContext, (ExitCodeGenerator) () -> code) : code;
            // With test on, only the context is closed and the JVM keeps running.
            if (!isTest.get()) {
                System.exit(exitCode);
            }
        });
        thread.start();
    }
}
