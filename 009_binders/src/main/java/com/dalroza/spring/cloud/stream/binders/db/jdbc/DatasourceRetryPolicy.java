/*
 * Replaces every RetryPolicy hook of SimpleRetryPolicy: canRetry always answers false, open
 * returns null, and close and registerThrowable record nothing, so none of SimpleRetryPolicy's
 * attempt counting runs through these overrides.
 */
package com.dalroza.spring.cloud.stream.binders.db.jdbc;

import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;

public class DatasourceRetryPolicy extends SimpleRetryPolicy implements RetryPolicy {

    @Override
    public boolean canRetry(RetryContext retryContext) {

        return false;
    }

    @Override
    public RetryContext open(RetryContext retryContext) {
        return null;
    }

    @Override
    public void close(RetryContext retryContext) {

    }

    @Override
    public void registerThrowable(RetryContext retryContext, Throwable throwable) {

    }
}
