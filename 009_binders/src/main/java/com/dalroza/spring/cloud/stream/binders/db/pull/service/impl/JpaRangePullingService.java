/*
 * Pulls the next batch of JPA entity rows past the last finished range and stages them for
 * publishing; the bean exists only when solace-persistence.source.dbQueryMode is jpa.
 * queryChangesByRange reads the range start from the shared sync lock and fetches rows through the
 * entity's repository bean. It then records the first and last ordering values and appends the
 * rows to the collecting context's total list. When a child table is configured, child rows
 * between those bounds are attached to each parent's collection property. The processing indicator
 * is written back and the handled count stored, and any exception marks the sync lock FATAL and
 * calls exit.
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.service.impl;

import com.dalroza.spring.cloud.stream.binders.db.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.db.exception.InvalidEntityException;
import com.dalroza.spring.cloud.stream.binders.db.exception.InvalidPropertyException;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.DbTableIndicatorConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.PullConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.lock.SynLock;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.DataCollectingContext;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.DataRangePullingService;
import com.dalroza.spring.cloud.stream.binders.db.pull.utility.JpaBeanUtil;

import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.messaging.MessagingException;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedCaseInsensitiveMap;

@Slf4j
@Component
@ConditionalOnProperty(prefix = "solace-persistence.source", name = "dbQueryMode", havingValue = "jpa")
public class JpaRangePullingService extends DataRangePullingService{

	/**
	 * Installs an EntityResolver, which the methods below use to read ordering values and to set
	 * the parent collection field on entities.
	 */
	public JpaRangePullingService(ApplicationContext context, ClientPushService pushService,
								   String additionalConfig, PullConfig pullConfig, StreamBridge streamBridge) {
		super(context, pushService, additionalConfig, pullConfig, streamBridge);
		this.resolver = new EntityResolver();
	}

	@Override
	protected void setSchema(){
		// The schema comes from the JPA entity class mapped to the configured table key.
		this.databaseUtil.setSchema(JpaBeanUtil.getEntitySchema(getTableClass(this.localTableConfig.getTableKey())));
	}
	
	@SuppressWarnings("unchecked")
	@Override
    protected List<?> queryChangesByRange(String tableName, Date dbReadDate) {
		List<Object> objects = new ArrayList<>();
		DataCollectingContext localContext = this.getLocalContext();
		try {
			String jpaEntity = getTableClass(tableName);
			Object obj = JpaBeanUtil.buildEntityObj(jpaEntity);

			DbTableIndicatorConfig localConfig = getLocalTableConfig();
			// The range start is the finished range's max as text, for example "17_250" for two
			// order columns; an empty max gives an empty string, which makes the query start every
			// order column at "0".
			String rangeStart = ObjectUtils.isEmpty(localContext.getSynLock().getFinishedRange().getMax())?"":localContext.getSynLock().getFinishedRange().getMax().toString();
			objects.addAll(queryEntitiesByExampleWithLimit(rangeStart, jpaEntity));
			log.info("Finished query {} rows where seq id greater than  [{}] from database.", objects.size(),
					rangeStart);

				if (objects.size() > 0) {

					// Order columns are resolved against the runtime class of the first row, so
					// the config matches the entity actually returned.
					localConfig.setReadIndicatorOrderByColumns(getOrderColumns(localConfig, objects.get(0).getClass()));
					String[] orderProperties = localConfig.getOrderPropertyNames();
					// startSeq and endSeq hold the ordering values of the first and last row, e.g.
					// {101} and {150} for rows with seq 101 to 150; they bound the child query
					// below.
					Object[] startSeq = new Object[localConfig.getReadIndicatorOrderByColumns().length];
					Object[] endSeq = new Object[localConfig.getReadIndicatorOrderByColumns().length];
					for(int i = 0; i < localConfig.getReadIndicatorOrderByColumns().length; i++)
					{
						startSeq[i] = resolver.getPropertyValue(objects.get(0), orderProperties[i]);
						endSeq[i] = resolver.getPropertyValue(objects.get(objects.size() - 1), orderProperties[i]);
					}
					localContext.lvqCheckDone();
					localContext.getTotalList().addAll(objects);

					// load the children when a child table is configured
					if (StringUtils.isNotEmpty(localConfig.getChildTableKey()) && objects.size()>0) {
						String childEntity = getChildTableClass(tableName);

						//parse the parent and child column -> properties into the config
						Object child= JpaBeanUtil.buildEntityObj(childEntity);
						// Parent and child database table names are read from each entity class's
						// @Table annotation and stored in the config before the key-to-column
						// mapping is parsed.
						Table entityConfig = obj.getClass().getAnnotation(Table.class);
						String dbTableName = entityConfig.name();
						Table childEntityConfig = child.getClass().getAnnotation(Table.class);
						String dbChildTableName = childEntityConfig.name();
						localConfig.setTableName(dbTableName);
						localConfig.setChildTableName(dbChildTableName);
						localConfig.parseKey2Column(obj.getClass(), child.getClass());

						// The flag indicator property is translated to its column name so the
						// child query can filter on the database column.
						String indicatorColumnName = JpaBeanUtil.getPropertyColumnName(obj.getClass(), localConfig.getFlagIndicator());
						List<Map<String, Object>> children = databaseUtil
								.queryForChildren(localConfig, startSeq, endSeq, indicatorColumnName, null);
						log.info("children size: [{}]", children.size());
						Map<String, Object> parentMap = new HashMap<>();
						Map<String, Object> childrenMap = new HashMap<>();

						// for many2one relationship, create parent collection map by children
						if("many2one".equals(localConfig.getParentChildMode())){
							for(Map<String, Object> c: children){
								LinkedCaseInsensitiveMap propertiesMap = new LinkedCaseInsensitiveMap();
								String key = EntityResolver.buildChildEntityKey(localConfig, c);
								for(String k: c.keySet()){
									// Result column names are upper-cased to look up the matching
									// property name for the child table key.
									propertiesMap.put(localConfig.getEntityPropertyColumnMap().get(localConfig.getChildTableKey()).get(k.toUpperCase()), c.get(k));
								}
								childrenMap.put(key, propertiesMap);
							}

							for(Object p:objects){
								String key = EntityResolver.buildParentEntityKey(localConfig,p);
								JpaBeanUtil.invokeSetter(p, localConfig.getParentCollectionName(), new ArrayList<>());
								Object c = childrenMap.get(key);
								if(c!=null){
									((List<Object>)JpaBeanUtil.invokeGetter(p, localConfig.getParentCollectionName())).add(c);
								}
							}
						}
						else { // for one2many relationship, map children to parent
							// one2many: parents are indexed by join key, a duplicate key keeping
							// the last parent, and each gets an empty collection before any child
							// is attached.
							for(Object p: objects){
								parentMap.put(EntityResolver.buildParentEntityKey(localConfig,p), p);
								//initialize configured collection field to hold children
								resolver.setPropertyValue(p, localConfig.getParentCollectionName(), new ArrayList<>());
							}
							for(Map<String, Object> c:children){
								LinkedCaseInsensitiveMap propertiesMap = new LinkedCaseInsensitiveMap();
								String key = EntityResolver.buildChildEntityKey(localConfig, c);
								Object p = parentMap.get(key);
								// Children are queried with this batch's ordering bounds, so a
								// join key with no fetched parent is logged and ends the process
								// with exit(2).
								if(p==null){
									log.error("Parent entity with join key [{}] NOT Found, check the query detail!.", key);
									exit(2);
								}
								// map key column name to property name from the repo configurations
								for(String k: c.keySet()){
									propertiesMap.put(localConfig.getEntityPropertyColumnMap().get(localConfig.getChildTableKey()).get(k.toUpperCase()), c.get(k));
								}
								((List<Object>)resolver.getPropertyValue(p, localConfig.getParentCollectionName())).add(propertiesMap);
							}
						}

					}
				}
				// The step start time is set only when rows were found, while the write-back below
				// runs for an empty batch too.
				if (objects.size() > 0) {
					localContext.setStepStartTime();
				}

				log.info("===========starting write back processing status to database : [{}] =============",
						objects.size());
				writeBackProcessingIndicator(tableName, dbReadDate, objects);
				log.info("Finished write back processing status to database {} rows.", objects.size());

				localContext.setHandleMessageCount(objects.size());

		} catch (ClassNotFoundException | InvalidPropertyException | InvalidEntityException e) {
			log.error("ERROR in queryChanges, Check The Entity and EntiryRepo Configuration! ", e);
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

	/**
	 * Fetches rows past rangeStart through the repository bean whose class name is the entity
	 * class name plus "DAO", calling its findAllByRange reflectively with page 0 of queryMax rows
	 * sorted on the configured columns. Rows up to the finished range's max are filtered out; if
	 * none remain the page size doubles and the query repeats, stopping once two consecutive
	 * queries return the same raw count. Example: 100 rows all filtered, then 150 of 200, then 150
	 * again, so the loop ends with an empty list.
	 */
	protected List<?> queryEntitiesByExampleWithLimit(String rangeStart, String jpaEntity) throws Exception {
		DbTableIndicatorConfig localConfig = getLocalTableConfig();
		Object repo = context.getBean(Class.forName(jpaEntity +"DAO"));

		Sort.Direction order = Sort.Direction.ASC; // default to asc
		// Only "desc", in any letter case, selects descending order; any other value sorts
		// ascending.
		if(localConfig.getReadIndicatorOrder().toLowerCase(Locale.ROOT).equals("desc"))
			order = Sort.Direction.DESC;

		List<Object> entities = new ArrayList<>();
		int queryMax = config.getQueryMax();
		int lastQueryCount = -1;
		// entities is empty at the start of each pass, so its size right after addAll is that
		// query's raw row count.
		while(entities.size() == 0){
			String[] orders = localConfig.getReadIndicatorOrderBy().split(",");
			// A composite range start is split on underscores, one value per order column.
			entities.addAll((Collection) MethodUtils.invokeMethod(repo, "findAllByRange", PageRequest.of(0, queryMax, Sort.by(order, orders)), StringUtils.isEmpty(rangeStart)? buildDefaultOrderStr(orders.length):rangeStart.split("(_)")));
			boolean breakAfter = false;
			if(lastQueryCount>=0 && lastQueryCount ==entities.size())
			{
				//exit if following query returns same count, which means we already check all the rows.
				breakAfter = true;
			}
			else
				lastQueryCount = entities.size();

			/*Filter out all entities from findAllByRange query before the LVQ*/
			try {
				this.getLocalContext().filterRangeObjects(resolver, entities, this.getLocalContext().getSynLock().getFinishedRange().getMax().toString());
			} catch (MessagingException e) {
				exitWithError(e);
			}

			// The same count twice means a larger page reached no more rows, so the filtered,
			// possibly empty, list is returned.
			if(breakAfter)
				break;

			queryMax*=2;
		}
		return entities;
	}

	/**
	 * Builds one "0" start value per order column, e.g. size 2 gives {"0", "0"}, used when no
	 * range has been finished yet.
	 */
	protected String[] buildDefaultOrderStr(int size){
		String[] ret = new String[size];
		String defaultStart = "0";
		for(int i=0; i<size;i++){
			ret[i] = defaultStart;
		}
		return ret;
	}

}
