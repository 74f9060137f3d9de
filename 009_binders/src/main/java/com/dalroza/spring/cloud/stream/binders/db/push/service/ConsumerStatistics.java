package com.dalroza.spring.cloud.stream.binders.db.push.service;

import lombok.Data;

/** What a sink binding has consumed, written and redirected; kept in its last-value queue. */
@Data
public class ConsumerStatistics {
    long totalConsumed;
    long totalInserted;
    long totalRedirected;

    public void addTotalConsumed(int count) {
        totalConsumed += count;
    }

    public void addTotalInserted(int count) {
        totalInserted += count;
    }

    public void addTotalRedirected(int count) {
        totalRedirected += count;
    }
}
