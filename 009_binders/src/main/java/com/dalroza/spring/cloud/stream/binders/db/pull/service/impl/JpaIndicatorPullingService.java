/*
 * Pulls changed rows through Spring Data JPA by matching each row's flag-indicator property
 * against a given value, and is active only when `dbQueryMode` is `jpa`. A fetched batch is first
 * checked against the last-value queue through the shared `DataCollectingContext`. When that check
 * fails, the leading rows up to the finished range's max are restored with a batch update, and
 * only the rest continue. Remaining parents may get child rows attached, then are written back
 * with the in-progress indicator. Repositories are found as beans whose class name is the entity
 * class name plus `Repo`.
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.service.impl;

import com.dalroza.spring.cloud.stream.binders.db.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.db.exception.InvalidEntityException;
import com.dalroza.spring.cloud.stream.binders.db.exception.InvalidPropertyException;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.DbTableIndicatorConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.PullConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.lock.SynLock;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.DataCollectingContext;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.DataIndicatorPullingService;
import com.dalroza.spring.cloud.stream.binders.db.pull.utility.JpaBeanUtil;

import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedCaseInsensitiveMap;

@Slf4j
@Component
@ConditionalOnProperty(prefix = "solace-persistence.source", name = "dbQueryMode", havingValue = "jpa")
public class JpaIndicatorPullingService extends DataIndicatorPullingService {

    /**
     * Hands all collaborators to the base class, then installs an `EntityResolver` as the
     * `resolver` used for property access and column-name lookups below.
     */
    public JpaIndicatorPullingService(ApplicationContext context, ClientPushService pushService,
                                      String additionalConfig, PullConfig pullConfig, StreamBridge streamBridge) {
        super(context, pushService, additionalConfig, pullConfig, streamBridge);
        resolver = new EntityResolver();
    }

    @Override
    protected void setSchema() {
        // With no table key configured there is no entity to read a schema from, so the current
        // schema is kept.
        if(StringUtils.isEmpty(localTableConfig.getTableKey()))
            return;
        databaseUtil.setSchema(JpaBeanUtil.getEntitySchema(getTableClass(localTableConfig.getTableKey())));
    }


    @SuppressWarnings("rawtypes unchecked")
    @Override
    protected List<?> queryChangesByIndicator(String tableName, String indicatorValue, Date dbReadDate) {
        List<Object> objects = new ArrayList<>();
        DataCollectingContext localContext = getLocalContext();
        try {
            String jpaEntity = getTableClass(tableName);
            Object obj = JpaBeanUtil.buildEntityObj(jpaEntity);
            DbTableIndicatorConfig localConfig = getLocalTableConfig();
            JpaBeanUtil.invokeSetter(obj, localConfig.getFlagIndicator(), indicatorValue);
            Example<Object> example  = Example.of(obj);
            objects.addAll(queryEntitiesByExampleWithLimit(example, jpaEntity));

            log.info("Finished query {} rows where indicatorValue [{}] from database.", objects.size(), indicatorValue);

            if (objects.size() > 0) {

                // A qualified order-by keeps only the segment after the first dot, e.g.
                // `order.seqNo` gives `seqNo`; with `a.b.c` the result is `b`.
                String orderBy = localConfig.getReadIndicatorOrderBy().contains(".")
                        ?
                        localConfig.getReadIndicatorOrderBy().split("\\.")[1]
                        : localConfig.getReadIndicatorOrderBy();
                // Bounds come from the first and last rows in query order, so with a descending
                // sort `startSeq` is the larger value.
                Object startSeq = JpaBeanUtil.invokeGetter(objects.get(0), orderBy);
                Object endSeq = JpaBeanUtil.invokeGetter(objects.get(objects.size() - 1), orderBy);
                if (!localContext.syncLvq(resolver, objects, startSeq, endSeq)) {
                    // Restoring is skipped when reading rows that still hold the default indicator
                    // value; those rows go on as normal rows.
                    if (!indicatorValue.equals(localConfig.getFlagIndicatorDefaultValue())) {
                        Class entityClass = Class.forName(getTableClass(tableName));
                        // `getAnnotation` returns null for an entity without `@Table`, which
                        // throws here and ends in the generic FATAL handler.
                        Table entityConfig = (Table) entityClass.getAnnotation(Table.class);
                        String dbTableName = entityConfig.name();
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("indicatorValue", localConfig.getFlagIndicatorProcessedValue());
                        params.put("originalIndicatorValue", indicatorValue);
                        // The update range runs from this batch's first order value up to the
                        // finished range's max, not to `endSeq`.
                        Object max = localContext.getSynLock().getFinishedRange().getMax();
                        params.put("minValue", startSeq);
                        params.put("maxValue", max);
                        params.put("readTime", dbReadDate);
                        String indicatorColumnName = resolver.getColumnName(entityClass, localConfig.getFlagIndicator());
                        String orderByColumnName = resolver.getColumnName(entityClass, orderBy);
                        String readTimeOrderByColumnName = resolver.getColumnName(entityClass, localConfig.getReadTimeIndicator());

                        //rows up to the finished range's max are restored, the rest are handled as normal rows
                        List<Object> recoverList = new ArrayList<>();
                        List<Object> normalList = new ArrayList<>();
                        boolean recoverFlag = true;
                        // Rows are split at the first one whose order value equals `max`,
                        // inclusive: with values 5,6,7,8 and max 6, rows 5 and 6 are recovered and
                        // 7 and 8 are normal. If no row equals `max`, every row is recovered.
                        // Recovered rows get the processing value and read time in memory.
                        for (Object entity : objects) {
                            if (recoverFlag) {
                                resolver.setPropertyValue(entity, localConfig.getFlagIndicator(), localConfig.getFlagIndicatorProcessingValue());
                                resolver.setPropertyValue(entity, localConfig.getReadTimeIndicator(), dbReadDate);
                                recoverList.add(entity);
                            } else {
                                normalList.add(entity);
                            }
                            if (max.equals(JpaBeanUtil.invokeGetter(entity, orderBy))) {
                                recoverFlag = false;
                            }
                        }
                        // The whole batch, including rows still to be handled normally, is cached
                        // and the LVQ is sent in RESTORING phase before the database is checked.
                        cacheDdl(localContext, objects);
                        sendLVQ(localContext, SynLock.Phase.RESTORING);

                        // The rows in the database range should equal the recovered rows; a
                        // mismatch is only logged when `skipMismatchError` is set, otherwise it
                        // marks `DB_WRITE_FAIL` and exits.
                        int count = databaseUtil.queryRangeCount(dbTableName, indicatorColumnName, orderByColumnName, params);
                        if (count != recoverList.size()) {
                            if (config.isSkipMismatchError())
                                log.warn("db status: current range count [{}] NOT equals event number {}", count, recoverList.size());
                            else {
                                log.error("db status: current range count [{}] NOT equals event number {}", count, recoverList.size());
                                localContext.getSynLock().setError(SynLock.KnownError.DB_WRITE_FAIL);
                                exit(localContext);
                            }
                        }
                        // `objects` briefly holds only the recovered rows so its size can be
                        // compared with the rows the batch update changed.
                        int updateCount = databaseUtil.updateBatchIndicator(localConfig, dbTableName, indicatorColumnName, orderByColumnName, readTimeOrderByColumnName, params);
                        objects.clear();
                        objects.addAll(recoverList);

                        if (objects.size() != updateCount && !config.isSkipMismatchError()) {
                            log.error("writeBackProcessingIndicator number: {} NOT equals event number {}", updateCount, objects.size());
                            count = databaseUtil.queryRangeCount(dbTableName, indicatorColumnName, orderByColumnName, params);
                            log.error("db status: current range count [{}]", count);
                            localContext.getSynLock().setError(SynLock.KnownError.DB_WRITE_FAIL);
                            exit(localContext);
                        }
                        log.info("restore {} rows from lvq. range: {} - {}", updateCount, startSeq, max);
                        // Recovered rows are already updated, so only the normal rows go on to the
                        // regular write-back below.
                        objects.clear();
                        objects.addAll(normalList);


                    }
                } else
                    this.localContext.get().lvqCheckDone();
                // Whatever rows remain, the full batch or the normal rows only, are added to the
                // context's running total.
                localContext.getTotalList().addAll(objects);


                //create parent-child relationship when table has children table
                if (StringUtils.isNotEmpty(localConfig.getChildTableKey()) && objects.size() > 0 && !localConfig.multipleTables()) {

                    String childEntity = getChildTableClass(tableName);
                    Object child = JpaBeanUtil.buildEntityObj(childEntity);

                    Table entityConfig = obj.getClass().getAnnotation(Table.class);
                    String dbTableName = entityConfig.name();
                    Table childEntityConfig = child.getClass().getAnnotation(Table.class);
                    String dbChildTableName = childEntityConfig.name();
                    // These setters change the shared table config, so the table names and columns
                    // stay set for later calls.
                    localConfig.setTableName(dbTableName);
                    localConfig.setChildTableName(dbChildTableName);

                    //extract join column
                    localConfig.parseKey2Column(obj.getClass(), child.getClass());
                    //resolve the parent's order-by and indicator column names
                    localConfig.setReadIndicatorOrderByColumn((JpaBeanUtil.getPropertyColumnName(obj.getClass(), orderBy)));
                    String indicatorColumnName = JpaBeanUtil.getPropertyColumnName(obj.getClass(), localConfig.getFlagIndicator());
                    // Children are limited to the parent's order range `startSeq`..`endSeq` and
                    // the same indicator value.
                    List<Map<String, Object>> children = databaseUtil.queryForChildren(localConfig, startSeq, endSeq, indicatorColumnName, indicatorValue);
                    log.info("children size: [{}]", children.size());


                    Map<String, Object> parentMap = new HashMap<>();
                    Map<String, Object> childrenMap = new HashMap<>();

                    // In many2one mode each child is keyed by its join key, so a later child with
                    // the same key replaces an earlier one. Each parent then gets a new list
                    // holding at most that one child's property map. Parents with no matching
                    // child keep an empty list.
                    if ("many2one".equals(localConfig.getParentChildMode())) {
                        for (Map<String, Object> c : children) {
                            LinkedCaseInsensitiveMap<Object> propertiesMap = new LinkedCaseInsensitiveMap<>();
                            String key = EntityResolver.buildChildEntityKey(localConfig, c);
                            for (String k : c.keySet())
                                propertiesMap.put(localConfig.getEntityPropertyColumnMap().get(localConfig.getChildTableKey()).get(k.toUpperCase()), c.get(k));
                            childrenMap.put(key, propertiesMap);

                        }
                        for (Object p : objects) {
                            String key = EntityResolver.buildParentEntityKey(localConfig, p);
                            JpaBeanUtil.invokeSetter(p, localConfig.getParentCollectionName(), new ArrayList<Map<String, Object>>());
                            Object c = childrenMap.get(key);
                            if (c != null)
                                ((List<Object>) JpaBeanUtil.invokeGetter(p, localConfig.getParentCollectionName())).add(c);
                        }
                    } else {

                        // In the other mode, parents are indexed by join key first; when two
                        // parents share a key, the later one wins and receives all children for
                        // it.
                        for (Object p : objects) {
                            parentMap.put(EntityResolver.buildParentEntityKey(localConfig, p), p);
                            resolver.setPropertyValue(p, localConfig.getParentCollectionName(), new ArrayList<Map<String, Object>>());
                        }

                        for (Map<String, Object> c : children) {
                            LinkedCaseInsensitiveMap<Object> propertiesMap = new LinkedCaseInsensitiveMap<>();
                            String key = EntityResolver.buildChildEntityKey(localConfig, c);
                            Object p = parentMap.get(key);
                            // Every child must belong to a fetched parent; an orphan ends the
                            // process with status 2 instead of going through the lock error.
                            if (p == null) {
                                log.error("Parent entity with join key [{}] NOT Found, check the query detail!.", key);
                                exit(2);
                            }
                            for (String k : c.keySet())
                                propertiesMap.put(localConfig.getEntityPropertyColumnMap().get(localConfig.getChildTableKey()).get(k.toUpperCase()), c.get(k));
                            ((List<Object>) resolver.getPropertyValue(p, localConfig.getParentCollectionName())).add(propertiesMap);
                        }

                    }

                }

            }
            // Only rows still in `objects` are marked in progress: recovered rows were updated in
            // the restore path and are not written again.
            if (objects.size() > 0) {
                localContext.setStepStartTime();
                log.info("===========starting write back processing status to database : [{}] =============", objects.size());
                writeBackProcessingIndicator(tableName, dbReadDate, objects, indicatorValue);
                log.info("Finished write back processing status to database {} rows.", objects.size());
                /*
                 * set flagIndicator to the in-progress value just written, on the objects instead of reading them back from the database
                 */
                for (Object o : objects)
                    JpaBeanUtil.invokeSetter(o, localConfig.getFlagIndicator(), localConfig.getFlagIndicatorProcessingValue());

                log.info("Finished query {} rows where indicatorValue [{}] from database.", objects.size(), indicatorValue);
                // The handled-message count reflects only the rows written back in this step.
                localContext.setHandleMessageCount(objects.size());
            }
        } catch(ClassNotFoundException | InvalidPropertyException | InvalidEntityException e) {
            log.error("ERROR in queryChanges, Check The Entity and EntityRepo Configuration! ", e);
            localContext.getSynLock().setErrorMsg(e.getMessage());
            localContext.getSynLock().setError(SynLock.KnownError.FATAL);
            exit(localContext);
        } catch (Exception e) {
            log.error("ERROR in queryChanges", e);
            localContext.getSynLock().setErrorMsg(e.getMessage());
            localContext.getSynLock().setError(SynLock.KnownError.FATAL);
            exit(localContext);
        }
        return objects;
    }

    @Override
    protected List<?>  queryDbRows(DataCollectingContext localContext, Map<String,Object> stringObjectMap) throws Exception{
        // Matches rows whose order-by property equals the `orderValue` entry, with no paging or
        // sort. The raw order-by setting is used here, so a dotted value is not shortened as it is
        // in `queryChangesByIndicator`.
        String jpaEntity = getTableClass(localContext.getTableConfig().getTableKey());
        Object obj = JpaBeanUtil.buildEntityObj(jpaEntity);
        JpaBeanUtil.invokeSetter(obj, localContext.getTableConfig().getReadIndicatorOrderBy(), stringObjectMap.get("orderValue"));
        Example<Object> example  = Example.of(obj);
        return queryEntitiesByExample(example, jpaEntity);
    }


    @SuppressWarnings("rawtypes")
    protected List<?> queryEntitiesByExampleWithLimit(Example ex, String jpaEntity) throws ClassNotFoundException {
        DbTableIndicatorConfig localConfig = getLocalTableConfig();
        // The repository bean is looked up by class, e.g. entity `com.x.Order` uses
        // `com.x.OrderRepo`; a missing class throws `ClassNotFoundException`.
        JpaRepository repo = (JpaRepository) context.getBean(Class.forName(jpaEntity + "Repo"));

        Sort.Direction order = Sort.Direction.ASC;
        // Only `desc`, in any case, gives a descending sort; any other value sorts ascending.
        if(localConfig.getReadIndicatorOrder().toLowerCase(Locale.ROOT).equals("desc"))
            order = Sort.Direction.DESC;
        // Reads just the first page of up to `queryMax` rows. A comma-separated order-by becomes
        // several sort properties, all in the same direction.
        return repo.findAll(ex, PageRequest.of(0, config.getQueryMax(), Sort.by(order, localConfig.getReadIndicatorOrderBy().split(","))) ).getContent();
    }

    @SuppressWarnings("rawtypes")
    private List<Object> queryEntitiesByExample(Example ex, String jpaEntity) throws ClassNotFoundException {
        JpaRepository repo = (JpaRepository) context.getBean(Class.forName(jpaEntity + "Repo"));
        return repo.findAll(ex);
    }

}
