/*
 * Spaces out Spring Retry attempts with a wait that stays flat at first, then grows linearly up to
 * a cap. doBackOff asks backOffPeriod for the wait at the current count, sleeps through the
 * Sleeper, and then advances the count. Nothing resets the count, so every retry run that shares
 * an instance continues from where the last one stopped.
 */
package com.dalroza.spring.cloud.stream.binders.db.jdbc;

import java.util.function.Supplier;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.retry.backoff.BackOffInterruptedException;
import org.springframework.retry.backoff.Sleeper;
import org.springframework.retry.backoff.SleepingBackOffPolicy;
import org.springframework.retry.backoff.StatelessBackOffPolicy;
import org.springframework.retry.backoff.ThreadWaitSleeper;

@Slf4j
public class DatasourceBackoffPolicy extends StatelessBackOffPolicy implements SleepingBackOffPolicy<DatasourceBackoffPolicy> {
    /**
     * Attempt number read by backOffPeriod; it starts at 1 and is advanced only after a completed
     * sleep.
     */
    private int count = 1;
    
    @Setter
    private long dbRetryWaitMilliseconds = 1000;

    private int incrementalRetryCycle = 3 ;
    private long incrementalTime= 3 * 1000;
    private int numberOfIncrementalTime= 5;


    public DatasourceBackoffPolicy() {

    }

    public DatasourceBackoffPolicy(int incrementalRetryCycle, long incrementalTime, int numberOfIncrementalTime) {
        this.incrementalRetryCycle = incrementalRetryCycle;
        this.incrementalTime = incrementalTime;
        this.numberOfIncrementalTime = numberOfIncrementalTime;
    }

    /**
     * Prints the first 15 periods for the defaults: 1000 three times, then 4000, 7000, 10000,
     * 13000, and 16000 from then on.
     */
    public static void main(String[] args) {
        DatasourceBackoffPolicy policy = new DatasourceBackoffPolicy();
        for (int i = 0 ; i < 15;i++){
            System.out.println(policy.backOffPeriod.get());
            policy.count++;
        }
    }

    // Fixed wait for the first attempts, then grows by incrementalTime per attempt up to a capped number of increments.
    private Supplier<Long> backOffPeriod = () -> {
        if (count < incrementalRetryCycle) {
            return dbRetryWaitMilliseconds;
        }

        // With the defaults, count 4 gives 1000 + 3000 * 1 = 4000. At count 8 the increment
        // reaches 5, and count 9 falls through to the same cap of 16000.
        if (count - incrementalRetryCycle - 1< (numberOfIncrementalTime)) {
            return dbRetryWaitMilliseconds + (incrementalTime * (count - incrementalRetryCycle));
        }else{
            return dbRetryWaitMilliseconds + (incrementalTime * numberOfIncrementalTime);
        }
    };

    private Sleeper sleeper = new ThreadWaitSleeper();

    public void setSleeper(Sleeper sleeper) {
        this.sleeper = sleeper;
    }

    @Override
    protected void doBackOff() throws BackOffInterruptedException {
        try {
            log.debug("DatasourceBackoffPolicy backoff period : {} ms ", backOffPeriod.get());
            sleeper.sleep(backOffPeriod.get());
            count++;
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new BackOffInterruptedException("Thread interrupted while sleeping", e);
        }
    }

    @Override
    public DatasourceBackoffPolicy withSleeper(Sleeper sleeper) {
        DatasourceBackoffPolicy res = new DatasourceBackoffPolicy();
        res.setSleeper(sleeper);
        return res;
    }

}
