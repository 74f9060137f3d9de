/*
 * Records wall-clock millisecond timestamps for the stages of one poll cycle over a bucket, scope
 * and collections, then logs their durations. Each no-argument setter stamps the current time, and
 * Lombok also generates setters that take an explicit long. The logged figures make sense only if
 * the receive, send and ack stamps are taken before reportBenchmarkTime runs.
 */
package com.dalroza.spring.cloud.stream.binders.couchbase.client.source;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Slf4j
public class CouchbaseSourceContext {

    String bucket;
    String scope;
    String collections;

    private long pollerStartTime;
    private long receiveStartTime;
    private long sendStartTime;
    private long ackStartTime;
    private long finishTime;

    private AtomicInteger finishedCount = new AtomicInteger(0);

    public void setPollerStartTime() {
        pollerStartTime = getNow();
    }

    public void setReceiveStartTime() {
        receiveStartTime = getNow();
    }

    public void setSendStartTime() {
        sendStartTime = getNow();
    }

    public void setAckStartTime() {
        this.ackStartTime = getNow();
    }

    public void setFinishTime() {
        this.finishTime = getNow();
    }

    private long getNow() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public CouchbaseSourceContext(String bucket, String scope, String collections) {
        this.bucket = bucket;
        this.scope = scope;
        this.collections = collections;
    }

    /**
     * Does nothing when disabled. Otherwise it restamps finishTime itself, so any earlier
     * setFinishTime value is overwritten, and a stage never stamped stays 0, which turns its
     * difference into a raw epoch value.
     */
    public void reportBenchmarkTime(boolean enable) {
        if (enable) {
            this.finishTime = Calendar.getInstance().getTimeInMillis();
            log.info("==[BenchMark Summary]== Working on collections : ======[{}]======. ", this.bucket + "." + this.scope + "." + this.collections);
            // For example, send stamped at 1000 and ack at 1250 logs 250.
            log.info("==[BenchMark Summary]== TaskExecute    Time: {} milliseconds. ", this.ackStartTime - this.sendStartTime);
            log.info("==[BenchMark Summary]== Total          Time: {} milliseconds. ", this.finishTime - this.receiveStartTime);
        }
    }
}
