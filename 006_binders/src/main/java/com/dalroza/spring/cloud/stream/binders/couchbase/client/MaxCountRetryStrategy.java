/*
 * Couchbase retry strategy that permits a fixed number of retries, each after a fixed delay in
 * seconds, with one attempt counter for all requests handled by this instance.
 */
package com.dalroza.spring.cloud.stream.binders.couchbase.client;

import com.couchbase.client.core.msg.Request;
import com.couchbase.client.core.msg.Response;
import com.couchbase.client.core.retry.RetryAction;
import com.couchbase.client.core.retry.RetryReason;
import com.couchbase.client.core.retry.RetryStrategy;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

public class MaxCountRetryStrategy implements RetryStrategy {

    private int maxCount = 0;
    /**
     * Counts shouldRetry calls on this instance across all requests and is never reset.
     */
    private int current = 0;

    private int interval = 1;

    public MaxCountRetryStrategy(int maxCount, int interval) {
        this.maxCount = maxCount;
        this.interval = interval;
    }

    @Override
    public CompletableFuture<RetryAction> shouldRetry(Request<? extends Response> request, RetryReason reason) {
        current++;
        // Incrementing before the check means maxCount 3 retries on the first two calls and
        // refuses from the third on; maxCount 0 or 1 never retries.
        if (maxCount > current)
            return CompletableFuture.completedFuture(RetryAction.withDuration(Duration.ofSeconds(interval)));
        else
            return CompletableFuture.completedFuture(RetryAction.noRetry());
    }
}
