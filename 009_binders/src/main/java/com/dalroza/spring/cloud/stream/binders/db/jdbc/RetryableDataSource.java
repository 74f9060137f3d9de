/*
 * Hands out connections from a wrapped DataSource and retries failed connection attempts with a
 * growing wait. Each getConnection builds a fresh RetryTemplate from the configured limits,
 * pairing a SimpleRetryPolicy capped at maxDbRetry attempts with a DatasourceBackoffPolicy.
 * Because the template is new each time, the back-off count restarts at its first step on every
 * call. The setters must be applied before the first getConnection, since the template reads the
 * fields at that moment.
 */
package com.dalroza.spring.cloud.stream.binders.db.jdbc;

import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

@Slf4j
@RequiredArgsConstructor
public class RetryableDataSource extends HikariDataSource {
    @Getter
    private final DataSource dataSource;
    private int count = 0;
    @Setter
    private int maxDbRetry;
    @Setter
    private long dbRetryWaitMilliseconds;
    @Setter
    private int incrementalRetryCycle;
    @Setter
    private long incrementalTime;
    @Setter
    private int numberOfIncrementalTime;

    @Override
    public Connection getConnection() throws SQLException {
        RetryTemplate retryTemplate = retryTemplate();
        return retryTemplate.execute(retryContext -> {
            Connection c = null;
            try{
                // Logged and then rethrown so the template counts the failure; once the attempts
                // run out, the last SQLException reaches the caller.
                c = dataSource.getConnection();
            }catch (SQLException e){
                log.error("error during get database connection, will retry...", e);
                throw e;
            }
            return c;
        });
    }



    public RetryTemplate retryTemplate (){
        RetryTemplate retryTemplate = new RetryTemplate();
        DatasourceBackoffPolicy backoffPolicy = new DatasourceBackoffPolicy(incrementalRetryCycle,incrementalTime,numberOfIncrementalTime);
        backoffPolicy.setDbRetryWaitMilliseconds(dbRetryWaitMilliseconds);
        retryTemplate.setBackOffPolicy(backoffPolicy);

        SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy();
        retryPolicy.setMaxAttempts(maxDbRetry);
        retryTemplate.setRetryPolicy(retryPolicy);
        return retryTemplate;
    }


}
