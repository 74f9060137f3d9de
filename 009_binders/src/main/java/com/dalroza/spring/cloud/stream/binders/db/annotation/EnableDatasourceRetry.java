/*
 * Marker annotation for configuration classes that imports RetryableDatabasePostProcessor into the
 * Spring context and turns on Spring Retry's annotation-driven retry support, so both take effect
 * from one annotation.
 */
package com.dalroza.spring.cloud.stream.binders.db.annotation;

import com.dalroza.spring.cloud.stream.binders.db.jdbc.RetryableDatabasePostProcessor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.retry.annotation.EnableRetry;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(RetryableDatabasePostProcessor.class)
@Documented
@EnableRetry
public @interface EnableDatasourceRetry {
}
