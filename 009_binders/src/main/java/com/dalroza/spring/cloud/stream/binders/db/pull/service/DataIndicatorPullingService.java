/*
 * Chooses, marks and settles rows by their indicator column, on the reader thread of one binding.
 * The thread-local DataCollectingContext from open() holds the table config, the SynLock and the
 * lists of rows that each method reads or fills. queryChanges fetches rows through the subclass's
 * queryChangesByIndicator. writeBackProcessingIndicator moves a read range to in progress and
 * checks the counts. doAfterMessageAck and forceFlushEvents then move single rows out of in
 * progress through writeIndicator. A write that does not match the expected count, or that throws,
 * records an error in the SynLock and calls exit.
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.service;

import com.dalroza.spring.cloud.stream.binders.db.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.DbTableIndicatorConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.PullConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.lock.SynLock;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.ApplicationContext;

/**
 * The readingIndicator strategy: rows whose indicator column holds its default value are marked in progress and
 * sent; each acknowledged row is marked processed, a rejected one failed (or back to default without a failed
 * value), and those not sent after it back to default. At start, rows left in progress are read first.
 */
@Slf4j
public abstract class DataIndicatorPullingService extends DataPullingService {

    public DataIndicatorPullingService(ApplicationContext context, ClientPushService pushService, String additionalConfig,
                                       PullConfig pullConfig, StreamBridge streamBridge) {
        super(context, pushService, additionalConfig, pullConfig, streamBridge);
    }

    /**
     * Subclasses return the rows of the table whose indicator column holds indicatorValue.
     * queryChanges calls it with the in-progress value first, then with the default value.
     */
    protected abstract List<?> queryChangesByIndicator(String tableName, String indicatorValue, Date dbReadDate);

    protected abstract List<?> queryDbRows(DataCollectingContext localContext, Map<String, Object> params) throws Exception;

    @Override
    @SuppressWarnings("unchecked")
    protected List<Object> queryChanges(String tableName, Date dbReadDate) {
        DataCollectingContext context = getLocalContext();
        // The context is reset before each read, and again before the default read, so that read
        // starts from the same state whether or not the check below ran.
        context.reset();
        DbTableIndicatorConfig table = getLocalTableConfig();
        // The in-progress check runs once per context, since lvqCheckDone is set right after it.
        // Rows left in progress are returned as a read of their own, even when default rows are
        // also waiting.
        if (!context.isLvqChecked()) {
            List<Object> left = new ArrayList<>((List<Object>) queryChangesByIndicator(tableName, table.getFlagIndicatorProcessingValue(), dbReadDate));
            context.lvqCheckDone();
            if (!left.isEmpty()) {
                return left;
            }
            // The in-progress query found nothing, so the reset drops whatever it left in the
            // context before the default rows are read.
            context.reset();
        }
        return new ArrayList<>((List<Object>) queryChangesByIndicator(tableName, table.getFlagIndicatorDefaultValue(), dbReadDate));
    }

    /**
     * Strips an optional "table." prefix, so "t.updated" gives "updated".
     */
    public String getOrderPropertyName(DbTableIndicatorConfig localConfig) {
        return orderProperty(localConfig.getReadIndicatorOrderBy());
    }

    /** Marks the rows, which hold indicatorValue, in progress (and their read time). */
    protected void writeBackProcessingIndicator(String tableName, Date dbReadDate, List<?> objects, String indicatorValue) {
        // An empty read marks nothing and leaves the SynLock ranges unchanged.
        if (objects.isEmpty()) {
            return;
        }
        DataCollectingContext context = getLocalContext();
        DbTableIndicatorConfig table = getLocalTableConfig();
        try {
            Class<?> entityClass = entityClass(context);
            String orderBy = getOrderPropertyName(table);
            // Rows arrive in read order, so with a descending order the first row holds the
            // largest value. For order values 30, 20, 10, minValue is 10 (the last row) and
            // maxValue is 30 (the first).
            boolean descending = "desc".equalsIgnoreCase(table.getReadIndicatorOrder());
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("indicatorValue", table.getFlagIndicatorProcessingValue());
            // The update and the count only touch rows in the range that still hold the value they
            // were read with.
            params.put("originalIndicatorValue", indicatorValue);
            params.put("minValue", resolver.getPropertyValue(objects.get(descending ? objects.size() - 1 : 0), orderBy));
            params.put("maxValue", resolver.getPropertyValue(objects.get(descending ? 0 : objects.size() - 1), orderBy));
            params.put("readTime", dbReadDate);
            String indicatorColumn = resolver.getColumnName(entityClass, table.getFlagIndicator());
            String orderColumn = resolver.getColumnName(entityClass, orderBy);
            String readTimeColumn = resolver.getColumnName(entityClass, table.getReadTimeIndicator());
            // Gives the in-memory rows the same read time that the update writes to their database
            // rows.
            if (StringUtils.isNotEmpty(table.getReadTimeIndicator())) {
                for (Object o : objects) {
                    resolver.setPropertyValue(o, table.getReadTimeIndicator(), dbReadDate);
                }
            }
            // The range is stored in the SynLock and published in the PROCESSING phase before the
            // database changes.
            cacheDdl(context, objects);
            sendLVQ(context, SynLock.Phase.PROCESSING);
            // Counts the rows between minValue and maxValue that still hold the original value.
            // Together with the update count, this shows whether the range held exactly the rows
            // that were read.
            int count = databaseUtil.queryRangeCount(dbTable(entityClass, table), indicatorColumn, orderColumn, params);
            int updated = databaseUtil.updateBatchIndicator(table, dbTable(entityClass, table), indicatorColumn, orderColumn, readTimeColumn, params);
            // If the range held more rows or fewer than were read, for example a row inserted
            // inside it since the read, the run stops with DB_WRITE_FAIL unless skipMismatchError
            // is set.
            if ((count != objects.size() || updated != objects.size()) && !config.isSkipMismatchError()) {
                log.error("{} rows read, but {} found and {} marked in progress", objects.size(), count, updated);
                context.getSynLock().setError(SynLock.KnownError.DB_WRITE_FAIL);
                exit(context);
            }
            clearCacheDdl(context);
            log.info("{} rows marked in progress", updated);
        } catch (Exception e) {
            // Any exception ends the run, and exit records FATAL if no error is set yet.
            log.error("Error in writeBackProcessingIndicator", e);
            exit(context);
        }
    }

    /** Sets the indicator of one row, now in progress, to a value. */
    private void writeIndicator(DataCollectingContext context, Object row, String value) throws Exception {
        DbTableIndicatorConfig table = context.getTableConfig();
        Class<?> entityClass = entityClass(context);
        String orderBy = getOrderPropertyName(table);
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("indicatorValue", value);
        // Only a row still in progress is changed, so a row already moved out of that state gives
        // a count of 0.
        params.put("originalIndicatorValue", table.getFlagIndicatorProcessingValue());
        // The single key orderValue_0 matches the one-column array given to updateSingleIndicator,
        // whose condition is "column = :orderValue_0".
        params.put("orderValue_0", resolver.getPropertyValue(row, orderBy));
        // Without a tracking property no trackingValue is put, so DatabaseUtil's set() writes no
        // tracking column.
        if (StringUtils.isNotEmpty(table.getTrackingIdIndicator())) {
            params.put("trackingValue", resolver.getPropertyValue(row, table.getTrackingIdIndicator()));
        }
        int updated = databaseUtil.updateSingleIndicator(table, dbTable(entityClass, table), resolver.getColumnName(entityClass, table.getFlagIndicator()),
                new String[] {resolver.getColumnName(entityClass, orderBy)}, resolver.getColumnName(entityClass, table.getTrackingIdIndicator()), params);
        // Exactly one row must change: 0 means the row was no longer in progress, and more than 1
        // means its order value is not unique.
        if (updated != 1 && !config.isSkipMismatchError()) {
            log.error("Row {} of {}: {} rows set to {}", params.get("orderValue_0"), table.getTableKey(), updated, value);
            context.getSynLock().setError(SynLock.KnownError.DB_WRITE_FAIL);
            exit(context);
        }
    }

    @Override
    public void doAfterMessageAck(DataCollectingContext localContext, List<Object> objects, int index, boolean checkBuffer) {
        try {
            for (Object row : objects) {
                // Each row of the acknowledged message is marked processed one at a time.
                writeIndicator(localContext, row, localContext.getTableConfig().getFlagIndicatorProcessedValue());
            }
            // Rows join the finished list only after all of them have been marked.
            localContext.getFinishedList().addAll(objects);
        } catch (Exception e) {
            log.error("Marking row {} processed failed", index, e);
            exit(localContext);
        }
    }

    @Override
    protected boolean forceFlushEvents(DataCollectingContext localContext) {
        DbTableIndicatorConfig table = localContext.getTableConfig();
        List<Object> total = localContext.getTotalList();
        // The succeeded count serves as the index of the first row not acknowledged, since rows 0
        // to first-1 went through.
        int first = localContext.getSucceededMessageCount();
        try {
            for (int i = first; i < total.size(); i++) {
                // Only the rejected row gets the failed value, and every row after it goes back to
                // the default value. With 5 rows and 2 acknowledged, row 2 gets the failed value
                // (or the default when none is set), and rows 3 and 4 get the default.
                String value = i == first && StringUtils.isNotEmpty(table.getFlagIndicatorFailedValue())
                        ? table.getFlagIndicatorFailedValue() : table.getFlagIndicatorDefaultValue();
                writeIndicator(localContext, total.get(i), value);
            }
        } catch (Exception e) {
            log.error("Settling the rows of a failed read failed", e);
            exit(localContext);
        }
        log.warn("Row {} of the read rejected; {} rows after it left for the next read", first, total.size() - first - 1);
        // Returns true only when at least one row was settled.
        return first < total.size();
    }

    @Override
    public void performLastList() {
        // ready is static in DataPullingService, so clearing it stops pullOnce for every binding
        // in the process. After this, exit(int) returns without stopping the application, because
        // it acts only while ready is set.
        ready.set(false);
        globalShutdown.set(true);
    }
}
