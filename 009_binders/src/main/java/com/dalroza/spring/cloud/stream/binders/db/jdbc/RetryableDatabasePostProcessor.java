/*
 * Spring bean post-processor that, once each bean is initialized, swaps any DataSource for a
 * RetryableDataSource. It copies five retry settings from DataSourcePropertiesWithRetry onto the
 * wrapper. The bean factory is injected before post-processing starts, and it is used to look
 * those settings up only when a DataSource is wrapped.
 */
package com.dalroza.spring.cloud.stream.binders.db.jdbc;

import com.dalroza.spring.cloud.stream.binders.db.config.DataSourcePropertiesWithRetry;

import javax.sql.DataSource;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Wraps each DataSource in a RetryableDataSource, which waits for a database that is not up yet with the
 * retry settings of {@code solace-persistence.datasource.*} (their defaults when that is not set).
 */
public class RetryableDatabasePostProcessor implements BeanPostProcessor, BeanFactoryAware {
    private BeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Beans that are not DataSources pass through unchanged. A bean that is already a
        // RetryableDataSource is skipped, so one retry wrapper never ends up nested inside
        // another.
        if (!(bean instanceof DataSource) || bean instanceof RetryableDataSource) {
            return bean;
        }
        // getIfAvailable with a constructor reference falls back to a fresh settings object
        // holding its field defaults when no such bean is registered.
        DataSourcePropertiesWithRetry settings = beanFactory.getBeanProvider(DataSourcePropertiesWithRetry.class)
                .getIfAvailable(DataSourcePropertiesWithRetry::new);
        RetryableDataSource retryable = new RetryableDataSource((DataSource) bean);
        retryable.setMaxDbRetry(settings.getMaxDbRetry());
        retryable.setDbRetryWaitMilliseconds(settings.getDbRetryWaitMilliseconds());
        retryable.setIncrementalRetryCycle(settings.getIncrementalRetryCycle());
        retryable.setIncrementalTime(settings.getIncrementalTime());
        retryable.setNumberOfIncrementalTime(settings.getNumberOfIncrementalTime());
        // Spring registers the returned object in place of the bean, so everything injected with
        // this DataSource receives the retrying wrapper.
        return retryable;
    }
}
