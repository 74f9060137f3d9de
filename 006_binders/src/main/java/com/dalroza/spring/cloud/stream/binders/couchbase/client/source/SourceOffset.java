/*
 * Flattens a DCP StreamOffset into five longs, which Lombok exposes through getters and setters,
 * and rebuilds an offset from them.
 */
package com.dalroza.spring.cloud.stream.binders.couchbase.client.source;

import com.couchbase.client.dcp.highlevel.SnapshotMarker;
import com.couchbase.client.dcp.highlevel.StreamOffset;

import lombok.Data;
import lombok.NoArgsConstructor;

/** How far a partition's stream was acknowledged, as kept in the last-value queue. */
@Data
@NoArgsConstructor
public class SourceOffset {
    private long vbuuid;
    private long seqno;
    private long snapshotStart;
    private long snapshotEnd;
    private long collectionsManifestUid;

    public SourceOffset(StreamOffset offset) {
        vbuuid = offset.getVbuuid();
        seqno = offset.getSeqno();
        // Only the snapshot marker's start and end seqnos are kept; toStreamOffset wraps them in a
        // new SnapshotMarker.
        snapshotStart = offset.getSnapshot().getStartSeqno();
        snapshotEnd = offset.getSnapshot().getEndSeqno();
        collectionsManifestUid = offset.getCollectionsManifestUid();
    }

    public StreamOffsetRebuild toStreamOffset() {
        return new StreamOffsetRebuild(vbuuid, seqno, new SnapshotMarker(snapshotStart, snapshotEnd), collectionsManifestUid);
    }
}
