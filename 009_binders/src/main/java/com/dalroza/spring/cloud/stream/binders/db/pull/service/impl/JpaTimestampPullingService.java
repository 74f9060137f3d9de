/*
 * Pulls rows in time windows instead of pages, treating the single configured order column as a
 * timestamp and range bounds as epoch milliseconds. The window starts at the finished range's max,
 * or at the earliest row when nothing is tracked yet, and ends timestampPolling later; a non-zero
 * timeWindow moves the query start back to re-read recent rows. An empty window advances the end
 * to the next row's timestamp. The chosen times are saved in the collecting context and written
 * straight into the sync lock's finished range.
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.service.impl;

import com.dalroza.spring.cloud.stream.binders.db.client.ClientPushService;
import com.dalroza.spring.cloud.stream.binders.db.exception.InvalidPropertyException;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.DbTableIndicatorConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.PullConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.lock.SynLock;
import com.dalroza.spring.cloud.stream.binders.db.pull.service.DataCollectingContext;
import com.dalroza.spring.cloud.stream.binders.db.push.utility.BeanUtil;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.springframework.cloud.stream.function.StreamBridge;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.messaging.MessagingException;

public class JpaTimestampPullingService extends JpaRangePullingService{

    /**
     * Upper bound for open-ended queries; it is parsed in the system default time zone.
     */
    final static String MAX_DATE_TIME = "2199-12-31 23:59:59";
    public static final String FIND_ALL_BY_RANGE = "findAllByRange";
    static Date MAX_DATE;
    static SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    static {
        try {
            MAX_DATE = DEFAULT_DATE_FORMAT.parse(MAX_DATE_TIME);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public JpaTimestampPullingService(ApplicationContext context, ClientPushService pushService, String additionalConfig, PullConfig pullConfig, StreamBridge streamBridge) {
        super(context, pushService, additionalConfig, pullConfig, streamBridge);
        this.resolver = new EntityResolver();
    }

    @Override
    protected List<?> queryEntitiesByExampleWithLimit(String rangeStart, String jpaEntity) throws ClassNotFoundException, InvalidPropertyException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        DataCollectingContext localContext = this.getLocalContext();
        DbTableIndicatorConfig localConfig = localContext.getTableConfig();
        Object repo = context.getBean(Class.forName(jpaEntity +"DAO"));

        Sort.Direction order = Sort.Direction.ASC; // default to asc
        if(localConfig.getReadIndicatorOrder().toLowerCase(Locale.ROOT).equals("desc"))
            order = Sort.Direction.DESC;

        String[] orders = localConfig.getReadIndicatorOrderBy().split(",");
        // Only one order column is supported because the window bounds are a single pair of
        // timestamps.
        if(orders.length>1)
            throw new MessagingException("multiple timestamp columns not supported! ");
        List<Object> entities;
        Date startDate = null;
        if(StringUtils.isEmpty(rangeStart)){
            String[] defaultTimestampRange = new String[]{"0", String.valueOf(MAX_DATE.getTime())};
            // find the earliest record, whatever the configured order
            List<?> firstDataRow = (List<?>) MethodUtils.invokeMethod(repo, FIND_ALL_BY_RANGE,
                    PageRequest.of(0, 1, Sort.by(Sort.Direction.ASC, orders)), defaultTimestampRange);
            if(!firstDataRow.isEmpty())
            {
                String orderCol= extractOrderCol(orders);
                // The getter is named by the column part after any table prefix and must return a
                // Date.
                startDate = (Date) BeanUtil.invokeGetter(firstDataRow.get(0), orderCol);
            }
        }

        if(startDate==null){
            // With no start found, the context and sync lock are left unchanged.
            if(StringUtils.isEmpty(rangeStart)) return new java.util.ArrayList<>(); // empty table, nothing tracked yet
            // rangeStart holds epoch milliseconds, as written by syncFinishedRange.
            startDate = new Date(Long.parseLong(rangeStart));
        }

        // The end is start plus timestampPolling, e.g. start 10:00:00 with 30 seconds polling
        // gives 10:00:30; the arithmetic goes through LocalDateTime in the system default zone.
        Date endDate = Date.from(LocalDateTime
                .from(startDate.toInstant().atZone(ZoneId.systemDefault()))
                .plus(config.getTimestampPolling().toMillis(), ChronoUnit.MILLIS)
                .atZone(ZoneId.systemDefault())
                .toInstant());

        Date windowedStartDate = startDate;
        // With a 5 second timeWindow that query runs from 09:59:55 to 10:00:30, so rows near the
        // previous boundary are read again.
        if(!config.getTimeWindow().isZero()){
            windowedStartDate = Date.from(LocalDateTime
                    .from(startDate.toInstant().atZone(ZoneId.systemDefault()))
                    .minus(config.getTimeWindow().toMillis(), ChronoUnit.MILLIS)
                    .atZone(ZoneId.systemDefault())
                    .toInstant());
        }

        String[] timestampRange = new String[]{String.valueOf(windowedStartDate.getTime()), String.valueOf(endDate.getTime())};

        // No page limit is passed here, so every row in the window is returned.
        entities = (List<Object>) MethodUtils.invokeMethod(repo, FIND_ALL_BY_RANGE,
                Sort.by(order, orders), timestampRange);

        // With nothing in the window, the end jumps to the next row's timestamp so the next poll
        // skips the empty gap; with no later row it stays at start, leaving the range where it
        // was.
        if(entities.isEmpty()){
            String[] defaultTimestampRange = new String[]{String.valueOf(endDate.getTime()), String.valueOf(MAX_DATE.getTime())};
            // find the first record after the polled range
            List<?> firstDataRow = (List<?>) MethodUtils.invokeMethod(repo, FIND_ALL_BY_RANGE,
                    PageRequest.of(0, 1, Sort.by(Sort.Direction.ASC, orders)), defaultTimestampRange);
            if(!firstDataRow.isEmpty())
            {
                String orderCol= extractOrderCol(orders);
                endDate = (Date) BeanUtil.invokeGetter(firstDataRow.get(0), orderCol);
            }
            else
                endDate = startDate;
        }

        // save the time range for sync lock update
        localContext.setStartTime(startDate);
        localContext.setStartWindowTime(windowedStartDate);
        localContext.setEndTime(endDate);
        // The finished range is updated here, before the rows are processed; readIndicatorOrderBy
        // is ignored by this override.
        syncFinishedRange(localContext, localContext.getSynLock(), null);
        return entities;
    }

    /**
     * Drops a table prefix: "t.updatedAt" gives "updatedAt", a bare name is kept, and a name with
     * more than one dot is returned whole.
     */
    private static String extractOrderCol(String[] orders) {
        return orders[0].split("\\.").length==2? orders[0].split("\\.")[1]:orders[0];
    }

    @Override
    protected void syncFinishedRange(DataCollectingContext context, SynLock synLock, String readIndicatorOrderBy) throws InvalidPropertyException {
        // min is the windowed start and max the end, both as epoch millisecond strings, so the
        // next call's rangeStart is this end.
        synLock.getFinishedRange().setMin(String.valueOf(context.getStartWindowTime().getTime()));
        synLock.getFinishedRange().setMax(String.valueOf(context.getEndTime().getTime()));
    }

}
