package com.dalroza.spring.cloud.stream.binders.couchbase.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** What the source streams and where it publishes ({@code couchbase.source.*}). */
@Data
@ConfigurationProperties("couchbase.source")
public class SourceConfig {
    private String scope;
    /** collections of the scope; none streams the whole bucket */
    private List<String> collections = new ArrayList<>();
    /** Topic of each change: {bucket}, {scope}, {collection}, {key} and {event} (mutation or deletion) are filled in */
    private String topic = "couchbase/{bucket}/{scope}/{collection}/{event}/{key}";
    /** Begin at the start of history (true) or with changes from now on, when no offsets were kept */
    private boolean fromBeginning = true;
    private int flowControlBuffer = 10 * 1024 * 1024;
    /** Last-value queue holding the partition offsets, and the topic they are published on */
    private String lvq;
    private String lvqTopic;
}
