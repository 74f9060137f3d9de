/*
 * Holds the serializable, JSON-mapped state of one table's pull synchronization: its status, total
 * and finished ranges, current phase, last known error and timing values. Lombok @Data supplies
 * the accessors, the constructor gives each instance a random uid and empty ranges, and
 * tryResetError clears the error state once the finished count equals the total count.
 */
package com.dalroza.spring.cloud.stream.binders.db.pull.lock;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.UUID;

import lombok.Data;

@Data
public class SynLock implements Serializable {
    @JsonIgnore
    private static final long serialVersionUID = -813497427999346684L;

    public enum SynStatus {
        ByPass,
        Trigger,
        Recover
    }

    public enum Phase {
        READING,
        RESTORING,
        PROCESSING,
        SENDING,
        FINISHING,
        WRITING,
        FORCE_FLUSH,
        FINISHED
    }

    public enum KnownError {
        DB_WRITE_FAIL,
        SOLACE_ACK_FAIL,
        FATAL,
        NONE
    }

    /**
     * Because uid is left out of JSON, an instance built from JSON keeps the new UUID made by the
     * no-arg constructor.
     */
    @JsonIgnore
    private String uid;
    private String tableKey;
    private SynStatus synStatus = SynStatus.ByPass;
    private SynRange totalRange;
    private SynRange finishedRange;
    private String errorSeqId;
    private KnownError error = KnownError.NONE;

    private Phase phase = Phase.READING;

    private String errorMsg = null;

    private long finishTime;
    private long lvqTime;

    public SynLock()
    {
        this.uid = UUID.randomUUID().toString();
        // Both ranges start non-null, so tryResetError and toString can call them on a new
        // instance.
        this.totalRange = new SynRange();
        this.finishedRange = new SynRange();
    }

    public void tryResetError()
    {
        // Only counts are compared, not range bounds; two fresh ranges with equal counts also
        // pass, so the status returns to ByPass.
        if(this.finishedRange.getCount() == this.totalRange.getCount())
        {
            this.error = KnownError.NONE;
            this.errorMsg = null;
            this.errorSeqId = null;
            this.synStatus = SynStatus.ByPass;
        }

    }
    @Override
    public String toString() {
        return "SynLock{" +
                "uid='" + uid + '\'' +
                ", tableKey='" + tableKey + '\'' +
                ", synStatus=" + synStatus +
                ", totalRange=" + totalRange +
                ", finishedRange=" + finishedRange +
                ", error="+error+
                ", phase=" + phase +
                ", errorMsg='" + errorMsg + '\'' +
                ", finishTime=" + finishTime +
                ", lvqTime=" + lvqTime +
                '}';
    }
}
