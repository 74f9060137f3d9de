/*
 * Turns on Spring's @Async processing, imports WatchDog as a bean and defines an executor bean
 * named watchDogPool.
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.config;

import com.dalroza.spring.cloud.stream.binders.db.pull.service.WatchDog;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/** Runs the WatchDog on its own thread pool. */
@Configuration
@EnableAsync
@Import(WatchDog.class)
public class SpringAsync {

    @Bean
    public Executor watchDogPool() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // With a core and maximum size of one, at most one task runs at a time; further tasks wait
        // in the executor's queue.
        executor.setCorePoolSize(1);
        executor.setMaxPoolSize(1);
        executor.setThreadNamePrefix("watchDog-");
        // Daemon threads do not keep the JVM alive when the application exits.
        executor.setDaemon(true);
        return executor;
    }
}
