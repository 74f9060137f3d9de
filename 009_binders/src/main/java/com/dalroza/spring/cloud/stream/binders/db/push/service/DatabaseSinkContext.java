/*
 * Holds the runtime state of one database sink binding: a timestamp for each processing phase,
 * batch flags, statistics, the transaction status, and a parent-to-child table map parsed from a
 * configuration string. Callers stamp the translator start, DB write start and finish through the
 * no-argument setters, and reportBenchmarkTime logs the differences between them. reset clears the
 * timestamps between runs. The volatile batch flags let blockUntilCommitted in one thread poll for
 * a commit made by another.
 */
package com.dalroza.spring.cloud.stream.binders.db.push.service;

import com.dalroza.spring.cloud.stream.binders.db.config.ValueTransferConfig;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.TransactionStatus;

/**
 * The entity class to hold the runtime state of a database sink
 */
@Slf4j
@Data
public class DatabaseSinkContext {
    private String bindingKey;
    private long consumeStartTime;
    /**
     * Volatile so a thread waiting in blockUntilCommitted sees updates from another thread without
     * locking.
     */
    private volatile boolean batchOpened = false;
    private volatile boolean batchCommitted = false;
    private ValueTransferConfig valueTransferConfig;
    private ConsumerStatistics consumerStatistics;
    /**
     * Maps a parent table name to a single child table; if a parent is repeated, only the last
     * child is kept.
     */
    private Map<String, String> parentChildKeys = new HashMap<>();
    private long translatorStartTime;
    private long dbWriteStartTime;
    private long finishTime;
    private TransactionStatus status;

    public DatabaseSinkContext(String bindingKey, String parentChildKey) {
        this.bindingKey = bindingKey;

        if (StringUtils.isNotEmpty(parentChildKey)) {
            // format <parent table>:<child table>, pairs separated by comma
            String[] relations = parentChildKey.split("(,)");
            for (String relation : relations) {
                // Each pair must contain a colon, or parts[1] throws
                // ArrayIndexOutOfBoundsException; for example "order:item, cust:addr" yields
                // {order=item, cust=addr}.
                String[] parts = relation.split("(:)");
                parentChildKeys.put(parts[0].trim(), parts[1].trim());
            }
        }
    }

    private long getNow() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public void setConsumeStartTime() {
        this.consumeStartTime = getNow();
    }

    public void setTranslatorStartTime() {
        this.translatorStartTime = getNow();
    }

    public void setDbWriteStartTime() {
        this.dbWriteStartTime = getNow();
    }

    public void setFinishTime() {
        this.finishTime = getNow();
    }

    /**
     * Batch flags, statistics and status are left untouched.
     */
    public void reset() {
        consumeStartTime = 0;
        translatorStartTime = 0;
        dbWriteStartTime = 0;
        finishTime = 0;
    }

    public void blockUntilCommitted() {
        // wait while a batch is opened but not yet committed
        while (batchOpened && !batchCommitted) {
            try {
                log.info("flow {} blocking for uncommitted batch.", bindingKey);
                // Polls once per second until no batch is open or the open batch is committed; an
                // interrupt ends the wait by rethrowing it unchecked.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        log.info("checking: flow {} safe.", bindingKey);

    }
    public void reportBenchmarkTime(boolean benchMark) {
        if (benchMark) {
            // finishTime is overwritten here; for example, translator 1000, write 1400 and finish
            // 1900 report 400, 500 and 900 ms.
            finishTime = Calendar.getInstance().getTimeInMillis();
            log.info("==[BenchMark Summary]== Working on Table: ======[{}]======. ", bindingKey);
            log.info("==[BenchMark Summary]== Transform     Time: {} milliseconds. ", dbWriteStartTime - translatorStartTime);
            log.info("==[BenchMark Summary]== Write         Time: {} milliseconds. ", finishTime - dbWriteStartTime);
            log.info("==[BenchMark Summary]== Total         Time: {} milliseconds. ", finishTime - translatorStartTime);
        }
        // Logged even when benchMark is false, so consumerStatistics must be set first or this
        // throws NullPointerException.
        log.info("==[BenchMark Summary]== Statistics    Consumed: {}, Inserted: {}, Redirected: {}", consumerStatistics.totalConsumed, consumerStatistics.totalInserted, consumerStatistics.totalRedirected);

    }

    public void setTransactionStatus(TransactionStatus txStatus) {
        status = txStatus;
    }
}
