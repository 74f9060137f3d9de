/*
 * Holds what one source binding carries from read to read: its table settings, its SynLock
 * progress, and the bookkeeping of the current batch of rows, counts, flags and step times. reset
 * clears the per-read part, while table settings, progress, the check flags and the timing fields
 * stay. syncLvq weighs the kept finished range against a new read, and filterRangeObjects drops
 * rows already covered. Lombok @Data builds the constructor from bindingName and
 * consumerProperties.
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.service;

import com.dalroza.spring.cloud.stream.binders.db.exception.InvalidPropertyException;
import com.dalroza.spring.cloud.stream.binders.db.pull.config.DbTableIndicatorConfig;
import com.dalroza.spring.cloud.stream.binders.db.pull.lock.SynLock;
import com.dalroza.spring.cloud.stream.binders.db.pull.utility.Ranges;
import com.dalroza.spring.cloud.stream.binders.properties.SolaceDBConsumerProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.MessagingException;

/** The state of one source binding: its table, its progress (SynLock) and the rows of the current read. */
@Data
@Slf4j
public class DataCollectingContext {
    private final String bindingName;
    private final SolaceDBConsumerProperties consumerProperties;
    private DbTableIndicatorConfig tableConfig;
    private SynLock synLock = new SynLock();
    private final List<Map<String, Object>> batchParams = new ArrayList<>();
    /**
     * Synchronized wrappers make each single call atomic; iterating over them still needs a lock
     * on the list.
     */
    private final List<Object> finishedList = Collections.synchronizedList(new ArrayList<>());
    private final List<Object> totalList = Collections.synchronizedList(new ArrayList<>());
    private final AtomicBoolean done = new AtomicBoolean();
    private final AtomicBoolean forceFlushFlag = new AtomicBoolean();
    private int checkCount;
    private boolean lvqChecked;
    private boolean failChecked;
    private int handleMessageCount;
    /**
     * volatile, so a value written on one thread is seen by reads on another without a lock.
     */
    private volatile int succeededMessageCount;
    private volatile boolean failed;
    private long startSendingTime;
    private long flushStartTime;
    private long stepStartTime;
    private Date startTime;
    private Date startWindowTime;
    private Date endTime;

    /** Forgets the rows of the last read. */
    public void reset() {
        finishedList.clear();
        totalList.clear();
        done.set(false);
        forceFlushFlag.set(false);
        handleMessageCount = 0;
        succeededMessageCount = 0;
        failed = false;
    }

    public void failCheckDone() {
        failChecked = true;
    }

    public void lvqCheckDone() {
        lvqChecked = true;
    }

    public void setFlushStartTime() {
        flushStartTime = System.currentTimeMillis();
    }

    public void setStepStartTime() {
        stepStartTime = System.currentTimeMillis();
    }

    public void reportBenchmarkTime(boolean enabled) {
        if (enabled) {
            long now = System.currentTimeMillis();
            // Splits the step into three spans. For step 1000, sending 1200, flush 1500 and now
            // 1600 it logs 200, 300 and 100 ms, so the step time, startSendingTime and the flush
            // time must be set in that order.
            log.info("==[BenchMark Summary]== {} rows of {}: read and marked {} ms, sent {} ms, written back {} ms", totalList.size(),
                    bindingName, startSendingTime - stepStartTime, flushStartTime - startSendingTime, now - flushStartTime);
        }
    }

    /**
     * @return true when the progress kept in the last-value queue says nothing of these rows was finished (its
     *         finished range ends before their start); false when they must be restored up to that end
     */
    public boolean syncLvq(IPropertyColumnResolver resolver, List<?> objects, Object start, Object end) {
        Object max = synLock.getFinishedRange().getMax();
        // An empty max, or one that Ranges.compare puts before start, gives true; a max at or
        // after start gives false.
        return "".equals(max) || Ranges.compare(max, start) < 0;
    }

    /** Drops the rows whose order value is not past max, which were sent already. */
    public void filterRangeObjects(IPropertyColumnResolver resolver, List<Object> objects, String max) {
        // Without a kept maximum nothing is dropped.
        if (max == null || max.isEmpty()) {
            return;
        }
        // Only the first order-by column decides, mapped to its property by
        // DataPullingService.orderProperty.
        String property = DataPullingService.orderProperty(tableConfig.getReadIndicatorOrderBy().split(",")[0]);
        // Only the part before the first underscore is compared: max 120_3 keeps 120, and rows
        // whose value compares at or below 120 are removed.
        String last = max.split("_")[0];
        objects.removeIf(o -> {
            try {
                return Ranges.compare(resolver.getPropertyValue(o, property), last) <= 0;
            } catch (InvalidPropertyException e) {
                // removeIf cannot throw the checked InvalidPropertyException, so it is wrapped in
                // MessagingException, which stops the filtering.
                throw new MessagingException("Cannot read " + property + " of " + o, e);
            }
        });
    }
}
