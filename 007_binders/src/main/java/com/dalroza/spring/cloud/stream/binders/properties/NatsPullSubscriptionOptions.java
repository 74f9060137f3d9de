/*
 * Groups the pull-mode settings (batch size, batch wait and pause between pulls), nested under a
 * consumer's pullOptions.
 */
package com.dalroza.spring.cloud.stream.binders.properties;

public class NatsPullSubscriptionOptions {

    private int batchSize = 10;
    private long batchTimeoutMilli = 100;
    private long pullIntervalMilli = 0;

    // Getters and Setters
    public int getBatchSize(){return batchSize;}

    public void setBatchSize(int batchSize){this.batchSize = batchSize;}

    public long getBatchTimeoutMilli(){return batchTimeoutMilli;}

    public void setBatchTimeoutMilli(long batchTimeoutMilli){this.batchTimeoutMilli = batchTimeoutMilli;}

    public long getPullIntervalMilli(){return pullIntervalMilli;}

    public void setPullIntervalMilli(long pullIntervalMilli){this.pullIntervalMilli = pullIntervalMilli;}

    @Override
    public String toString() {
        // Labels say batchTimeoutMillis and pullIntervalMillis with a trailing s, so logged names
        // differ from the configuration keys batch-timeout-milli and pull-interval-milli.
        return "NatsPullSubscriptionOptions{" +
                "batchSize=" + batchSize +
                ", batchTimeoutMillis=" + batchTimeoutMilli +
                ", pullIntervalMillis=" + pullIntervalMilli +
                '}';
    }
}
