/*
 * Pulls a table's changed rows as one ordered batch and writes status indicators back to the
 * database in two steps. queryChanges resets the per-thread collecting context and delegates to
 * the subclass's queryChangesByRange. writeBackProcessingIndicator stamps the read date on the
 * rows and updates the whole ordered range, checking the database's count against the batch size.
 * Each message acknowledgement then writes back one row, either at once or buffered until every
 * row in the context's total list is finished. forceFlushEvents writes the finished rows and nulls
 * the tracking and read-time values of the unfinished tail.
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.service;

import com.dalroza.spring.cloud.stream.binders.db.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.db.exception.InvalidPropertyException;
import com.dalroza.spring.cloud.stream.binders.db.exception.UnsupportedObjectSizeException;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.DbTableIndicatorConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.PullConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.lock.SynLock;

import jakarta.persistence.Table;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.ApplicationContext;

@Slf4j
public abstract class DataRangePullingService extends DataPullingService {

	public DataRangePullingService(ApplicationContext context, ClientPushService pushService, String additionalConfig,
			PullConfig pullConfig, StreamBridge streamBridge) {
		super(context, pushService, additionalConfig, pullConfig, streamBridge);
	}

	/**
	 * Once globalShutdown is set this returns an empty list without touching the context.
	 * Otherwise the thread's context is reset before each pull, so counters from a previous batch
	 * never carry over.
	 */
	@Override
	protected List<Object> queryChanges(String tableName, Date dbReadDate){
		List<Object> ret = new CopyOnWriteArrayList<>();
		if (globalShutdown.get()) {
			return ret;
		}
		DataCollectingContext localContext = getLocalContext();
		localContext.reset();

		localContext.setCheckCount(0);
		localContext.failCheckDone();

		// requireNonNull makes a subclass that returns null fail here with a NullPointerException,
		// not later on.
		ret.addAll(Objects.requireNonNull(queryChangesByRange(tableName, dbReadDate)));

		localContext.setHandleMessageCount(ret.size());
		return ret;
	}

	/**
	 * Subclass hook that returns the rows to publish for the table and read date; it must not
	 * return null.
	 */
	protected abstract List<?> queryChangesByRange(String tableName, Date dbReadDate);


	/**
	 * The checkBuffer argument is ignored and true is always passed on, so buffering depends only
	 * on config.isEnableBufferedJpaBatch().
	 */
	@Override
	public void doAfterMessageAck(DataCollectingContext localContext, List<Object> objects, int index, boolean checkBuffer) {
		writeBackProcessedIndicator(localContext, objects, index, true);
	}

	/**
	 * Expects the rows in read order, because the range bounds come from the first and last rows;
	 * an empty list returns at once with no database call.
	 */
	protected void writeBackProcessingIndicator(String tableName,  Date dbReadDate, List<?> objects) {
		DataCollectingContext localContext = getLocalContext();
		try {
			if (objects.size() == 0) {
				return;
			}
			DbTableIndicatorConfig localConfig = localContext.getTableConfig();
			String[] orderPropertyNames = getOrderPropertyNames(localConfig);

			String readIndicatorOrder = localConfig.getReadIndicatorOrder();
			Class entityClass = null;
			String dbTableName = null;
			// In jpa mode the table name comes from the entity's @Table annotation. Otherwise it
			// comes from the config and entityClass stays null, which is passed to the resolver as
			// is.
			if (config.getDbQueryMode() == PullConfig.QueryMode.jpa) {
				entityClass = Class.forName(getTableClass(tableName));
				Table entityConfig = (Table) entityClass.getAnnotation(Table.class);
				dbTableName = entityConfig.name();
			} else {
				dbTableName = localConfig.getTableName();
			}

			Map<String, Object> params = new LinkedHashMap<>();

			int i = 0;
			String[] orderByColumnName = new String[orderPropertyNames.length];
			// For each order property i, the bounds minValue_i and maxValue_i come from the end
			// rows and are swapped for "desc". Example: ascending ids 10..15 give minValue_0=10
			// and maxValue_0=15; the same rows read descending arrive as 15..10, and the swap
			// still yields 10 and 15.
			for (String orderBy : orderPropertyNames) {
				if ("desc".equalsIgnoreCase(readIndicatorOrder)) {
					params.put("minValue_" + i, resolver.getPropertyValue(objects.get(objects.size() - 1), orderBy));
					params.put("maxValue_" + i, resolver.getPropertyValue(objects.get(0), orderBy));
				} else {
					params.put("minValue_" + i, resolver.getPropertyValue(objects.get(0), orderBy));
					params.put("maxValue_" + i, resolver.getPropertyValue(objects.get(objects.size() - 1), orderBy));
				}
				orderByColumnName[i] = resolver.getColumnName(entityClass,orderBy);
				i++;
			}

			params.put("readTime", dbReadDate);
			String readTimeColumnName = resolver.getColumnName(entityClass,localConfig.getReadTimeIndicator());

			// The in-memory rows get the same read date that is written to the database, but only
			// when a read-time indicator is configured.
			for (Object row : objects) {
				if (StringUtils.isNotEmpty(localConfig.getReadTimeIndicator())) {
					resolver.setPropertyValue(row, localConfig.getReadTimeIndicator(), dbReadDate);
				}
			}

			// The rows are cached and the PROCESSING phase is sent before the range is counted and
			// updated; the cache is cleared only after both checks.
			cacheDdl(localContext,objects);
			sendLVQ(localContext, SynLock.Phase.PROCESSING);

			// The rows in the range must match the batch size. With skipMismatchError a mismatch
			// is only a warning; otherwise DB_WRITE_FAIL is set and exit is called.
			int count = databaseUtil.queryRangeCount(dbTableName, null, orderByColumnName, params);
			// check with local cache
			if (count != objects.size()) {
				if (config.isSkipMismatchError()) {
					log.warn("db status: current range count [{}] NOT equals event number {}", count, objects.size());
				} else {
					log.error("db status: current range count [{}] NOT equals event number {}", count, objects.size());
					localContext.getSynLock().setError(SynLock.KnownError.DB_WRITE_FAIL);
					exit(localContext);
				}
			}
			int updateCount = databaseUtil.updateBatchIndicator(localConfig, dbTableName, null, orderByColumnName, readTimeColumnName, params);
			// A short update is tolerated when skipMismatchError is set or writeReadTimeIndicator
			// is off. Otherwise the range is counted again just for the log before the error and
			// exit.
			if (objects.size() != updateCount) {
				if (config.isSkipMismatchError() || !localConfig.isWriteReadTimeIndicator()) {

				} else {
					log.error("writeBackProcessingIndicator number: {} NOT equals event number {}", updateCount, objects.size());
					count = databaseUtil.queryRangeCount(dbTableName, null, orderByColumnName, params);
					log.error("db status: current range count [{}]", count);
					localContext.getSynLock().setError(SynLock.KnownError.DB_WRITE_FAIL);
					exit(localContext);
				}
			}
			clearCacheDdl(localContext);
			if (updateCount > 0) {
				log.info("{} source data rows marked as being processed ", updateCount);
			}
		} catch (Exception e) {
			// Any failure, including a missing entity class, is logged and ends in exit for this
			// context.
			log.error("Error in writeBackProcessingIndicator", e);
			exit(localContext);
		}
	}


	/**
	 * Handles exactly one acknowledged row. A larger list throws UnsupportedObjectSizeException,
	 * and an empty one fails at objects.get(0); both end in the catch below with exit.
	 */
	private void writeBackProcessedIndicator(DataCollectingContext localContext, List<Object> objects, int index, boolean checkBuffer) {
		try {
			DbTableIndicatorConfig localConfig = localContext.getTableConfig();
			String tableName = localConfig.getTableKey();

			if (objects.size() > 1) {
				throw new UnsupportedObjectSizeException();
			}

			String[] orderPropertyNames = getOrderPropertyNames(localConfig);

			Class entityClass = null;
			String dbTableName = null;
			if (config.getDbQueryMode() == PullConfig.QueryMode.jpa) {
				entityClass = Class.forName(getTableClass(tableName));
				Table entityConfig = (Table) entityClass.getAnnotation(Table.class);
				dbTableName = entityConfig.name();
			} else { dbTableName = localConfig.getTableName(); }
			// The order values orderValue_i and trackingValue identify the single row to update.
			Map<String, Object> params = new HashMap<>();
			int i = 0;
			String[] orderByColumnName = new String[orderPropertyNames.length];
			for (String orderBy : orderPropertyNames) {
				params.put("orderValue_" + i, resolver.getPropertyValue(objects.get(0), orderBy));
				orderByColumnName[i] = resolver.getColumnName(entityClass,orderBy);
				i++;
			}
			params.put("trackingValue", resolver.getPropertyValue(objects.get(0), localConfig.getTrackingIdIndicator()));
			String trackingColumnName = resolver.getColumnName(entityClass, localConfig.getTrackingIdIndicator());

			// Buffered mode writes nothing directly. It appends the row's parameters and the row
			// to the context's shared lists, each under its own lock, because acknowledgements for
			// one context may arrive concurrently.
			if (config.isEnableBufferedJpaBatch() && checkBuffer) {
				List<Map<String, Object>> batchParams = localContext.getBatchParams();
				List<Object> finishedList = localContext.getFinishedList();
				List<Object> totalList = localContext.getTotalList();

				synchronized (batchParams) {
					batchParams.add(params);

				}
				synchronized (localContext.getFinishedList()) {
					finishedList.addAll(objects);
					log.trace("successfully sended {} / {}", index, totalList.size());
					// The last acknowledgement closes the batch. Example: with 3 rows in
					// totalList, the third ack makes finishedList size 3. That sends FINISHING
					// with the rows cached, clears the cache, sends WRITING, reports benchmark
					// time, resets the context and sets done.
					if (finishedList.size() == totalList.size()) {
						localContext.setFlushStartTime();
						cacheDdl(localContext,finishedList);
						sendLVQ(localContext, SynLock.Phase.FINISHING);
						clearCacheDdl(localContext);
						sendLVQ(localContext, SynLock.Phase.WRITING);
						localContext.reportBenchmarkTime(config.isEnableBenchmarkInfo());
						// reset
						localContext.reset();
						reportThreadTaskDone(localContext.getTableConfig());
						localContext.getDone().set(true);
					}
				}
			} else {
				// The unbuffered path updates the single row immediately. A count other than 1
				// exits unless skipMismatchError is set.
				cacheDdl(localContext,objects);
				localContext.setFlushStartTime();
				int updateCount = databaseUtil.updateSingleIndicator(localConfig, dbTableName, null, orderByColumnName, trackingColumnName, params);
				if (objects.size() != updateCount && !config.isSkipMismatchError()) {
					log.error("writeBackProcessedIndicator number: {} NOT equals event number {}", updateCount, objects.size());
					exit(localContext);
				}
				clearCacheDdl(localContext);
			}
		} catch (Exception e) {
			log.error("error in sending success callback. index: {}", index, e);
			exit(localContext);
		}
	}

	/**
	 * Batch-updates each row by its order value, writing its current tracking value and read time.
	 * Only a single order column is accepted, and a comma in readIndicatorOrderBy logs an error
	 * and exits.
	 */
	private void writeIndicator(DataCollectingContext localContext, List<Object> objects) {
		try {
			DbTableIndicatorConfig tableConfig = localContext.getTableConfig();
			String tableName = tableConfig.getTableKey();
			if (objects.size() == 0) {
				return;
			}

			String orderColumn = "";
			String readIndicatorOrderBy = tableConfig.getReadIndicatorOrderBy();
			String trackingIdIndicator = tableConfig.getTrackingIdIndicator();
			String readTimeIndicator = tableConfig.getReadTimeIndicator();

			if (readIndicatorOrderBy.contains(",")) {
				log.error("sequence of multiple columns is not supported currently, need to be enhanced.");
				exit(localContext);
			} else {
				// A "prefix.column" name keeps only the column, so "t.id" becomes "id"; names
				// without a dot, or with more than one, are used unchanged.
				orderColumn = readIndicatorOrderBy.split("\\.").length == 2 ? readIndicatorOrderBy.split("\\.")[1] : readIndicatorOrderBy;
			}

			Class entityClass = null;
			String dbTableName = null;
			if (config.getDbQueryMode() == PullConfig.QueryMode.jpa) {
				entityClass = Class.forName(getTableClass(tableName));
				Table entityConfig = (Table) entityClass.getAnnotation(Table.class);
				dbTableName = entityConfig.name();
			} else {
				dbTableName = tableConfig.getTableName();
			}

			String orderByColumnName = resolver.getColumnName(entityClass,orderColumn);
			String trackingColumnName = resolver.getColumnName(entityClass,trackingIdIndicator);
			String readTimeColumnName = resolver.getColumnName(entityClass,readTimeIndicator);

			List<Map<String, Object>> batchParams = new ArrayList<>();

			for (Object o : objects) {
				Map<String, Object> params = new HashMap<>();
				params.put("orderValue", resolver.getPropertyValue(o, orderColumn));
				// When no read-time indicator is configured, readTime is null.
				params.put("readTime", StringUtils.isEmpty(readTimeIndicator) ? null : resolver.getPropertyValue(o, readTimeIndicator));
				params.put("trackingValue", resolver.getPropertyValue(o, trackingIdIndicator));
				batchParams.add(params);
			}

			Map<String, Object>[] batchParamsArray = new Map[objects.size()];
			localContext.setFlushStartTime();
			int[] batchStatus = databaseUtil.batchUpdateSingleIndicator(localContext.getTableConfig(), dbTableName, null, orderByColumnName, trackingColumnName, readTimeColumnName, batchParams.toArray(batchParamsArray));
			int i = 0;
			// Each JDBC status must be Statement.SUCCESS_NO_INFO (-2) or exactly 1 updated row.
			// Any other value is logged with its index and parameters and, unless
			// skipMismatchError is set, ends in DB_WRITE_FAIL and exit.
			for (int status : batchStatus) {
				if (status != Statement.SUCCESS_NO_INFO && status != 1) {
					if (config.isSkipMismatchError()) {

					} else {
						log.error("{}/{} of current writeBackProcessedIndicator status: {} NOT equals -2 or 1 ,which means success . detail :[{}]", i, batchParamsArray.length, status, batchParamsArray[i]);
						localContext.getSynLock().setError(SynLock.KnownError.DB_WRITE_FAIL);
						exit(localContext);
					}
				}
				i++;
			}
		} catch (ClassNotFoundException | InvalidPropertyException e) {
			log.error("Writing back the indicators failed", e);
			localContext.getSynLock().setError(SynLock.KnownError.DB_WRITE_FAIL);
			exit(localContext);
		}
	}


	/**
	 * Nulls the tracking id and, when configured, the read time on each row, then writes them. The
	 * database therefore receives null for those values at each row's order value.
	 */
	private void writeBackWithIndicatorValue(DataCollectingContext localContext, List<Object> subList) throws InvalidPropertyException {
		DbTableIndicatorConfig tableConfig = localContext.getTableConfig();
		for (Object o : subList) {
			resolver.setPropertyValue(o, tableConfig.getTrackingIdIndicator(), null);
			if (StringUtils.isNotEmpty(tableConfig.getReadTimeIndicator())) {
				resolver.setPropertyValue(o, tableConfig.getReadTimeIndicator(), null);
			}
		}
		writeIndicator(localContext, subList);
	}


	/// Writes back the finished events and clears the indicators of the unfinished ones
	@Override
	protected boolean forceFlushEvents(DataCollectingContext localContext) {
		// Runs at most once per context, because the flag is set on the first call; later calls
		// return false. The context is marked FATAL before any write-back.
		if (localContext.getForceFlushFlag().get()) {
			return false;
		}
		localContext.getSynLock().setError(SynLock.KnownError.FATAL);
		localContext.getForceFlushFlag().set(true);
		if (localContext.getForceFlushFlag().get()){
			List<Object> finishedList = localContext.getFinishedList();
			List<Object> totalList = localContext.getTotalList();
			// Acts only when some rows are unfinished. The first finishedList.size() entries of
			// totalList are treated as the finished ones: with 10 total and 4 finished, rows 0..3
			// are written back and rows 4..9 are reset. Returns true only on this path.
			if (finishedList.size() != totalList.size()) {
				if (finishedList.size() != 0) {
					writeIndicator(localContext, finishedList);
				}
				localContext.setStartSendingTime(-1);
				List<Object> subList = totalList.subList(finishedList.size(), totalList.size());
				try{
					writeBackWithIndicatorValue(localContext, subList);
					log.info("writeBackDefault size : {}", subList.size());
				} catch (Exception e) {
					// The tail write-back declares InvalidPropertyException and can also throw at
					// run time. Any failure is recorded as DB_WRITE_FAIL and ends in exit before
					// the final log line.
					localContext.getSynLock().setError(SynLock.KnownError.DB_WRITE_FAIL);
					log.error("DB operation failed", e);
					exit(localContext);
				}


				log.info("======force flush buffered events======> success: {} ,leave default: {}", finishedList.size(), subList.size());
				return true;
			}
		}
		return false;
	}


	/**
	 * Splits readIndicatorOrderBy on commas and strips any one-dot prefix, so "t.id,t.seq" gives
	 * ["id","seq"]. The result is cached on the config, so later changes to readIndicatorOrderBy
	 * are not seen.
	 */
	protected String[] getOrderPropertyNames(DbTableIndicatorConfig localConfig) {
		String readIndicatorOrderBy = localConfig.getReadIndicatorOrderBy();
		if (localConfig.getOrderPropertyNames() == null) {
			String[] orders = readIndicatorOrderBy.split("(,)");
			String[] ret = new String[orders.length];
			int i = 0;
			for (String order : orders) {
				ret[i++] = order.split("\\.").length == 2 ? order.split("\\.")[1] : order;
			}
			localConfig.setOrderPropertyNames(ret);
			return ret;
		} else {
			return localConfig.getOrderPropertyNames();
		}
	}


	/**
	 * Maps each cached order property to its column name for the given class, keeping the same
	 * order as getOrderPropertyNames.
	 */
	protected String[] getOrderColumns(DbTableIndicatorConfig localConfig, Class clazz) {
		String[] orderPropertyNames = getOrderPropertyNames(localConfig);
		int n = 0;
		String[] orderByColumnNames = new String[orderPropertyNames.length];
		for (String orderBy : orderPropertyNames) {
			orderByColumnNames[n] = resolver.getColumnName(clazz,orderBy);
			n++;
		}
		return orderByColumnNames;
	}

	@Override
	public void performLastList() {
		log.info("flush events before shutdown...");
		ready.set(false);
		for (DataCollectingContext context : contextMap.values()) {
			sendLVQ(context, SynLock.Phase.FORCE_FLUSH);
		}
		globalShutdown.set(true);
	}
}
