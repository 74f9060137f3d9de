/*
 * Immutable snapshot of the position and counters a binding recorded; every value is fixed by the
 * constructor and only read through getters.
 */
package com.dalroza.spring.cloud.stream.binders.inbound;

/** The position and counters a binding last recorded in its last-value queue. */
public class StatisticsLvq {
    /**
     * The position is kept as an opaque string; nothing here parses or checks it.
     */
    private final String pos;
    /**
     * Counts are stored as given; nothing here checks that the per-kind counts add up to the
     * total.
     */
    private final long totalCount;
    private final long dataChangeCount;
    private final long objectSchemaCount;
    private final long dmlSchemaCount;

    public StatisticsLvq(String pos, long totalCount, long dataChangeCount, long objectSchemaCount, long dmlSchemaCount) {
        this.pos = pos;
        this.totalCount = totalCount;
        this.dataChangeCount = dataChangeCount;
        this.objectSchemaCount = objectSchemaCount;
        this.dmlSchemaCount = dmlSchemaCount;
    }

    public String getPos() {
        return pos;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public long getDataChangeCount() {
        return dataChangeCount;
    }

    public long getObjectSchemaCount() {
        return objectSchemaCount;
    }

    public long getDmlSchemaCount() {
        return dmlSchemaCount;
    }
}
