/*
 * Pulls changed rows from a database table as maps when the source query mode is sql, then
 * attaches child rows and marks the rows as processing. queryChangesByIndicator reads up to the
 * configured maximum number of rows carrying a given indicator value and checks them against the
 * last-value-queue state held in the local collecting context. When that check reports the rows
 * are out of sync, the overlapping range is written back as processed and those rows are dropped
 * from the result. The remaining rows are grouped with their children, added to the context's
 * total list and written back as processing. Any exception records a fatal error on the context's
 * lock and exits.
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.service.impl;

import com.dalroza.spring.cloud.stream.binders.db.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.db.exception.ConfigurationException;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.DbTableIndicatorConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.PullConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.lock.SynLock;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.DataCollectingContext;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.DataIndicatorPullingService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * The type Sql indicator pulling service.
 *
 */
@Component
@ConditionalOnProperty(prefix = "solace-persistence.source", name = "dbQueryMode", havingValue = "sql")
@Slf4j
public class SqlIndicatorPullingService extends DataIndicatorPullingService {

    /**
     * Instantiates a new Sql indicator pulling service.
     *
     * @param context             the context
     * @param pushService         the connector service
     * @param additionalConfigStr the additional config str
     * @param config              the config
     * @param streamBridge        the stream bridge
     */
    public SqlIndicatorPullingService(ApplicationContext context, ClientPushService pushService,
                                   String additionalConfigStr,
                                   PullConfig config, StreamBridge streamBridge) {
        // All collaborators go to the base type, which supplies databaseUtil, config, the local
        // context and the write-back and exit helpers used below.
        super(context, pushService, additionalConfigStr, config, streamBridge);
        // The rows that queries return are Maps, so every property read, property write and
        // column-name lookup below goes through this resolver.
        this.resolver = new MapResolver();
    }


    /**
     * Empty body, so setting a schema does nothing for this service.
     */
    @Override
    protected void setSchema() {
    }

    /**
     * Query all list.
     *
     * @param dbReadDate the db read date
     * @return the list
     */
    @Override
    protected  List<?> queryChangesByIndicator( String tableName, String indicatorValue, Date dbReadDate) {

        // Starts empty so that an empty list is returned if the query throws before assignment and
        // the exit call returns.
        List<Map<String, Object>> objects = new ArrayList<>();

        // Clears the context before each pull so that counts and state from the previous batch do
        // not leak into this one.
        this.getLocalContext().reset();
        this.getLocalContext().setCheckCount(0);
        // This map is reused by the recovery branch, which overwrites indicatorValue and adds the
        // range and read-time keys before the count and update queries.
        Map<String, Object> params = new LinkedHashMap<>();

        DbTableIndicatorConfig localConfig = this.getLocalTableConfig();
        params.put("indicatorValue",indicatorValue);

        String orderColumn = this.getOrderPropertyName(localConfig);

        try {
            // Must run before the query because the key-to-column mapping is needed there; invalid
            // parent-child keys surface as the ConfigurationException handled below.
            localConfig.parseKey2Column();
            // At most config.getQueryMax() rows come back, ordered by orderColumn, with the flag
            // indicator column matching the indicatorValue parameter.
            objects = this.databaseUtil.queryForChangeWithLimit(localConfig, tableName, localConfig.getFlagIndicator(),
                    orderColumn, config.getQueryMax(), params);

            log.info("Finished query {} rows where indicatorValue [{}] from database.", objects.size(),indicatorValue);

            // set fields for back writing processing indicator
            localConfig.setTableName(localConfig.getTableKey());
            // The write-back and recovery updates read these fields, so the table, child table and
            // key column names are copied in before any of them run.
            localConfig.setChildTableName(localConfig.getChildTableKey());
            localConfig.setTableKeyColumn(localConfig.getParentKeyName());
            localConfig.setChildKeyColumn(localConfig.getChildKeyName());
            localConfig.setReadIndicatorOrderByColumn(orderColumn);

            // recovery from LVQ
            if (objects.size() > 0) {
                // Keeps only the part after the first dot, so an order-by of "t.seq" resolves to
                // the row property "seq", while "seq" is used unchanged.
                String orderBy = (localConfig.getReadIndicatorOrderBy().contains(".")) ? localConfig.getReadIndicatorOrderBy()
                        .split("\\.")[1] : localConfig.getReadIndicatorOrderBy();
                // Start and end come from the first and last rows, which relies on the query
                // ordering; they also bound the children query further down.
                Object startSeq = this.resolver.getPropertyValue(objects.get(0), orderBy);
                Object endSeq = this.resolver.getPropertyValue(objects.get(objects.size() - 1), orderBy);
                // A false result sends the batch into recovery; true means the queue already
                // agrees with these rows.
                boolean syncLvq = this.getLocalContext().syncLvq(this.resolver, objects, startSeq, endSeq);
                if (!syncLvq){
                    // When the indicator value equals the configured default, no recovery happens
                    // and every fetched row continues as a normal row.
                    if (!indicatorValue.equals(localConfig.getFlagIndicatorDefaultValue())){
                        Class entityClass = null;
                        String dbTableName = null;
                        // build parameter map
                        dbTableName = localConfig.getTableName();

                        // From here the parameter map targets rows still holding
                        // originalIndicatorValue between startSeq and the finished range's max,
                        // and sets them to the processed value.
                        params.put("indicatorValue", localConfig.getFlagIndicatorProcessedValue());
                        params.put("originalIndicatorValue",indicatorValue);

                        // The upper bound comes from the lock's finished range, not from endSeq,
                        // so only rows up to that recorded point are restored.
                        Object max = this.getLocalContext().getSynLock().getFinishedRange().getMax();
                        params.put("minValue", startSeq);
                        params.put("maxValue", max);
                        params.put("readTime", dbReadDate);

                        // entityClass is null here, so the resolver derives the column names from
                        // the configured property names alone.
                        String indicatorColumnName = this.resolver.getColumnName(entityClass, localConfig.getFlagIndicator());
                        String orderByColumnName = this.getOrderPropertyName(localConfig);
                        String readTimeOrderByColumnName = this.resolver.getColumnName(entityClass,localConfig.getReadTimeIndicator());

                        // jump over range
                        boolean recoverFlag = true;
                        List<Map<String, Object>> recoverList = new ArrayList<>();
                        List<Map<String, Object>> normalList = new ArrayList<>();

                        // Rows up to and including the one whose order value equals max go to
                        // recoverList and the rest to normalList; with seq 5,6,7,8 and max 6, rows
                        // 5 and 6 are restored and 7 and 8 continue.
                        for (Map<String, Object> row : objects) {
                            if (recoverFlag) {
                                this.resolver.setPropertyValue(row, localConfig.getFlagIndicator(), localConfig.getFlagIndicatorProcessingValue());
                                this.resolver.setPropertyValue(row, localConfig.getReadTimeIndicator(), dbReadDate);
                                recoverList.add(row);
                            } else {
                                normalList.add(row);
                            }
                            // If no row's order value equals max, the flag never flips and every
                            // fetched row is treated as recovered.
                            if (max.equals(this.resolver.getPropertyValue(row, orderBy))) {
                                recoverFlag = false;
                            }
                        }

                        // wrote LVQ firstly
                        this.cacheDdl(this.getLocalContext() , objects);
                        // The DDL cache and the RESTORING message are built from every fetched
                        // row, normal ones included, before the database is touched.
                        this.sendLVQ(this.getLocalContext() , SynLock.Phase.RESTORING);

                        // check the current value whether equals recovery from LVQ

                        int count = this.databaseUtil.queryRangeCount(dbTableName, indicatorColumnName, orderByColumnName, params);
                        // The database count for the range must match the rows marked for
                        // recovery; a mismatch only warns when skipMismatchError is set and
                        // otherwise flags DB_WRITE_FAIL and exits.
                        if (count != recoverList.size()) {
                            if (this.config.isSkipMismatchError()) {
                                log.warn("db status: current range count [{}] NOT equals event number {}", count, recoverList.size());
                            } else {
                                log.error("db status: current range count [{}] NOT equals event number {}", count, recoverList.size());
                                this.getLocalContext().getSynLock().setError(SynLock.KnownError.DB_WRITE_FAIL);
                                this.exit(this.getLocalContext());
                            }
                        }
                        // write back processed flag
                        int updateCount = this.databaseUtil.updateBatchIndicator(localConfig, dbTableName, indicatorColumnName, orderByColumnName, readTimeOrderByColumnName, params);
                        // objects briefly holds just the recovered rows so that their count can be
                        // compared with the number of rows the batch update changed.
                        objects.clear();
                        objects.addAll(recoverList);
                        if (objects.size()!= updateCount && !this.config.isSkipMismatchError()) {
                            log.error("writeBackProcessingIndicator number: {} NOT equals event number {}", updateCount, objects.size());
                            count = this.databaseUtil.queryRangeCount(dbTableName, indicatorColumnName, orderByColumnName, params);
                            log.error("db status: current range count [{}]", count);
                            this.getLocalContext().getSynLock().setError(SynLock.KnownError.DB_WRITE_FAIL);
                            this.exit(this.getLocalContext());
                        }
                        log.info("restore {} rows from lvq. range: {} - {}",  updateCount, startSeq,  max);
                        // After recovery only the normal rows continue, so recovered rows are
                        // neither added to the total list nor written back again.
                        objects.clear();
                        objects.addAll( normalList);
                    }
                }else{
                    // mark restore Job finished
                    this.localContext.get().lvqCheckDone();
                }


                // The total list gathers every row this batch will hand on, after recovery has
                // removed the restored ones.
                this.getLocalContext().getTotalList().addAll(objects);

                // Children are fetched only when a child table is configured and rows remain after
                // recovery.
                if (StringUtils.isNotEmpty(localConfig.getChildTableKey()) && objects.size()>0 ) {

                    // The child query spans startSeq to endSeq from the original fetch, so it can
                    // cover parents that recovery has already dropped.
                    List<Map<String, Object>> children = this.databaseUtil.queryForChildren(localConfig, startSeq, endSeq,
                            localConfig.getFlagIndicator(), indicatorValue);
                    log.info("children size: [{}]", children.size());
                    Map<String, Object> parentMap = new HashMap<>();
                    Map<String, Object> childrenMap = new HashMap<>();
                    // In many2one mode each parent gets at most one child, matched by the join key
                    // built from each side's key columns.
                    if ("many2one".equals(localConfig.getParentChildMode())){
                        for (Map<String, Object> c : children) {
                            LinkedCaseInsensitiveMap propertiesMap = new LinkedCaseInsensitiveMap();
                            String key = MapResolver.buildChildEntityKey(localConfig, c);
                            for (String k : c.keySet()) {

                                // Child column names are translated to entity property names
                                // through the child table's column map before being stored.
                                propertiesMap.put
                                        (localConfig.getEntityPropertyColumnMap().get(localConfig.getChildTableKey()).get(k), c.get(k));

                            }

                            // A later child with the same key replaces an earlier one, so only the
                            // last child per key is kept.
                            childrenMap.put(key,propertiesMap);
                        }
                        for (Object p : objects) {
                            String key = MapResolver.buildParentEntityKey(localConfig, p);
                            // Each parent gets a fresh empty list first, so a parent without a
                            // matching child ends up with an empty collection rather than no
                            // property.
                            this.resolver.setPropertyValue(p, localConfig.getParentCollectionName(), new ArrayList<>());

                            Object c = childrenMap.get(key);
                            if( c!=null) {
                                ((List) this.resolver.getPropertyValue(p, localConfig.getParentCollectionName())).add(c);
                            }
                        }
                    }else {
                        // In the other mode parents are indexed by key and each gets an empty
                        // list; every child is then appended to its parent's list.
                        for (Object p : objects) {

                            Map<String, Object> objMap = (Map<String, Object>) p;
                            parentMap.put(MapResolver.buildParentEntityKey(localConfig, p), p);
                            this.resolver.setPropertyValue(objMap, localConfig.getParentCollectionName(), new ArrayList<>());

                        }

                        for (Map<String, Object> c : children) {
                            LinkedCaseInsensitiveMap propertiesMap = new LinkedCaseInsensitiveMap();
                            String key = MapResolver.buildChildEntityKey(localConfig, c);

                            // A child whose key matches no remaining parent stops the service with
                            // exit code 2 instead of being dropped.
                            Object p = parentMap.get(key);
                            if(p==null) {
                                log.error("Parent entity with join key [{}] NOT Found, check the query detail!.", key);
                                this.exit(2);
                            }
                            Map<String, Object> objMap = (Map<String, Object>) p;
                            for (String k : c.keySet()) {

                                // Unlike many2one mode, child column names are kept as returned,
                                // in a case-insensitive map.
                                propertiesMap.put(k, c.get(k));

                            }
                            ((List) this.resolver.getPropertyValue(objMap, localConfig.getParentCollectionName())).add(propertiesMap);
                        }
                    }
                }
            }
            // The step start time is set only when rows remain to be handed on.
            if( objects.size()>0) {
                this.getLocalContext().setStepStartTime();
            }

            //  write back processed flag
            log.info("===========starting write back processing status to database : [{}] =============", objects.size());


            // Writes the processing indicator only for the rows still in objects, which after
            // recovery are the normal rows.
            this.writeBackProcessingIndicator(tableName, dbReadDate, objects,indicatorValue);
            log.info("Finished write back processing status to database {} rows.", objects.size());

            log.info("Finished query {} rows where indicatorValue [{}] from database.", objects.size(),indicatorValue);

            // The handled message count is the size after recovery and child grouping, which does
            // not change the number of parent rows.
            this.getLocalContext().setHandleMessageCount(objects.size());

        }catch (ConfigurationException e) {
            // Both handlers record the message and a FATAL error on the lock before exiting, so
            // the configuration error differs only in its log text.
            log.error("ERROR in queryChanges, parent-child keys are invalid in connector_config. ", e);
            this.getLocalContext().getSynLock().setErrorMsg(e.getMessage());
            this.getLocalContext().getSynLock().setError( SynLock.KnownError.FATAL);
            this.exit(this.getLocalContext());//exit the service
        } catch (Exception e) {
            log.error("ERROR in queryChanges", e);
            this.getLocalContext().getSynLock().setErrorMsg(e.getMessage());
            this.getLocalContext().getSynLock().setError( SynLock.KnownError.FATAL);
            this.exit(this.getLocalContext());
        }


        // Returns the parent rows, each carrying its child collection when a child table is
        // configured.
        return objects;
    }
    /**
     * Query all list.
     *
     * @param localContext the local context
     * @return the list
     */
    @Override
    protected List<?> queryDbRows(DataCollectingContext localContext, Map<String, Object> paramMap) throws Exception{
        // Reads rows from the context's table, filtering on the flag indicator column and ordering
        // by the same order property used in queryChangesByIndicator, with the caller's
        // parameters.
        return  this.databaseUtil.queryForDbRows(localContext.getTableConfig(),localContext.getTableConfig().getTableKey(),
                resolver.getColumnName(null,this.getLocalTableConfig().getFlagIndicator())
                ,this.getOrderPropertyName(this.getLocalTableConfig()), paramMap);

    }
}
