package com.dalroza.spring.cloud.stream.binders.db.pull.config;

import java.time.Duration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** How the source reads changed rows ({@code solace-persistence.source.*}). */
@Data
@ConfigurationProperties("solace-persistence.source")
public class PullConfig {
    public enum PullingStrategy {
        /** rows whose indicator column holds its default value */
        readingIndicator,
        /** rows whose timestamp column lies in the next window */
        timestamp,
        /** rows whose sequence columns lie past the last one sent */
        range
    }

    public enum QueryMode {
        jpa, sql
    }

    private PullingStrategy strategy = PullingStrategy.readingIndicator;
    private QueryMode dbQueryMode = QueryMode.jpa;
    /** Most rows read in one go. */
    private int queryMax = 100;
    /** Rows per message; one, as the acknowledgment of a message writes back one row. */
    private int sendBatchSize = 1;
    /** Timestamp strategy: how far back each window reaches before the last one's end. */
    private Duration timeWindow = Duration.ZERO;
    /** Timestamp strategy: the length of a window. */
    private Duration timestampPolling = Duration.ofMinutes(1);
    /** Wait between two reads that found no rows. */
    private Duration pollInterval = Duration.ofSeconds(1);
    private boolean enableBenchmarkInfo = false;
    /** Range strategies: gather the acknowledgments and write them back in batches (the WatchDog flushes them). */
    private boolean enableBufferedJpaBatch = false;
    /** Log instead of stopping when the rows counted or written differ from those read. */
    private boolean skipMismatchError = false;
}
