/*
 * Builds DCP StreamOffset values from a vbucket UUID, sequence number, snapshot marker and
 * collections manifest UID, or copies them from an existing StreamOffset.
 */
package com.dalroza.spring.cloud.stream.binders.couchbase.client.source;

import com.couchbase.client.dcp.highlevel.SnapshotMarker;
import com.couchbase.client.dcp.highlevel.StreamOffset;

public class StreamOffsetRebuild extends StreamOffset {
    public StreamOffsetRebuild(long vbuuid, long seqno, SnapshotMarker snapshot, long collectionsManifestUid) {
        super(vbuuid, seqno, snapshot, collectionsManifestUid);
    }

    /**
     * Copies all four fields of the given offset; a null argument throws NullPointerException.
     */
    public StreamOffsetRebuild(StreamOffset originalOffset) {
        super(
                originalOffset.getVbuuid(),
                originalOffset.getSeqno(),
                originalOffset.getSnapshot(),
                originalOffset.getCollectionsManifestUid()
        );
    }
}
