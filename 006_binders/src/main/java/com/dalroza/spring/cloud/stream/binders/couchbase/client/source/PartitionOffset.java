/*
 * A mutable Lombok data holder that pairs a list of partition numbers with a concurrent map from
 * each partition to its SourceOffset.
 */
package com.dalroza.spring.cloud.stream.binders.couchbase.client.source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

@Data
public class PartitionOffset {
    List<Integer> partations = new ArrayList<>();
    Map<Integer, SourceOffset> offsets = new ConcurrentHashMap<>();
}
